package com.sohu.store.cache.exception;

/**
 * A request that failed: -1 for a body that is no JSON object, 10002 when nothing usable came
 * back, or the server's error_code.
 */
public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CacheError mError;

    public CacheException(CacheError error) {
        super(error.getError());
        mError = error;
    }

    public CacheException(int errorCode, String error, String response) {
        this(new CacheError(errorCode, error, response));
    }

    public int getErrorCode() {
        return mError.getErrorCode();
    }

    @Override
    public String toString() {
        return "CacheException " + mError.getErrorCode() + ": " + mError.getError();
    }
}
