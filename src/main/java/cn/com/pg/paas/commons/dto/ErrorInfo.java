package cn.com.pg.paas.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error body returned by the global exception handler
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorInfo {

    private int code;

    private String message;
}
