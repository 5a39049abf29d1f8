// Stand-in for the maker's commons-utils library: XML dates on the clock of a collaboration.
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;

import java.time.format.DateTimeFormatter;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {

	private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

	public static XMLGregorianCalendarHelper getInstance() {
		return INSTANCE;
	}

	public XMLGregorianCalendar getNewCalendar(String collaborationName, String knowledgeSpaceName) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
	}
}
