/*
 * Converts objects to JSON and back through one shared ObjectMapper with default settings.
 * Failures are logged instead of thrown as checked exceptions: null input or a write error gives
 * an empty string, and blank or unparsable JSON gives null.
 */
package cn.com.pg.paas.commons.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: JSON工具类
 */
@Slf4j
public class JsonUtils {

    private static ObjectMapper OBJ_MAPPER = new ObjectMapper();


    public static String obj2Json(Object obj) {

        if (Objects.isNull(obj)) {
            return "";
        }

        try {
            // A failed write falls through to the same empty string as null input, so callers
            // cannot tell the two apart.
            return OBJ_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }

        return "";
    }

    public static <T> T json2Obj(String jsonStr, TypeReference<T> typeReference) {
        if (StringUtils.isBlank(jsonStr)) {
            log.error("jsonStr  must not be null, empty, or blank");
            return null;
        }
        try {
            return OBJ_MAPPER.readValue(jsonStr, typeReference);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    public static <T> T json2Obj(String jsonStr, Class<T> objClass) {
        if (StringUtils.isBlank(jsonStr)) {
            log.error("jsonStr  must not be null, empty, or blank");
            return null;
        }
        try {
            return OBJ_MAPPER.readValue(jsonStr, objClass);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

}
