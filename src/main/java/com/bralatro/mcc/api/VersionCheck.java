package com.bralatro.mcc.api;

/**
 * The newest app version the server offers, with the download URL and the text of the update
 * prompt.
 */
public class VersionCheck {

    private final String mVersion;
    private final String mUrl;
    private final String mTitle;
    private final String mMessage;

    public VersionCheck(String version, String url, String title, String message) {
        mVersion = version;
        mUrl = url;
        mTitle = title;
        mMessage = message;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "VersionCheck version=" + mVersion + " url=" + mUrl + " title=" + mTitle + " message=" + mMessage;
    }
}
