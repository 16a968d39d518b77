/*
 * Carries the outcome of a Slack call as a success flag, false until set, plus untyped response
 * content.
 */
package com.pelsavio.dcs.autoticketing.bean;

public class SlackResponseBean {

    private boolean isOk = false;
    /**
     * Untyped and null until set, so readers must cast to whatever type was stored.
     */
    private Object responseContent;

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean isOk) {
        this.isOk = isOk;
    }

    public Object getResponseContent() {
        return responseContent;
    }

    public void setResponseContent(Object responseContent) {
        this.responseContent = responseContent;
    }

}
