package com.bralatro.mcc.api.tools;

/**
 * Base64 encoding for callers that name this package's Base64, backed by android.util.Base64
 * (the flag values are the same, e.g. 4 = CRLF).
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
