package com.daltevio.mobile.android.vo.impl;

import com.daltevio.mobile.android.vo.interfaces.Accessible;

/**
 * An outcome read from a server answer: the success flag and the error message.
 */
public class AccessVO implements Accessible {

    private boolean success;

    private String errmsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean aSuccess) {
        this.success = aSuccess;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String aErrmsg) {
        this.errmsg = aErrmsg;
    }
}
