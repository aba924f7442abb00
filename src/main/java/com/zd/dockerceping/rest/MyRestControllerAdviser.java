/*
 * Turns exceptions thrown by controllers into an ErrorResult body carrying a message, after
 * logging the request URI and the stack trace. ConstraintViolationException,
 * IllegalArgumentException and IllegalStateException pass on their own message, and any other
 * exception gets a fixed text.
 */
package com.zd.dockerceping.rest;

import com.zd.dockerceping.vo.ErrorResult;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@RestControllerAdvice
public class MyRestControllerAdviser extends ResponseEntityExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MyRestControllerAdviser.class);

    /**
     * Spring injects a proxy here that resolves to the request being handled on the current
     * thread, so one advice instance can serve concurrent requests.
     */
    @Autowired
    private HttpServletRequest request;

    @ExceptionHandler(value = {ConstraintViolationException.class,
            IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<?> handleValidationException(Exception ex) {
        String msg = ex.getMessage();
        return exceptionHandler(ex, msg);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<?> handleException(Exception ex) {
        // Other exceptions get a generic message instead of their own
        String msg = "未知的错误";
        return exceptionHandler(ex, msg);
    }

    private ResponseEntity<ErrorResult> exceptionHandler(Exception ex, String msg) {
        LOG.error("{}", request.getRequestURI(), ex);
        ErrorResult result = new ErrorResult();
        result.setError(msg);
        // Every error is answered with status 200, so clients tell a failure apart by the error
        // field of the body, not by the HTTP status.
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

}
