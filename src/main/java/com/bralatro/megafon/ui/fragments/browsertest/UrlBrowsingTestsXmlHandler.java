/*
 * SAX handler that turns test elements of the schedule XML into test objects, collected in a
 * TreeSet ordered by their order attribute. startDocument creates a fresh set, so
 * getBrowsingTestsList returns null before any parse and each parse starts empty.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

import android.util.Log;

import java.io.StringReader;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UrlBrowsingTestsXmlHandler extends DefaultHandler {
	
	public static final String SCHEDULED_TESTS = "scheduled_tests";
	public static final String TEST = "test";
	public static final String TYPE = "type";
	public static final String DURATION = "duration";
	public static final String LABEL = "label";
	public static final String ORDER = "order";
	public static final String URL = "url";
	public static final String TIMEOUT = "timeout";
	
	private TreeSet<BaseTest> mTestList;
	
	public TreeSet<BaseTest> getBrowsingTestsList()
	{
		return mTestList;
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		mTestList = new TreeSet<BaseTest>();
	}

	// External entities are never loaded; they resolve to empty content
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		Log.d("Start LocalName", localName);
		
		try {
			// Element names are matched case-insensitively by local name. A type of browsertest or
			// httptest builds a BrowserTest with its url, wait builds a WaitTest, and a missing or
			// other type is skipped.
			if (localName.equalsIgnoreCase(TEST)) {
				BaseTest test = null;
				
				String type = attributes.getValue(TYPE);
				if (type != null) {
					if (type.equalsIgnoreCase("browsertest") || 
							type.equalsIgnoreCase("httptest")) {
						test = new BrowserTest();
						String url = attributes.getValue(URL);
						((BrowserTest) test).setUrl(url);
					}
					else if (type.equalsIgnoreCase("wait")) {
						test = new WaitTest();
					}
				}
				
				if (test != null) {
					// A missing or non-numeric duration, order or timeout becomes 0. Tests with
					// the same order compare as equal, so TreeSet.add keeps the first and drops
					// any later one; orders "2", "1" and "x" iterate as x (0), then 1, then 2.
					test.setDuration(attributes.getValue(DURATION));
					test.setLabel(attributes.getValue(LABEL));
					test.setOrder(attributes.getValue(ORDER));
					test.setTimeout(attributes.getValue(TIMEOUT));
					mTestList.add(test);
				}
			}
		} catch (Exception ex) {
			// A failure in one element is logged and that element is left out; parsing carries on
			// with the rest of the document.
			Log.e(getClass()+"Parsing Error", ex.toString());
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
	}
}
