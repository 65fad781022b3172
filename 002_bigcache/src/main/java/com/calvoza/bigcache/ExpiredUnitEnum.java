/*
 * Maps expiry units to the Redis SET option tokens, returned as-is by toString.
 */
package com.calvoza.bigcache;

public enum ExpiredUnitEnum {
    SECONDS("EX"), MILLISECONDS("PX");
    public final String value;

    private ExpiredUnitEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
