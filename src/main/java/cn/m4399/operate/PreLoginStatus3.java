/*
 * Immutable result of a pre-login check: a result code, an operator type, a service type, a masked
 * phone number and a new-number flag. Four constructors accept the operator as a string or an int,
 * each with or without the flag, which defaults to false. String operators pass through
 * parseOperatorType, while int operators are stored unchecked. Only the string path is therefore
 * limited to the four OPERATOR constants.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class PreLoginStatus3 {
    /**
     * <pre>
     * 0 代表移动
     * 1 代表联通
     * 2 代表电信
     * </pre>
     */
    public static final int OPERATOR_CM = 0;
    public static final int OPERATOR_CU = 1;
    public static final int OPERATOR_CT = 2;
    public static final int OPERATOR_OTHER = 3;

    /**
     * Plain values. Nothing in this class checks serviceType against them.
     */
    public static final int SERVICE_TYPE_0 = 0;
    public static final int SERVICE_TYPE_1 = 1;
    public static final int SERVICE_TYPE_2 = 2;
    public static final int SERVICE_TYPE_3 = 3;

    private final long code;
    private final int operatorType;
    private final int serviceType;
    private final String desensitisedPhone;
    private final boolean newPhoneNo;

    public PreLoginStatus3(long code,
                           String operatorType,
                           int serviceType,
                           String desensitisedPhone) {
        this.code = code;
        // The string form is mapped to one of the OPERATOR constants.
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus3(long code,
                           String operatorType,
                           int serviceType,
                           String desensitisedPhone,
                           boolean newPhoneNo) {
        this.code = code;
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * No range check: any int is kept as the operator type.
     */
    public PreLoginStatus3(long code,
                           int operatorType,
                           int serviceType,
                           String desensitisedPhone) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus3(long code,
                           int operatorType,
                           int serviceType,
                           String desensitisedPhone,
                           boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * Exact, case-sensitive match of the two-letter codes. Null, lower case or anything else maps
     * to OPERATOR_OTHER, so "cm" gives 3.
     */
    private static int parseOperatorType(String operatorType) {
        if ("CM".equals(operatorType)) {
            return OPERATOR_CM;
        }
        if ("CU".equals(operatorType)) {
            return OPERATOR_CU;
        }
        if ("CT".equals(operatorType)) {
            return OPERATOR_CT;
        }
        return OPERATOR_OTHER;
    }

    /**
     * 结果码。
     *
     * @return 结果码
     */
    public long getCode() {
        return code;
    }

    /**
     * 运营商类型，{@link #OPERATOR_CM} 等值中的一种。
     *
     * @return 运营商类型
     */
    public int getOperatorType() {
        return operatorType;
    }

    /**
     * 业务类型。
     *
     * @return 业务类型
     */
    public int getServiceType() {
        return serviceType;
    }

    /**
     * 脱敏后的手机号。
     *
     * @return 脱敏手机号
     */
    public String getDesensitisedPhone() {
        return desensitisedPhone;
    }

    /**
     * 手机号是不是新的。<code>true</code> 为新手机号，<code>false</code> 不是新手机号。
     *
     * @return 是否是新的手机号
     */
    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    @NonNull
    @Override
    public String toString() {
        // operatorType is printed as its number, not its name.
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
