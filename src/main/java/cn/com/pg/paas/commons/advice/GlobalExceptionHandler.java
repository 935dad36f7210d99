/*
 * Turns exceptions thrown while handling web requests into JSON error responses. Validation
 * failures become 400 responses listing the failing fields. BusinessServiceException supplies its
 * own status and code. HttpStatusCodeException from outbound RestTemplate calls passes the
 * upstream status and body back to the client. Every response other than a passed-through body is
 * an ErrorInfo holding a numeric code and a message.
 */
package cn.com.pg.paas.commons.advice;

import cn.com.pg.paas.commons.dto.ErrorInfo;
import cn.com.pg.paas.commons.exception.BusinessServiceException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Global exception handler to unify handling exceptions in other micro services
 *
 * @ExceptionHandler is limited to a single class, you can only catch exceptions on the current controller;
 * @ControllerAdvice is a global exception capture processing
 */
@Slf4j
@ControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Handles both binding-failure types in one method, since each exposes a BindingResult holding
     * the field errors.
     */
    @ExceptionHandler({BindException.class, MethodArgumentNotValidException.class})
    @ResponseBody
    public ResponseEntity bindingException(Exception e, HttpServletRequest request) {
        log.warn("request param [{}] validation failed :{}", request.getRequestURL(), e.getMessage());
        BindingResult bindingResult = null;
        if (e instanceof BindException) {
            bindingResult = ((BindException) e).getBindingResult();
        } else if (e instanceof MethodArgumentNotValidException) {
            bindingResult = ((MethodArgumentNotValidException) e).getBindingResult();
        }
        // When there are errors to report, the message lists them; otherwise it falls back to the
        // exception message. Either way the response is 400 with code 400.
        if (bindingResult != null && bindingResult.hasErrors()) {
            String message = buildValidationMessage(bindingResult);
            log.info("error message:{}", message);
            return ResponseEntity.badRequest().body(new ErrorInfo(HttpStatus.BAD_REQUEST.value(), message));
        }
        return ResponseEntity.badRequest().body(new ErrorInfo(HttpStatus.BAD_REQUEST.value(), e.getMessage()));
    }

    @ExceptionHandler(BusinessServiceException.class)
    @ResponseBody
    public ResponseEntity exception(BusinessServiceException e, HttpServletRequest request) {
        log.warn(e.getMessage(), e);
        // The three-argument constructor can store a null status, so null falls back to 500. A
        // code of 0 falls back to the status value, e.g. status 404 with code 0 gives body code
        // 404.
        HttpStatus httpStatus = e.getStatus() == null ? HttpStatus.INTERNAL_SERVER_ERROR : e.getStatus();
        int code = e.getCode() == 0 ? httpStatus.value() : e.getCode();
        log.warn("BusinessServiceException :{},{}", request.getRequestURL(), e.getMessage());
        return ResponseEntity.status(httpStatus).body(new ErrorInfo(code, e.getMessage()));
    }


    /**
     * Passes on an error from an outbound RestTemplate call, keeping the upstream status.
     */
    @ExceptionHandler(HttpStatusCodeException.class)
    @ResponseBody
    public ResponseEntity restException(HttpStatusCodeException e, HttpServletRequest request) {
        log.warn(e.getMessage(), e);
        log.warn("HttpStatusCodeException :{} ,{}", request.getRequestURL(), e.getMessage());
        String message = e.getResponseBodyAsString();
        if (StringUtils.isEmpty(message)) {
            // With an empty upstream body, an ErrorInfo is built from the status value and the
            // exception message instead.
            return ResponseEntity.status(e.getStatusCode()).contentType(MediaType.APPLICATION_JSON_UTF8).body(new ErrorInfo(e.getStatusCode().value(), e.getMessage()));
        }
        // The raw upstream body is sent unchanged and labelled as JSON, whatever its real format.
        return ResponseEntity.status(e.getStatusCode()).contentType(MediaType.APPLICATION_JSON_UTF8).body(message);
    }




    /**
     * Only field errors are listed, each as field:message followed by a newline and a space, e.g.
     * "name:must not be blank\n age:must be positive\n ". Object-level errors are left out, so a
     * result holding only those yields an empty message.
     */
    private String buildValidationMessage(BindingResult bindingResult) {
        StringBuilder sb = new StringBuilder();
        List<FieldError> fieldErrors = bindingResult.getFieldErrors();
        for (FieldError error : fieldErrors) {
            sb.append(error.getField()).append(":");
            sb.append(error.getDefaultMessage()).append("\n ");
        }
        return sb.toString();
    }
}
