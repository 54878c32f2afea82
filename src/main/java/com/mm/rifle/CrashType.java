/*
 * Maps crash kinds to numeric codes and lower-case names. Any int or string that is not recognized
 * parses to UNKNOWN(-1). toString returns the name, so parse(type.toString()) gives back the same
 * constant.
 */
package com.mm.rifle;

/**
 * crash 类型
 */
public enum CrashType {
    JAVA(1),
    NATIVE(2),
    ANR(3),
    UNKNOWN(-1);

    private static String JAVA_STR = "java";

    private static String NATIVE_STR = "native";

    private static String ANR_STR = "anr";

    private static String UNKNOWN_STR = "unknown";

    private final int value;

    CrashType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The inverse of getValue, e.g. parse(3) is ANR and parse(0) is UNKNOWN.
     */
    public static CrashType parse(int num) {
        switch (num) {
            case 1:
                return JAVA;
            case 2:
                return NATIVE;
            case 3:
                return ANR;
            default:
                return UNKNOWN;
        }
    }

    public static CrashType parse(String str) {
        // Calling equals on the constant tolerates a null input. The match is case-sensitive, so
        // "JAVA" parses to UNKNOWN.
        if (JAVA_STR.equals(str)) {
            return JAVA;
        } else if (NATIVE_STR.equals(str)) {
            return NATIVE;
        } else if (ANR_STR.equals(str)) {
            return ANR;
        } else {
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // Switches on the code, so UNKNOWN(-1) falls to the default branch and gives "unknown".
        switch (value) {
            case 1:
                return JAVA_STR;
            case 2:
                return NATIVE_STR;
            case 3:
                return ANR_STR;
            default:
                return UNKNOWN_STR;
        }
    }
}
