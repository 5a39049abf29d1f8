/*
 * Keeps Contains edges in the graph in step with the products listed in the JSON 'stocks manager'
 * property of nodes that inherit Stock in the meta-model. The add and update hooks call
 * synchronize, and the delete hook calls remove. Both work through the injected CoreGov, so
 * setCoreGov must run before any hook fires. Each edge gets an id built from the stock id and the
 * product id. Because of that, an edge is created only when a lookup by that id finds nothing, and
 * it is removed only when the same lookup finds it. Products not yet stored as nodes are skipped
 * and picked up by a later synchronization.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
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
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Acts on Stock nodes, from their 'stocks manager' property:
 * a Stock Contains the products listed in its stocks manager (product = product id),
 * using the Contains relation of the metamodel.
 */
public class StockContainsModelsPopulateInterceptor implements CorePopulateNodeInterceptor {
    private static Logger LOG = LoggerFactory.getLogger(StockContainsModelsPopulateInterceptor.class);

    public static final QName CONTAINS = new QName("http://fr.belmerix.gind/collaborative-model", "Contains");

    private static final QName STOCK = new QName("http://fr.belmerix.gind/collaborative-model", "Stock");

    private CoreGov core = null;

    @Override
    public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        // All four conditions must hold: the type is set, the property is present, the node
        // inherits Stock, and the meta-model defines Contains. Without the last check,
        // createEdgeFromMetaModel would receive a null relation.
        return node.isSetType() && GenericModelHelper.findProperty("stocks manager", node.getProperty()) != null
                && EffectiveMetaModelPluginManager.getInstance().inherit(node, STOCK) && containsRelation() != null;
    }

    /** The deterministic identifier of the Contains edge (idempotence key) */
    public static String edgeId(String stockId, String productId) {
        // Example: stock "S1" and product "p1" give "auto_contains_S1_p1". The same pair always
        // yields the same id, so a repeated synchronization finds the edge instead of adding a
        // second one.
        return "auto_contains_" + stockId + "_" + productId;
    }

    /** The products held by the stock : productId -> product name, 
     * read from the persisted 'stocks manager' property. */
    public static Map<String, String> products(GJaxbNode stock) {
        // A LinkedHashMap keeps the order of the stockItem array. A product id that appears twice
        // keeps a single entry, and the later name wins.
        Map<String, String> products = new LinkedHashMap<>();
        GJaxbProperty manager = stock != null ? GenericModelHelper.findProperty("stocks manager", stock.getProperty()) : null;
        // A missing property, a null value or text not starting with '{' all give an empty map.
        // For the one-argument hooks this means nothing to add, and for deletion it means nothing
        // to remove.
        if (manager == null || manager.getValue() == null || !manager.getValue().trim().startsWith("{")) {
            return products; // no manager yet
        }
        try {
            // Expected shape:
            // {"stockItem":[{"product":{"id":"p1","name":"Flour"}},{"product":{"id":"p2"}}]} gives
            // {p1=Flour, p2=p2}. A missing name falls back to the id.
            JSONArray items = new JSONObject(manager.getValue()).optJSONArray("stockItem");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject product = items.getJSONObject(i).optJSONObject("product");
                // Items without a product object or with an empty id are skipped silently.
                if (product != null && product.optString("id", "").length() > 0) {
                    products.put(product.getString("id"), product.optString("name", product.getString("id")));
                }
            }
        } catch (Exception e) {
            // An unreadable content is only logged
            LOG.warn("stocks manager of '{}' not read: {}", GenericModelHelper.getName(stock), e.getMessage());
        }
        // If parsing fails partway, the entries read before the failure are still returned.
        return products;
    }

    @Override
    public void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
    }

    @Override
    public void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        // No previous state is passed here, so this call can only add edges, never remove them.
        synchronize(null, node, collaborationName, knowledgeSpaceName);
    }

    @Override
    public void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Also passes no previous state, so products dropped from the manager keep their edges
        // through this hook.
        synchronize(null, node, collaborationName, knowledgeSpaceName);
    }

    @Override
    public void actionAfterUpdateNode(GJaxbNode previousNode, GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Nothing to do when the set of products held is unchanged
        if (previousNode != null && products(previousNode).keySet().equals(products(node).keySet())) {
            return;
        }
        synchronize(previousNode, node, collaborationName, knowledgeSpaceName);
    }

    /** Creates the missing Contains edges of the products held by the stock; the products leaving
     * the stock see their edge removed. */
    private void synchronize(GJaxbNode previousNode, GJaxbNode stock, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Parsed once and reused below as the reference set when checking which previous products
        // are gone.
        Map<String, String> products = products(stock);
        for (Map.Entry<String, String> product : products.entrySet()) {
            String edgeId = edgeId(stock.getId(), product.getKey());

            GJaxbGetEdge getEdge = new GJaxbGetEdge();
            getEdge.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
            getEdge.setId(edgeId);
            // This existence check makes repeated calls harmless, since an existing edge is left
            // as is.
            if (core.getEdge(getEdge).getEdge() != null) {
                continue; // the edge exists already => nothing to do (idempotence)
            }

            GJaxbGetNode getNode = new GJaxbGetNode();
            getNode.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
            getNode.setId(product.getKey());
            GJaxbGetNodeResponse found = core.getNode(getNode);
            // The product id from the JSON is used directly as a node id. When no node has that
            // id, no edge is made now, and a later add or update of the stock retries.
            if (found.getNode() == null) {
                // The product is in the manager, not in the base yet
                LOG.debug("'{}' holds '{}', not in base: no Contains edge yet", GenericModelHelper.getName(stock),
                        product.getValue());
                continue;
            }

            GJaxbEdge edge = GenericModelHelper.createEdgeFromMetaModel(containsRelation(), true);
            // The meta-model-generated id is overwritten with the deterministic one, so later
            // lookups and removals can find the edge by it.
            edge.setId(edgeId);
            edge.setSource(stock);
            edge.setTarget(found.getNode());

            GJaxbAddEdge addEdge = new GJaxbAddEdge();
            addEdge.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
            addEdge.setEdge(edge);
            addEdge.setSourceNodeId(stock.getId());
            addEdge.setTargetNodeId(found.getNode().getId());
            core.addEdge(addEdge);
            LOG.info("[STOCK] '{}' contains '{}'", GenericModelHelper.getName(stock), product.getValue());
        }
        // The products that left the stock
        if (previousNode != null) {
            // Example: previous {p1, p2} and current {p1} mean only auto_contains_<stockId>_p2 is
            // removed.
            for (String productId : products(previousNode).keySet()) {
                if (!products.containsKey(productId)) {
                    remove(edgeId(stock.getId(), productId), collaborationName, knowledgeSpaceName);
                    LOG.info("[STOCK] '{}' no longer contains '{}'", GenericModelHelper.getName(stock), productId);
                }
            }
        }
    }

    @Override
    public void actionBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
        // Remove the Contains edges of the deleted node
        for (String productId : products(node).keySet()) {
            // This runs before deletion, while the node's property can still be read to rebuild
            // each edge id. Only edges for products currently listed are targeted.
            remove(edgeId(node.getId(), productId), collaborationName, knowledgeSpace);
        }
    }

    private void remove(String edgeId, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbGetEdge getEdge = new GJaxbGetEdge();
        getEdge.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        getEdge.setId(edgeId);
        // An absent edge is a no-op, so removing a product whose edge was never created, because
        // its node was missing, does not fail.
        if (core.getEdge(getEdge).getEdge() == null) {
            return;
        }
        GJaxbRemoveEdge remove = new GJaxbRemoveEdge();
        remove.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        remove.setId(edgeId);
        // Unlike the lookups, the removal turns on notification and pre/post treatment, so other
        // listeners see this edge deletion.
        remove.setNotification(new GJaxbNotification());
        remove.getNotification().setActivateNotification(true);
        remove.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
        remove.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
        core.removeEdge(remove);
    }

    private static GJaxbRelation containsRelation() throws Exception {
        // Resolved from the meta-model manager on every call instead of being cached. It returns
        // null when the meta-model has no Contains relation.
        return EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel().getRelationByType(CONTAINS);
    }

    private static GJaxbSelectedKnowledgeSpace space(String collaborationName, String knowledgeSpaceName) {
        // A new selector is built for each request instead of being shared between requests.
        GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
        space.setCollaborationName(collaborationName);
        space.setKnowledgeName(knowledgeSpaceName);
        return space;
    }

    @Override
    public void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
    }

    @Override
    public void setCoreGov(CoreGov core) {
        this.core = core;
    }

    @Override
    public CoreGov getCoreGov() {
        return core;
    }

}
