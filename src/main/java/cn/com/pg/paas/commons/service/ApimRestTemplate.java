/*
 * Sends HTTP requests to an API gateway through one shared RestTemplate, building each full URL
 * from the configured base URL. The overloads that take a subscription key set that header and a
 * JSON content type, then delegate to the two HttpEntity overloads. Those build the URL through
 * createRequestUrl, which first requires apiKey, secret and url to be configured. When the base
 * URL ends with the suffix checked there, the request is signed by adding api_key, nonce_str,
 * timestamp and a SHA-256 sign to the query; otherwise the first path segment is dropped for a
 * direct call.
 */
package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class ApimRestTemplate {

    /**
     * Header name used to send the key and, for signed requests, to check for it and mask it in
     * logs.
     */
    public static final String HEADER_SUBSCRIPTION_KEY = "Ocp-Apim-Subscription-Key";

    /**
     * Injected when the container creates this bean; every request reads apiKey, secret and url
     * from it.
     */
    @Getter
    @Setter
    @Autowired(required = false)
    ApimProperties apimProperties;

    /**
     * Static, so all instances share one client built once at class load; if construction throws,
     * the error is only logged and the field stays null.
     */
    private static RestTemplate restTemplate;

    static {

        try {
            // RestTemplate backed by Apache HttpClient using the default SSL context
            SSLContext sslContext = SSLContexts.createDefault();
            CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(sslContext).build();
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setHttpClient(httpClient);

            restTemplate = new RestTemplate(requestFactory);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    public <T> ResponseEntity<T> exchange(String path, String subscriptionKey, Map<String, String> queryVariables, HttpMethod method, Class<T> responseClass, Object... pathVariables) {
        return exchange(path, subscriptionKey, queryVariables, method, null, responseClass, pathVariables);
    }


    public <T> ResponseEntity<T> exchange(String path, String subscriptionKey, Map<String, String> queryVariables, HttpMethod method, ParameterizedTypeReference<T> parameterizedTypeReference, Object... pathVariables) {
        return exchange(path, subscriptionKey, queryVariables, method, null, parameterizedTypeReference, pathVariables);
    }


    /**
     * A null body sends headers only. The subscription key header added here is the one
     * buildApimRequestUrl later requires.
     */
    public <T> ResponseEntity<T> exchange(String path, String subscriptionKey, Map<String, String> queryVariables, HttpMethod method, Object body, Class<T> responseClass, Object... pathVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HEADER_SUBSCRIPTION_KEY, subscriptionKey);
        httpHeaders.add("Content-Type", "application/json;charset=UTF-8");
        if (body == null) {
            return exchange(path, queryVariables, method, new HttpEntity<>(httpHeaders), responseClass, pathVariables);
        }
        return exchange(path, queryVariables, method, new HttpEntity<>(body, httpHeaders), responseClass, pathVariables);
    }


    public <T> ResponseEntity<T> exchange(String path, String subscriptionKey, Map<String, String> queryVariables, HttpMethod method, Object body, ParameterizedTypeReference<T> parameterizedTypeReference, Object... pathVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HEADER_SUBSCRIPTION_KEY, subscriptionKey);
        httpHeaders.add("Content-Type", "application/json;charset=UTF-8");
        if (body == null) {
            return exchange(path, queryVariables, method, new HttpEntity<>(httpHeaders), parameterizedTypeReference, pathVariables);
        }
        return exchange(path, queryVariables, method, new HttpEntity<>(body, httpHeaders), parameterizedTypeReference, pathVariables);
    }


    /**
     * Callers of the HttpEntity overloads must add the subscription key header themselves for the
     * signed gateway, or a 400 BusinessServiceException is thrown. The built string is passed as a
     * URI template, so {placeholders} in path are filled from pathVariables in order.
     */
    public <T> ResponseEntity<T> exchange(String path, Map<String, String> queryVariables, HttpMethod method, HttpEntity<?> httpEntity, Class<T> responseClass, Object... pathVariables) {
        String url = createRequestUrl(path, queryVariables, httpEntity);
        return restTemplate.exchange(url, method, httpEntity, responseClass, pathVariables);
    }


    public <T> ResponseEntity<T> exchange(String path, Map<String, String> queryVariables, HttpMethod method, HttpEntity<?> httpEntity, ParameterizedTypeReference<T> parameterizedTypeReference, Object... pathVariables) {
        String url = createRequestUrl(path, queryVariables, httpEntity);
        return restTemplate.exchange(url, method, httpEntity, parameterizedTypeReference, pathVariables);
    }


    /**
     * The configuration check runs before the branch, so even unsigned requests need apiKey and
     * secret set.
     */
    private String createRequestUrl(String path, Map<String, String> queryVariables, HttpEntity<?> httpEntity) {
        checkProperties();
        if (apimProperties.getUrl().endsWith("azure-api.cn")) {
            return buildApimRequestUrl(path, queryVariables, httpEntity);
        }
        return buildNormalRequestUrl(path, queryVariables, httpEntity);
    }


    /**
     * Keeps the path from its second slash on, e.g. "/api/v1/users" becomes "/v1/users", so the
     * path needs at least two slashes.
     */
    private String buildNormalRequestUrl(String path, Map<String, String> queryVariables, HttpEntity<?> httpEntity) {
        // Drop the first path segment (the APIM API prefix)
        path = StringUtils.substring(path, StringUtils.ordinalIndexOf(path, "/", 2));
        StringBuilder urlSb = getRequestUrlWithQueryVariables(path, queryVariables);
        return urlSb.toString();
    }


    /**
     * Works on a copy of the query map, so the caller's map is left untouched; api_key, nonce_str
     * and timestamp override any caller entries of the same name. The timestamp uses the JVM's
     * default time zone.
     */
    private String buildApimRequestUrl(String path, Map<String, String> queryVariables, HttpEntity<?> httpEntity) {
        String nonceStr = UUID.randomUUID().toString();
        String timestamp = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");

        if (MapUtils.isEmpty(queryVariables)) {
            queryVariables = new HashMap<>();
        } else {
            queryVariables = new HashMap<>(queryVariables);
        }
        queryVariables.put("api_key", apimProperties.getApiKey());
        queryVariables.put("nonce_str", nonceStr);
        queryVariables.put("timestamp", timestamp);

        StringBuilder urlSb = getRequestUrlWithQueryVariables(path, queryVariables);

        HttpHeaders headers = httpEntity.getHeaders();
        // Checked after the URL is built but before signing. The thrown exception carries status
        // and code 400, which GlobalExceptionHandler returns as such.
        if (!headers.containsKey(HEADER_SUBSCRIPTION_KEY)) {
            throw new BusinessServiceException(HttpStatus.BAD_REQUEST, "Request apim you must provide Ocp-Apim-Subscription-Key in the request header");
        }
        Object body = httpEntity.getBody();

        // The sign covers the query parameters and the body, not the path or headers.
        String sign = createSign(queryVariables, body);
        // The map holds at least three entries here, so the URL already contains "?" and the sign
        // can follow "&".
        urlSb.append("&sign=").append(sign);

        // Mask the subscription key before logging the headers
        Map<String, String> loggedHeaders = new HashMap<>(headers.toSingleValueMap());
        // The key is present because of the check above, so it is always masked; toSingleValueMap
        // keeps only the first value of each header.
        loggedHeaders.replace(HEADER_SUBSCRIPTION_KEY, "******");

        log.info("request url:{}", urlSb);
        log.info("request headers:{}", loggedHeaders);
        log.info("request body:{}", body);
        return urlSb.toString();
    }

    private StringBuilder getRequestUrlWithQueryVariables(String path, Map<String, String> queryVariables) {
        if (queryVariables == null) {
            queryVariables = new HashMap<>();
        }
        StringBuilder urlSb = new StringBuilder();
        urlSb.append(String.format("%s%s", apimProperties.getUrl(), path));
        int index = 0;
        for (Map.Entry<String, String> entry : queryVariables.entrySet()) {
            if (index == 0) {
                urlSb.append("?");
            } else {
                urlSb.append("&");
            }
            urlSb.append(entry.getKey()).append("=").append(entry.getValue());
            index++;
        }
        return urlSb;
    }


    /**
     * Each failure throws a BusinessServiceException with the default status and code 500.
     */
    private void checkProperties() {
        if (StringUtils.isBlank(apimProperties.getApiKey())) {
            throw new BusinessServiceException("Please set the APIM apiKey in your configuration file");
        }
        if (StringUtils.isBlank(apimProperties.getSecret())) {
            throw new BusinessServiceException("Please set the APIM secret in your configuration file");
        }
        if (StringUtils.isBlank(apimProperties.getUrl())) {
            throw new BusinessServiceException("Please set the APIM BASE URL in your configuration file, for example https://apim-gateway.example");
        }
    }


    /**
     * Each query entry becomes "key=value", and a non-blank body adds "body=<text>", taken as-is
     * for a String and converted with JsonUtils.obj2Json otherwise. The whole strings are sorted,
     * so the sign does not depend on HashMap order, then joined with "&" and wrapped with the
     * secret on both sides; e.g. {b=2, a=1} gives secret+"a=1&b=2"+secret. Because full pairs are
     * sorted, "a=1" comes before "a_b=2", since "=" precedes "_".
     */
    private String createSign(Map<String, String> queryVariables, Object body) {
        List<String> paramList = new ArrayList<>();
        queryVariables.forEach((key, value) -> Collections.addAll(paramList, key + "=" + value));

        String bodyStr = "";
        if (Objects.nonNull(body)) {
            if (body instanceof String) {
                bodyStr = body.toString();
            } else {
                bodyStr = JsonUtils.obj2Json(body);
            }
        }

        if (StringUtils.isNotBlank(bodyStr)) {
            Collections.addAll(paramList, "body=" + bodyStr);
        }
        Collections.sort(paramList);
        String paramStr = String.format("%s%s%s", apimProperties.getSecret(), StringUtils.join(paramList, "&"), apimProperties.getSecret());
        // Uppercase hex SHA-256 of that string, 64 characters long.
        return DigestUtils.sha256Hex(paramStr).toUpperCase();
    }
}
