package com.sohu.store.cache.exception;

/**
 * An error code with its message and the raw response that carried it.
 */
public class CacheError {

    private final int mErrorCode;
    private final String mError;
    private final String mResponse;

    public CacheError(int errorCode, String error, String response) {
        mErrorCode = errorCode;
        mError = error;
        mResponse = response;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getError() {
        return mError;
    }

    public String getResponse() {
        return mResponse;
    }
}
