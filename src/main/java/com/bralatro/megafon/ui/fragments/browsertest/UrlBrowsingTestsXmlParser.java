/*
 * Parses a schedule XML string into the ordered test set built by UrlBrowsingTestsXmlHandler. A
 * SAXException is logged and rethrown to the caller, while IO and parser configuration failures
 * are only logged and give null.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UrlBrowsingTestsXmlParser {

	public TreeSet<BaseTest> parse(String xmlInputString) throws SAXException {		
		SAXParser saxParser = null;
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// The handler matches elements by local name, which only a namespace-aware parser gives.
		saxParserFactory.setNamespaceAware(true);

		try {
			
			saxParser = saxParserFactory.newSAXParser();	

			// Each call uses a new handler, so the results of one parse never mix with another.
			UrlBrowsingTestsXmlHandler handler = new UrlBrowsingTestsXmlHandler();
			
			saxParser.parse(new InputSource(new StringReader(xmlInputString)),
					handler);
			
			// The set is sorted by order, so iterating it gives the tests in ascending order.
			return handler.getBrowsingTestsList();
			
		} catch (SAXException e){
			BralatroTools.logException(this.getClass().getName(), e);
			throw e;
		} catch (IOException e) {
			BralatroTools.logException(this.getClass().getName(), e);
		} catch (ParserConfigurationException e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}

		return null;
	}
}
