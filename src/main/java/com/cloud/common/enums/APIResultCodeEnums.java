/*
 * Result codes that AssertUtils attaches to its exceptions, each pairing a fixed number with a
 * short English message that callers read through the getters.
 */
package com.cloud.common.enums;

public enum APIResultCodeEnums {
    RESULT_EMPTY(1001, "result empty"),
    ILLEGAL_PARAMETER(1002, "illegal parameter"),
    UNEXCEPTED(1999, "unexpected");

    private final int code;
    private final String message;

    APIResultCodeEnums(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
