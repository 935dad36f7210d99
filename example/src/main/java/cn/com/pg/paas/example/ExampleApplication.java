package cn.com.pg.paas.example;

import cn.com.pg.paas.commons.annotation.EnableGlobalExceptionHandler;
import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.service.ApimRestTemplate;
import cn.com.pg.paas.commons.service.ApimService;
import cn.com.pg.paas.commons.utils.JsonUtils;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service that calls its APIs through the APIM gateway with paas-commons
 */
@SpringBootApplication
@EnableGlobalExceptionHandler
@RestController
public class ExampleApplication {

    @Autowired
    private ApimRestTemplate apimRestTemplate;

    @Autowired
    private ApimProperties apimProperties;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Data
    public static class Order {
        @NotBlank
        private String name;
        @Min(1)
        private int quantity;
    }

    /**
     * Forwards a GET with the path variable and query parameters, signed by ApimRestTemplate
     */
    @GetMapping("/orders/{id}")
    public Object getOrder(@PathVariable String id, @RequestParam Map<String, String> query) {
        return apimRestTemplate.exchange("/orders/{id}", apimProperties.getSubscriptionKey(), query,
                HttpMethod.GET, Object.class, id).getBody();
    }

    /**
     * Posts a valid order through ApimService
     */
    @PostMapping("/orders")
    public Object createOrder(@Valid @RequestBody Order order) {
        return ApimService.builder().apimProperties(apimProperties).path("/orders").method(HttpMethod.POST)
                .body(JsonUtils.obj2Json(order)).build().request().getBody();
    }
}
