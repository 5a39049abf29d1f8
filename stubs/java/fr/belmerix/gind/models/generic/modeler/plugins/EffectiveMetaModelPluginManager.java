// Stand-in for the maker's meta-model plug-in manager: the concepts and relations of the meta-model data file
// (src/main/resources/metamodel/metamodel.xml), with their parents and default meta-properties. That meta-model is
// the effective domain of every collaboration and knowledge space: no domain of their own is computed or cached.
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class EffectiveMetaModelPluginManager {

	private static final String META_MODEL_RESOURCE = "metamodel/metamodel.xml";

	private static EffectiveMetaModelPluginManager INSTANCE = null;

	private final GJaxbMetaModel metaModel;

	private EffectiveMetaModelPluginManager() throws Exception {
		metaModel = XMLJAXBContext.getInstance().unmarshallDocument(Thread.currentThread().getContextClassLoader().getResource(META_MODEL_RESOURCE),
				GJaxbMetaModel.class);
	}

	public static synchronized EffectiveMetaModelPluginManager getInstance() throws Exception {
		if (INSTANCE == null) {
			INSTANCE = new EffectiveMetaModelPluginManager();
		}
		return INSTANCE;
	}

	/** The manager of the meta-model itself, whatever the domain. */
	public EffectiveMetaModelPluginManager getEffectiveMetaModelManagerFromMetaModel() {
		return this;
	}

	public GJaxbEffectiveConceptType getConceptByType(QName type) {
		return metaModel.getConcept().stream().filter(c -> c.getType().equals(type)).findFirst().orElse(null);
	}

	public GJaxbEffectiveConceptType getConceptByType(QName type, String collaborationName, String knowledgeName) {
		return getConceptByType(type);
	}

	public GJaxbRelation getRelationByType(QName type) {
		return metaModel.getRelation().stream().filter(r -> r.getType().equals(type)).findFirst().orElse(null);
	}

	/** Drops the domain cached for the collaboration and knowledge space: none is cached here. */
	public void setCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeName, GJaxbMetaModel domain) {
	}

	/** True when the type of the node, or one it extends, is the concept or one of its descendants. */
	public boolean inherit(GJaxbNode node, QName concept) {
		Deque<QName> toVisit = new ArrayDeque<QName>(node.getExtends());
		if (node.getType() != null) {
			toVisit.push(node.getType());
		}
		Set<QName> visited = new HashSet<QName>();
		while (!toVisit.isEmpty()) {
			QName type = toVisit.pop();
			if (type.equals(concept)) {
				return true;
			}
			GJaxbEffectiveConceptType known = visited.add(type) ? getConceptByType(type) : null;
			if (known != null) {
				toVisit.addAll(known.getExtends());
			}
		}
		return false;
	}

	/** A new edge of the relation, with the default values of its meta-properties. */
	public GJaxbEdge createEdgeConcept(QName type) {
		GJaxbRelation relation = getRelationByType(type);
		if (relation == null) {
			relation = new GJaxbRelation();
			relation.setType(type);
		}
		return GenericModelHelper.createEdgeFromMetaModel(relation, true);
	}

}
