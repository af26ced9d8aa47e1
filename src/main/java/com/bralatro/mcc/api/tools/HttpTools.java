package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP requests over HttpURLConnection; call them from a worker thread. A response
 * with a status outside 2xx throws HttpResponseException, a failed connection IOException.
 */
public class HttpTools {

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    private HttpTools() {
    }

    /**
     * GETs the URL and returns the response body as text (UTF-8).
     */
    public static String getData(Context context, String url) throws IOException, HttpResponseException {
        return request(context, url, "GET", null, null, false);
    }

    /**
     * POSTs the body with the given Content-Type and returns the response body as text (UTF-8).
     *
     * @param acceptGzip when true the server may answer gzip-compressed; the body is then
     *                   decompressed here
     */
    public static String postData(Context context, String url, byte[] body, String contentType, boolean acceptGzip)
            throws IOException, HttpResponseException {
        return request(context, url, "POST", body, contentType, acceptGzip);
    }

    private static String request(Context context, String url, String method, byte[] body, String contentType,
                                  boolean acceptGzip) throws IOException, HttpResponseException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", userAgent(context));
            if (acceptGzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (body != null) {
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new HttpResponseException(status, method + " " + url + " " + connection.getResponseMessage());
            }

            InputStream in = connection.getInputStream();
            try {
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                return new String(FileTools.readFully(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "<package>/<versionName> (Android <release>)"; just the Android part without a context.
     */
    private static String userAgent(Context context) {
        String android = "(Android " + Build.VERSION.RELEASE + ")";
        if (context == null) {
            return android;
        }
        return context.getPackageName() + "/" + BralatroTools.getBaseAppVersion(context) + " " + android;
    }
}
