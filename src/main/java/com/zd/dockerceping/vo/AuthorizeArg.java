package com.zd.dockerceping.vo;

/**
 * Body of /authorize: {"data": "<Base64 of the authorization file>"}.
 */
public class AuthorizeArg {

    private String data;

    public String getData() {
        return data;
    }

}
