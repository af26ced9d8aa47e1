package com.bralatro.mcc.api.tools;

/**
 * Thrown by HttpTools when a server answers with an HTTP error status (anything outside 2xx). It
 * is not an IOException: the request itself went through.
 */
public class HttpResponseException extends Exception {

    private static final long serialVersionUID = 2719474316205722405L;

    public HttpResponseException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
    }
}
