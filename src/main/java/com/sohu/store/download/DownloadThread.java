/*
 * run takes one attempt through a fixed order of steps. It picks or reopens the file, checks for
 * pause and network, sends the GET, checks the status, reads the headers, then copies the body
 * block by block, checking for a pause after each block. Every stop is a StopRequest that carries
 * the status to record. The finally block closes the client if one was made, keeps or deletes the
 * partial file according to that status, and writes the status, file, byte counts and retry
 * bookkeeping to the row through the content resolver. State holds what the attempt learned so
 * that those steps and the cleanup share it.
 */
package com.sohu.store.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.SohuHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one download of the app's own engine: an HTTP GET of the download's uri into the download
 * folder, continued with a Range request when a part of the file is already there. The row gets
 * the file, its size and progress, and at the end its status.
 */
public class DownloadThread extends Thread {

    /**
     * Size of the single buffer executeDownload allocates and reuses for every read; a read may
     * fill fewer bytes, and only the count read is written.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * The progress is written when both this many bytes and MIN_PROGRESS_TIME have passed.
     */
    private static final int MIN_PROGRESS_STEP = 4096;
    /**
     * In milliseconds, measured against mSystemFacade.currentTimeMillis(); with MIN_PROGRESS_STEP
     * it limits how often the row is updated during the copy.
     */
    private static final long MIN_PROGRESS_TIME = 1500;
    /**
     * A network failure is retried (194) this many times before the download fails.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Bounds in seconds for a 503's Retry-After: below 30 becomes 30, and above 24 * 60 * 60 =
     * 86400 becomes 86400, before up to 30 random seconds are added.
     */
    private static final int MIN_RETRY_AFTER = 30;
    private static final int MAX_RETRY_AFTER = 24 * 60 * 60;

    private final Context mContext;
    /**
     * In-memory copy of the row; its control, status and deleted fields are read during the copy
     * to notice a pause or a cancel.
     */
    private final DownloadInfo mInfo;
    /**
     * Supplies the clock for progress and lastmod times and is handed to the low-space
     * notification.
     */
    private final SystemFacade mSystemFacade;

    public DownloadThread(Context context, SystemFacade systemFacade, DownloadInfo info) {
        mContext = context;
        mSystemFacade = systemFacade;
        mInfo = info;
    }

    /**
     * State of the transfer, kept outside the try block so the finally block can report it.
     */
    private static class State {
        /**
         * Starts as the row's file and is replaced by a new path in the download folder when that
         * file is missing or empty; cleanupDestination sets it to null when it deletes the file.
         */
        public String mFilename;
        /**
         * Opened in append mode by setupDestinationFile when continuing, otherwise by
         * processResponseHeaders; closeDestination closes it and sets it to null.
         */
        public FileOutputStream mStream;
        public String mMimeType;
        /**
         * Set only on a retryable network failure or a 503; notifyThroughDatabase uses it to
         * choose the numfailed value.
         */
        public boolean mCountRetry = false;
        /**
         * Milliseconds to wait before retrying, taken from a 503's Retry-After; it stays 0
         * otherwise.
         */
        public int mRetryAfter = 0;
        /**
         * Becomes true once any block is read, so that current_bytes and the failure count reflect
         * real progress.
         */
        public boolean mGotData = false;
        public String mHeaderETag;
        /**
         * True when bytes from an earlier attempt are on disk; it turns the GET into a Range
         * request and makes 206 the expected status.
         */
        public boolean mContinuingDownload = false;
        public long mBytesSoFar = 0;
        /**
         * -1 means the size is unknown; the space check and the end-of-stream size check are then
         * skipped.
         */
        public long mTotalBytes = -1;
        /**
         * Both start at 0, so the time check passes at once and the first progress write happens
         * as soon as more than MIN_PROGRESS_STEP bytes have arrived.
         */
        public long mBytesNotified = 0;
        public long mTimeLastNotification = 0;

        public State(DownloadInfo info) {
            mMimeType = info.mMimeType;
            mFilename = info.mFileName;
            mTotalBytes = info.mTotalBytes;
        }
    }

    /**
     * Raised within this class to stop the download with a final status.
     */
    private class StopRequest extends Throwable {
        /**
         * Becomes the download's status in the row, written by run's finally block.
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

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        State state = new State(mInfo);
        SohuHttpClient client = null;
        // Any exit not given another status below, including an unexpected Throwable, ends with
        // 491.
        int finalStatus = 491;
        try {
            String userAgent = mInfo.mUserAgent != null ? mInfo.mUserAgent : "Apache-HttpClient/Android";
            client = SohuHttpClient.newInstance(userAgent, mContext);
            setupDestinationFile(state);
            executeDownload(state, client);
            // Reached only when every step returned normally: the body was read to its end and
            // matched any known size.
            finalStatus = 200;
        } catch (StopRequest error) {
            GlobalUtil.logW("Aborting request for download " + mInfo.mId + ": " + error.getMessage());
            finalStatus = error.mFinalStatus;
        } catch (Throwable ex) {
            GlobalUtil.logE("Exception for id " + mInfo.mId + ": " + ex, ex);
            finalStatus = 491;
        } finally {
            if (client != null) {
                client.close();
                client = null;
            }
            // Cleanup runs before the row is written, so that a deleted file's path is written as
            // null.
            cleanupDestination(state, finalStatus);
            notifyDownloadCompleted(state, finalStatus);
        }
    }

    /**
     * @return the download folder: sohu.wrestore/download on the SD card for destination 0,
     *         the app's files folder otherwise
     */
    private File getDestinationDirectory() throws StopRequest {
        if (mInfo.isOnCache()) {
            return mContext.getFilesDir();
        }
        if (!Helpers.isExternalMediaMounted()) {
            throw new StopRequest(197, "external media not mounted");
        }
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/sohu.wrestore/download");
        // mkdirs fails when another download made the folder meanwhile
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new StopRequest(492, "unable to create external downloads directory " + dir.getPath());
        }
        return dir;
    }

    /**
     * Continues in the file of an earlier attempt when it holds data; otherwise picks the file
     * from the row's hint.
     */
    private void setupDestinationFile(State state) throws StopRequest {
        // Called even when resuming, so a missing SD card or a folder that cannot be created stops
        // the download before any request is sent.
        File dir = getDestinationDirectory();
        if (!TextUtils.isEmpty(state.mFilename)) {
            File f = new File(state.mFilename);
            // A file with data is reopened for appending, its length becomes the count already
            // done, and the row's ETag is sent back; for example, 1048576 bytes on disk make the
            // request ask for bytes=1048576-.
            if (f.exists() && f.length() > 0) {
                try {
                    state.mStream = new FileOutputStream(state.mFilename, true);
                } catch (FileNotFoundException exc) {
                    throw new StopRequest(492, "while opening destination for resuming: " + exc, exc);
                }
                state.mBytesSoFar = f.length();
                state.mHeaderETag = mInfo.mETag;
                state.mContinuingDownload = true;
                return;
            }
            // An empty or missing file is dropped, and the download starts over under a new name.
            f.delete();
        }
        // Without a hint the name is the row id plus .apk, so id 42 gives 42.apk in the download
        // folder.
        String name = !TextUtils.isEmpty(mInfo.mHint) ? mInfo.mHint : mInfo.mId + ".apk";
        state.mFilename = new File(dir, name).getPath();
        // The size from an earlier attempt no longer applies; it is read again from
        // Content-Length.
        state.mTotalBytes = -1;
    }

    private void executeDownload(State state, SohuHttpClient client) throws StopRequest {
        byte data[] = new byte[BUFFER_SIZE];

        // Checked before any network use, so a paused or canceled row sends no request.
        checkPausedOrCanceled();
        checkConnectivity();

        HttpGet request = new HttpGet(mInfo.mUri);
        addRequestHeaders(state, request);
        HttpResponse response = sendRequest(state, client, request);
        handleExceptionalStatus(state, response);
        processResponseHeaders(state, response);
        InputStream entityStream = openResponseEntity(state, response);
        transferData(state, data, entityStream);
    }

    private void checkConnectivity() throws StopRequest {
        int networkUsable = mInfo.checkCanUseNetwork();
        if (networkUsable != DownloadInfo.NETWORK_OK) {
            // No usable network stops with 195. A download too large for the current network stops
            // with 196, and notifyPauseDueToSize is told true for NETWORK_UNUSABLE_DUE_TO_SIZE and
            // false for the recommended limit.
            int status = 195;
            if (networkUsable == DownloadInfo.NETWORK_UNUSABLE_DUE_TO_SIZE) {
                status = 196;
                mInfo.notifyPauseDueToSize(true);
            } else if (networkUsable == DownloadInfo.NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE) {
                status = 196;
                mInfo.notifyPauseDueToSize(false);
            }
            throw new StopRequest(status, mInfo.getLogMessageForNetworkError(networkUsable));
        }
    }

    /**
     * DownloadService copies the row into mInfo, so a pause (control 1) or a deleted row (status
     * 490) reaches this thread between two blocks.
     */
    private void checkPausedOrCanceled() throws StopRequest {
        // The control flag is read under mInfo's lock, while status and deleted are read without
        // it.
        synchronized (mInfo) {
            if (mInfo.mControl == 1) {
                throw new StopRequest(193, "download paused by owner");
            }
        }
        if (mInfo.mStatus == 490 || mInfo.mDeleted) {
            throw new StopRequest(490, "download canceled");
        }
    }

    private void addRequestHeaders(State state, HttpGet request) {
        for (Pair<String, String> header : mInfo.getHeaders()) {
            request.addHeader(header.first, header.second);
        }
        if (state.mContinuingDownload) {
            // If-Match makes the server refuse the range when the resource no longer has that
            // ETag; such a 412 falls into the 4xx branch of handleExceptionalStatus and becomes
            // the final status.
            if (state.mHeaderETag != null) {
                request.addHeader("If-Match", state.mHeaderETag);
            }
            request.addHeader("Range", "bytes=" + state.mBytesSoFar + "-");
        }
    }

    private HttpResponse sendRequest(State state, SohuHttpClient client, HttpGet request)
            throws StopRequest {
        try {
            return client.execute(request);
        } catch (IOException ex) {
            throw new StopRequest(getFinalStatusForHttpError(state),
                    "while trying to execute request: " + ex.toString(), ex);
        }
    }

    /**
     * A network failure waits for the network when there is none, else is retried later.
     */
    private int getFinalStatusForHttpError(State state) {
        // Checked first, so a lost connection never uses up a retry; with a network, mNumFailed 4
        // gives 194, and 5 or more gives 495.
        if (mInfo.checkCanUseNetwork() != DownloadInfo.NETWORK_OK) {
            return 195;
        } else if (mInfo.mNumFailed < MAX_RETRIES) {
            state.mCountRetry = true;
            return 194;
        } else {
            return 495;
        }
    }

    /**
     * Accepts 200 for a new download and 206 for a continued one; 503 is retried after the time
     * the server asks for.
     */
    private void handleExceptionalStatus(State state, HttpResponse response) throws StopRequest {
        int statusCode = response.getStatusLine().getStatusCode();
        // Once MAX_RETRIES is reached, a 503 is not retried and falls through to the mapping
        // below, which ends the download with status 503.
        if (statusCode == 503 && mInfo.mNumFailed < MAX_RETRIES) {
            state.mCountRetry = true;
            Header header = response.getFirstHeader("Retry-After");
            if (header != null) {
                try {
                    // Example: Retry-After 10 is raised to 30, plus 0 to 30 random seconds, giving
                    // 30000 to 60000 ms; 100000 is cut to 86400; a negative value gives 0, so the
                    // retry is not delayed; a non-number leaves 0.
                    state.mRetryAfter = Integer.parseInt(header.getValue());
                    if (state.mRetryAfter < 0) {
                        state.mRetryAfter = 0;
                    } else {
                        if (state.mRetryAfter < MIN_RETRY_AFTER) {
                            state.mRetryAfter = MIN_RETRY_AFTER;
                        } else if (state.mRetryAfter > MAX_RETRY_AFTER) {
                            state.mRetryAfter = MAX_RETRY_AFTER;
                        }
                        state.mRetryAfter += Helpers.sRandom.nextInt(MIN_RETRY_AFTER + 1);
                        state.mRetryAfter *= 1000;
                    }
                } catch (NumberFormatException ex) {
                    // ignored - retryAfter stays 0 in this case.
                }
            }
            throw new StopRequest(194, "got 503 Service Unavailable, will retry later");
        }

        int expectedStatus = state.mContinuingDownload ? 206 : 200;
        if (statusCode != expectedStatus) {
            int finalStatus;
            // 4xx and 5xx are kept as they are, so 404 ends as 404. 3xx ends as 493, and a 200 to
            // a Range request ends as 489, which lies in the completed range, so
            // cleanupDestination deletes the partial file and a later attempt starts over.
            // Anything else, such as 204, ends as 494.
            if (statusCode >= 400 && statusCode < 600) {
                finalStatus = statusCode;
            } else if (statusCode >= 300 && statusCode < 400) {
                finalStatus = 493;
            } else if (state.mContinuingDownload && statusCode == 200) {
                finalStatus = 489;
            } else {
                finalStatus = 494;
            }
            throw new StopRequest(finalStatus, "http error " + statusCode);
        }
    }

    /**
     * For a new download: reads the size, type and ETag, opens the file, checks the space and
     * writes them to the row.
     */
    private void processResponseHeaders(State state, HttpResponse response) throws StopRequest {
        // A continued download keeps the type, size and ETag the row already holds, and its file
        // is already open from setupDestinationFile.
        if (!state.mContinuingDownload) {
            Header header = response.getFirstHeader("ETag");
            if (header != null) {
                state.mHeaderETag = header.getValue();
            }
            header = response.getFirstHeader("Content-Type");
            // A type already in the row wins; parameters are cut off, so 'text/html;
            // charset=utf-8' becomes 'text/html'.
            if (header != null && state.mMimeType == null) {
                String mimeType = header.getValue();
                int semicolonIndex = mimeType.indexOf(';');
                state.mMimeType = (semicolonIndex != -1 ? mimeType.substring(0, semicolonIndex) : mimeType).trim();
            }
            header = response.getFirstHeader("Content-Length");
            if (header != null) {
                try {
                    state.mTotalBytes = Long.parseLong(header.getValue());
                } catch (NumberFormatException ex) {
                    state.mTotalBytes = -1;
                }
            }

            // Opened without append, so an older file at this path is truncated; current_bytes is
            // reset to 0 to match.
            try {
                state.mStream = new FileOutputStream(state.mFilename);
            } catch (FileNotFoundException exc) {
                throw new StopRequest(492, "while opening destination file: " + exc, exc);
            }

            ContentValues values = new ContentValues();
            values.put("_data", state.mFilename);
            values.put("etag", state.mHeaderETag);
            values.put("mimetype", state.mMimeType);
            values.put("total_bytes", state.mTotalBytes);
            values.put("current_bytes", 0);
            mContext.getContentResolver().update(mInfo.getDownloadsUri(), values, null, null);
        }

        // Only the part still to come must fit: 10 MB in total with 4 MB on disk needs 6 MB free.
        if (state.mTotalBytes > 0) {
            checkSpace(state.mTotalBytes - state.mBytesSoFar);
        }
    }

    /**
     * Too little space stops the download (498, reason 1006) with the low-space notification.
     */
    private void checkSpace(long needed) throws StopRequest {
        // The folder is looked up again, so a card removed meanwhile stops the download here with
        // 197.
        File dir = getDestinationDirectory();
        if (needed > Helpers.getAvailableBytes(dir)) {
            DownloadNotification.updateSpaceNotEnoughNotification(mContext, mSystemFacade);
            throw new StopRequest(498, "insufficient space while writing destination file");
        }
    }

    private InputStream openResponseEntity(State state, HttpResponse response) throws StopRequest {
        try {
            return SohuHttpClient.getUngzippedContent(response.getEntity());
        } catch (IOException ex) {
            // A failure to open the body counts as a network failure, just like one during the
            // request.
            throw new StopRequest(getFinalStatusForHttpError(state),
                    "while getting entity: " + ex.toString(), ex);
        }
    }

    /**
     * Transfer as much data as possible from the HTTP response to the file.
     */
    private void transferData(State state, byte[] data, InputStream entityStream)
            throws StopRequest {
        // Each block is written before it is counted, so mBytesSoFar never exceeds what was handed
        // to the file; the loop ends only at end of stream or on a StopRequest.
        for (;;) {
            int bytesRead = readFromResponse(state, data, entityStream);
            if (bytesRead == -1) { // success, end of stream already reached
                handleEndOfStream(state);
                return;
            }

            state.mGotData = true;
            writeDataToDestination(state, data, bytesRead);
            state.mBytesSoFar += bytesRead;
            reportProgress(state);

            // Checked after every block, so a pause or cancel takes effect within one read of up
            // to 4096 bytes.
            checkPausedOrCanceled();
        }
    }

    private int readFromResponse(State state, byte[] data, InputStream entityStream)
            throws StopRequest {
        try {
            return entityStream.read(data);
        } catch (IOException ex) {
            throw new StopRequest(getFinalStatusForHttpError(state),
                    "while reading response: " + ex.toString(), ex);
        }
    }

    private void writeDataToDestination(State state, byte[] data, int bytesRead)
            throws StopRequest {
        try {
            state.mStream.write(data, 0, bytesRead);
        } catch (IOException ex) {
            // The cause is decided in order: storage no longer mounted (197), then too little
            // space for this block (498 through checkSpace), else a plain write failure (492).
            if (!mInfo.isOnCache() && !Helpers.isExternalMediaMounted()) {
                throw new StopRequest(197, "external media not mounted while writing destination file");
            }
            checkSpace(bytesRead);
            throw new StopRequest(492, "while writing destination file: " + ex.toString(), ex);
        }
    }

    private void reportProgress(State state) {
        long now = mSystemFacade.currentTimeMillis();
        // Both limits are strict: with 0 notified, 4096 bytes read do not trigger a write but 8192
        // do, provided more than 1500 ms have passed since the last write.
        if (state.mBytesSoFar - state.mBytesNotified > MIN_PROGRESS_STEP
                && now - state.mTimeLastNotification > MIN_PROGRESS_TIME) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", state.mBytesSoFar);
            mContext.getContentResolver().update(mInfo.getDownloadsUri(), values, null, null);
            state.mBytesNotified = state.mBytesSoFar;
            state.mTimeLastNotification = now;
        }
    }

    /**
     * A stream that ends before the size the server gave is a network failure.
     */
    private void handleEndOfStream(State state) throws StopRequest {
        // With an unknown size (-1), any end of stream counts as success; for a continued download
        // mTotalBytes is the whole file's size, and mBytesSoFar includes the bytes from before.
        if (state.mTotalBytes > 0 && state.mBytesSoFar != state.mTotalBytes) {
            throw new StopRequest(getFinalStatusForHttpError(state),
                    "closed socket before end of file");
        }
    }

    private void closeDestination(State state) {
        try {
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * Closes the file. A failed download loses its file, except one stopped by too little space,
     * which continues when resumed.
     */
    private void cleanupDestination(State state, int finalStatus) {
        closeDestination(state);
        // Statuses below 200, such as 193, 194 or 195, are not completed, so their file stays for
        // the next attempt; any status from 400 to 599 except 498 deletes it.
        if (state.mFilename != null && Downloads.Impl.isStatusCompleted(finalStatus)
                && !Downloads.isStatusSuccess(finalStatus) && finalStatus != 498) {
            new File(state.mFilename).delete();
            state.mFilename = null;
        }
    }

    /**
     * Writes the final state to the row, and for a completed download tells SohuReceiver.
     */
    private void notifyDownloadCompleted(State state, int finalStatus) {
        // Cleared before the row changes, so the pass that the change starts may start it again.
        mInfo.mHasActiveThread = false;
        notifyThroughDatabase(state, finalStatus);
        if (Downloads.Impl.isStatusCompleted(finalStatus)) {
            // Success or a final failure sends the intent; a pause, a retry or a wait for the
            // network does not.
            mInfo.sendIntentIfRequested();
        }
    }

    private void notifyThroughDatabase(State state, int finalStatus) {
        ContentValues values = new ContentValues();
        values.put("status", finalStatus);
        // Cleared to 0, along with mHasActiveThread above.
        values.put("is_start_download_thread", 0);
        values.put("_data", state.mFilename);
        values.put("mimetype", state.mMimeType);
        values.put("lastmod", mSystemFacade.currentTimeMillis());
        // The 503 retry delay in milliseconds goes into the method column.
        values.put("method", state.mRetryAfter);
        // Without data the row keeps its current_bytes, so a failure before the first byte does
        // not reset the progress shown.
        if (state.mGotData) {
            values.put("current_bytes", state.mBytesSoFar);
        }
        // A stop that is not a counted retry resets numfailed to 0, and a retry after some data
        // restarts the count at 1. A retry with no data adds one, so 4 becomes 5, after which
        // getFinalStatusForHttpError returns 495.
        if (!state.mCountRetry) {
            values.put("numfailed", 0);
        } else if (state.mGotData) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", mInfo.mNumFailed + 1);
        }
        mContext.getContentResolver().update(mInfo.getDownloadsUri(), values, null, null);
    }
}
