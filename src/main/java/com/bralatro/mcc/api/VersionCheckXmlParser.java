package com.bralatro.mcc.api;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the update-check answer, e.g.
 * <pre>
 * &lt;update&gt;
 *   &lt;version&gt;1.2.0&lt;/version&gt;
 *   &lt;url&gt;https://example/app.apk&lt;/url&gt;
 *   &lt;title&gt;Update available&lt;/title&gt;
 *   &lt;message&gt;Please update&lt;/message&gt;
 * &lt;/update&gt;
 * </pre>
 * The four elements are found at any depth, whatever the root element is called.
 */
public class VersionCheckXmlParser {

    /**
     * @return the version check, or null when the document has no version element
     */
    public VersionCheck parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        String version = null;
        String url = null;
        String title = null;
        String message = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("version".equalsIgnoreCase(name)) {
                    version = parser.nextText().trim();
                } else if ("url".equalsIgnoreCase(name)) {
                    url = parser.nextText().trim();
                } else if ("title".equalsIgnoreCase(name)) {
                    title = parser.nextText().trim();
                } else if ("message".equalsIgnoreCase(name)) {
                    message = parser.nextText().trim();
                }
            }
            eventType = parser.next();
        }

        if (version == null) {
            return null;
        }
        return new VersionCheck(version, url, title, message);
    }
}
