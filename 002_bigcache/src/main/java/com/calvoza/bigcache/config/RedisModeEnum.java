/*
 * Deployment modes that select the client type; toString gives lowercase names.
 */
package com.calvoza.bigcache.config;

public enum RedisModeEnum {
    SIMPLE, SENTINEL;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
