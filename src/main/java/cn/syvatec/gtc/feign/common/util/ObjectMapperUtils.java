/*
 * Serializes any value to JSON text with one shared Jackson mapper, rethrowing Jackson's checked
 * failure as an IllegalArgumentException so callers need no throws clause.
 */
package cn.syvatec.gtc.feign.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 序列化工具
 */
public final class ObjectMapperUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ObjectMapperUtils() {
    }

    public static String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
