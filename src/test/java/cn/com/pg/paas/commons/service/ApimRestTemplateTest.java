package cn.com.pg.paas.commons.service;

import cn.com.pg.paas.commons.exception.BusinessServiceException;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.utils.ApimSignUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = {"apim.api-key=key-1", "apim.secret=secret-1", "apim.subscription-key=sub-1"})
class ApimRestTemplateTest {

    static final RecordingServer SERVER = newServer();

    static final TimeZone ZONE = TimeZone.getDefault();

    @SpringBootApplication
    static class ServiceApplication {
    }

    @BeforeAll
    static void afternoon() {
        // a zone where it is now 15:00 or later, so a 12-hour timestamp shows
        int offset = 15 - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
    }

    @DynamicPropertySource
    static void apimUrl(DynamicPropertyRegistry registry) {
        registry.add("apim.url", () -> SERVER.url() + "/apim.azure-api.cn");
    }

    @Autowired
    ApimRestTemplate apimRestTemplate;

    @Autowired
    ApimProperties apimProperties;

    @Test
    void apimRequestIsSigned() {
        Map<String, Object> body = Collections.singletonMap("name", "order 1");
        ResponseEntity<String> response = apimRestTemplate.exchange("/orders/{id}", apimProperties.getSubscriptionKey(),
                Collections.singletonMap("q", "x"), HttpMethod.POST, body, String.class, 42);
        assertEquals("{\"ok\":true}", response.getBody());
        assertEquals("POST", SERVER.method);
        assertEquals("/apim.azure-api.cn/orders/42", SERVER.path);
        assertEquals("sub-1", SERVER.headers.getFirst(ApimRestTemplate.HEADER_SUBSCRIPTION_KEY));
        assertEquals("x", SERVER.query.get("q"));
        assertEquals("key-1", SERVER.query.get("api_key"));
        assertTrue(SERVER.query.containsKey("nonce_str") && SERVER.query.containsKey("timestamp"));
        assertSigned();
    }

    @Test
    void apimServiceRequestIsSigned() {
        ResponseEntity response = ApimService.builder().apimProperties(apimProperties).path("/devices/{id}")
                .method(HttpMethod.PUT).body("{\"on\":true}").pathVariables(new Object[]{"d7"})
                .additionalHeaders(Collections.singletonMap("X-Trace-Id", "t-1")).build().request();
        assertEquals(Collections.singletonMap("ok", true), response.getBody());
        assertEquals("PUT", SERVER.method);
        assertEquals("/apim.azure-api.cn/devices/d7", SERVER.path);
        assertEquals("t-1", SERVER.headers.getFirst("X-Trace-Id"));
        assertEquals("sub-1", SERVER.headers.getFirst(ApimRestTemplate.HEADER_SUBSCRIPTION_KEY));
        assertSigned();

        ApimService.builder().apimProperties(apimProperties).path("/ping").build().request();
        assertEquals("GET", SERVER.method);
        assertSigned();
    }

    @Test
    void otherUrlDropsApiPrefixUnsigned() {
        String url = apimProperties.getUrl();
        apimProperties.setUrl(SERVER.url());
        try {
            apimRestTemplate.exchange("/order-api/orders/{id}", "sub-1", Collections.singletonMap("q", "x"),
                    HttpMethod.GET, String.class, 42);
        } finally {
            apimProperties.setUrl(url);
        }
        assertEquals("/orders/42", SERVER.path);
        assertEquals(Collections.singletonMap("q", "x"), SERVER.query);
    }

    @Test
    void missingSettingOrKeyHeaderIsRefused() {
        assertThrows(BusinessServiceException.class, () -> apimRestTemplate.exchange("/orders", Collections.emptyMap(),
                HttpMethod.GET, HttpEntity.EMPTY, String.class));
        String apiKey = apimProperties.getApiKey();
        apimProperties.setApiKey(null);
        try {
            assertThrows(BusinessServiceException.class, () -> apimRestTemplate.exchange("/orders", "sub-1",
                    null, HttpMethod.GET, String.class));
        } finally {
            apimProperties.setApiKey(apiKey);
        }
    }

    private void assertSigned() {
        Map<String, String> query = new HashMap<>(SERVER.query);
        String sign = query.remove("sign");
        assertEquals(ApimSignUtils.sign(query, SERVER.body, "secret-1"), sign);
        LocalDateTime sent = LocalDateTime.parse(query.get("timestamp"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertTrue(Duration.between(sent, LocalDateTime.now()).abs().getSeconds() < 60);
    }

    private static RecordingServer newServer() {
        try {
            return new RecordingServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stop() {
        SERVER.server.stop(0);
        TimeZone.setDefault(ZONE);
    }
}
