package com.selvanor.framework.dto;

/**
 * TEMPORARY (branch widgets only, for compiling AsyncLoadTask): helper D writes the real
 * DataFromServer; drop this file at merge in favour of D's.
 */
public class DataFromServer {
    private boolean success;
    private Object returnValue;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
