/*
 * Exposes MyService over HTTP. /task, /eval and /authorize trigger service actions and return no
 * body, while /msg wraps the service's current user message in a MsgResult.
 */
package com.zd.dockerceping.rest;

import com.zd.dockerceping.service.MyService;
import com.zd.dockerceping.vo.AuthorizeArg;
import com.zd.dockerceping.vo.MsgResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RootController {
    private static final Logger LOG = LoggerFactory.getLogger(RootController.class);

    @Autowired
    private MyService myService;

    /**
     * This mapping has no method attribute, so it accepts any HTTP method, and the same holds for
     * /eval and /msg.
     */
    @RequestMapping("/task")
    public void task() {
        myService.task();
    }

    @RequestMapping("/eval")
    public void eval() {
        myService.eval();
    }

    @PostMapping("/authorize")
    public void authorize(@RequestBody AuthorizeArg arg) {
        myService.authorize(arg);
    }

    @RequestMapping("/msg")
    public MsgResult msg() {
        String userMsg = myService.userMsg();
        MsgResult msgResult = new MsgResult();
        msgResult.setData(userMsg);
        return msgResult;
    }

}
