/*
 * Turns any object into a JSON string with fastjson's default settings.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import com.alibaba.fastjson.JSON;

public class CanaryUtil {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
