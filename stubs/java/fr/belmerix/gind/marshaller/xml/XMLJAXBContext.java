// Stand-in for the maker's marshaller library: XML documents to JAXB beans.
package fr.belmerix.gind.marshaller.xml;

import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	/** Reads the document at the address as an instance of the class, whatever its root element. */
	public <T> T unmarshallDocument(URL document, Class<T> type) throws Exception {
		try (InputStream input = document.openStream()) {
			return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(input), type).getValue();
		}
	}
}
