package cn.com.pg.paas.commons.advice.app;

import cn.com.pg.paas.commons.annotation.EnableGlobalExceptionHandler;
import cn.com.pg.paas.commons.exception.BusinessServiceException;

import java.nio.charset.StandardCharsets;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;

/**
 * A service, in a package of its own, that enables the global exception handler, with endpoints that fail on purpose
 */
@SpringBootApplication
@EnableGlobalExceptionHandler
public class HandlerTestApplication {

    @Data
    public static class Order {
        @NotBlank
        private String name;
    }

    @RestController
    public static class FailingController {

        @PostMapping("/orders")
        public Order create(@Valid @RequestBody Order order) {
            return order;
        }

        @GetMapping("/orders")
        public Order find(@Valid Order order) {
            return order;
        }

        @GetMapping("/business")
        public void business(@RequestParam(defaultValue = "0") int code) {
            if (code == 0) {
                throw new BusinessServiceException("no status given");
            }
            throw new BusinessServiceException(HttpStatus.CONFLICT, code, "order exists");
        }

        @GetMapping("/downstream")
        public void downstream(@RequestParam(defaultValue = "") String body) {
            throw HttpClientErrorException.create(HttpStatus.NOT_FOUND, "Not Found", null,
                    body.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }
    }
}
