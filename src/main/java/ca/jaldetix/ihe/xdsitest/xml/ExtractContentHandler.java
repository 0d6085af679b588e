/*
 * Collects SAX events into a list holding one map per element found at the target depth; each map
 * keys that element's child local names to their text. A depth counter decides which events count,
 * and result is only created in startDocument, so getResult returns null before parsing starts.
 */
package ca.jaldetix.ihe.xdsitest.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ExtractContentHandler extends DefaultHandler {

	private final int targetDepth;
	private final StringBuffer charBuf;

	private List<Object> result;
	private int depth;

	public ExtractContentHandler(int targetDepth) {

		this.targetDepth = targetDepth;
		charBuf = new StringBuffer();
	}

	public List getResult() {

		return result;
	}

	@Override
	public void startDocument() {

		result = new ArrayList<Object>();
		depth = 0;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		if (depth == targetDepth) {

			result.add(new HashMap());
		} else if (depth == targetDepth + 1) {

			charBuf.setLength(0);
		}
		depth++;
	}

	@Override	
	public void endElement(String namespaceURI, String localName, String qName) {
		depth--;
		// With targetDepth 0, <r><a>x</a></r> ends a at depth 1 and stores a=x in the map made for
		// r.
		if (depth == targetDepth + 1) {

			((Map) result.get(result.size() - 1)).put(localName, charBuf
					.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (depth == targetDepth + 2) {

			charBuf.append(ch, start, length);
		}
	}

}
