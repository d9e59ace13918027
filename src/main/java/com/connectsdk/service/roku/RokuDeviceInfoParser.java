/*
 * Collects the text of a power-mode element from SAX events into powerMode, which stays empty when
 * no such element appears.
 */
package com.connectsdk.service.roku;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RokuDeviceInfoParser extends DefaultHandler{

	public String powerMode = "";

	public final String POWER_MODE = "power-mode";
	public final String ID = "id";

	public String value = null;


	@Override
	public void characters(char[] c, int start, int length) {
		// Parsers may split text over several calls, so chunks are appended; a null value counts
		// as empty.
		value = (value == null ? "" : value) + new String(c, start, length);

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equalsIgnoreCase(POWER_MODE))
			this.powerMode = value;
		value = null; 

	}

	public String getPowerMode() {
		return powerMode;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equalsIgnoreCase(POWER_MODE)){
			value = null;
			}

	}

}
