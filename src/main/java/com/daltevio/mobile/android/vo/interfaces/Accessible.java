package com.daltevio.mobile.android.vo.interfaces;

/**
 * Carries an outcome as a success flag plus an error message, each with its own accessors.
 */
public interface Accessible {

    /**
     * Getter for property success.
     *
     * @return Value of property success.
     */
    public boolean isSuccess();

    /**
     * Setter for property success.
     *
     * @param aSuccess New value of property success.
     */
    public void setSuccess(boolean aSuccess);
    
    /**
     * Getter for property errmsg.
     */
    public String getErrmsg();

    /**
     * Setter for property errmsg.
     *
     * @param aErrmsg New value of property errmsg.
     */
    public void setErrmsg(String aErrmsg);
}
