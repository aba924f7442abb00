package com.zd.dockerceping.vo;

/**
 * Body of /msg: {"data": "<latest message>"}.
 */
public class MsgResult {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
