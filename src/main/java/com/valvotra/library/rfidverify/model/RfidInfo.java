/*
 * Result of rfidVerify: whether the tag's signature checked out, whether its remaining count is
 * used up, and the raw parameter string on success. A new instance starts as not authentic, not
 * used up, with empty info, and rfidVerify returns it unchanged when it cannot parse enough of the
 * input.
 */
package com.valvotra.library.rfidverify.model;

public class RfidInfo {


    /**
     * 真伪
     */
    private boolean authenticity = false ;

    /**
     * 是否用尽
     */
    private boolean useUp = false;

    /**
     * 纸张信息
     */
    private String info = "";

    public String getInfo() {
        return info;
    }

    public boolean isAuthenticity() {
        return authenticity;
    }

    public boolean isUseUp() {
        return useUp;
    }

    public void setAuthenticity(boolean authenticity) {
        this.authenticity = authenticity;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setUseUp(boolean useUp) {
        this.useUp = useUp;
    }

    @Override
    public String toString() {
        return "RfidInfo{" +
                "authenticity=" + authenticity +
                ", useUp=" + useUp +
                ", info='" + info + '\'' +
                '}';
    }
}
