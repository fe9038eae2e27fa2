package cn.m4399.operate;

public class ReportParams {

    /**
     * Shared mutable counters, visible to the whole process; both start at 0.
     */
    public static int reportCount = 0;
    public static int reportLimit = 0;

}
