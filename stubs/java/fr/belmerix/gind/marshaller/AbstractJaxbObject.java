// Stand-in for the maker's marshaller library: the common base class of the generated JAXB beans.
package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.annotation.XmlTransient;

@XmlTransient
public abstract class AbstractJaxbObject {
}
