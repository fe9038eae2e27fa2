package cn.m4399.operate;

/**
 * The outcome of one face verification, as reported to the server.
 */
public interface FaceVerifyOutcome {
}
