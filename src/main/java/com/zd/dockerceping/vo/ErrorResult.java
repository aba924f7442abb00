package com.zd.dockerceping.vo;

/**
 * Body of every error answer: {"error": "<message>"}.
 */
public class ErrorResult {

    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
