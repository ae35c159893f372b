/*
 * Named status codes; the one constant, USED, carries the Integer 1 returned by getCode.
 */
package com.cloud.common.enums;

public enum StatusEnum {
    USED(1);

    private final Integer code;

    StatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
