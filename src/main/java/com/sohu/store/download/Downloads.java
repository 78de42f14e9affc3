package com.sohu.store.download;

import android.net.Uri;

import com.sohu.store.Constants;

/**
 * The contract of the downloads provider: its authority, the downloads table's URI and the
 * meaning of its status codes.
 */
public final class Downloads {

    public static final String AUTHORITY = Constants.PACKAGE_NAME + ".downloads";

    /**
     * One path segment, so that a row URI is CONTENT_URI/<id>.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    private Downloads() {
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static final class Impl {

        public static final int STATUS_PAUSED_BY_APP = 193;

        private Impl() {
        }

        public static boolean isStatusCompleted(int status) {
            return isStatusSuccess(status) || (status >= 400 && status < 600);
        }

        public static boolean isStatusPaused(int status) {
            return status == STATUS_PAUSED_BY_APP;
        }
    }
}
