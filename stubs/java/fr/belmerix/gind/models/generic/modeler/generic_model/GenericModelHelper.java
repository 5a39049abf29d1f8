// Stand-in for the maker's generic model library: helpers over the generic model beans.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.rio.PluginCoreMetaModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericModelHelper {

	private static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";

	public static QName collab(String name) {
		return new QName(COLLABORATIVE_NAMESPACE, name);
	}

	public static QName core(String name) {
		return new QName(PluginCoreMetaModel.CORE_NAMESPACE, name);
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		for (GJaxbProperty p : properties) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	/** The property of that name, created and added to the list when create is true and it is missing. */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
		GJaxbProperty p = findProperty(name, properties);
		if (p == null && create) {
			p = createProperty(name, null);
			properties.add(p);
		}
		return p;
	}

	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty p = new GJaxbProperty();
		p.setName(name);
		p.setValue(value);
		return p;
	}

	public static String getName(GJaxbNode node) {
		GJaxbProperty p = findProperty("name", node.getProperty());
		return p != null ? p.getValue() : null;
	}

	public static String getName(GJaxbEdge edge) {
		GJaxbProperty p = findProperty("name", edge.getProperty());
		return p != null ? p.getValue() : null;
	}

	public static void setName(GJaxbNode node, String name) {
		findProperty("name", node.getProperty(), true).setValue(name);
	}

	/** One row of a table: [{"name":..,"value":..},...]; a value that is not a string is kept as its JSON text. */
	public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray row) {
		List<GJaxbProperty> properties = new ArrayList<GJaxbProperty>();
		for (int i = 0; i < row.length(); i++) {
			JSONObject cell = row.getJSONObject(i);
			Object value = cell.opt("value");
			properties.add(createProperty(cell.optString("name", null), value == null || value == JSONObject.NULL ? null : value.toString()));
		}
		return properties;
	}

	public static List<List<GJaxbProperty>> convertJSONArrayToTable(JSONArray table) {
		List<List<GJaxbProperty>> rows = new ArrayList<List<GJaxbProperty>>();
		for (int i = 0; i < table.length(); i++) {
			rows.add(convertJSONArrayToPropertyList(table.getJSONArray(i)));
		}
		return rows;
	}

	/**
	 * A new instance of the concept, with its meta-properties; with the default values, the meta-properties are valued
	 * with their defaults and the instance is ACTIVE.
	 */
	public static GJaxbNode createNodeFromMetaModel(GJaxbEffectiveConceptType concept, boolean withDefaultValues) {
		GJaxbNode node = new GJaxbNode();
		node.setId("node_" + UUID.randomUUID());
		if (concept != null) {
			node.setType(concept.getType());
			node.getProperty().addAll(propertiesOf(concept.getMetaProperty(), withDefaultValues));
		}
		if (withDefaultValues) {
			node.getStatus().add(GJaxbStatusType.ACTIVE);
		}
		return node;
	}

	public static GJaxbEdge createEdgeFromMetaModel(GJaxbRelation relation, boolean withDefaultValues) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId("edge_" + UUID.randomUUID());
		edge.setType(relation.getType());
		edge.getProperty().addAll(propertiesOf(relation.getMetaProperty(), withDefaultValues));
		return edge;
	}

	private static List<GJaxbProperty> propertiesOf(List<GJaxbMetaProperty> metaProperties, boolean withDefaultValues) {
		return metaProperties.stream().map(m -> createProperty(m.getName(), withDefaultValues ? m.getDefaultValue() : null))
				.collect(Collectors.toList());
	}

	public static GJaxbEdge createEdgeBetweenNodes(GJaxbNode source, GJaxbNode target, QName type, GJaxbRelationModeType mode) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId("edge_" + UUID.randomUUID());
		edge.setType(type);
		edge.setMode(mode);
		edge.setSource(source);
		edge.setTarget(target);
		return edge;
	}

	public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
		for (GJaxbNode n : nodes) {
			if (n.getId() != null && n.getId().equals(id)) {
				return n;
			}
		}
		return null;
	}

	public static boolean contains(GJaxbNode node, List<GJaxbNode> nodes) {
		return findNodeById(node.getId(), nodes) != null;
	}

	public static boolean contains(GJaxbEdge edge, List<GJaxbEdge> edges) {
		return edges.stream().anyMatch(e -> e.getId() != null && e.getId().equals(edge.getId()));
	}

	public static List<GJaxbNode.BrokenEdges.BrokenEdge> findBrokenEdgesByType(QName type, List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdges) {
		return brokenEdges.stream().filter(be -> be.getEdge() != null && type.equals(be.getEdge().getType())).collect(Collectors.toList());
	}

	/** A deep copy, through the JSON of the bean. */
	public static <T> T clone(Object src, Class<T> type) throws Exception {
		JSONJAXBContext json = JSONJAXBContext.getInstance();
		return json.unmarshall("{ \"clone\" : " + json.marshallAnyElement(src) + " }", type);
	}

	/** A deep copy of the edge; its ends are copied as nodes carrying their id only. */
	public static GJaxbEdge cloneEdge(GJaxbEdge edge) throws Exception {
		return clone(edge, GJaxbEdge.class);
	}
}
