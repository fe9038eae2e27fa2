package cn.m4399.operate.provider;

/**
 * Marks a callback that receives an SDK result code with its message: 3 when the server refused
 * the request, 5 for any other failure (see ApiCloudArchive.postException).
 */
public interface OperateCode {
}
