/*
 * Runs Cypher statements through the Neo4j Java driver to find, create, update and delete graph
 * nodes and relationships, which are keyed by their modelNodeId and modelEdgeId properties. Many
 * methods first scope a model id with Neo4JId.createIdUsingCollaboration, then pass a parameter
 * map to execute. execute reuses the caller's session while it is open and otherwise opens a
 * session of its own and closes it when done. Results come back as Neo4JResult and are unpacked
 * into driver Node or Relationship objects, or into GJaxb models. On the write paths,
 * Neo4JModelConverterHelper payloads supply labels and relationship types, which are spliced into
 * the query text, and properties, which are sent as parameters. The batch methods group rows so
 * that each group runs as one UNWIND statement.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.service.HierarchicalNode;
import fr.belmerix.gind.gov.core.service.Neo4JResult;
import fr.belmerix.gind.gov.core.util.Neo4JModelConverterHelper.EdgeCypherPayload;
import fr.belmerix.gind.gov.core.util.Neo4JModelConverterHelper.NodeCypherPayload;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Value;
import org.neo4j.driver.internal.value.MapValue;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;
import org.neo4j.driver.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreGovDriverConnectorUtil {

	private static Logger LOG = LoggerFactory.getLogger(CoreGovDriverConnectorUtil.class.getName());

	/**
	 * Convenience overload that runs the query with an empty immutable parameter map.
	 */
	protected static Neo4JResult execute(Driver driver, Session currentSession, String query) {
		return execute(driver, currentSession, query, Map.of());
	}

	/**
	 * Returns null without touching the driver when the query is null. A session passed in by the
	 * caller is never closed here; only a session this method opened itself is closed.
	 */
	protected static Neo4JResult execute(Driver driver, Session currentSession, String query, Map<String, Object> params) {
		Neo4JResult neo4jResult = null;
		LOG.debug("query: {}", query);
		if (query != null) {
			Session executableSession = null;
			boolean needToBeClosed = true;
			try {
				// A caller session that is null or already closed falls back to a fresh session
				// from the driver.
				if (currentSession != null && currentSession.isOpen()) {
					executableSession = currentSession;
					needToBeClosed = false;
				} else {
					executableSession = driver.session();
					needToBeClosed = true;
				}
				// Parameters are bound by the driver rather than concatenated, and the Result is
				// wrapped inside the try, before an owned session is closed in finally.
				Result result = executableSession.run(query, params);
				neo4jResult = new Neo4JResult(result);

			} finally {
				if (needToBeClosed) {
					if (executableSession != null) {
						executableSession.close();
					}
				}
			}
		}
		return neo4jResult;
	}

	/**
	 * Rewrites a raw query and runs it without parameters. Every literal "//n" or "//t" becomes a
	 * space and every "////'" becomes a double quote; the ${collaboration} and ${knowledgeSpace}
	 * placeholders are then replaced textually.
	 */
	public static Neo4JResult executeQuery(Driver driver, Session currentSession, String query, String collaborationName, String knowledgeSpaceName) {
		if (query != null) {
			query = query.replaceAll("//n", " ").replaceAll("//t", " ").replaceAll("////'", "\"");
			if (collaborationName != null) {
				// String.replace substitutes every occurrence; when a name is null its placeholder
				// stays in the query text unchanged.
				query = query.replace("${collaboration}", RegExpHelper.toRegexFriendlyName(collaborationName));
			}
			if (knowledgeSpaceName != null) {
				query = query.replace("${knowledgeSpace}", RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
			}
			LOG.trace("query = " + query);
		}
		return execute(driver, currentSession, query);
	}

	/**
	 * The prefix is bound as a parameter, limit 1 returns at most one id, and Map.of throws
	 * NullPointerException for a null prefix.
	 */
	public static Neo4JResult findModelNodeIdStartingWith(Driver driver, Session currentSession, String prefix) {
		return execute(driver, currentSession, "match (n) where n.modelNodeId starts with $prefix return n.modelNodeId as modelNodeId limit 1",
				Map.of("prefix", prefix));
	}

	public static Neo4JResult findEdgeIdsWithEndpoints(Driver driver, Session currentSession, String collaborationName, String knowledgeSpaceName) {
		// Both labels come from parameters through the dynamic-label form $(...), so a start node
		// must carry both of them. The undirected pattern catches edges in either direction, and
		// distinct removes repeats when both ends qualify.
		return execute(driver, currentSession, "match (:$($collaboration):$($knowledgeSpace))-[r]-() "
				+ "return distinct r.modelEdgeId as edgeId, startNode(r).modelNodeId as sourceId, endNode(r).modelNodeId as targetId",
				Map.of("collaboration", collaborationName, "knowledgeSpace", knowledgeSpaceName));
	}

	// ------------------------------------------------------------------------
	// Node
	// ------------------------------------------------------------------------

	public static Node getNeo4jNodeByID(Driver driver, Session currentSession, String id) {
		// Matches on the database's internal element id, not on modelNodeId, so no collaboration
		// scoping applies.
		String query = "match (n) where ELEMENTID(n) = $id return n";
		Neo4JResult result = execute(driver, currentSession, query, Map.of("id", id));
		// Yields null when the result holds no single record.
		Node foundNode = result.getSingleRecord() != null ? result.getSingleRecord().getSingleNode() : null;
		return foundNode;
	}

	public static Node findNode(Driver driver, Session currentSession, String modelNodeId, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		Node foundNode = null;
		// The model id is scoped by collaboration and knowledge space, so identical model ids in
		// different spaces stay apart.
		String validId = Neo4JId.createIdUsingCollaboration(modelNodeId, collaborationName, knowledgeSpaceName);
		// The optional match follows an outgoing Compose relationship to a parent, so a node
		// without a parent is still returned, with n_parent empty.
		Neo4JResult result = execute(driver, currentSession,
				"match (n { modelNodeId: $id }) optional match (n { modelNodeId: $id })-[r:" + Neo4JReqConstant.uml("Compose") + "]->(n_parent) return distinct n, n_parent",
				Map.of("id", validId));
		if (result.getSingleRecord() != null) {
			Node node = result.getSingleRecord().getNodes().get(0);
			// The parent is taken only when the record yields two nodes; otherwise the
			// HierarchicalNode is built with a null parent.
			Node parentNode = result.getSingleRecord().getNodes().size() == 2 ? result.getSingleRecord().getNodes().get(1) : null;
			foundNode = new HierarchicalNode(node, parentNode);
		}
		return foundNode;
	}

	public static GJaxbNode deleteNode(Driver driver, Session currentSession, String modelNodeId, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		String validId = Neo4JId.createIdUsingCollaboration(modelNodeId, collaborationName, knowledgeSpaceName);
		// properties(n) is captured in WITH before detach delete, which also removes every
		// relationship of the node, so the deleted values can still be returned.
		Neo4JResult result = execute(driver, currentSession, "match (n { modelNodeId: $id }) "
				+ "WITH n, properties(n) AS deletedNode " + "detach delete n " + "return deletedNode", Collections.singletonMap("id", validId));
		GJaxbNode foundNode = null;
		if (result != null && result.getSingleRecord() != null) {
			// A GJaxbNode is built only when the record carries extra values; otherwise the method
			// returns null.
			if (result.getSingleRecord().getOthersValue() != null && !result.getSingleRecord().getOthersValue().isEmpty()) {
				foundNode = new GJaxbNode();
				for (Pair<String, Value> pair : result.getSingleRecord().getOthersValue()) {
					if (pair.key().equals("deletedNode")) {
						// The cast assumes the deletedNode column holds a map, which is what
						// properties() produces.
						MapValue mapVal = (MapValue) pair.value();
						Map<String, Object> map = mapVal.asMap();
						Neo4JModelConverterHelper.extractGJaxbPropertiesFromNeo4JPropertiesMap(collaborationName, knowledgeSpaceName, foundNode, map);
					}
				}
			}
		}
		return foundNode;
	}

	// ------------------------------------------------------------------------
	// Relation
	// ------------------------------------------------------------------------

	public static Relationship findRelationship(Driver driver, Session currentSession, String modelEdgeId, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		Relationship foundRelation = null;
		String validId = Neo4JId.createIdUsingCollaboration(modelEdgeId, collaborationName, knowledgeSpaceName);
		// An undirected pattern matches each relationship once from each end; distinct collapses
		// these into one row for getSingleRelationShip.
		Neo4JResult result = execute(driver, currentSession, "match (n1)-[r { modelEdgeId: $id }]-(n2) return distinct r", Map.of("id", validId));
		if (result.getSingleRecord() != null) {
			foundRelation = result.getSingleRecord().getSingleRelationShip();
		}
		return foundRelation;
	}

	public static Relationship findRelationshipBetweenNodes(Driver driver, Session currentSession, String modelEdgeId, String sourceModelNodeId,
			String targetModelNodeId, String collaborationName, String knowledgeSpaceName) throws Exception {
		Relationship foundRelation = null;
		String validId = Neo4JId.createIdUsingCollaboration(modelEdgeId, collaborationName, knowledgeSpaceName);
		String validSourceId = Neo4JId.createIdUsingCollaboration(sourceModelNodeId, collaborationName, knowledgeSpaceName);
		String validTargetId = Neo4JId.createIdUsingCollaboration(targetModelNodeId, collaborationName, knowledgeSpaceName);
		// The pattern is undirected, so it still matches when the given source and target are the
		// reverse of the stored direction.
		Neo4JResult result = execute(driver, currentSession,
				"match (n1 { modelNodeId: $sourceId })-[r { modelEdgeId: $id }]-(n2 { modelNodeId: $targetId }) return distinct r",
				Map.of("id", validId, "sourceId", validSourceId, "targetId", validTargetId));
		if (result.getSingleRecord() != null) {
			foundRelation = result.getSingleRecord().getSingleRelationShip();
		}
		return foundRelation;
	}

	public static GJaxbEdge deleteRelationship(Driver driver, Session currentSession, String modelEdgeId, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		String validId = Neo4JId.createIdUsingCollaboration(modelEdgeId, collaborationName, knowledgeSpaceName);
		// Plain delete is enough because only the relationship is removed. Its properties are
		// captured first, and distinct merges the two rows that the undirected match yields.
		Neo4JResult result = execute(driver, currentSession,
				"match (n1)-[r { modelEdgeId: $id }]-(n2) " + "WITH r, properties(r) AS deletedEdge " + "delete r " + "return distinct deletedEdge",
				Collections.singletonMap("id", validId));
		GJaxbEdge foundEdge = null;
		// Reads the first record and returns an empty GJaxbEdge when that record holds no
		// deletedEdge column.
		if (result != null && !result.getRecords().isEmpty()) {
			foundEdge = new GJaxbEdge();
			for (Pair<String, Value> pair : result.getRecords().get(0).getOthersValue()) {
				if (pair.key().equals("deletedEdge")) {
					MapValue mapVal = (MapValue) pair.value();
					Map<String, Object> map = mapVal.asMap();
					Neo4JModelConverterHelper.extractGJaxbPropertiesFromNeo4JPropertiesMap(collaborationName, knowledgeSpaceName, foundEdge, map);
				}
			}
		}
		return foundEdge;
	}

	// ------------------------------------------------------------------------
	// Merge
	// ------------------------------------------------------------------------

	/**
	 * Idempotent create-or-update of a node identified by its modelNodeId. All the values of the model are persisted onto the resulting node.
	 */
	public static Node createAndIndexNode(Driver driver, Session currentSession, GJaxbNode jaxbNode, String collaboration, String knowledge,
			List<String> labels) throws Exception {
		// MERGE keys only on modelNodeId, so an existing node keeps its other properties unless
		// $props overwrites them. Labels from setAndRemoveOnNode are added or removed each time.
		Node node = null;
		NodeCypherPayload payload = nodePayload(jaxbNode, collaboration, knowledge, labels);
		String query = " MERGE (n { modelNodeId: $id }) " + setAndRemoveOnNode(payload) + " return n";
		Neo4JResult result = execute(driver, currentSession, query, nodeParams(payload));
		if (result.getSingleRecord() != null) {
			node = result.getSingleRecord().getSingleNode();
		}
		return node;
	}

	/**
	 * Changes the caller's labels list in place: it appends the converted collaboration and
	 * knowledge names, prepends the default instance label unless the concept label is present,
	 * and then removes duplicates. For example, [Task] with both names set becomes [instance
	 * label, Task, collaboration, knowledge]. A null list skips all of this.
	 */
	private static NodeCypherPayload nodePayload(GJaxbNode model, String collaboration, String knowledge, List<String> labels) throws Exception {
		if (labels != null) {
			if (collaboration != null) {
				labels.add(RegExpHelper.toRegexFriendlyName(collaboration));
			}
			if (knowledge != null) {
				labels.add(RegExpHelper.toRegexFriendlyName(knowledge));
			}
			if (!labels.contains(CoreGovImpl.DEFAULT_CONCEPT_NODE_LABEL)) {
				labels.add(0, CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL);
			}
			ListUtil.deleteDuplicate(labels);
		}
		return Neo4JModelConverterHelper.buildNodeCypherPayload(model, collaboration, knowledge, labels);
	}

	private static String setAndRemoveOnNode(NodeCypherPayload payload) {
		// Labels go into the query text because Cypher cannot bind labels as parameters here. The
		// += form merges $props into the node and leaves keys missing from the map untouched. The
		// remove clause is left out when nothing is to be removed.
		return " set n:" + String.join(":", payload.labelsToSet) + " set n += $props"
				+ (payload.labelsToRemove.isEmpty() ? "" : " remove n:" + String.join(":", payload.labelsToRemove));
	}

	private static Map<String, Object> nodeParams(NodeCypherPayload payload) {
		// The keys must match the $id and $props names used by the queries built with
		// setAndRemoveOnNode.
		Map<String, Object> params = new HashMap<>();
		params.put("id", payload.validId);
		params.put("props", payload.properties);
		return params;
	}

	public static Node updateNeo4JNodeFromGJaxbNode(Driver driver, Session currentSession, GJaxbNode model, String collaboration, String knowledge,
			List<String> labels) throws Exception {
		NodeCypherPayload payload = nodePayload(model, collaboration, knowledge, labels);
		// Uses match instead of MERGE, so a missing node is not created and the method returns
		// null.
		String query = "match (n { modelNodeId : $id }) " + setAndRemoveOnNode(payload) + " return n";
		Neo4JResult result = execute(driver, currentSession, query, nodeParams(payload));
		Node n = null;
		if (result.getSingleRecord() != null) {
			n = result.getSingleRecord().getSingleNode();
		}
		return n;
	}

	public static Relationship createEdge(Driver driver, Session currentSession, String modelEdgeId, String type, String sourceModelNodeId,
			String targetModelNodeId, String collaboration, String knowledge) throws Exception {
		// The type, source and target are spliced into the query or scoped into ids, so they are
		// checked up front.
		if (type == null) {
			throw new Exception("Type cannot be null");
		}
		if (sourceModelNodeId == null) {
			throw new Exception("Source cannot be null");
		}
		if (targetModelNodeId == null) {
			throw new Exception("Target cannot be null");
		}
		String validId = Neo4JId.createIdUsingCollaboration(modelEdgeId, collaboration, knowledge);
		String validSourceId = Neo4JId.createIdUsingCollaboration(sourceModelNodeId, collaboration, knowledge);
		String validTargetId = Neo4JId.createIdUsingCollaboration(targetModelNodeId, collaboration, knowledge);
		// The stored property_name is the local part of the type read as a QName; for example,
		// "{ns}Compose" and "Compose" both give "Compose".
		Map<String, Object> params = Map.of("id", validId, "sourceId", validSourceId, "targetId", validTargetId, "name",
				QName.valueOf(type).getLocalPart());
		// The type is wrapped in backticks so characters such as braces are allowed in the
		// relationship type. MERGE keys on both modelEdgeId and property_name.
		String query = "MATCH (n1 { modelNodeId: $sourceId }), (n2 { modelNodeId: $targetId }) MERGE (n1)-[r:`" + type
				+ "` { modelEdgeId: $id, property_name: $name } ]->(n2) RETURN r";
		Neo4JResult result = execute(driver, currentSession, query, params);
		Relationship relation = null;
		if (result.getSingleRecord() != null) {
			relation = result.getSingleRecord().getSingleRelationShip();
		}
		// No relationship when the target node was not found: retry, merging the target node along with the relationship
		if (relation == null) {
			// If the source is missing, this finds nothing either. If only the target was missing,
			// MERGE creates a new target node carrying only modelNodeId, with no labels.
			query = "MATCH (n1 { modelNodeId: $sourceId }) MERGE (n1)-[r:`" + type
					+ "` { modelEdgeId: $id, property_name: $name } ]->(n2 { modelNodeId: $targetId }) RETURN r";
			result = execute(driver, currentSession, query, params);
			if (result.getSingleRecord() != null) {
				relation = result.getSingleRecord().getSingleRelationShip();
			}
		}
		return relation;
	}

	public static Relationship updateNeo4JEdgeFromGJaxbEdge(Driver driver, Session currentSession, GJaxbEdge model, String sourceModelNodeId,
			String targetModelNodeId, String collaboration, String knowledge) throws Exception {
		// Unlike createEdge, this method keys the MERGE only on modelEdgeId, copies all converted
		// properties with SET +=, and has no fallback when an endpoint is missing.
		if (model.getType() == null) {
			throw new Exception("Type cannot be null");
		}
		if (sourceModelNodeId == null) {
			throw new Exception("Source cannot be null");
		}
		if (targetModelNodeId == null) {
			throw new Exception("Target cannot be null");
		}
		// The converter scopes the edge, source and target ids and resolves the relationship type
		// used in the query text.
		EdgeCypherPayload payload = Neo4JModelConverterHelper.buildEdgeCypherPayload(model, sourceModelNodeId, targetModelNodeId, collaboration, knowledge);
		Map<String, Object> params = new HashMap<>();
		params.put("id", payload.validId);
		params.put("sourceId", payload.sourceValidId);
		params.put("targetId", payload.targetValidId);
		params.put("props", payload.properties);
		String query = "MATCH (n1 { modelNodeId: $sourceId }), (n2 { modelNodeId: $targetId }) MERGE (n1)-[r:`" + payload.type
				+ "` { modelEdgeId: $id } ]->(n2) SET r += $props return r";
		Relationship relation = null;
		Neo4JResult result = execute(driver, currentSession, query, params);
		if (result.getSingleRecord() != null) {
			relation = result.getSingleRecord().getSingleRelationShip();
		}
		return relation;
	}

	// ------------------------------------------------------------------------
	// Batch Merge (UNWIND)
	// ------------------------------------------------------------------------

	/**
	 * Create nodes in bulk using UNWIND batches. Nodes are grouped by their label signature because a node's labels are baked into the Cypher text, each
	 * group results in its own single UNWIND statement.
	 */
	public static void batchMergeNodes(Driver driver, Session currentSession, List<GJaxbNode> nodes, String collaboration, String knowledge,
			List<String> labels) throws Exception {
		// A null or empty list writes nothing.
		if (nodes != null && !nodes.isEmpty()) {
			// Group rows by their label signature, preserving insertion order.
			Map<String, List<Map<String, Object>>> rowsByGroup = new LinkedHashMap<>();
			// The first payload of each signature supplies the label clauses for the whole group,
			// so every payload sharing a signature must share labelsToSet and labelsToRemove.
			Map<String, NodeCypherPayload> firstOfGroup = new LinkedHashMap<>();
			for (GJaxbNode node : nodes) {
				// Each node gets its own copy of labels, so the caller's list is never changed.
				// Unlike nodePayload, no collaboration, knowledge or default label is added here.
				NodeCypherPayload payload = Neo4JModelConverterHelper.buildNodeCypherPayload(node, collaboration, knowledge,
						labels == null ? null : new ArrayList<>(labels));
				String signature = payload.labelSignature();

				Map<String, Object> row = new LinkedHashMap<>();
				row.put("id", payload.validId);
				row.put("props", payload.properties);

				// For example, nodes with signatures A, B, A form group A holding the first and
				// third rows and group B holding the second, giving two statements with A run
				// first.
				rowsByGroup.computeIfAbsent(signature, k -> new ArrayList<>()).add(row);
				firstOfGroup.putIfAbsent(signature, payload);
			}

			for (Map.Entry<String, List<Map<String, Object>>> entry : rowsByGroup.entrySet()) {
				NodeCypherPayload payload = firstOfGroup.get(entry.getKey());
				// The SET clause is left out for an empty label set, which keeps the query valid.
				String setLabels = payload.labelsToSet.isEmpty() ? "" : " SET n:" + String.join(":", payload.labelsToSet);
				String removeLabels = payload.labelsToRemove.isEmpty() ? "" : " REMOVE n:" + String.join(":", payload.labelsToRemove);
				// One row per node, the label map is static so each row MERGEs &
				// persist every node of the group in a single UNWIND.
				String query = "UNWIND $rows AS row " //
						+ "MERGE (n { modelNodeId: row.id })" + setLabels //
						+ " SET n += row.props" //
						+ removeLabels;
				Map<String, Object> params = new HashMap<>();
				params.put("rows", entry.getValue());
				// One statement runs per group, and its row count and signature only feed the
				// debug log.
				runBatch(driver, currentSession, query, params, "node", entry.getValue().size(), entry.getKey());
			}
		}
	}

	/**
	 * Create edges in bulk using UNWIND batches, one statement per relationship type (the type is hard-coded into the Cypher text). Both endpoints must
	 * already exist; the relationship is only created when its source and target are found.
	 */
	public static void batchMergeEdges(Driver driver, Session currentSession, List<GJaxbEdge> edges, String collaboration, String knowledge)
			throws Exception {
		// Every edge is validated and converted before any statement runs, so one edge without a
		// source or target throws and nothing is written for any edge.
		if (edges != null && !edges.isEmpty()) {
			// Group rows by edge type to build a relationship MERGE per type.
			Map<String, List<Map<String, Object>>> rowsByType = new LinkedHashMap<>();
			for (GJaxbEdge edge : edges) {
				if (edge.getSource() == null || edge.getSource().getId() == null) {
					throw new Exception("Edge " + edge.getId() + " has no source");
				}
				if (edge.getTarget() == null || edge.getTarget().getId() == null) {
					throw new Exception("Edge " + edge.getId() + " has no target");
				}
				EdgeCypherPayload payload = Neo4JModelConverterHelper.buildEdgeCypherPayload(edge, edge.getSource().getId(), edge.getTarget().getId(),
						collaboration, knowledge);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("id", payload.validId);
				row.put("sourceId", payload.sourceValidId);
				row.put("targetId", payload.targetValidId);
				row.put("props", payload.properties);
				// The relationship type must be part of the query text, so each distinct type gets
				// its own UNWIND statement.
				rowsByType.computeIfAbsent(payload.type, k -> new ArrayList<>()).add(row);
			}

			for (Map.Entry<String, List<Map<String, Object>>> entry : rowsByType.entrySet()) {
				// Unlike the single-edge lookups, this MERGE is directed from source to target,
				// and SET += merges properties into existing relationships.
				String query = "UNWIND $rows AS row "
						+ "MATCH (n1 { modelNodeId: row.sourceId }), (n2 { modelNodeId: row.targetId }) "
						+ "MERGE (n1)-[r:`" + entry.getKey() + "` { modelEdgeId: row.id }]->(n2) "
						+ "SET r += row.props "
						+ "RETURN row.id AS id";
				Map<String, Object> params = new HashMap<>();
				params.put("rows", entry.getValue());
				// The MATCH silently drops rows whose source or target node is missing,
				// so consume the result to know which relationships were actually created.
				Session executableSession = null;
				// This is the same session ownership rule as in execute: an open caller session is
				// reused and left open.
				boolean needToBeClosed = true;
				try {
					if (currentSession != null && currentSession.isOpen()) {
						executableSession = currentSession;
						needToBeClosed = false;
					} else {
						executableSession = driver.session();
						needToBeClosed = true;
					}
					LOG.debug("batch merge {} edge(s) of type [{}]", entry.getValue().size(), entry.getKey());
					Result result = executableSession.run(query, params);
					// Each returned row carries the id of a row whose endpoints matched.
					Set<String> matchedIds = new HashSet<>();
					while (result.hasNext()) {
						matchedIds.add(result.next().get("id").asString());
					}
					// The scan for missing rows runs only when fewer ids came back than rows were
					// sent; each missing row is logged as a warning, not thrown.
					if (matchedIds.size() < entry.getValue().size()) {
						for (Map<String, Object> row : entry.getValue()) {
							if (!matchedIds.contains(row.get("id"))) {
								LOG.warn("Edge {} of type [{}] was not created: source or target node not found (source={}, target={})", row.get("id"),
										entry.getKey(), row.get("sourceId"), row.get("targetId"));
							}
						}
					}
				} finally {
					// Only a session opened here is closed, after the result has been fully read.
					if (needToBeClosed && executableSession != null) {
						executableSession.close();
					}
				}
			}
		}
	}

	/**
	 * Runs one write statement with the same session ownership rule as execute; the kind, count
	 * and group arguments are used only for logging.
	 */
	private static void runBatch(Driver driver, Session currentSession, String query, Map<String, Object> params, String kind, int count, String group) {
		Session executableSession = null;
		boolean needToBeClosed = true;
		try {
			if (currentSession != null && currentSession.isOpen()) {
				executableSession = currentSession;
				needToBeClosed = false;
			} else {
				executableSession = driver.session();
				needToBeClosed = true;
			}
			LOG.debug("batch merge {} {}(s) in group [{}]", count, kind, group);
			// consume() makes the statement finish and discards its records before an owned
			// session is closed.
			executableSession.run(query, params).consume();
		} finally {
			if (needToBeClosed && executableSession != null) {
				executableSession.close();
			}
		}
	}

}
