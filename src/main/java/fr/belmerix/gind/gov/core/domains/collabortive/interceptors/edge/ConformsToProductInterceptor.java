/*
 * Keeps goods and lots in step with the product they are linked to by a 'Conforms_To' edge. Static
 * helpers find the linked product or the linked goods with Cypher queries, then merge or remove
 * the product's picture, icon, 3D model, state tables and default state. The instance hooks use
 * the injected CoreGov to look up an edge's ends and nodes and to save nodes. Before an edge is
 * deleted, its (source, target) ids are stored under the edge id, and the matching after-delete
 * hook takes them back out. The interceptor only works once setCoreGov has been called, because
 * core stays null until then.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles 'Conforms_To' edges: a good or lot conforming to a product inherits
 * from it what it has not declared itself (picture, icon, 3D model, states,
 * state transitions, default state). Deleting the edge clears from the good
 * what still equals the product's contributions.
 */
public class ConformsToProductInterceptor implements CorePopulateEdgeInterceptor {

	private static Logger LOG = LoggerFactory.getLogger(ConformsToProductInterceptor.class);

	public static final String COLLABORATIVE_NS = "http://fr.belmerix.gind/collaborative-model";
	public static final QName CONFORMS_TO = new QName(COLLABORATIVE_NS, "Conforms_To");
	public static final QName PRODUCT = new QName(COLLABORATIVE_NS, "Product");
	public static final QName LOT = new QName("http://fr.belmerix.gind/extension/industry-model", "Lot");

	private static final String PICTURE = "picture";
	/** properties holding JSON tables of rows */
	private static final String[] TABLES = {"states", "state transitions"};
	/**
	 * These are the property names keepStored copies from the stored node when the incoming node
	 * lacks them; TABLES is the subset that forget walks as JSON row tables.
	 */
	private static final String[] INHERITED = {PICTURE, "3D model url", "asset 3D model url", "states",
			"state transitions", "default state"};

	private CoreGov core = null;

	/** ends (source, target) of an edge being deleted, read before the deletion */
	private final Map<String, String[]> endsOfDeletedEdge = new ConcurrentHashMap<>();


	@Override
	public boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Only the edge type decides; the collaboration and knowledge space are ignored, and an
		// untyped edge is never concerned.
		return edge.isSetType() && edge.getType().equals(CONFORMS_TO);
	}

	/**
	 * a node may conform when it is a good or a lot, but not itself a product
	 */
	public static boolean mayConform(GJaxbNode node) {
		if (node == null || node.getType() == null) {
			return false;
		}
		try {
			EffectiveMetaModelPluginManager mm = EffectiveMetaModelPluginManager.getInstance();
			// The product test runs first, so a type inheriting from both Product and Good is
			// refused; a failing getInstance also ends in false.
			if (inherit(mm, node, PRODUCT)) {
				return false;
			}
			return inherit(mm, node, GenericModelHelper.collab("Good")) || inherit(mm, node, LOT);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean inherit(EffectiveMetaModelPluginManager mm, GJaxbNode node, QName type) {
		try {
			// Any metamodel failure counts as no inheritance instead of propagating.
			return mm.inherit(node, type);
		} catch (Exception e) {
			return false;
		}
	}

	// ------------------------------------------------------------------
	//  inheritance
	// ------------------------------------------------------------------

	/**
	 * the product a node conforms to, null otherwise
	 */
	public static GJaxbNode productOf(CoreGovImpl core, String nodeId, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The cleaned id is scoped to the collaboration and knowledge space because the query
		// matches it against modelNodeId.
		String id = Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(nodeId), collaborationName, knowledgeSpaceName);
		// CONFORMS_TO is rendered by QName.toString as "{namespace}Conforms_To" inside backticks;
		// only the first node of the first result is returned, so with several products the query
		// order picks one.
		for (GJaxbGenericModel found : core.query("match (g { modelNodeId: \"" + escape(id) + "\" })-[:`" + CONFORMS_TO + "`]->(p) return distinct p;", collaborationName, knowledgeSpaceName)) {
			for (GJaxbNode product : found.getNode()) {
				return product;
			}
		}
		return null;
	}

	/**
	 * the nodes conforming to a product
	 */
	public static List<GJaxbNode> conformingTo(CoreGovImpl core, String productId, String collaborationName, String knowledgeSpaceName) throws Exception {
		String id = Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(productId), collaborationName, knowledgeSpaceName);
		List<GJaxbNode> goods = new ArrayList<>();
		// All nodes of all results are gathered; the list is empty when nothing conforms.
		for (GJaxbGenericModel found : core.query("match (g)-[:`" + CONFORMS_TO + "`]->(p { modelNodeId: \"" + escape(id) + "\" }) return distinct g;", collaborationName, knowledgeSpaceName)) {
			goods.addAll(found.getNode());
		}
		return goods;
	}

	/** escapes a value placed inside a double-quoted Cypher string literal */
	private static String escape(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a"b becomes a\"b.
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * fills the node in with what its product contributes and the node has not
	 * declared; properties the node lacks are first taken from its stored
	 * version. Failures are only logged.
	 */
	public static void inheritFromProduct(CoreGovImpl core, GJaxbNode node, Callable<GJaxbNode> storedNode, String collaborationName, String knowledgeSpaceName) {
		if (!mayConform(node) || node.getId() == null) {
			return;
		}
		try {
			GJaxbNode product = productOf(core, node.getId(), collaborationName, knowledgeSpaceName);
			if (product == null) {
				return;
			}
			// Runs before inherit so that properties omitted from the incoming node but present in
			// its stored version count as declared and are not overwritten by the product.
			keepStored(node, storedNode);
			if (inherit(node, product)) {
				LOG.debug("[PRODUCT] '{}' inherits from its reference '{}'", GenericModelHelper.getName(node), GenericModelHelper.getName(product));
			}
		} catch (Exception e) {
			// The node may already be partly filled when a later step fails.
			LOG.warn("reference of '{}' not read: {}", GenericModelHelper.getName(node), e.getMessage());
		}
	}

	/**
	 * inheritable properties missing from the node are copied from the stored
	 * node, so that only what was never declared is inherited
	 */
	private static void keepStored(GJaxbNode node, Callable<GJaxbNode> storedNode) throws Exception {
		if (storedNode == null) {
			return;
		}
		GJaxbNode stored = null;
		for (String name : INHERITED) {
			// Presence alone counts: a property that exists with an empty value is not taken from
			// the stored node.
			if (GenericModelHelper.findProperty(name, node.getProperty()) != null) {
				continue;
			}
			// The stored node is fetched lazily, at most once, and only when some property is
			// missing; a null stored node stops the copy for the remaining names.
			if (stored == null) {
				stored = storedNode.call();
				if (stored == null) {
					return;
				}
			}
			GJaxbProperty kept = GenericModelHelper.findProperty(name, stored.getProperty());
			if (kept != null) {
				// The lookup with true is relied on to return a property even when the node has
				// none yet.
				GenericModelHelper.findProperty(name, node.getProperty(), true).setValue(kept.getValue());
			}
		}
	}

	/**
	 * adds to the good what it has not declared; reports whether it added
	 * anything.
	 */
	public static boolean inherit(GJaxbNode good, GJaxbNode product) throws Exception {
		boolean changed = false;
		String picture = value(product, PICTURE);
		// value treats blank, "UNDEFINED" and "[]" as absent, so a good whose picture is
		// "UNDEFINED" still receives the product's picture.
		if (picture != null && value(good, PICTURE) == null) {
			GenericModelHelper.findProperty(PICTURE, good.getProperty(), true).setValue(picture);
			changed = true;
		}
		GJaxbNode.Modeling.ItemView.SpecificModeling icon = icon(product);
		if (icon != null && good.getModeling() != null) {
			for (GJaxbNode.Modeling.ItemView view : good.getModeling().getItemView()) {
				if (!view.isSetSpecificModeling()) {
					// Each item view without specific modeling gets its own clone, so views never
					// share the product's icon object.
					view.setSpecificModeling(GenericModelHelper.clone(icon, GJaxbNode.Modeling.ItemView.SpecificModeling.class));
					changed = true;
				}
			}
		}
		String model3D = model3D(product);
		// The product's effective model, its asset url first, is written into "3D model url" only
		// when the good has neither url.
		if (model3D != null && model3D(good) == null) {
			GenericModelHelper.findProperty("3D model url", good.getProperty(), true).setValue(model3D);
			changed = true;
		}
		// Example: product states A and B, good state A with an empty colour cell; A gets the
		// colour filled in, B is appended. The property is rewritten even when nothing changed.
		JSONArray productStates = rows(value(product, "states"));
		if (!productStates.isEmpty()) {
			JSONArray states = rows(value(good, "states"));
			for (int i = 0; i < productStates.length(); i++) {
				// A row with no name cell yields "" from cell, so it matches the good's first
				// nameless row.
				JSONArray row = productStates.getJSONArray(i);
				// states are matched by name: an existing one is not duplicated
				JSONArray own = findRow(states, cell(row, "name"), null);
				if (own == null) {
					// Rows are copied through their text, so the good never shares JSON objects
					// with the product.
					states.put(new JSONArray(row.toString()));
					changed = true;
				} else {
					// an existing row only gets its empty cells filled in
					changed |= fillEmptyCells(own, row);
				}
			}
			GenericModelHelper.findProperty("states", good.getProperty(), true).setValue(states.toString());
		}
		JSONArray productTransitions = rows(value(product, "state transitions"));
		if (!productTransitions.isEmpty()) {
			JSONArray transitions = rows(value(good, "state transitions"));
			for (int i = 0; i < productTransitions.length(); i++) {
				JSONArray row = productTransitions.getJSONArray(i);
				// Transitions are matched on the (from, to) pair; unlike states, an existing
				// transition is left as is, with no cell filling.
				if (findRow(transitions, cell(row, "from"), cell(row, "to")) == null) {
					transitions.put(new JSONArray(row.toString()));
					changed = true;
				}
			}
			GenericModelHelper.findProperty("state transitions", good.getProperty(), true).setValue(transitions.toString());
		}
		String defaultState = value(product, "default state");
		if (defaultState != null && value(good, "default state") == null) {
			GenericModelHelper.findProperty("default state", good.getProperty(), true).setValue(defaultState);
			changed = true;
		}
		return changed;
	}

	/**
	 * clears from the good what still equals the product's contributions;
	 * reports whether it removed anything.
	 */
	public static boolean forget(GJaxbNode good, GJaxbNode product) throws Exception {
		boolean changed = false;
		String picture = value(product, PICTURE);
		if (picture != null && picture.equals(value(good, PICTURE))) {
			// The value is blanked rather than removed; the plain lookup cannot be null here
			// because value found a non-blank value.
			GenericModelHelper.findProperty(PICTURE, good.getProperty()).setValue("");
			changed = true;
		}
		String iconUrl = iconUrl(icon(product));
		if (iconUrl != null && good.getModeling() != null) {
			for (GJaxbNode.Modeling.ItemView view : good.getModeling().getItemView()) {
				// Icons are compared by their view url, so an icon inherited by cloning still
				// matches the product's.
				if (view.isSetSpecificModeling() && iconUrl.equals(iconUrl(view.getSpecificModeling()))) {
					view.setSpecificModeling(null);
					changed = true;
				}
			}
		}
		String model3D = model3D(product);
		// only a 3D model equal to the product's is forgotten
		if (model3D != null && model3D.equals(value(good, "3D model url"))) {
			GenericModelHelper.findProperty("3D model url", good.getProperty()).setValue("");
			changed = true;
		}
		// The asset url is compared with the product's effective model as well. For example, a
		// product asset "x" clears both urls of a good holding "x" in each.
		if (model3D != null && model3D.equals(value(good, "asset 3D model url"))) {
			GenericModelHelper.findProperty("asset 3D model url", good.getProperty()).setValue("");
			changed = true;
		}
		for (String table : TABLES) {
			JSONArray productRows = rows(value(product, table));
			if (productRows.isEmpty()) {
				continue;
			}
			JSONArray kept = new JSONArray();
			JSONArray goodRows = rows(value(good, table));
			for (int i = 0; i < goodRows.length(); i++) {
				JSONArray row = goodRows.getJSONArray(i);
				// JSONArray.similar compares cells position by position, so a row that was edited,
				// filled in or reordered no longer matches and is kept.
				if (sameRowIn(productRows, row)) {
					changed = true;
				} else {
					kept.put(row);
				}
			}
			// the table is written even when no row is left
			GenericModelHelper.findProperty(table, good.getProperty(), true).setValue(kept.toString());
		}
		String defaultState = value(product, "default state");
		if (defaultState != null && defaultState.equals(value(good, "default state"))) {
			GenericModelHelper.findProperty("default state", good.getProperty()).setValue("");
			changed = true;
		}
		return changed;
	}

	/**
	 * the fingerprint of the inheritable contributions of a product
	 */
	public static String inheritable(GJaxbNode product) {
		// A null product gives "", which differs from any real fingerprint because those always
		// contain the "|" separators.
		if (product == null) {
			return "";
		}
		// Objects.toString turns a missing contribution into "null", so removing a contribution
		// changes the fingerprint just as changing it does.
		return Objects.toString(value(product, PICTURE)) + "|" + Objects.toString(iconUrl(icon(product)))
				+ "|" + Objects.toString(model3D(product)) + "|" + Objects.toString(value(product, "states"))
				+ "|" + Objects.toString(value(product, "state transitions"))
				+ "|" + Objects.toString(value(product, "default state"));
	}

	/** the asset 3D model when there is one, the 3D model url otherwise */
	private static String model3D(GJaxbNode node) {
		String own = value(node, "asset 3D model url");
		// A blank asset url counts as absent, so the plain url is used instead.
		return own != null ? own : value(node, "3D model url");
	}

	private static GJaxbNode.Modeling.ItemView.SpecificModeling icon(GJaxbNode node) {
		if (node.getModeling() == null) {
			return null;
		}
		for (GJaxbNode.Modeling.ItemView view : node.getModeling().getItemView()) {
			// The first item view whose specific modeling has a non-blank view url provides the
			// icon.
			if (view.isSetSpecificModeling() && iconUrl(view.getSpecificModeling()) != null) {
				return view.getSpecificModeling();
			}
		}
		return null;
	}

	private static String iconUrl(GJaxbNode.Modeling.ItemView.SpecificModeling icon) {
		try {
			// A missing link anywhere in this chain throws, and that is caught as no url.
			String url = icon.getNodeMetaModeling().getModelingViewDefinition().getView().getUrl();
			return url != null && !url.isBlank() ? url : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String value(GJaxbNode node, String name) {
		GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
		if (p == null || p.getValue() == null) {
			return null;
		}
		String v = p.getValue().trim();
		// The test uses the trimmed text, but the untrimmed original is returned.
		return v.isEmpty() || "UNDEFINED".equals(v) || "[]".equals(v) ? null : p.getValue();
	}

	// ------------------------------------------------------------------
	//  JSON tables
	// ------------------------------------------------------------------

	private static JSONArray rows(String value) {
		// Unparsable or non-array text yields an empty table; in inherit, the good's unparsable
		// text is then replaced by the merged rows.
		if (value == null || value.isBlank()) {
			return new JSONArray();
		}
		try {
			return new JSONArray(value);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static String cell(JSONArray row, String column) {
		// A row is an array of cells shaped {name, value}; a missing column or a missing value
		// gives "".
		for (int i = 0; i < row.length(); i++) {
			JSONObject c = row.optJSONObject(i);
			if (c != null && column.equals(c.optString("name"))) {
				return c.optString("value", "");
			}
		}
		return "";
	}

	private static JSONArray findRow(JSONArray rows, String nameOrFrom, String to) {
		for (int i = 0; i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			// A null to selects a lookup by state name; otherwise the row must match both from and
			// to.
			if (to == null ? nameOrFrom.equals(cell(r, "name"))
					: nameOrFrom.equals(cell(r, "from")) && to.equals(cell(r, "to"))) {
				return r;
			}
		}
		return null;
	}

	/**
	 * the empty or missing cells of an existing row get the product's values,
	 * nothing is ever erased.
	 */
	private static boolean fillEmptyCells(JSONArray own, JSONArray productRow) {
		boolean changed = false;
		for (int i = 0; i < productRow.length(); i++) {
			JSONObject c = productRow.optJSONObject(i);
			// Product cells with a blank value are never copied.
			if (c == null || c.optString("value", "").isBlank()) {
				continue;
			}
			String column = c.optString("name");
			JSONObject mine = null;
			// With several cells of the same name, the last one is the one filled in, since the
			// loop does not stop early.
			for (int j = 0; j < own.length(); j++) {
				JSONObject o = own.optJSONObject(j);
				if (o != null && column.equals(o.optString("name"))) {
					mine = o;
				}
			}
			if (mine == null) {
				// The cell is copied through its text so the product row's object is not shared.
				own.put(new JSONObject(c.toString()));
				changed = true;
			} else if (mine.optString("value", "").isBlank()) {
				mine.put("value", c.optString("value"));
				changed = true;
			}
		}
		return changed;
	}

	private static boolean sameRowIn(JSONArray rows, JSONArray row) {
		for (int i = 0; i < rows.length(); i++) {
			// Rows are compared by content, not by identity.
			if (rows.getJSONArray(i).similar(row)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------
	//  edge interceptor
	// ------------------------------------------------------------------

	@Override
	public void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
	}

	@Override
	public void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The ends may come from the stored edge when the incoming edge lacks its source or
		// target.
		String[] ends = ends(edge, collaborationName, knowledgeSpaceName);
		if (ends == null) {
			return;
		}
		GJaxbNode good = node(ends[0], collaborationName, knowledgeSpaceName);
		if (good != null) {
			// The source node is saved as read, through an update with notification and pre- and
			// post-treatments on.
			save(good, collaborationName, knowledgeSpaceName);
		}
	}

	@Override
	public void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
	}

	@Override
	public void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		// The ends are read now because ends may have to fetch the stored edge, which is gone
		// after the deletion.
		String[] ends = ends(edge, collaborationName, knowledgeSpace);
		if (ends != null && edge.getId() != null) {
			// The map is keyed by edge id and is concurrent, so deletions running at the same time
			// keep separate entries.
			this.endsOfDeletedEdge.put(edge.getId(), ends);
		}
	}

	@Override
	public void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		// remove consumes the entry, so each deletion is handled once; an edge skipped by the
		// before hook does nothing here.
		String[] ends = edge.getId() != null ? endsOfDeletedEdge.remove(edge.getId()) : null;
		if (ends == null) {
			return;
		}
		GJaxbNode good = node(ends[0], collaborationName, knowledgeSpace);
		GJaxbNode product = node(ends[1], collaborationName, knowledgeSpace);
		// The good is saved only when forget actually removed something.
		if (good != null && product != null && forget(good, product)) {
			LOG.info("[PRODUCT] '{}' no longer conforms to '{}'", GenericModelHelper.getName(good), GenericModelHelper.getName(product));
			save(good, collaborationName, knowledgeSpace);
		}
	}

	private String[] ends(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		String source = edge.getSource() != null ? edge.getSource().getId() : null;
		String target = edge.getTarget() != null ? edge.getTarget().getId() : null;
		// The store is read only when an end is missing; without an edge id there is nothing to
		// look up.
		if (source == null || target == null) {
			if (edge.getId() == null) {
				return null;
			}
			GJaxbGetEdge getE = new GJaxbGetEdge();
			getE.setId(edge.getId());
			getE.setSelectedKnowledgeSpace(knowledgeSpace(collaborationName, knowledgeSpaceName));
			GJaxbEdge stored = core.getEdge(getE).getEdge();
			if (stored == null) {
				return null;
			}
			source = stored.getSource() != null ? stored.getSource().getId() : null;
			target = stored.getTarget() != null ? stored.getTarget().getId() : null;
		}
		return source != null && target != null ? new String[]{source, target} : null;
	}

	private GJaxbNode node(String id, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbGetNode getN = new GJaxbGetNode();
		getN.setId(id);
		getN.setSelectedKnowledgeSpace(knowledgeSpace(collaborationName, knowledgeSpaceName));
		// The returned node may be null; both callers check for this.
		return core.getNode(getN).getNode();
	}

	/**
	 * updates the node with notification and pre- and post-treatments activated
	 */
	static void save(CoreGov core, GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbUpdateNode update = new GJaxbUpdateNode();
		update.setNode(node);
		update.setSelectedKnowledgeSpace(knowledgeSpace(collaborationName, knowledgeSpaceName));
		// Both flags are switched on, so the update goes through the same notifications and
		// treatments as any other node update.
		update.setNotification(new GJaxbNotification());
		update.getNotification().setActivateNotification(true);
		update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		update.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
		core.updateNode(update);
	}

	private void save(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		save(core, node, collaborationName, knowledgeSpaceName);
	}

	static GJaxbSelectedKnowledgeSpace knowledgeSpace(String collaborationName, String knowledgeSpaceName) {
		GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
		selectedKN.setCollaborationName(collaborationName);
		selectedKN.setKnowledgeName(knowledgeSpaceName);
		return selectedKN;
	}

	@Override
	public void setCoreGov(CoreGov core) {
		// This sets the instance used by ends, node and save; the static helpers take their core
		// as an argument instead.
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return core;
	}
}
