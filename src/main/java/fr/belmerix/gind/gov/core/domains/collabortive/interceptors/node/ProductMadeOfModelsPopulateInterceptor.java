/*
 * Reacts to node lifecycle hooks in a collaboration's knowledge space: after an add or update it
 * rebuilds the product's component edges, and before a delete it removes them. The add and update
 * hooks all funnel into synchronize, which parses the bill of materials into component ids,
 * queries the base for the product's current Made_Of edges, removes stale generated ones, then
 * fetches, creates or updates one edge per component. Every base read and write goes through the
 * shared core field, so setCoreGov must run before any hook. The edge ids follow a fixed pattern,
 * which lets a later run find the edges an earlier run wrote.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the automatic Made_Of edges of a product in sync with its `bill of materials`
 * property: when a product node is added or updated, edges of components that left the
 * bill of materials are removed and one edge per listed component found in the base is
 * created or updated. Deleting the product removes its Made_Of edges.
 */
public class ProductMadeOfModelsPopulateInterceptor implements CorePopulateNodeInterceptor {
    private static Logger LOG = LoggerFactory.getLogger(ProductMadeOfModelsPopulateInterceptor.class);

    public static final String BILL_OF_MATERIALS = "bill of materials";
    /**
     * Serves both as the relation type looked up in the meta model and, through QName.toString
     * ("{namespace}Made_Of"), as the relationship type in the Cypher query.
     */
    public static final QName MADE_OF = new QName("http://fr.belmerix.gind/collaborative-model", "Made_Of");
    private static final QName PRODUCT = new QName("http://fr.belmerix.gind/collaborative-model", "Product");

    private CoreGov core = null;

    @Override
    public boolean isConcernedBy(GJaxbNode node, @SuppressWarnings("unused") String collaborationName, @SuppressWarnings("unused") String knowledgeSpaceName) throws Exception {
        // All four conditions must hold; short-circuiting skips the meta-model lookups for untyped
        // nodes or nodes without the property, and a meta model lacking the Made_Of relation
        // disables the interceptor entirely.
        return node.isSetType() //
                && GenericModelHelper.findProperty(BILL_OF_MATERIALS, node.getProperty()) != null //
                && EffectiveMetaModelPluginManager.getInstance().inherit(node, PRODUCT) //
                && madeOfRelation() != null;
    }

    /**
     * One edge per (product, component) pair: a changed quantity updates the same edge.
     */
    public static String edgeId(String productId, String componentId) {
        // Example: edgeId("p1", "c7") gives "auto_made_of_p1_c7"; edgeId(p, "") gives the prefix
        // synchronize uses to recognise its own edges.
        return "auto_made_of_" + productId + "_" + componentId;
    }

    /**
     * Component ids of a product's bill of materials, mapped to their quantity notation; null when it cannot be read.
     */
    public static Map<String, String> components(GJaxbNode product) {
        // Insertion order follows the rows; a component listed twice keeps its first position but
        // the later row's quantity.
        Map<String, String> components = new LinkedHashMap<>();
        GJaxbProperty bom = product != null //
                ? GenericModelHelper.findProperty(BILL_OF_MATERIALS, product.getProperty()) //
                : null;
        // A missing, null or non-object value yields an empty map, not null, so synchronize then
        // removes every generated edge of the product.
        if (bom == null || bom.getValue() == null || !bom.getValue().trim().startsWith("{")) {
            return components;
        }
        try {
            // Expected shape:
            // {"resource":[{"fromProduct":{"product":{"id":"c7"},"quantity":{...}}}]}; a missing
            // "resource" array leaves the map empty.
            JSONArray rows = new JSONObject(bom.getValue()).optJSONArray("resource");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject fromProduct = rows.getJSONObject(i).optJSONObject("fromProduct");
                JSONObject component = fromProduct != null ? fromProduct.optJSONObject("product") : null;
                if (component != null && component.optString("id", "").length() > 0) {
                    // Rows without fromProduct, product or a non-empty id are skipped silently.
                    components.put(component.getString("id"), quantity(fromProduct.optJSONObject("quantity")));
                }
            }
        } catch (Exception e) {
            LOG.warn("bill of materials of '{}' not read: {}", GenericModelHelper.getName(product), e.getMessage());
            // Null, unlike an empty map, tells synchronize to leave existing edges untouched.
            return null;
        }
        return components;
    }

    /**
     * A precise quantity or a "min-max" range; the empty string when no theoricValue, precise value or range is given.
     */
    static String quantity(JSONObject quantity) {
        JSONObject theoric = quantity != null ? quantity.optJSONObject("theoricValue") : null;
        if (theoric == null) {
            return "";
        }
        // A precise value takes priority over any range; {"theoricValue":{"precise":4}} gives "4".
        if (theoric.has("precise")) {
            return number(theoric.optDouble("precise"));
        }
        JSONArray ranges = theoric.optJSONArray("ranges");
        // "ranges" may be an array, whose first element is used, or a single object;
        // {"ranges":[{"min":2,"max":5}]} gives "2-5". An empty array falls back to optJSONObject,
        // which finds no object and yields "".
        JSONObject range = ranges != null && ranges.length() > 0 ? ranges.optJSONObject(0) : theoric.optJSONObject("ranges");
        if (range != null && range.has("min") && range.has("max")) {
            return number(range.optDouble("min")) + "-" + number(range.optDouble("max"));
        }
        return "";
    }

    private static String number(double value) {
        // Whole numbers drop the fraction: 3.0 gives "3", while 2.5 stays "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    public static String label(String quantity) {
        // Example: "" gives "made of", "2-5" gives "made of × 2-5"; since the quantity is in the
        // label, a label match means the quantity is unchanged.
        return quantity == null || quantity.isEmpty() ? "made of" : "made of × " + quantity;
    }

    @Override
    public void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        synchronize(node, collaborationName, knowledgeSpaceName);
    }

    @Override
    public void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        synchronize(node, collaborationName, knowledgeSpaceName);
    }

    @Override
    public void actionAfterUpdateNode(@SuppressWarnings("unused") GJaxbNode previousNode, GJaxbNode node, String collaborationName, String knowledgeSpaceName)
            throws Exception {
        // The previous node is ignored: existing edges are read from the base, not inferred from
        // the old version.
        synchronize(node, collaborationName, knowledgeSpaceName);
    }

    /**
     * Reconcile the base edges with the node: edges of components no longer listed are removed,
     * listed components present in the base get their edge created or updated.
     */
    private void synchronize(GJaxbNode product, String collaborationName, String knowledgeSpaceName) throws Exception {
        Map<String, String> components = components(product);
        if (components == null) {
            return; // an unreadable bill of materials leaves the edges as they are
        }
        Set<String> expected = new LinkedHashSet<>();
        for (String componentId : components.keySet()) {
            expected.add(edgeId(product.getId(), componentId));
        }
        // Forget the components that left the bill of materials.
        for (String edgeId : existingEdgeIds(product, collaborationName, knowledgeSpaceName)) {
            // The prefix check restricts removal to generated edges, so Made_Of edges with other
            // ids survive an update.
            if (edgeId.startsWith(edgeId(product.getId(), "")) && !expected.contains(edgeId)) {
                remove(edgeId, collaborationName, knowledgeSpaceName);
                LOG.info("[BOM] '{}' no longer made of the component of '{}'", GenericModelHelper.getName(product), edgeId);
            }
        }
        // Create or update an edge per component present in the base.
        for (Map.Entry<String, String> component : components.entrySet()) {
            String edgeId = edgeId(product.getId(), component.getKey());
            String label = label(component.getValue());
            GJaxbGetEdge getEdge = new GJaxbGetEdge();
            getEdge.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
            getEdge.setId(edgeId);
            // Only the name is compared, so an existing edge with the same label is left as is
            // whatever its target.
            GJaxbEdge existing = core.getEdge(getEdge).getEdge();
            if (existing != null && label.equals(GenericModelHelper.getName(existing))) {
                continue; // the edge is already in sync
            }
            GJaxbGetNode getNode = new GJaxbGetNode();
            getNode.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
            getNode.setId(component.getKey());
            GJaxbGetNodeResponse found = core.getNode(getNode);
            // A component not yet in the base gets no edge now; one is created on a later
            // synchronize of the product once the component exists.
            if (found.getNode() == null) {
                LOG.debug("'{}' is made of '{}', not in base: no Made_Of edge yet", GenericModelHelper.getName(product), component.getKey());
                continue;
            }
            GJaxbEdge edge = GenericModelHelper.createEdgeFromMetaModel(madeOfRelation(), true);
            // The deterministic id makes the following update hit the same edge on every run
            // instead of adding a duplicate.
            edge.setId(edgeId);
            edge.setSource(product);
            edge.setTarget(found.getNode());
            // The name holds the label that the next synchronize compares to skip unchanged edges;
            // the quantity property keeps the raw notation.
            GenericModelHelper.findProperty("name", edge.getProperty(), true).setValue(label);
            GenericModelHelper.findProperty("quantity", edge.getProperty(), true).setValue(component.getValue());
            GJaxbUpdateEdge update = new GJaxbUpdateEdge();
            update.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
            update.setEdge(edge);
            update.setSourceNodeId(product.getId());
            update.setTargetNodeId(found.getNode().getId());
            // Create-if-missing lets this single request both create a new edge and update one
            // whose quantity changed.
            update.setCreateIfNotExist(true);
            update.setNotification(new GJaxbNotification());
            update.getNotification().setActivateNotification(true);
            update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
            // Pre- and post-treatments are switched off for this write, whereas remove switches
            // them on.
            update.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
            core.updateEdge(update);
            LOG.info("[BOM] '{}' {} '{}'", GenericModelHelper.getName(product), label, GenericModelHelper.getName(found.getNode()));
        }
    }

    /**
     * Ids of the Made_Of edges currently attached to the product node in the shared base.
     */
    private Set<String> existingEdgeIds(GJaxbNode product, String collaborationName, String knowledgeSpaceName) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        GJaxbQuery query = new GJaxbQuery();
        query.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        // escape the id so it stays inside the Cypher string literal
        String modelNodeId = Neo4JId.createIdUsingCollaboration(product.getId(), collaborationName, knowledgeSpaceName)
                .replace("\\", "\\\\").replace("'", "\\'");
        // The relationship type is backtick-quoted because the QName string contains braces,
        // slashes and colons.
        query.setQuery("match (p:instance { modelNodeId: '"+modelNodeId 
        		+"' })-[e:`" + MADE_OF + "`]->(c) return p, e, c");
        GJaxbQueryResponse response = core.query(query);
        // With no single response or no generic model, the result is empty and nothing is removed.
        if (response.getSingle() != null && response.getSingle().getGenericModel() != null) {
            for (GJaxbEdge edge : response.getSingle().getGenericModel().getEdge()) {
                // Edges are filtered by type again so that only Made_Of edges in the response are
                // kept.
                if (MADE_OF.equals(edge.getType())) {
                    ids.add(edge.getId());
                }
            }
        }
        return ids;
    }

    /**
     * The product disappears => its Made_Of edges are removed too.
     */
    @Override
    public void actionBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
        // Unlike synchronize, no id prefix filter is applied, so every Made_Of edge leaving the
        // product is removed, generated or not.
        for (String edgeId : existingEdgeIds(node, collaborationName, knowledgeSpace)) {
            remove(edgeId, collaborationName, knowledgeSpace);
        }
    }

    /**
     * Removes one edge by id with notification and pre- and post-treatments enabled.
     */
    private void remove(String edgeId, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbGetEdge getEdge = new GJaxbGetEdge();
        getEdge.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        getEdge.setId(edgeId);
        // An edge already gone is skipped instead of sending a remove for a missing id.
        if (core.getEdge(getEdge).getEdge() == null) {
            return; // already gone
        }
        GJaxbRemoveEdge remove = new GJaxbRemoveEdge();
        remove.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        remove.setId(edgeId);
        remove.setNotification(new GJaxbNotification());
        remove.getNotification().setActivateNotification(true);
        remove.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
        remove.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
        core.removeEdge(remove);
    }

    private static GJaxbRelation madeOfRelation() throws Exception {
        // Looked up on every call; null when the effective meta model declares no Made_Of
        // relation.
        return EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel().getRelationByType(MADE_OF);
    }

    /**
     * Each request gets its own selection object built from the same two names.
     */
    private static GJaxbSelectedKnowledgeSpace space(String collaborationName, String knowledgeSpaceName) {
        GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
        space.setCollaborationName(collaborationName);
        space.setKnowledgeName(knowledgeSpaceName);
        return space;
    }

    /**
     * Nothing to prepare before an add; edges need the stored product, so work starts after the
     * add.
     */
    @Override
    public void actionBeforeAddNode(@SuppressWarnings("unused") GJaxbNode node, @SuppressWarnings("unused") String collaborationName, @SuppressWarnings("unused") String knowledgeSpaceName)
            throws Exception {
    }

    /**
     * Edges are already removed before the delete, so nothing remains to do after it.
     */
    @Override
    public void actionAfterDeleteNode(@SuppressWarnings("unused") GJaxbNode node, @SuppressWarnings("unused") String collaborationName, @SuppressWarnings("unused") String knowledgeSpace)
            throws Exception {
    }

    @Override
    public void setCoreGov(CoreGov core) {
        // Must be called before any hook, since synchronize, existingEdgeIds and remove all use
        // core.
        this.core = core;
    }

    @Override
    public CoreGov getCoreGov() {
        return core;
    }
}
