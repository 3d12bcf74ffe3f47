/*
 * Holds one error code with a flag for whether it is active, both mutable through setters.
 */
package com.al.obdroad.model;

public class TroubleCodes {
    private String errorCode;
    /**
     * Starts false, so a code counts as inactive until setActiveCode(true) is called.
     */
    private boolean isActiveCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setActiveCode(boolean activeCode) {
        isActiveCode = activeCode;
    }

    public boolean isActiveCode() {
        return isActiveCode;
    }
}
