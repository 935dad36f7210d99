package cn.com.pg.paas.commons.annotation;

import cn.com.pg.paas.commons.configuration.GlobalExceptionHandlerConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Exception handler annotation, introduce exception handler configuration
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(GlobalExceptionHandlerConfiguration.class)
public @interface EnableGlobalExceptionHandler {
}
