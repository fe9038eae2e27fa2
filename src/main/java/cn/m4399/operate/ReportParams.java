package cn.m4399.operate;

public class ReportParams {

    /**
     * String resources of the bind phone page's entry (source) and kind (state), set before its
     * stats are reported; both start at 0.
     */
    public static int source = 0;
    public static int state = 0;

}
