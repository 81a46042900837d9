package com.navercorp.pinpoint.profiler.util;

/**
 * 生成唯一id
 *
 */
public interface IdCreator {

    /**
     * @param params 被转换字符串
     * @return null if Id create failed.
     */
    String generateId(String params);
}
