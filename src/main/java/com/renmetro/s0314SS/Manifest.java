package com.renmetro.s0314SS;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is this package's name followed by .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="com.renmetro.s0314SS.permission.C2D_MESSAGE";
    }
}
