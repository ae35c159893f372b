/*
 * Spring component with no members; its only effect is an empty bean.
 */
package com.cloud.plugins.utils;

import org.springframework.stereotype.Component;

@Component
public class RedisUtil {
}
