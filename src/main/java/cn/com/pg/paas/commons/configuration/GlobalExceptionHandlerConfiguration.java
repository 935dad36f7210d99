/*
 * Registers GlobalExceptionHandler as a bean; the EnableGlobalExceptionHandler annotation imports
 * this class, which is how an application switches the handler on.
 */
package cn.com.pg.paas.commons.configuration;

import cn.com.pg.paas.commons.advice.GlobalExceptionHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Global exception handler configuration class
 *
 */
@Configuration
public class GlobalExceptionHandlerConfiguration {


    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        return new GlobalExceptionHandler();
    }
}
