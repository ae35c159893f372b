/*
 * Guard helpers that throw AssertException, carrying an APIResultCodeEnums code and a message,
 * when a check fails; assertNotNull and assertHasText both reduce to assertFalse, which throws
 * when its expression is true.
 */
package com.cloud.common.util;

import com.cloud.common.enums.APIResultCodeEnums;

import org.springframework.util.StringUtils;

public class AssertUtils {

    public static void assertNotNull(Object object, APIResultCodeEnums code, String message) {
        assertFalse(object == null, code, message);
    }

    public static void assertHasText(String text, APIResultCodeEnums code, String message) {
        // StringUtils.hasText is false for null, empty and whitespace-only text, so a value like "
        // " fails this check.
        assertFalse(!StringUtils.hasText(text), code, message);
    }

    public static void assertFalse(boolean expression, APIResultCodeEnums code, String message) {
        if (expression) {
            throw new AssertException(code, message);
        }
    }

    /**
     * 校验失败时抛出，带有结果码与信息
     */
    public static class AssertException extends RuntimeException {
        private final APIResultCodeEnums code;

        public AssertException(APIResultCodeEnums code, String message) {
            super(message);
            this.code = code;
        }

        public APIResultCodeEnums getCode() {
            return code;
        }
    }
}
