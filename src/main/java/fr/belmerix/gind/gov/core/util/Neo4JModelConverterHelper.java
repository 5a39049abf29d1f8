/*
 * Converts generic-model GJaxbNode and GJaxbEdge objects to Neo4J data and back. On the write side
 * it builds either Cypher SET text such as n:`Label`, n.type="..." for interpolation, or
 * NodeCypherPayload and EdgeCypherPayload objects that hold labels and a property map. On the read
 * side it rebuilds model objects from driver Node and Relationship values or plain property maps,
 * or flattens them into JSON objects. Both sides share the same conventions. Model properties live
 * under keys prefixed "property_", ids carry "_c__" and "_k__" parts that readers strip, and
 * strings pass through wrapJson before storage and unWrapJson after reading.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.commons.utils.json.JSONHelper;
import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Neo4JModelConverterHelper {

    /**
     * Used only to warn when a stored node or edge map has no type.
     */
    private static Logger LOG = LoggerFactory.getLogger(Neo4JModelConverterHelper.class.getName());

    /**
     * Chains ":" plus each known status value that is absent from the list. For example, with
     * statuses S1 and S2 known and only S1 present, the result is ":S2". A null list yields an
     * empty string.
     */
    public static String manageStatusOnNeo4JNode(List<GJaxbStatusType> statusList) throws Exception {
        String res = "";
        if (statusList != null) {
            for (GJaxbStatusType knownStatus : GJaxbStatusType.values()) {
                if (!statusList.contains(knownStatus)) {
                    res +=
                            ":" + knownStatus;
                }
            }
        }
        return res;
    }

    /**
     * Returns one Cypher SET body: "n" followed by every label, then comma-separated property
     * assignments. The method is synchronized on the class, so concurrent callers run one at a
     * time. When labels is non-null, the caller's own list receives the added entries and is
     * de-duplicated in place.
     */
    public synchronized static String setLabelsAndPropertiesOnNeo4JNode(GJaxbNode model, String collaborationName, String knowledgeSpaceName, List<String> labels) throws Exception {
        String params = "";
        if (model.getType() != null) {
            // wrapValue encodes and double-quotes the value, so it lands as a Cypher string
            // literal.
            params += "n.type=" + wrapValue(model.getType().toString().trim(), "type") + ", ";
        }

        if (model.getSpecificExportPackage() != null) {
            params += "n.specificExportPackage=" + wrapValue(model.getSpecificExportPackage().trim(), "specificExportPackage") + ", ";
        }
        if (model.getExtends() != null && !model.getExtends().isEmpty()) {
            // The list's toString form, such as "[{ns}a, {ns}b]", is stored as one string;
            // convertArrayStringToQNameList parses that form back on read.
            params += "n.extends=\"" + escapeCypherString(String.valueOf(model.getExtends())) + "\", ";
        }

        String addlabels = "";
        // Labels go inside backticks with any backtick doubled, so QName text containing braces or
        // colons still forms a valid label.
        if (model.isSetType()) {
            addlabels += ":`" + escapeCypherName(model.getType().toString().trim()) + "`";
        }

        for (QName _extends : model.getExtends()) {
            addlabels += ":`" + escapeCypherName(String.valueOf(_extends)) + "`";
        }
        for (GJaxbStatusType status : model.getStatus()) {
            // Status labels use the bare enum name. The whole status list is also stored as the
            // status property below, and that property is what the readers parse.
            addlabels += ":" + status.name();
        }

        // Always appended, so the property part is never empty.
        params += "n.status= " + wrapValue(model.getStatus().toString(), "status") + ", ";
        if (labels == null) {
            labels = new ArrayList<>();
        }

        if (collaborationName != null) {
            // Collaboration and knowledge space names become labels after toRegexFriendlyName, the
            // same conversion the readers apply when stripping these names from ids.
            labels.add(RegExpHelper.toRegexFriendlyName(collaborationName));
        }
        if (knowledgeSpaceName != null) {
            labels.add(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
        }
        // Unless the labels mark the node as a concept, the default instance label is inserted
        // first.
        if (!labels.contains(CoreGovImpl.DEFAULT_CONCEPT_NODE_LABEL)) {
            labels.add(0, CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL);
        }

        // Duplicates are removed before rendering, and null or empty entries are skipped below.
        ListUtil.deleteDuplicate(labels);
        for (String label : labels) {
            if (label != null && !label.isEmpty()) {
                addlabels += ":`" + escapeCypherName(label) + "`";
            }
        }

        // A "labels" property holds a JSON array of rows, each an array convertible to properties.
        // The value of each row's "label" property becomes another label.
        GJaxbProperty labelsProp = GenericModelHelper.findProperty("labels", model.getProperty());
        if (labelsProp != null && labelsProp.getValue() != null && !labelsProp.getValue().trim().isBlank()) {
            JSONArray table = new JSONArray(labelsProp.getValue());
            for (int i = 0; i < table.length(); i++) {
                List<GJaxbProperty> rowProp = GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(i));
                GJaxbProperty labelProp = GenericModelHelper.findProperty("label", rowProp);
                addlabels += ":`" + escapeCypherName(labelProp.getValue()) + "`";
            }
        }

        String newLabels = "";
        // The label chain is prefixed with the node variable n and followed by a separator so the
        // assignments can follow.
        if (!addlabels.trim().isEmpty()) {
            newLabels = "n" + addlabels + ", ";
        }

        // Each model property is stored under "property_" plus its backtick-escaped name; a null
        // value writes NULL.
        for (GJaxbProperty prop : model.getProperty()) {
            if (prop.getValue() != null) {
                params += "n.`property_" + escapeCypherName(prop.getName()) + "`=" + wrapValue(prop.getValue(), prop.getName()) + ", ";
            } else {
                params += "n.`property_" + escapeCypherName(prop.getName()) + "`=NULL, ";
            }
        }

        // Structured parts are marshalled to JSON text. When that text looks like a JSON object or
        // array, wrapJson URL-encodes it, which keeps double quotes out of the literal.
        if (model.getBrokenEdges() != null) {
            params += "n.`brokenEdges`=" + wrapValue(JSONJAXBContext.getInstance().marshallAnyElement(model.getBrokenEdges()), "brokenEdges") + ", ";
        }

        if (model.getGeolocation() != null && !model.getGeolocation().getItemView().isEmpty()) {
            params += "n.`geolocation`=" + wrapValue(JSONJAXBContext.getInstance().marshallAnyElement(model.getGeolocation()), "geolocation") + ", ";
        }
        if (model.getModeling() != null && !model.getModeling().getItemView().isEmpty()) {
            params += "n.`modeling`=" + wrapValue(JSONJAXBContext.getInstance().marshallAnyElement(model.getModeling()), "modeling") + ", ";
        }

        // Removes the trailing ", " from whichever part ends the text: params when present,
        // otherwise the label part.
        if (!params.isBlank()) {
            params = params.substring(0, params.length() - ", ".length());
        } else {
            newLabels = newLabels.substring(0, newLabels.length() - ", ".length());
        }

        return newLabels + params;
    }

    /**
     * Edge counterpart of the node builder. It uses variable r and sets no labels. It returns only
     * the assignments, or an empty string when the edge has no mode, export package, properties or
     * modeling.
     */
    public static String setLabelsAndPropertiesOnNeo4JRelationShip(GJaxbEdge model) throws Exception {
        String params = "";

        if (model.getMode() != null) {
            // The mode is escaped and quoted but not passed through wrapValue, so the edge reader
            // takes it back unchanged with asString.
            params += "r.mode=\"" + escapeCypherString(String.valueOf(model.getMode())) + "\", ";
        }
        if (model.getSpecificExportPackage() != null) {
            params += "r.specificExportPackage=" + wrapValue(model.getSpecificExportPackage().trim(), "specificExportPackage") + ", ";
        }
        for (GJaxbProperty prop : model.getProperty()) {
            if (prop.getValue() != null) {
                params += "r.`property_" + escapeCypherName(prop.getName()) + "`=" + wrapValue(prop.getValue(), prop.getName()) + ", ";
            } else {
                params += "r.`property_" + escapeCypherName(prop.getName()) + "`=NULL, ";
            }
        }
        // Unlike the node builder, modeling is written even when its item view list is empty.
        if (model.getModeling() != null) {
            params += "r.`modeling`=" + wrapValue(JSONJAXBContext.getInstance().marshallAnyElement(model.getModeling()), "modeling") + ", ";
        }
        // The trailing separator is removed only when something was appended.
        if (params.length() > 0) {
            params = params.substring(0, params.length() - ", ".length());
        }

        return params;
    }

    /**
     * Reads all node properties through asMap and delegates to the map reader; the node's labels
     * are not consulted.
     */
    public static GJaxbNode createGJaxbNodeFromNeo4JNode(Node node, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbNode model = new GJaxbNode();

        final Map<String, Object> map = node.asMap();
        extractGJaxbPropertiesFromNeo4JPropertiesMap(collaborationName, knowledgeSpaceName, model, map);

        return model;
    }

    /**
     * When modelNodeId is present, the map is decoded as written by this class: the id loses its
     * collaboration and knowledge space parts, and typed fields and "property_" keys are restored.
     * Otherwise every entry is copied as a raw property. Example: id "n1_c__C_k__K" with names C
     * and K, unchanged by toRegexFriendlyName, first becomes "n1_k__K" and then "n1".
     */
    public static void extractGJaxbPropertiesFromNeo4JPropertiesMap(String collaborationName, String knowledgeSpaceName, GJaxbNode model, Map<String, Object> map) throws Exception {
        if (map.get("modelNodeId") != null) {
            String id = map.get("modelNodeId").toString();
            if (collaborationName != null && !collaborationName.isBlank()) {
                id = id.replace("_c__" + RegExpHelper.toRegexFriendlyName(collaborationName), "");
            }
            if (knowledgeSpaceName != null && !knowledgeSpaceName.isBlank()) {
                id = id.replace("_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName), "");
            }
            model.setId(id);
            if (map.get("type") != null) {
                model.setType(QName.valueOf(map.get("type").toString()));
            } else {
                LOG.warn("map has no type !!!");
            }

            if (map.get("extends") != null) {
                List<QName> _extends = convertArrayStringToQNameList(map.get("extends").toString());
                for (QName _extend : _extends) {
                    // QNames already present are skipped, so reading into a model that already has
                    // extends adds no duplicates.
                    if (!model.getExtends().contains(_extend)) {
                        model.getExtends().add(_extend);
                    }
                }
            }

            if (map.get("specificExportPackage") != null) {
                model.setSpecificExportPackage(map.get("specificExportPackage").toString());
            }
            if (map.get("status") != null) {
                // The status property holds list text such as "[S1, S2]". After unwrapping,
                // brackets are removed, the rest is split on commas, and each non-blank trimmed
                // token goes through GJaxbStatusType.fromValue.
                String statusS = unWrapValue((String) map.get("status"), "status").toString();
                String[] status = statusS.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < status.length; i++) {
                    if (!status[i].trim().isBlank()) {
                        model.getStatus().add(GJaxbStatusType.fromValue(status[i].trim()));
                    }
                }
            }
            for (String key : map.keySet()) {
                if (key.startsWith("property_")) {
                    // The "property_" prefix is dropped, and unWrapValue reverses the wrapValue or
                    // wrapJson encoding applied on write.
                    model.getProperty().add(GenericModelHelper.createProperty(key.replace("property_", ""), unWrapValue(String.valueOf(map.get(key)), key)));
                }
            }

            if (map.get("geolocation") != null) {
                // The stored JSON has no root element, so it is wrapped as {"geolocation": ...} to
                // give the unmarshaller its element name; modeling and brokenEdges below follow
                // the same pattern.
                model.setGeolocation(JSONJAXBContext.getInstance().unmarshall("{ \"geolocation\" : " + unWrapJson(map.get("geolocation").toString()) + " }",
                        GJaxbNode.Geolocation.class));
            }

            if (map.get("modeling") != null) {
                model.setModeling(JSONJAXBContext.getInstance().unmarshall("{ \"modeling\" : " + unWrapJson(map.get("modeling").toString()) + " }",
                        GJaxbNode.Modeling.class));
            }

            if (map.get("brokenEdges") != null) {
                model.setBrokenEdges(JSONJAXBContext.getInstance().unmarshall("{ \"brokenEdges\" : " + unWrapJson(map.get("brokenEdges").toString()) + " }",
                        GJaxbNode.BrokenEdges.class));
            }

        } else {
            // Maps without modelNodeId keep every key as a property, with values rendered by
            // String.valueOf.
            for (String key : map.keySet()) {
                model.getProperty().add(GenericModelHelper.createProperty(key, String.valueOf(map.get(key))));
            }
        }
    }

    /**
     * Edge variant of the map reader. It restores only the id, the type and the "property_"
     * entries; mode, export package, modeling, source and target stay unset.
     */
    public static void extractGJaxbPropertiesFromNeo4JPropertiesMap(String collaborationName, String knowledgeSpaceName, GJaxbEdge model, Map<String, Object> map) throws Exception {
        if (map.get("modelEdgeId") != null) {
            String id = map.get("modelEdgeId").toString();
            if (collaborationName != null && !collaborationName.isBlank()) {
                id = id.replace("_c__" + RegExpHelper.toRegexFriendlyName(collaborationName), "");
            }
            if (knowledgeSpaceName != null && !knowledgeSpaceName.isBlank()) {
                id = id.replace("_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName), "");
            }
            model.setId(id);
            if (map.get("type") != null) {
                model.setType(QName.valueOf(map.get("type").toString()));
            } else {
                LOG.warn("map has no type !!!");
            }

            for (String key : map.keySet()) {
                if (key.startsWith("property_")) {
                    model.getProperty().add(GenericModelHelper.createProperty(key.replace("property_", ""), unWrapValue(String.valueOf(map.get(key)), key)));
                }
            }

        } else {
            for (String key : map.keySet()) {
                model.getProperty().add(GenericModelHelper.createProperty(key, String.valueOf(map.get(key))));
            }
        }
    }

    /**
     * Parses the list text written for extends; for example, "[{ns}a, {ns}b]" gives the QNames
     * {ns}a and {ns}b. Text with no comma after its first character yields a single QName.
     */
    private static List<QName> convertArrayStringToQNameList(String array) {
        List<QName> res = new ArrayList<>();
        String qnames = array.replace("[", "").replace("]", "").trim();
        if (qnames.indexOf(",") > 0) {
            String[] arrayQNames = qnames.split(",");
            for (String qname : arrayQNames) {
                QName name = QName.valueOf(qname.trim());
                if (name != null) {
                    res.add(name);
                }
            }
        } else {
            QName name = QName.valueOf(qnames.trim());
            if (name != null) {
                res.add(name);
            }
        }
        return res;
    }

    /**
     * Builds a full edge, including source and target nodes. Id stripping here runs for any
     * non-null name, even a blank one, whereas the map readers also require non-blank names. The
     * type comes from the relationship type, not from a property.
     */
    public static GJaxbEdge createGJaxbEdgeFromNeo4JRelationship(Relationship relation, Node source, Node target, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbEdge model = new GJaxbEdge();

        if (!relation.get("modelEdgeId").isNull()) {
            String edgeId = relation.get("modelEdgeId").asString();
            if (collaborationName != null) {
                edgeId = edgeId.replace("_c__" + RegExpHelper.toRegexFriendlyName(collaborationName), "");
            }
            if (knowledgeSpaceName != null) {
                edgeId = edgeId.replace("_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName), "");
            }
            model.setId(edgeId);
            model.setType(QName.valueOf(relation.type()));
            if (!relation.get("mode").isNull()) {
                // The stored mode text must be a value that GJaxbRelationModeType.fromValue
                // accepts.
                model.setMode(GJaxbRelationModeType.fromValue(relation.get("mode").asString()));
            }
            if (!relation.get("specificExportPackage").isNull()) {
                model.setSpecificExportPackage(relation.get("specificExportPackage").asString());
            }
            // Both endpoint nodes go through the node reader with the same collaboration and
            // knowledge space names, so their ids are stripped the same way.
            model.setSource(createGJaxbNodeFromNeo4JNode(source, collaborationName, knowledgeSpaceName));
            model.setTarget(createGJaxbNodeFromNeo4JNode(target, collaborationName, knowledgeSpaceName));
            for (String key : relation.keys()) {
                if (key.startsWith("property_")) {
                    model.getProperty().add(GenericModelHelper.createProperty(key.replace("property_", ""), unWrapValue(String.valueOf(relation.get(key)), key)));
                }
            }

            if (!relation.get("modeling").isNull()) {
                model.setModeling(JSONJAXBContext.getInstance().unmarshall("{ \"modeling\" : " + unWrapJson(relation.get("modeling").asString()) + " }",
                        GJaxbEdge.Modeling.class));
            }

        } else {
            // Without modelEdgeId, each key becomes a raw property, using the plain Java object of
            // each driver value.
            for (String key : relation.keys()) {
                model.getProperty().add(GenericModelHelper.createProperty(key, String.valueOf(relation.get(key).asObject())));
            }
        }

        return model;
    }

    /**
     * Produces a JSON view of a node: its element id, its type as QName text or "", its labels as
     * {label} objects, and its properties as {name, value} objects whose stored names keep their
     * prefixes.
     */
    public static JSONObject createJSONFromNode(Node node) throws Exception {
        JSONObject res = new JSONObject();
        res.put("id", String.valueOf(node.elementId()));
        res.put("type", node.containsKey("type") ? QName.valueOf(node.get("type").asString()) : "");
        JSONArray labels = new JSONArray();
        node.labels().forEach((label) -> {
            JSONObject j1 = new JSONObject();
            j1.put("label", label);
            labels.put(j1);
        });
        res.put("labels", labels);
        JSONArray properties = new JSONArray();
        for (String key : node.keys()) {
            JSONObject j = new JSONObject();
            j.put("name", key);
            // The value starts from the driver value's text form and is decoded by unWrapValue,
            // whose quote stripping removes enclosing quotes.
            j.put("value", unWrapValue(node.get(key).toString(), key));
            properties.put(j);
        }

        res.put("properties", properties);

        return res;
    }

    /**
     * Relationship counterpart of createJSONFromNode: source and target are the element ids of the
     * start and end nodes, and there is no label list.
     */
    public static JSONObject createJSONFromRelationShip(Relationship relation) throws Exception {
        JSONObject res = new JSONObject();

        res.put("id", String.valueOf(relation.elementId()));
        res.put("type", relation.type() != null ? QName.valueOf(relation.type()) : "");
        res.put("source", relation.startNodeElementId());
        res.put("target", relation.endNodeElementId());

        JSONArray properties = new JSONArray();
        for (String key : relation.keys()) {
            JSONObject j = new JSONObject();
            j.put("name", key);
            j.put("value", unWrapValue(relation.get(key).toString(), key));
            properties.put(j);
        }
        res.put("properties", properties);

        return res;
    }


    /**
     * DTO contenant l'ensemble des éléments (labels + propriétés) à appliquer
     * sur un Node Neo4J, calculés comme dans
     * {@link #setLabelsAndPropertiesOnNeo4JNode(GJaxbNode, String, String, List)}.
     */
    public static class NodeCypherPayload {
        /** Identifiant préfixé par la collaboration et l'espace de connaissance. */
        public String validId;
        /** Labels à poser sur le node. */
        public final List<String> labelsToSet = new ArrayList<>();
        /** Labels à supprimer (statuts absents du node). */
        public final List<String> labelsToRemove = new ArrayList<>();
        /** Propriétés à appliquer sur le node (valeur null si la propriété n'a pas de valeur). */
        public final Map<String, Object> properties = new LinkedHashMap<>();

        /** Signature (labels à poser + labels à supprimer). */
        public String labelSignature() {
            // Joins each list with commas around a "|" separator. For example, set [`T`, S1] and
            // remove [S2] give "`T`,S1|S2". Payloads with equal signatures carry identical label
            // changes.
            return String.join(",", labelsToSet) + "|" + String.join(",", labelsToRemove);
        }
    }

    /**
     * Équivalent de
     * {@link #setLabelsAndPropertiesOnNeo4JNode(GJaxbNode, String, String, List)} :
     * produit les labels et la map de propriétés sous forme de valeurs
     * (et non de fragments Cypher à interpoler directement).
     *
     * Les propriétés complexes (brokenEdges, geolocation, modeling) sont
     * sérialisées en JSON puis encodées via wrapJson().
     */
    public synchronized static NodeCypherPayload buildNodeCypherPayload(GJaxbNode model, String collaborationName, String knowledgeSpaceName, List<String> labels) throws Exception {
        // Unlike the text builder, this method copies the caller's labels list rather than
        // changing it. Property names are not backtick-escaped because they travel as map keys.
        // Labels in labelsToSet are already backtick-quoted, except the status names.
        NodeCypherPayload payload = new NodeCypherPayload();
        // The stored node id is derived by Neo4JId from the model id and both names.
        payload.validId = Neo4JId.createIdUsingCollaboration(model.getId(), collaborationName, knowledgeSpaceName);

        if (model.getType() != null) {
            payload.properties.put("type", wrapJson(model.getType().toString().trim()));
        }
        if (model.getSpecificExportPackage() != null) {
            payload.properties.put("specificExportPackage", wrapJson(model.getSpecificExportPackage().trim()));
        }
        if (model.getExtends() != null && !model.getExtends().isEmpty()) {
            // Kept as the raw list text, without wrapJson, which is the same form the readers
            // split.
            payload.properties.put("extends", model.getExtends().toString());
        }

        if (model.isSetType()) {
            payload.labelsToSet.add("`" + escapeCypherName(model.getType().toString().trim()) + "`");
        }
        for (QName _extends : model.getExtends()) {
            payload.labelsToSet.add("`" + escapeCypherName(String.valueOf(_extends)) + "`");
        }
        for (GJaxbStatusType status : model.getStatus()) {
            payload.labelsToSet.add(status.name());
        }

        payload.properties.put("status", wrapJson(model.getStatus().toString()));

        List<String> nodeLabels = new ArrayList<>();
        if (labels != null) {
            nodeLabels.addAll(labels);
        }
        if (collaborationName != null) {
            nodeLabels.add(RegExpHelper.toRegexFriendlyName(collaborationName));
        }
        if (knowledgeSpaceName != null) {
            nodeLabels.add(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
        }
        if (!nodeLabels.contains(CoreGovImpl.DEFAULT_CONCEPT_NODE_LABEL)) {
            nodeLabels.add(0, CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL);
        }

        ListUtil.deleteDuplicate(nodeLabels);
        for (String label : nodeLabels) {
            if (label != null && !label.isEmpty()) {
                payload.labelsToSet.add("`" + escapeCypherName(label) + "`");
            }
        }

        GJaxbProperty labelsProp = GenericModelHelper.findProperty("labels", model.getProperty());
        if (labelsProp != null && labelsProp.getValue() != null && !labelsProp.getValue().trim().isBlank()) {
            JSONArray table = new JSONArray(labelsProp.getValue());
            for (int i = 0; i < table.length(); i++) {
                List<GJaxbProperty> rowProp = GenericModelHelper.convertJSONArrayToPropertyList(table.getJSONArray(i));
                GJaxbProperty labelProp = GenericModelHelper.findProperty("label", rowProp);
                payload.labelsToSet.add("`" + escapeCypherName(labelProp.getValue()) + "`");
            }
        }

        for (GJaxbProperty prop : model.getProperty()) {
            String key = "property_" + prop.getName();
            // A property without a value is kept as an explicit null entry, and the LinkedHashMap
            // preserves the model's property order.
            payload.properties.put(key, (prop.getValue() != null) ? wrapJson(prop.getValue()) : null);
        }

        if (model.getBrokenEdges() != null) {
            payload.properties.put("brokenEdges", wrapJson(JSONJAXBContext.getInstance().marshallAnyElement(model.getBrokenEdges())));
        }
        if (model.getGeolocation() != null && !model.getGeolocation().getItemView().isEmpty()) {
            payload.properties.put("geolocation", wrapJson(JSONJAXBContext.getInstance().marshallAnyElement(model.getGeolocation())));
        }
        if (model.getModeling() != null && !model.getModeling().getItemView().isEmpty()) {
            payload.properties.put("modeling", wrapJson(JSONJAXBContext.getInstance().marshallAnyElement(model.getModeling())));
        }

        // labelsToRemove receives the name of each known status the model lacks, which is the
        // complement of the status labels added above.
        for (GJaxbStatusType knownStatus : GJaxbStatusType.values()) {
            if (!model.getStatus().contains(knownStatus)) {
                payload.labelsToRemove.add(knownStatus.name());
            }
        }

        return payload;
    }

    /**
     * DTO contenant les éléments à appliquer à la relation :
     * identifiants préfixés, type de relation et propriétés encodées.
     */
    public static class EdgeCypherPayload {
        /**
         * Stored id of the edge, derived by Neo4JId from the model id, the collaboration and the
         * knowledge space.
         */
        public String validId;
        /**
         * Relationship type as the model type's QName text, such as {ns}local.
         */
        public String type;
        /**
         * Stored ids of the endpoints, derived the same way as validId from the given model node
         * ids.
         */
        public String sourceValidId;
        public String targetValidId;
        /**
         * Encoded property values keyed by stored name, in insertion order.
         */
        public final Map<String, Object> properties = new LinkedHashMap<>();
    }

    /**
     * Checks type, source and target first and throws a plain Exception naming the first null one;
     * the model id itself is not checked here. The endpoint ids come from the arguments, not from
     * the model's source or target.
     */
    public static EdgeCypherPayload buildEdgeCypherPayload(GJaxbEdge model, String sourceModelNodeId,
            String targetModelNodeId, String collaboration, String knowledge) throws Exception {

        if (model.getType() == null) {
            throw new Exception("Type cannot be null");
        }

        if (sourceModelNodeId == null) {
            throw new Exception("Source cannot be null");
        }
        if (targetModelNodeId == null) {
            throw new Exception("Target cannot be null");
        }

        EdgeCypherPayload payload = new EdgeCypherPayload();
        payload.validId = Neo4JId.createIdUsingCollaboration(model.getId(), collaboration, knowledge);
        payload.type = model.getType().toString();
        payload.sourceValidId = Neo4JId.createIdUsingCollaboration(sourceModelNodeId, collaboration, knowledge);
        payload.targetValidId = Neo4JId.createIdUsingCollaboration(targetModelNodeId, collaboration, knowledge);

        if (model.getMode() != null) {
            // Mode is stored as plain toString text, without wrapJson.
            payload.properties.put("mode", model.getMode().toString());
        }
        if (model.getSpecificExportPackage() != null) {
            payload.properties.put("specificExportPackage", wrapJson(model.getSpecificExportPackage().trim()));
        }
        for (GJaxbProperty prop : model.getProperty()) {
            String key = "property_" + prop.getName();
            payload.properties.put(key, (prop.getValue() != null) ? wrapJson(prop.getValue()) : null);
        }
        // modeling is encoded whenever present, even when its item view is empty.
        if (model.getModeling() != null) {
            payload.properties.put("modeling", wrapJson(JSONJAXBContext.getInstance().marshallAnyElement(model.getModeling())));
        }

        return payload;
    }

    public static String wrapValue(String val, String paramName) throws Exception {
        if (paramName != null && paramName.contains("META_PROP_")) {
            val = val.replace("'", "#");
        }
        return "\"" + escapeCypherString(wrapJson(val)) + "\"";
    }

    private static String escapeCypherName(String name) {
        // A backtick-quoted Cypher name ends at a single backtick, so backticks are doubled;
        // String.valueOf turns a null name into the text "null".
        return String.valueOf(name).replace("`", "``");
    }

    private static String escapeCypherString(String val) {
        // Backslashes are doubled before quotes are escaped; in the opposite order, the backslash
        // added before each quote would be doubled too.
        return val.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Decodes with unWrapJson, then removes up to two layers of enclosing quotes by cutting
     * between the first and last quote. Example: the text "#@#hi#@#", quotes included, decodes to
     * ""hi"", the first cut leaves "hi" and the second leaves hi. For META_PROP_ names, '#'
     * becomes an apostrophe again. paramName must be non-null.
     */
    public static String unWrapValue(String val, String paramName) throws Exception {
        String jval = unWrapJson(val);
        if (jval.indexOf("\"") == 0) {
            jval = jval.substring(jval.indexOf("\"") + "\"".length(), jval.lastIndexOf("\""));
        }

        if (jval.indexOf("\"") == 0) {
            jval = jval.substring(jval.indexOf("\"") + "\"".length(), jval.lastIndexOf("\""));
        }

        if (paramName.contains("META_PROP_")) {
            jval = jval.replace("#", "'");
        }

        return jval;
    }

    public static String wrapJson(String val) throws Exception {
        if ((val.trim().startsWith("{") && val.trim().endsWith("}") && val.trim().length() > 2)
                || (val.trim().startsWith("[") && val.trim().endsWith("]") && val.trim().length() > 2 && JSONHelper.isJSONValid(val))) {
            return "@@JSONENCODE_UTF8_" + URLEncoder.encode(val, "UTF-8");
        }
        return val.replace("\"", "#@#");
    }

    /**
     * A string containing the marker has every occurrence of it removed, and the remainder is
     * URL-decoded, which also turns '+' back into a space. Otherwise each #@# becomes a double
     * quote again.
     */
    public static String unWrapJson(String val) throws Exception {
        if (val.contains("@@JSONENCODE_UTF8_")) {
            val = val.replace("@@JSONENCODE_UTF8_", "");
            return URLDecoder.decode(val, "UTF-8");
        }
        return val.replace("#@#", "\"");
    }

}
