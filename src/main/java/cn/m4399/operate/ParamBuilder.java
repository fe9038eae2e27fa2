/*
 * Mutable holder for a string value and its suffix, with chainable setters. value starts null and
 * suffix starts as "".
 */
package cn.m4399.operate;

/**
 * Holds a string value and its suffix.
 */
public final class ParamBuilder {

    private String value;
    private String suffix;

    public ParamBuilder() {
        // Only suffix gets a default, so getValue returns null until setValue is called.
        suffix = "";
    }

    /**
     * Set the string value of param.
     *
     * @param value The string value.
     * @return The param builder.
     */
    public ParamBuilder setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Set the suffix of the value.
     *
     * @param suffix The suffix.
     * @return The param builder.
     */
    public ParamBuilder setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    /**
     * Get the string value of param.
     *
     * @return The value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Get the suffix.
     *
     * @return The suffix.
     */
    public String getSuffix() {
        return suffix;
    }
}
