/*
 * Computes the APIM signature for a caller-supplied secret: it collects key=value strings plus an
 * optional body=... entry, sorts them, wraps the &-joined text in the secret and returns
 * upper-case SHA-256 hex.
 */
package cn.com.pg.paas.commons.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ApimSignUtils {

    /**
     * 生成APIM签名
     */
    public static String sign(Map<String, String> queryVariables, String body, String secret) {
        log.debug("queryVariables:{},body:{}", queryVariables, body);
        if (StringUtils.isBlank(secret)) {
            throw new RuntimeException("'secret' must not be null, empty, or blank");
        }
        List<String> paramList = new ArrayList<>();
        for (Map.Entry<String, String> entry : queryVariables.entrySet()) {
            Collections.addAll(paramList, entry.getKey() + "=" + entry.getValue());
        }
        // isNotEmpty lets a whitespace-only body be signed here, whereas createSign in ApimService
        // drops it.
        if (StringUtils.isNotEmpty(body)) {
            Collections.addAll(paramList, "body=" + body);
        }
        Collections.sort(paramList);
        String paramStr = String.format("%s%s%s", secret, StringUtils.join(paramList, "&"), secret);
        return DigestUtils.sha256Hex(paramStr).toUpperCase();
    }
}
