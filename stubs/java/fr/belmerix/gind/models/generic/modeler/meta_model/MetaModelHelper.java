// Stand-in for the maker's generic model library: helpers over the meta-model beans.
package fr.belmerix.gind.models.generic.modeler.meta_model;

import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;

import java.util.List;

public class MetaModelHelper {

	public static GJaxbMetaProperty findMetaProperty(String name, List<GJaxbMetaProperty> metaProperties) {
		for (GJaxbMetaProperty m : metaProperties) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}
}
