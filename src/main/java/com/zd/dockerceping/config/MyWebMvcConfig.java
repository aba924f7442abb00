/*
 * Maps exceptions from MVC handlers to a JSON body of code and msg. IllegalStateException yields
 * 500 with its own message. IllegalArgumentException and ValidationException yield 400 with their
 * message. Any other exception yields 500 with a fixed text in place of its own message.
 */
package com.zd.dockerceping.config;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@Deprecated
public class MyWebMvcConfig implements WebMvcConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(MyWebMvcConfig.class);

    // Puts a resolver first that renders exceptions as JSON with code and msg
    @Override
    public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // Index 0 makes this resolver run before the default ones, and doResolveException returns
        // a non-null ModelAndView on every path, so later resolvers never see the exception.
        exceptionResolvers.add(0, new AbstractHandlerExceptionResolver() {
            @Override
            protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
                String msg;
                HttpStatus httpStatus;
                if (ex instanceof IllegalStateException) {
                    msg = ex.getMessage();
                    httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
                } else if (ex instanceof IllegalArgumentException) {
                    msg = ex.getMessage();
                    httpStatus = HttpStatus.BAD_REQUEST;
                } else if (ex instanceof ValidationException) {
                    msg = ex.getMessage();
                    httpStatus = HttpStatus.BAD_REQUEST;
                } else {
                    msg = "未知的错误";
                    httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
                }
                if (LOG.isDebugEnabled())
                    LOG.debug("全局异常处理", ex);
                ModelAndView mv = new ModelAndView();
                MappingJackson2JsonView view = new MappingJackson2JsonView();
                mv.setView(view);
                // The status goes into the body only as code, because this resolver does not set
                // it on the response itself.
                mv.addObject("code", httpStatus.value());
                mv.addObject("msg", msg);
                return mv;
            }
        });
    }

}
