/*
 * Each execute call runs one GET: doInBackground fetches the URL given as the first parameter, and
 * AsyncTask passes the returned string to onPostExecute, which forwards it to the listener. Set
 * the listener before execute, since it is read only when the request ends; with no listener the
 * result is dropped.
 */
package com.cyvolio.downloadplatforms;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvolio.downloadplatforms.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the certification check (an HTTP GET) on a background thread and hands the response body
 * to the listener on the main thread: null when the request fails.
 */
class VerifyRequestTask extends AsyncTask<String, Void, String> {

    private static final String TAG = CommonUtils.getTag(VerifyRequestTask.class);

    private VerifyResponseListener mResponseListener;

    interface VerifyResponseListener {
        void onVerifyResult(String result);
    }

    void setResponseListener(VerifyResponseListener listener) {
        mResponseListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any status other than 200 gives null, the same as a thrown error, so the listener
            // cannot tell a refused check from a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
            // split across two 1024-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "certification check failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mResponseListener != null) {
            mResponseListener.onVerifyResult(result);
        }
    }
}
