/*
 * Runtime exception carrying an HTTP status and a numeric code, which GlobalExceptionHandler turns
 * into the response status and the ErrorInfo code. Both default to 500 unless a constructor sets
 * them.
 */
package cn.com.pg.paas.commons.exception;

import org.springframework.http.HttpStatus;

/**
 * Business exception class, encapsulating a code and message
 *
 */
public class BusinessServiceException extends RuntimeException {

    private int code = HttpStatus.INTERNAL_SERVER_ERROR.value();
    private HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;

    public BusinessServiceException() {
        super();
    }

    public BusinessServiceException(final String message) {
        super(message);
    }

    /**
     * Stores the status as given, even null; the handler then falls back to 500.
     */
    public BusinessServiceException(HttpStatus status, int code, final String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /**
     * A null status keeps both defaults; otherwise the code follows the status, e.g. NOT_FOUND
     * gives 404.
     */
    public BusinessServiceException(HttpStatus status, final String message) {
        super(message);
        if (status != null) {
            this.status = status;
            this.code = status.value();
        }
    }

    /**
     * Only the body code changes and the response status stays 500, e.g. code 1001 gives HTTP 500
     * with code 1001.
     */
    public BusinessServiceException(int code, final String message) {
        super(message);
        this.code = code;
    }

    public BusinessServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public BusinessServiceException(int code, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
