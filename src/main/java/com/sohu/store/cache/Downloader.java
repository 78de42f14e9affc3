/*
 * Performs one blocking HTTP GET or POST and streams a 2xx response body, ungzipped by
 * SohuHttpClient, into a cache file created by FileUtil. Progress is kept in a State object:
 * transferData sets its file and stream, and cleanupDestination, run from finally, closes the
 * stream and deletes the file unless the status is success. Every error becomes
 * STATUS_UNKNOWN_ERROR, so callers get either a complete File or null.
 */
package com.sohu.store.cache;

import android.content.Context;
import android.util.Log;

import com.sohu.store.util.SohuHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 实现HTTP的下载
 */
public class Downloader {
    private final Context mContext;

    public static final int STATUS_SUCCESS = 200;
    /**
     * The status used for every failure here: a non-2xx code, a read error or any other exception.
     */
    public static final int STATUS_UNKNOWN_ERROR = 491;

    Downloader(Context context) {
        mContext = context;
    }
    
    protected File downloadFile(String uri, ResType type, ResMethod resMethod, JSONObject nameValuePairs) {
        return simpleDownload(uri, type, resMethod, nameValuePairs);
    }

    private File simpleDownload(String uri, ResType type, ResMethod resMethod, JSONObject nameValuePairs) {
        SohuHttpClient client = null;
        State state = new State(uri, type);
        // A 2048-byte buffer reused for every read of the response body.
        final byte data[] = new byte[2048];
        int finalStatus = STATUS_UNKNOWN_ERROR;
        HttpResponse response = null;
        try {
            client = SohuHttpClient.newInstance("Apache-HttpClient/Android", mContext);
            // Any method other than get is sent as POST.
            if (resMethod == ResMethod.get) {
                HttpGet httpGet = new HttpGet(uri);
                response = client.execute(httpGet);
            } else {
                HttpPost httpPost = new HttpPost(uri);
                // The POST body is the JSON text encoded as UTF-8. With null parameters the POST
                // has no body.
                if (nameValuePairs != null)
                    httpPost.setEntity(new StringEntity(nameValuePairs.toString(),
                            "UTF-8"));
                response = client.execute(httpPost);
            }
                
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only 2xx responses are read. For example, a 404 stops the request before any file
            // exists, so cleanup has nothing to delete.
            if (statusCode < 200 || statusCode >= 300) {
                throw new StopRequest(STATUS_UNKNOWN_ERROR, "http status " + statusCode);
            }
            final InputStream entityStream = openResponseEntity(response);
            transferData(state, data, entityStream);
            finalStatus = STATUS_SUCCESS;
        } catch (StopRequest error) {
            Log.w("SohuCache", "Aborting request for download "
                    + uri + ": " + error.getMessage());
            finalStatus = error.mFinalStatus;
        } catch (Throwable ex) {
            Log.w("SohuCache", "Exception for uri " + uri + ": " + ex);
            finalStatus = STATUS_UNKNOWN_ERROR;
        } finally {
            if (client != null) {
                client.close();
                client = null;
            }
            // Runs on every path after the client closes, so a partly written file from a failed
            // transfer is deleted and state.mFile becomes null.
            cleanupDestination(state, finalStatus);
        }
        // Null after any failure, otherwise the fully written file.
        return state.mFile;
    }

    /**
     * Prepare to stream the response entity.
     */
    private InputStream openResponseEntity(HttpResponse response)
            throws StopRequest {
        try {
            return SohuHttpClient.getUngzippedContent(response.getEntity());
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequest(STATUS_UNKNOWN_ERROR,
                    "while getting entity: " + ex.toString(), ex);
        }
    }

    /**
     * Transfer as much data as possible from the HTTP response to our open file
     */
    private void transferData(State state, byte[] data,
            InputStream entityStream) throws StopRequest, IOException {
        // The file is created only after a 2xx status and a successfully opened entity stream.
        state.mFile = FileUtil.createCacheFile(mContext, state.mResType, state.mUri);
        state.mStream = new FileOutputStream(state.mFile);
        
        for (;;) {
            int bytesRead = readFromResponse(data, entityStream);
            // The loop ends only at end of stream. readFromResponse turns a read IOException into
            // a StopRequest, and a write IOException reaches the Throwable catch.
            if (bytesRead == -1) { // success, end of stream already reached
                return;
            }
            state.mStream.write(data, 0, bytesRead);
        }
    }

    /**
     * Read some data from the HTTP response stream, throwing a StopRequest
     * when reading fails.
     */
    private int readFromResponse(byte[] data, InputStream entityStream)
            throws StopRequest {
        try {
            return entityStream.read(data);
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequest(STATUS_UNKNOWN_ERROR,
                    "while reading response: " + ex.toString(), ex);
        }
    }

    /**
     * Currently does nothing.
     */
    private void logNetworkState() {
    }

    /**
     * Close the destination output stream.
     */
    private void closeDestination(State state) {
        try {
            // close the file
            if (state.mStream != null) {
                state.mStream.close();
				// Cleared so a later call skips the close.
				state.mStream = null;
            }
        } catch (IOException ex) {
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * Called just before the thread finishes, regardless of status, to take any
     * necessary action on the downloaded file.
     */
    private void cleanupDestination(State state, int finalStatus) {
        closeDestination(state);
        // A successful download keeps its file, and any other status deletes it.
        if (state.mFile != null && finalStatus != STATUS_SUCCESS) {
            state.mFile.delete();
            state.mFile = null;
        }
    }

    /**
     * Mutable per-download record shared by transferData and cleanupDestination.
     */
    private static class State {
        public FileOutputStream mStream = null;
        public File mFile = null;
        public String mUri;
        public ResType mResType;

        public State(String uri, ResType resType) {
            mUri = uri;
            mResType = resType;
        }
    }

    /**
     * Raised within this class to stop the request properly
     */
    private class StopRequest extends Throwable {
		/**
		 * Carries the status from the throw site into simpleDownload's finalStatus.
		 */
		public int mFinalStatus;

        public StopRequest(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }

        public StopRequest(int finalStatus, String message, Throwable throwable) {
            super(message, throwable);
            mFinalStatus = finalStatus;
        }
    }
}
