/*
 * Maps set conditions to the Redis XX and NX option tokens; toString returns the token itself.
 */
package com.calvoza.bigcache;

/**
 * set condition
 */
public enum SetConditionEnum {
    // exists
    EXIST("XX"),

    // not exist
    NOT_EXIST("NX");

    public final String value;

    private SetConditionEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
