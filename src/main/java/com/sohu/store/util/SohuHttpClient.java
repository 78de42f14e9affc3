/*
 * Builds an Apache HttpClient with a fixed user agent, 60-second connect and read timeouts, and no
 * redirect following, over a connection manager that registers only the http scheme. Callers send
 * through execute, read bodies through getUngzippedContent, and call close at the end. close logs
 * an IOException rather than throwing it.
 */
package com.sohu.store.util;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP client with a user agent, timeouts and no redirects, over Apache HttpClient. It speaks
 * plain http only: the platform's own org.apache.http classes stop HttpClient's SSL socket factory
 * from loading.
 */
public final class SohuHttpClient {

    /**
     * In milliseconds; used for both the connect and the socket timeout.
     */
    private static final int TIMEOUT = 60 * 1000;

    private final CloseableHttpClient mClient;

    private SohuHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    public static SohuHttpClient newInstance(String userAgent, Context context) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT).setRedirectsEnabled(false).build();
        // The basic manager keeps a single connection, which must be released by consuming or
        // closing a response before the next request. An https URL finds no registered socket
        // factory.
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        // Redirects are disabled in the request config and again on the builder, so a 3xx response
        // reaches the caller unchanged.
        return new SohuHttpClient(HttpClientBuilder.create().setUserAgent(userAgent)
                .setConnectionManager(manager).setDefaultRequestConfig(config)
                .disableRedirectHandling().build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            GlobalUtil.logE(e.getMessage(), e);
        }
    }

    /**
     * @return the entity's content, unpacked when the server sent it gzip-encoded
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream stream = entity.getContent();
        Header encoding = entity.getContentEncoding();
        // Only a Content-Encoding header that contains "gzip" triggers unpacking. A null stream or
        // a missing header passes through untouched. GZIPInputStream reads the gzip header in its
        // constructor, so malformed data throws here.
        if (stream != null && encoding != null && encoding.getValue().contains("gzip")) {
            stream = new GZIPInputStream(stream);
        }
        return stream;
    }
}
