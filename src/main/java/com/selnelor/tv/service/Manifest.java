/*
 * Permission name strings kept as constants in a nested permission class, so code refers to them
 * by field.
 */
package com.selnelor.tv.service;

public final class Manifest {
    public static final class permission {
        public static final String COMMON_PERMISSION = "com.selnelor.permission.COMMON_PERMISSION";
        public static final String write = "com.selnelor.tv.service.write";
        public static final String read = "com.selnelor.tv.service.read";
    }
}
