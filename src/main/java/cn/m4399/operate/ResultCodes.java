package cn.m4399.operate;

/**
 * Adds no members; it only gives ResultCode a final public name.
 */
public final class ResultCodes extends ResultCode{

}
