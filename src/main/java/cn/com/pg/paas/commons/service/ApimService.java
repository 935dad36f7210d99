/*
 * Builds and sends one signed HTTP call to an APIM gateway. The builder sets the request fields.
 * request() fills defaults through initParam and adds api_key, nonce_str and timestamp to the
 * query. It then signs them with createSign and sends the call through one RestTemplate shared by
 * all instances. Base URL, keys and secret come from apimProperties. Because initParam stores its
 * defaults and copies back into the fields, an instance keeps its last nonce and timestamp, and
 * each call overwrites them.
 */
package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.properties.ApimProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Builder
public class ApimService {
    /**
     * Must be set: request() and createSign read the URL, keys and secret from it without a null
     * check.
     */
    private ApimProperties apimProperties;
    /**
     * API路径，如：/v1/device/dataDear/{productId}/{deviceId}
     */
    private String path;
    /**
     * 默认值：GET
     */
    private HttpMethod method;
    /**
     * queryVariables不包含[api_key,sign,nonce_str,timestamp]
     */
    private Map<String, String> queryVariables;
    /**
     * 额外的头部信息
     */
    private Map<String, String> additionalHeaders;
    private String body;
    /**
     * 返回值Class,默认Object
     */
    private Class responseClass;
    /**
     * 和路径中的占位符一一对应
     */
    private Object[] pathVariables;

    /**
     * 创建SSLContext
     */
    private static RestTemplate restTemplate;

    static {

        // Runs once per class load, so every instance shares one client built on the default SSL
        // context.
        try {
            SSLContext sslContext = SSLContexts.createDefault();
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .build();
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setHttpClient(httpClient);
            restTemplate = new RestTemplate(requestFactory);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }


    }

    public ResponseEntity request() {
        // Must run first, since the steps below dereference queryVariables, additionalHeaders and
        // method directly.
        initParam();
        String nonceStr = UUID.randomUUID().toString();
        String timestamp = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        queryVariables.put("api_key", apimProperties.getApiKey());
        queryVariables.put("nonce_str", nonceStr);
        queryVariables.put("timestamp", timestamp);

        StringBuilder url = new StringBuilder();
        url.append(String.format("%s%s", apimProperties.getUrl(), path));
        int index = 0;
        // Parameters appear in HashMap order; the order does not affect the signature because
        // createSign sorts them.
        for (Map.Entry<String, String> entry : queryVariables.entrySet()) {
            if (index == 0) {
                url.append("?");
            } else {
                url.append("&");
            }
            url.append(entry.getKey()).append("=").append(entry.getValue());
            index++;
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", "application/json;charset=UTF-8");
        httpHeaders.add(ApimRestTemplate.HEADER_SUBSCRIPTION_KEY, apimProperties.getSubscriptionKey());
        // setAll replaces same-named headers, so additionalHeaders can override the Content-Type
        // or subscription key set above.
        httpHeaders.setAll(additionalHeaders);
        HttpEntity<String> httpEntity = new HttpEntity<>(body, httpHeaders);

        // Covers every query parameter, including the three just added, plus the body, but not
        // sign itself.
        String sign = createSign(queryVariables, body);
        // Always starts with & because the three added parameters guarantee the query already
        // began with ?.
        url.append("&sign=").append(sign);

        // 订阅密钥不写入日志
        Map<String, String> loggedHeaders = new HashMap<>(httpHeaders.toSingleValueMap());
        // Removing from a copy leaves the header in httpHeaders, so it is still sent.
        loggedHeaders.remove(ApimRestTemplate.HEADER_SUBSCRIPTION_KEY);

        log.info("request url:{}", url);
        log.info("request header:{}", loggedHeaders);
        log.info("request body:{}", body);

        // RestTemplate fills the URL's {placeholders} from pathVariables in order; with no
        // responseClass set, the body becomes a plain Object.
        return restTemplate.exchange(url.toString(), method, httpEntity, responseClass, pathVariables);
    }

    /**
     * Copies both maps, so the puts in request() never change the maps the caller passed to the
     * builder.
     */
    private void initParam() {
        if (path == null) {
            path = "";
        }
        if (method == null) {
            method = HttpMethod.GET;
        }
        if (queryVariables == null) {
            queryVariables = new HashMap<>();
        } else {
            queryVariables = new HashMap<>(queryVariables);
        }
        if (additionalHeaders == null) {
            additionalHeaders = new HashMap<>();
        } else {
            additionalHeaders = new HashMap<>(additionalHeaders);
        }
        if (pathVariables == null) {
            pathVariables = new Object[0];
        }
        if (responseClass == null) {
            responseClass = Object.class;
        }

    }

    /**
     * 生成APIM签名
     */
    private String createSign(Map<String, String> queryVariables, String body) {
        // Example with secret S, queryVariables {b=2, a=1} and body {}: the sorted list a=1, b=2,
        // body={} gives S + a=1&b=2&body={} + S, hashed to upper-case SHA-256 hex; a null or
        // whitespace-only body is left out.
        List<String> paramList = new ArrayList<>();
        queryVariables.forEach((key, value) -> Collections.addAll(paramList, key + "=" + value));
        if (StringUtils.isNotBlank(body)) {
            Collections.addAll(paramList, "body=" + body);
        }
        Collections.sort(paramList);
        String paramStr = String.format("%s%s%s", apimProperties.getSecret(), StringUtils.join(paramList, "&"), apimProperties.getSecret());
        return DigestUtils.sha256Hex(paramStr).toUpperCase();
    }


}
