package com.velvatra.core.api;

/**
 * The outcome of init: a success when made with a null error message, else a failure with its reason.
 */
public class MCInitResult {
    private final String errorMsg;

    private MCInitResult(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public static MCInitResult create(String errorMsg) {
        return new MCInitResult(errorMsg);
    }

    public boolean isSuccess() {
        return errorMsg == null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
