package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the population of a role when a {@code Has} edge (resource to role)
 * is added, updated or deleted.
 *
 * <p>
 * On add or update: the resource is made susceptible to every potential/problem
 * the role (or a node near it) is susceptible to, and the causal tree
 * ({@code Generates} / {@code Creates} edges) of the potentialities named by the
 * susceptibility condition is cloned as FREEZE nodes linked to their originals
 * by a {@code core:Near} edge. A clone is per resource (with an {@code Impacts}
 * edge to the resource) when its original impacts the role, shared otherwise.
 * </p>
 *
 * <p>
 * On delete: the resource's "Is susceptible to" edges are removed when no other
 * role of the resource is still susceptible to the potential, its per-resource
 * clones are deleted, and the shared clones that are no longer needed are
 * deleted too.
 * </p>
 *
 * <p>
 * All mutations are applied directly through the {@link CoreGov}
 * {@code updateNode} / {@code updateEdge} / {@code removeNode} / {@code removeEdge}
 * operations.
 * </p>
 */
public class HasModelsPopulateInterceptor implements CorePopulateEdgeInterceptor {

	/** Generative links forming the causal tree: Generates and Creates. */
	private static final String CAUSAL_LINKS = Neo4JReqConstant.collab("Generates") + "|"
			+ Neo4JReqConstant.collab("Creates");

	/** Extracts the name constants from a susceptibility condition like ("a" AND "b"). */
	private static final Pattern STRING_LITERAL_2L = Pattern.compile("\"([^\"\\\\]*)\"");

	private static Logger LOG = LoggerFactory.getLogger(HasModelsPopulateInterceptor.class);

	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		if (edge.isSetType() && edge.getType().equals(GenericModelHelper.collab("Has"))) {
			return true;
		}
		return false;
	}

	@Override
	public void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		// Nothing to do before the edge is added.
	}

	@Override
	public void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Clones and susceptibility edges are written before the induced model chains are
		// regenerated for the collaboration.
		createFreezePotentialIfTargetRoleIsSusceptibleToAPotential(edge, collaborationName, knowledgeSpaceName);
		// Regenerate the model chains induced in the collaboration.
		InducesModelsPopulateInterceptor.generateModelChainsInducedBy(getCoreGov(), null, collaborationName,
				knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		// The edge may have changed: rebuild the clones.
		createFreezePotentialIfTargetRoleIsSusceptibleToAPotential(edge, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace)
			throws Exception {
		// Nothing to do before actually deleting it.
	}

	@Override
	public void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		deleteFreezePotentialIfTargetRoleIsSusceptibleToAPotential(edge, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void setCoreGov(CoreGov core) {
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return core;
	}

	/*
	 * =========================== ADD ===========================
	 */

	private boolean isPotentialOrProblemConcept(GJaxbNode node) throws Exception {
		return EffectiveMetaModelPluginManager.getInstance().inherit(node, GenericModelHelper.collab("Potential"))
				|| EffectiveMetaModelPluginManager.getInstance().inherit(node,
						GenericModelHelper.collab("Problem"));
	}

	private void createFreezePotentialIfTargetRoleIsSusceptibleToAPotential(GJaxbEdge edge, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
		selectedKN.setCollaborationName(collaborationName);
		selectedKN.setKnowledgeName(knowledgeSpaceName);

		GJaxbNode resource = edge.getSource();
		GJaxbNode role = edge.getTarget();

		// The edge may arrive without its ends, so they are read back from the graph by the edge
		// id.
		if (resource == null || role == null) {
			// Fallback to the graph to find source and target of the edge
			GJaxbGetEdge getE = new GJaxbGetEdge();
			getE.setId(edge.getId());
			getE.setSelectedKnowledgeSpace(selectedKN);
			GJaxbGetEdgeResponse getEResp = getCoreGov().getEdge(getE);
			if (getEResp.getEdge() != null) {
				if (resource == null) {
					resource = getEResp.getEdge().getSource();
				}
				if (role == null) {
					role = getEResp.getEdge().getTarget();
				}
			}
		}

		if (resource == null || role == null) {
			LOG.warn("Unable to find source and target of 'Has' edge '" + edge.getId() + "' in neo4j");
			return;
		}
		// Only Has edges to a Role change anything. Any other target is ignored.
		if (!EffectiveMetaModelPluginManager.getInstance().inherit(role, GenericModelHelper.collab("Role"))) {
			return;
		}

		// The collaboration-valid id is used to match modelNodeId in Cypher. Raw ids stay on the
		// model objects.
		String roleValidId = Neo4JId.createIdUsingCollaboration(role.getId(), collaborationName, knowledgeSpaceName);

		GJaxbQueryResponse resp = findPotentialsOfRole(roleValidId, selectedKN);
		if (resp.getSingle() == null || resp.getSingle().getGenericModel() == null) {
			return;
		}
		GJaxbGenericModel candidateModel = resp.getSingle().getGenericModel();

		for (GJaxbNode potential : candidateModel.getNode()) {
			if (!isPotentialOrProblemConcept(potential)) {
				continue;
			}
			String potentialName = GenericModelHelper.getName(potential);
			// Skipped here and in the delete path alike, so both paths handle the same set of
			// potentials.
			if (potentialName != null && potentialName.contains("${")) {
				continue;
			}
			String pastPotentialId = potential.getId();
			// Takes the first edge targeting the potential. When several roles near this one are
			// susceptible, only that edge's properties and condition are used.
			GJaxbEdge originalSusceptibleToEdge = findEdgeByTargetId(candidateModel, pastPotentialId);

			// Make the resource susceptible to the potential
			ensureIsSusceptibleToEdge(resource, potential, originalSusceptibleToEdge, collaborationName,
					knowledgeSpaceName, selectedKN);

			// The resource is still made susceptible to an inducing potential, but no tree is
			// cloned for it. Delete removes the edge and skips the tree for the same case.
			if (induces(pastPotentialId, collaborationName, knowledgeSpaceName, selectedKN)) {
				continue;
			}

			// Clone the causal tree of the potentialities named by the susceptibility
			// condition.
			Set<String> visited = new HashSet<>();
			// Seeded with the potential so the tree walk never clones the potential itself.
			visited.add(pastPotentialId);
			for (GJaxbNode generated : findPotentialitiesNamedBy(originalSusceptibleToEdge, selectedKN)) {
				// Captured before getOrCreateFreezeClone, which may give this node a new id. The
				// recursion walks from the original id.
				String generatedId = generated.getId();
				// The add fails for a potentiality already reached, so it is cloned and walked
				// only once per potential.
				if (visited.add(generatedId)) {
					GJaxbNode freezeGenerated = getOrCreateFreezeClone(generated, roleValidId, resource,
							collaborationName, knowledgeSpaceName, selectedKN);
					cloneCausalTreeRecursively(generatedId, freezeGenerated, roleValidId, resource, collaborationName,
							knowledgeSpaceName, selectedKN, visited);
				}
			}
		}
	}

	/**
	 * Find the potentials to which the role (or a node near it) is susceptible,
	 * together with the "Is susceptible to" edges.
	 *
	 * @param roleValidId collaboration-valid id of the target role
	 */
	private GJaxbQueryResponse findPotentialsOfRole(String roleValidId, GJaxbSelectedKnowledgeSpace selectedKN)
			throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		// Near*0..1 with no direction matches the role itself or any node one Near hop away. The
		// query returns the potentials together with their "Is susceptible to" edges.
		req.setQuery("match (p:instance)<-[i:" + Neo4JReqConstant.collab("Is_Susceptible_To") + "]-(r0:instance)-[:"
				+ Neo4JReqConstant.core("Near") + "*0..1]-(r:instance { modelNodeId: '" + escapeCypher(roleValidId)
				+ "' }) return distinct p, i");
		return getCoreGov().query(req);
	}

	/**
	 * Whether the potential induces another instance.
	 *
	 * @param potentialId original node id
	 */
	private boolean induces(String potentialId, String collaborationName, String knowledgeSpaceName,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (p:instance { modelNodeId: '"
				+ escapeCypher(Neo4JId.createIdUsingCollaboration(potentialId, collaborationName, knowledgeSpaceName))
				+ "' })-[:"
				+ Neo4JReqConstant.collab("Induces") + "]->(:instance) return distinct p limit 1");
		// One match is enough, since only the existence of an outgoing Induces edge matters.
		return queryOneNode(req) != null;
	}

	/**
	 * Find the FREEZE or REFERENCE potentialities whose name appears as a string
	 * literal in the "susceptibility condition" property of an 'Is susceptible to'
	 * edge.
	 *
	 * @param susceptibleToEdge 'Is susceptible to' edge, may be null
	 */
	private List<GJaxbNode> findPotentialitiesNamedBy(GJaxbEdge susceptibleToEdge,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		List<GJaxbNode> res = new ArrayList<>();
		if (susceptibleToEdge == null) {
			return res;
		}
		GJaxbProperty condition = GenericModelHelper.findProperty("susceptibility condition",
				susceptibleToEdge.getProperty());
		if (condition == null || condition.getValue() == null) {
			return res;
		}
		Set<String> names = new HashSet<>();
		// Each double-quoted literal without inner quotes or backslashes is a name. ("a" AND "b")
		// gives a and b, and the set drops repeats.
		Matcher literal = STRING_LITERAL_2L.matcher(condition.getValue());
		while (literal.find()) {
			names.add(literal.group(1));
		}
		for (String name : names) {
			GJaxbQuery req = new GJaxbQuery();
			req.setSelectedKnowledgeSpace(selectedKN);
			// The "not Near" clause excludes clones, which all have an outgoing Near edge to their
			// original. Only originals are matched by name.
			req.setQuery(
					"match (gp:instance) where gp.property_name = \"" + escapeCypher(name) + "\" and gp:FREEZE|REFERENCE and not (gp)-[:"
							+ Neo4JReqConstant.core("Near") + "]->() return distinct gp");
			GJaxbQueryResponse resp = getCoreGov().query(req);
			if (resp.getSingle() == null || resp.getSingle().getGenericModel() == null) {
				continue;
			}
			for (GJaxbNode node : resp.getSingle().getGenericModel().getNode()) {
				// Only Potentiality concepts are kept among the named FREEZE or REFERENCE nodes.
				if (EffectiveMetaModelPluginManager.getInstance().inherit(node,
						GenericModelHelper.collab("Potentiality"))) {
					res.add(node);
				}
			}
		}
		return res;
	}

	/**
	 * Get or create the FREEZE clone of a tree concept for the susceptible role
	 * involved.
	 *
	 * @param original    original tree concept
	 * @param roleValidId collaboration-valid id of the target role
	 */
	private GJaxbNode getOrCreateFreezeClone(GJaxbNode original, String roleValidId, GJaxbNode resource,
			String collaborationName, String knowledgeSpaceName, GJaxbSelectedKnowledgeSpace selectedKN)
			throws Exception {
		String originalValidId = Neo4JId.createIdUsingCollaboration(original.getId(), collaborationName,
				knowledgeSpaceName);
		// The original impacts the role: the clone is kept per resource.
		GJaxbEdge impactsEdgeToRole = findImpactsEdgeToRole(originalValidId, roleValidId, selectedKN);
		if (impactsEdgeToRole != null) {
			return getOrCreatePerResourceFreezeClone(original, resource, impactsEdgeToRole, collaborationName,
					knowledgeSpaceName, selectedKN);
		}
		// No criteria to inherit: the clone is shared through its Near edge.
		return getOrCreateSharedFreezeClone(original, collaborationName, knowledgeSpaceName, selectedKN);
	}

	/**
	 * Clone the generation chains of a tree concept: each causal neighbour is
	 * cloned, linked to the parent clone by a copy of the causal edge, then
	 * handled recursively.
	 *
	 * @param pastPotentialId original id of the tree concept
	 * @param visited         original ids already handled for this role
	 */
	private void cloneCausalTreeRecursively(String pastPotentialId, GJaxbNode freezeParentClone, String roleValidId,
			GJaxbNode resource, String collaborationName, String knowledgeSpaceName,
			GJaxbSelectedKnowledgeSpace selectedKN, Set<String> visited) throws Exception {
		String pastPotentialValidId = Neo4JId.createIdUsingCollaboration(pastPotentialId, collaborationName,
				knowledgeSpaceName);
		GJaxbQuery genReq = new GJaxbQuery();
		genReq.setSelectedKnowledgeSpace(selectedKN);
		genReq.setQuery(
				"match (p:instance { modelNodeId: '" + escapeCypher(pastPotentialValidId) + "' })-[g:" + CAUSAL_LINKS
				+ "]-(gp:instance) where gp:FREEZE|REFERENCE return distinct p, gp, g");
		GJaxbQueryResponse genResp = getCoreGov().query(genReq);
		if (genResp.getSingle() == null || genResp.getSingle().getGenericModel() == null) {
			return;
		}
		GJaxbGenericModel genModel = genResp.getSingle().getGenericModel();
		for (GJaxbEdge causalEdge : genModel.getEdge()) {
			if (causalEdge.getSource() == null || causalEdge.getTarget() == null) {
				continue;
			}
			// Causal links are matched in both directions, so the current concept may be either
			// end. The other end is the neighbour, and a self-loop is skipped.
			boolean pastPotentialIsSource = causalEdge.getSource().getId().equals(pastPotentialId);
			String generatorId = pastPotentialIsSource ? causalEdge.getTarget().getId() : causalEdge.getSource().getId();
			if (generatorId.equals(pastPotentialId)) {
				continue;
			}
			GJaxbNode generator = GenericModelHelper.findNodeById(generatorId, genModel.getNode());
			if (generator == null || !isPotentialOrProblemConcept(generator)) {
				continue;
			}
			String generatorName = GenericModelHelper.getName(generator);
			if (generatorName != null && generatorName.contains("${")) {
				continue;
			}
			// A copy is passed because buildFreezeCloneFrom rewrites the id. Otherwise
			// findNodeById on genModel would miss this generator when a later causal edge of the
			// same query reaches it.
			GJaxbNode freezeGenerator = getOrCreateFreezeClone(GenericModelHelper.clone(generator, GJaxbNode.class), roleValidId, resource, collaborationName,
					knowledgeSpaceName, selectedKN);
			// The copied edge keeps the direction of the original between the two clones.
			if (pastPotentialIsSource) {
				ensureCausalEdge(freezeParentClone, freezeGenerator, causalEdge, collaborationName, knowledgeSpaceName,
						selectedKN);
			} else {
				ensureCausalEdge(freezeGenerator, freezeParentClone, causalEdge, collaborationName, knowledgeSpaceName,
						selectedKN);
			}
			// The causal edge above is copied even when the neighbour was already visited, so
			// converging branches and cycles still get their link. Only the recursion is limited
			// to one pass per original.
			if (visited.add(generatorId)) {
				cloneCausalTreeRecursively(generatorId, freezeGenerator, roleValidId, resource, collaborationName,
						knowledgeSpaceName, selectedKN, visited);
			}
		}
	}

	/**
	 * The Impacts edge from a node to the susceptible role (or a node near it), if
	 * any.
	 *
	 * @param nodeValidId collaboration-valid id of the source node
	 * @param roleValidId collaboration-valid id of the susceptible role
	 */
	private GJaxbEdge findImpactsEdgeToRole(String nodeValidId, String roleValidId,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (n:instance { modelNodeId: '" + escapeCypher(nodeValidId) + "' })-[i:"
				+ Neo4JReqConstant.collab("Impacts") + "]->(r0:instance)-[:" + Neo4JReqConstant.core("Near")
				+ "*0..1]-(r:instance { modelNodeId: '" + escapeCypher(roleValidId) + "' }) return distinct i limit 1");
		GJaxbQueryResponse resp = getCoreGov().query(req);
		if (resp.getSingle() != null && resp.getSingle().getGenericModel() != null
				&& !resp.getSingle().getGenericModel().getEdge().isEmpty()) {
			return resp.getSingle().getGenericModel().getEdge().get(0);
		}
		return null;
	}

	/**
	 * Finds the first edge of the model targeting the given node.
	 */
	private GJaxbEdge findEdgeByTargetId(GJaxbGenericModel model, String targetId) {
		for (GJaxbEdge e : model.getEdge()) {
			if (e.getTarget() != null && targetId.equals(e.getTarget().getId())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Copies all the properties of an edge onto another one, except its name.
	 */
	private void copyPropertiesExceptName(GJaxbEdge fromEdge, GJaxbEdge toEdge) {
		// Without an original edge, toEdge keeps only what it was built with.
		if (fromEdge == null) {
			return;
		}
		for (GJaxbProperty prop : fromEdge.getProperty()) {
			if ("name".equals(prop.getName())) {
				continue;
			}

			GenericModelHelper.findProperty(prop.getName(), toEdge.getProperty(), true).setValue(prop.getValue());
		}
	}

	/**
	 * Get or create the SHARED FREEZE clone of the potential, referenced to the
	 * original one by a core:Near edge, without resource criteria (no Impacts).
	 *
	 * @param original          original potential/problem
	 * @param collaborationName collaboration containing the original and the clone
	 */
	private GJaxbNode getOrCreateSharedFreezeClone(GJaxbNode original, String collaborationName,
			String knowledgeSpaceName, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		String originalValidId = Neo4JId.createIdUsingCollaboration(original.getId(), collaborationName,
				knowledgeSpaceName);
		GJaxbNode existing = findSharedFreezeClone(originalValidId, selectedKN);
		if (existing != null) {
			LOG.trace("Shared freeze clone of '{}' already exists: '{}'", original.getId(), existing.getId());
			return existing;
		}
		// Read here, before buildFreezeCloneFrom replaces the id of the same object. It is the
		// target of the Near edge.
		String originalId = original.getId();
		GJaxbNode clone = buildFreezeCloneFrom(original);
		GJaxbEdge nearEdge = buildNearEdge(clone, originalId);
		CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(nearEdge, clone);

		// The clone is stored before its edges are created, so both ends exist in the graph when
		// updateEdge runs.
		updateNodeWithoutTreatment(clone, true, selectedKN);
		createEdgeIfNotExists(nearEdge, Neo4JReqConstant.core("Near"), collaborationName, knowledgeSpaceName,
				selectedKN);
		LOG.trace("Created shared freeze clone '{}' for '{}'", clone.getId(), originalId);
		return clone;
	}

	/**
	 * Finds a FREEZE clone near the original which impacts nothing.
	 */
	private GJaxbNode findSharedFreezeClone(String originalValidId, GJaxbSelectedKnowledgeSpace selectedKN)
			throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (freeze:FREEZE:instance)-[:" + Neo4JReqConstant.core("Near")
				+ "]->(original:instance { modelNodeId: '" + escapeCypher(originalValidId) + "' }) where not (freeze)-[:"
				+ Neo4JReqConstant.collab("Impacts") + "]->(:instance) return distinct freeze limit 1");
		return queryOneNode(req);
	}

	/**
	 * Get or create the PER-RESOURCE FREEZE clone keeping the resource criteria of
	 * the original potential (the "Impacts" edge, copied towards the resource).
	 *
	 * @param original            original potential/problem
	 * @param resource            resource the clone impacts
	 * @param originalImpactsEdge "Impacts" edge of the original whose properties are copied
	 */
	private GJaxbNode getOrCreatePerResourceFreezeClone(GJaxbNode original, GJaxbNode resource,
			GJaxbEdge originalImpactsEdge, String collaborationName, String knowledgeSpaceName,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		String originalValidId = Neo4JId.createIdUsingCollaboration(original.getId(), collaborationName,
				knowledgeSpaceName);
		String resourceValidId = Neo4JId.createIdUsingCollaboration(resource.getId(), collaborationName,
				knowledgeSpaceName);
		GJaxbNode existing = findPerResourceFreezeClone(originalValidId, resourceValidId, selectedKN);
		if (existing != null) {
			LOG.trace("Per-resource freeze clone of '{}' for resource '{}' already exists: '{}'", original.getId(),
					resource.getId(), existing.getId());
			return existing;
		}
		// Must be read before buildFreezeCloneFrom, which gives the same object a new id.
		String originalId = original.getId();
		GJaxbNode clone = buildFreezeCloneFrom(original);
		GJaxbEdge nearEdge = buildNearEdge(clone, originalId);
		CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(nearEdge, clone);

		GJaxbEdge impactsEdge = GenericModelHelper.createEdgeBetweenNodes(clone, resource,
				GenericModelHelper.collab("Impacts"), GJaxbRelationModeType.ASSOCIATION);
		copyPropertiesExceptName(originalImpactsEdge, impactsEdge);
		CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(impactsEdge, clone);

		updateNodeWithoutTreatment(clone, true, selectedKN);
		createEdgeIfNotExists(nearEdge, Neo4JReqConstant.core("Near"), collaborationName, knowledgeSpaceName,
				selectedKN);
		createEdgeIfNotExists(impactsEdge, Neo4JReqConstant.collab("Impacts"), collaborationName, knowledgeSpaceName,
				selectedKN);
		LOG.trace("Created per-resource freeze clone '{}' of '{}' for resource '{}'", clone.getId(), originalId,
				resource.getId());
		return clone;
	}

	private GJaxbNode findPerResourceFreezeClone(String originalValidId, String resourceValidId,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (freeze:FREEZE:instance)-[:" + Neo4JReqConstant.core("Near")
				+ "]->(original:instance { modelNodeId: '" + escapeCypher(originalValidId) + "' }), (freeze)-[:"
				+ Neo4JReqConstant.collab("Impacts") + "]->(resource:instance { modelNodeId: '"
				+ escapeCypher(resourceValidId) + "' }) return distinct freeze limit 1");
		return queryOneNode(req);
	}

	/**
	 * Turn the given node into a FREEZE clone: new id, random color, no broken
	 * edges nor modeling. The given node itself is modified.
	 */
	private GJaxbNode buildFreezeCloneFrom(GJaxbNode original) throws Exception {
		// The given node itself becomes the clone, and its id is overwritten. Callers must read
		// the original id before this call, and pass a copy whenever the node is still looked up
		// elsewhere.
		GJaxbNode clone = original;
		clone.setId(newNodeId());
		// REFERENCE and ACTIVE are removed and FREEZE is added once. The FREEZE label is what the
		// clone lookups match on.
		clone.getStatus().remove(GJaxbStatusType.REFERENCE);
		clone.getStatus().remove(GJaxbStatusType.ACTIVE);
		if (!clone.getStatus().contains(GJaxbStatusType.FREEZE)) {
			clone.getStatus().add(GJaxbStatusType.FREEZE);
		}
		GenericModelHelper.findProperty("color", clone.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));
		// The clone starts with no edges from its original. Only the edges added after this call
		// are attached.
		clone.setBrokenEdges(null);
		clone.setModeling(null);
		return clone;
	}

	private GJaxbEdge buildNearEdge(GJaxbNode freezeClone, String pastId) throws Exception {
		GJaxbNode pastRef = new GJaxbNode();
		pastRef.setId(pastId);
		// Only the id and type are set on this node. createEdgeIfNotExists reads only the id of
		// the target.
		pastRef.setType(freezeClone.getType());
		GJaxbEdge nearEdge = EffectiveMetaModelPluginManager.getInstance()
				.createEdgeConcept(GenericModelHelper.core("Near"));
		// A fresh id is generated on every build. A repeated Near edge is still avoided because
		// createEdgeIfNotExists checks type and ends.
		nearEdge.setId(newEdgeId());
		nearEdge.setSource(freezeClone);
		nearEdge.setTarget(pastRef);
		return nearEdge;
	}

	/**
	 * Create the "Is susceptible to" edge from the resource to the potential, with
	 * the properties of the original edge, if it does not exist yet; the resource
	 * is then updated with it.
	 */
	private void ensureIsSusceptibleToEdge(GJaxbNode resource, GJaxbNode potential, GJaxbEdge originalEdge,
			String collaborationName, String knowledgeSpaceName, GJaxbSelectedKnowledgeSpace selectedKN)
			throws Exception {
		GJaxbEdge edge = GenericModelHelper.createEdgeBetweenNodes(resource, potential, GenericModelHelper.collab("Is_Susceptible_To"), GJaxbRelationModeType.ASSOCIATION);
		// The id is deterministic, so repeated add or update calls build the same id. For
		// potential "p1" and resource "r1" it is "p1__r1_susceptible".
		edge.setId(potential.getId() + "__" + resource.getId() + "_susceptible");
		copyPropertiesExceptName(originalEdge, edge);
		InducesModelsPopulateInterceptor.markGiven(edge);
		boolean created = createEdgeIfNotExists(edge, Neo4JReqConstant.collab("Is_Susceptible_To"), collaborationName, knowledgeSpaceName, selectedKN);
		if (created) {
			CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(edge, resource);
			updateNodeWithoutTreatment(resource, true, selectedKN);
		}
	}

	/**
	 * Copies the causal edge between the original tree concepts onto the clones.
	 */
	private void ensureCausalEdge(GJaxbNode sourceClone, GJaxbNode targetClone, GJaxbEdge originalEdge,
			String collaborationName, String knowledgeSpaceName, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbEdge edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(originalEdge.getType());
		edge.setId(newEdgeId());
		edge.setSource(sourceClone);
		edge.setTarget(targetClone);
		copyPropertiesExceptName(originalEdge, edge);
		boolean created = createEdgeIfNotExists(edge, Neo4JReqConstant.collab(originalEdge.getType().getLocalPart()),
				collaborationName, knowledgeSpaceName, selectedKN);
		if (created) {
			CoreGovImpl.addOrUpdateBrokenEdgesFromEdge(edge, sourceClone);
			// Unlike the other node writes, this update runs with notification off.
			updateNodeWithoutTreatment(sourceClone, false, selectedKN);
		}
	}

	/**
	 * UUID-based ids are unique, so every built clone is stored as a new node.
	 */
	private String newNodeId() {
		return "node_" + UUID.randomUUID();
	}

	private String newEdgeId() {
		return "edge_" + UUID.randomUUID();
	}

	/**
	 * Update (or create) a node without pre and post treatment.
	 */
	private void updateNodeWithoutTreatment(GJaxbNode node, boolean notification, GJaxbSelectedKnowledgeSpace selectedKN)
			throws Exception {
		GJaxbUpdateNode updN = new GJaxbUpdateNode();
		updN.setSelectedKnowledgeSpace(selectedKN);
		updN.setNode(node);
		updN.setCreateIfNotExist(true);
		updN.setNotification(new GJaxbNotification());
		updN.getNotification().setActivateNotification(notification);
		updN.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		updN.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
		getCoreGov().updateNode(updN);
	}

	private boolean createEdgeIfNotExists(GJaxbEdge edge, String relTypeCypher, String collaborationName,
			String knowledgeSpaceName, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		String sourceValidId = Neo4JId.createIdUsingCollaboration(edge.getSource().getId(), collaborationName,
				knowledgeSpaceName);
		String targetValidId = Neo4JId.createIdUsingCollaboration(edge.getTarget().getId(), collaborationName,
				knowledgeSpaceName);
		// Deduplication is by relation type and the two ends only. An existing edge keeps its own
		// id and properties, and nothing is written.
		if (edgeExists(sourceValidId, relTypeCypher, targetValidId, selectedKN)) {
			return false;
		}
		GJaxbUpdateEdge addE = new GJaxbUpdateEdge();
		addE.setSelectedKnowledgeSpace(selectedKN);
		addE.setEdge(edge);
		// updateEdge takes the raw node ids. The collaboration-valid ids are only for matching
		// modelNodeId in Cypher.
		addE.setSourceNodeId(edge.getSource().getId());
		addE.setTargetNodeId(edge.getTarget().getId());
		addE.setCreateIfNotExist(true);
		addE.setNotification(new GJaxbNotification());
		addE.getNotification().setActivateNotification(true);
		addE.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		addE.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
		getCoreGov().updateEdge(addE);
		return true;
	}

	private boolean edgeExists(String sourceValidId, String relTypeCypher, String targetValidId,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (s:instance { modelNodeId: '" + escapeCypher(sourceValidId) + "' })-[:" + relTypeCypher
				+ "]->(t:instance { modelNodeId: '" + escapeCypher(targetValidId) + "' }) return distinct s limit 1");
		GJaxbQueryResponse resp = getCoreGov().query(req);
		return resp.getSingle() != null && resp.getSingle().getGenericModel() != null
				&& !resp.getSingle().getGenericModel().getNode().isEmpty();
	}

	/**
	 * Escapes a value so that it can be placed inside a quoted Cypher string.
	 */
	private static String escapeCypher(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes are not doubled
		// again. A null value is returned as null and ends up as the text null in the query.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}

	private GJaxbNode queryOneNode(GJaxbQuery req) throws Exception {
		GJaxbQueryResponse resp = getCoreGov().query(req);
		if (resp.getSingle() != null && resp.getSingle().getGenericModel() != null
				&& !resp.getSingle().getGenericModel().getNode().isEmpty()) {
			return resp.getSingle().getGenericModel().getNode().get(0);
		}
		return null;
	}

	/*
	 * =========================== DELETE ===========================
	 */

	private void deleteFreezePotentialIfTargetRoleIsSusceptibleToAPotential(GJaxbEdge edge, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
		selectedKN.setCollaborationName(collaborationName);
		selectedKN.setKnowledgeName(knowledgeSpaceName);

		GJaxbNode resource = edge.getSource();
		GJaxbNode role = edge.getTarget();
		// No graph fallback here: the edge has already been deleted, so only the ends carried by
		// the given edge are used.
		if (resource == null || role == null) {
			LOG.warn("Unable to find source and target of deleted 'Has' edge '" + edge.getId() + "'");
			return;
		}
		if (!EffectiveMetaModelPluginManager.getInstance().inherit(role, GenericModelHelper.collab("Role"))) {
			return;
		}

		String roleValidId = Neo4JId.createIdUsingCollaboration(role.getId(), collaborationName, knowledgeSpaceName);
		String resourceValidId = Neo4JId.createIdUsingCollaboration(resource.getId(), collaborationName,
				knowledgeSpaceName);

		GJaxbQueryResponse resp = findPotentialsOfRole(roleValidId, selectedKN);
		if (resp.getSingle() == null || resp.getSingle().getGenericModel() == null) {
			return;
		}

		Set<String> protectedIds = new HashSet<>(); // held by another role of the resource
		Set<String> perResourceIds = new HashSet<>(); // clone keyed to the resource
		Set<String> sharedIds = new HashSet<>(); // no longer held by any role

		GJaxbGenericModel candidateModel = resp.getSingle().getGenericModel();
		for (GJaxbNode potential : candidateModel.getNode()) {
			if (!isPotentialOrProblemConcept(potential)) {
				continue;
			}
			String potentialName = GenericModelHelper.getName(potential);
			if (potentialName != null && potentialName.contains("${")) {
				continue;
			}

			String pastPotentialId = potential.getId();
			String pastPotentialValidId = Neo4JId.createIdUsingCollaboration(pastPotentialId, collaborationName,
					knowledgeSpaceName);

			boolean induces = induces(pastPotentialId, collaborationName, knowledgeSpaceName, selectedKN);
			// Checked before the edge of this resource is removed. A potential still reached
			// through another role keeps its edge and its whole tree.
			if (resourceStillSusceptibleThroughAnotherRole(pastPotentialValidId, resourceValidId, selectedKN)) {
				LOG.trace("Potential '{}' is still needed by resource '{}' through another role: keep its whole tree",
						pastPotentialId, resource.getId());
				// Inducing potentials have no cloned tree, so there is nothing to protect.
				if (!induces) {
					collectCausalTree(findEdgeByTargetId(candidateModel, pastPotentialId), selectedKN, collaborationName,
							knowledgeSpaceName, protectedIds);
				}
				continue;
			}

			// Remove the resource's "Is susceptible to" edges to this potential.
			removeEdgeIfExists(resourceValidId, Neo4JReqConstant.collab("Is_Susceptible_To"), pastPotentialValidId,
					selectedKN);

			// An inducing potential has no cloned tree.
			if (induces) {
				continue;
			}

			Set<String> tree = new HashSet<>();
			collectCausalTree(findEdgeByTargetId(candidateModel, pastPotentialId), selectedKN, collaborationName,
					knowledgeSpaceName, tree);
			// Every tree concept is a per-resource candidate. Only those impacting the role are
			// deleted below.
			perResourceIds.addAll(tree);
			// Shared clones are only candidates once no role holds the potential anymore.
			if (!potentialStillHeld(pastPotentialValidId, selectedKN)) {
				sharedIds.addAll(tree);
			}
		}

		// Trees still needed through another role of the resource are kept.
		perResourceIds.removeAll(protectedIds);
		sharedIds.removeAll(protectedIds);

		for (String candidateId : perResourceIds) {
			String candidateValidId = Neo4JId.createIdUsingCollaboration(candidateId, collaborationName,
					knowledgeSpaceName);
			// Only concepts impacting the role got per-resource clones when added, so only those
			// are looked up.
			if (findImpactsEdgeToRole(candidateValidId, roleValidId, selectedKN) != null) {
				// The concept impacts the role: delete its clone for this resource.
				GJaxbNode perResourceClone = findPerResourceFreezeClone(candidateValidId, resourceValidId, selectedKN);
				if (perResourceClone != null) {
					deleteNode(perResourceClone.getId(), selectedKN);
				}
			}
		}

		// Delete the shared clones that are no longer needed. Iterate: the deletion of
		// a clone may free the others.
		Set<String> handled = new HashSet<>();
		boolean changed = true;
		// Repeats passes until one deletes nothing. Each deletion adds to handled, so the loop
		// ends after at most as many productive passes as there are shared candidates.
		while (changed) {
			changed = false;
			for (String candidateId : sharedIds) {
				if (handled.contains(candidateId)) {
					continue;
				}
				String candidateValidId = Neo4JId.createIdUsingCollaboration(candidateId, collaborationName,
						knowledgeSpaceName);
				GJaxbNode sharedClone = findSharedFreezeClone(candidateValidId, selectedKN);
				// No shared clone exists for this original, so it is never checked again.
				if (sharedClone == null) {
					handled.add(candidateId);
					continue;
				}
				if (isSharedFreezeCloneStillNeeded(sharedClone, sharedIds, collaborationName, knowledgeSpaceName,
						selectedKN)) {
					// Not marked handled: the clone is checked again on the next pass if something
					// else was deleted.
					continue;
				}
				deleteNode(sharedClone.getId(), selectedKN);
				handled.add(candidateId);
				changed = true;
			}
		}
	}

	/**
	 * Does any resource still have a role susceptible to the potential ?
	 *
	 * @param pastPotentialValidId collaboration-valid id of the tree concept
	 */
	private boolean potentialStillHeld(String pastPotentialValidId, GJaxbSelectedKnowledgeSpace selectedKN)
			throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		// Any resource counts, through any role or a node one Near hop from it.
		req.setQuery(
				"match (p:instance { modelNodeId: '" + escapeCypher(pastPotentialValidId) + "' })<-[:"
				+ Neo4JReqConstant.collab("Is_Susceptible_To") + "]-(r0:instance)-[:"
				+ Neo4JReqConstant.core("Near") + "*0..1]-(r2:instance)<-[:"
				+ Neo4JReqConstant.collab("Has") + "]-(:instance) return distinct r2 limit 1");
		return queryOneNode(req) != null;
	}

	/**
	 * Does the resource still have a role susceptible to the potential ?
	 */
	private boolean resourceStillSusceptibleThroughAnotherRole(String pastPotentialValidId, String resourceValidId,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (p:instance { modelNodeId: '" + escapeCypher(pastPotentialValidId) + "' })<-[:"
				+ Neo4JReqConstant.collab("Is_Susceptible_To") + "]-(r0:instance)-[:"
				+ Neo4JReqConstant.core("Near") + "*0..1]-(r2:instance)<-[:" + Neo4JReqConstant.collab("Has")
				+ "]-(rsc:instance { modelNodeId: '" + escapeCypher(resourceValidId) + "' }) return distinct r2 limit 1");
		GJaxbQueryResponse resp = getCoreGov().query(req);
		return resp.getSingle() != null && resp.getSingle().getGenericModel() != null
				&& !resp.getSingle().getGenericModel().getNode().isEmpty();
	}

	/**
	 * A shared clone is still needed as long as something is susceptible to it,
	 * or it is causally linked to a FREEZE clone whose original is not doomed.
	 */
	private boolean isSharedFreezeCloneStillNeeded(GJaxbNode sharedClone, Set<String> doomedIds, String collaborationName,
			String knowledgeSpaceName, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		String cloneValidId = Neo4JId.createIdUsingCollaboration(sharedClone.getId(), collaborationName,
				knowledgeSpaceName);

		GJaxbQuery susReq = new GJaxbQuery();
		susReq.setSelectedKnowledgeSpace(selectedKN);
		// Anything still susceptible to the clone keeps it.
		susReq.setQuery("match (c:instance { modelNodeId: '" + escapeCypher(cloneValidId) + "' })<-[:"
				+ Neo4JReqConstant.collab("Is_Susceptible_To") + "]-(:instance) return distinct c limit 1");
		if (queryOneNode(susReq) != null) {
			return true;
		}

		GJaxbQuery genReq = new GJaxbQuery();
		genReq.setSelectedKnowledgeSpace(selectedKN);
		genReq.setQuery(
				"match (c:instance { modelNodeId: '" + escapeCypher(cloneValidId) + "' })-[:" + CAUSAL_LINKS
				+ "]-(neighbor:FREEZE&instance)-[:" + Neo4JReqConstant.core("Near")
				+ "]->(neighborOriginal:instance) return distinct neighborOriginal");
		GJaxbQueryResponse genResp = getCoreGov().query(genReq);
		if (genResp.getSingle() != null && genResp.getSingle().getGenericModel() != null) {
			for (GJaxbNode neighborOriginal : genResp.getSingle().getGenericModel().getNode()) {
				// Neighbours whose original is itself a deletion candidate do not keep this clone
				// alive. Other FREEZE neighbours, per-resource clones included, do.
				if (!doomedIds.contains(neighborOriginal.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collect the ids of the whole causal tree of the potentialities named by the
	 * susceptibility condition of an 'Is susceptible to' edge.
	 */
	private void collectCausalTree(GJaxbEdge susceptibleToEdge, GJaxbSelectedKnowledgeSpace selectedKN,
			String collaborationName, String knowledgeSpaceName, Set<String> candidateIds) throws Exception {
		for (GJaxbNode generated : findPotentialitiesNamedBy(susceptibleToEdge, selectedKN)) {
			// The add fails for an id already collected, which stops both repeats and cycles.
			if (candidateIds.add(generated.getId())) {
				collectCausalTreeRecursively(generated.getId(), selectedKN, collaborationName, knowledgeSpaceName,
						candidateIds);
			}
		}
	}

	/**
	 * @param pastPotentialId original id of the tree concept
	 */
	private void collectCausalTreeRecursively(String pastPotentialId, GJaxbSelectedKnowledgeSpace selectedKN,
			String collaborationName, String knowledgeSpaceName, Set<String> candidateIds) throws Exception {
		String pastPotentialValidId = Neo4JId.createIdUsingCollaboration(pastPotentialId, collaborationName,
				knowledgeSpaceName);
		GJaxbQuery genReq = new GJaxbQuery();
		genReq.setSelectedKnowledgeSpace(selectedKN);
		// Causal links are followed in both directions.
		genReq.setQuery(
				"match (p:instance { modelNodeId: '" + escapeCypher(pastPotentialValidId) + "' })-[g:" + CAUSAL_LINKS
				+ "]-(gp:instance) where gp:FREEZE|REFERENCE return distinct gp");
		GJaxbQueryResponse genResp = getCoreGov().query(genReq);
		if (genResp.getSingle() == null || genResp.getSingle().getGenericModel() == null) {
			return;
		}
		for (GJaxbNode generator : genResp.getSingle().getGenericModel().getNode()) {
			// The undirected match may return the starting concept itself, which is skipped.
			if (generator.getId().equals(pastPotentialId) || !isPotentialOrProblemConcept(generator)) {
				continue;
			}
			String generatorName = GenericModelHelper.getName(generator);
			if (generatorName != null && generatorName.contains("${")) {
				continue;
			}
			if (candidateIds.add(generator.getId())) {
				collectCausalTreeRecursively(generator.getId(), selectedKN, collaborationName, knowledgeSpaceName,
						candidateIds);
			}
		}
	}

	/**
	 * Remove the edges of the given type between two collaboration-valid node
	 * ids, without notification nor pre and post treatment.
	 */
	private void removeEdgeIfExists(String sourceValidId, String relTypeCypher, String targetValidId,
			GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setSelectedKnowledgeSpace(selectedKN);
		req.setQuery("match (s:instance { modelNodeId: '" + escapeCypher(sourceValidId) + "' })-[e:" + relTypeCypher
				+ "]->(t:instance { modelNodeId: '" + escapeCypher(targetValidId) + "' }) return distinct e");
		GJaxbQueryResponse resp = getCoreGov().query(req);
		if (resp.getSingle() != null && resp.getSingle().getGenericModel() != null
				&& !resp.getSingle().getGenericModel().getEdge().isEmpty()) {
			for (GJaxbEdge e : resp.getSingle().getGenericModel().getEdge()) {
				LOG.trace("Delete edge '{}'", e.getId());
				GJaxbRemoveEdge remE = new GJaxbRemoveEdge();
				remE.setSelectedKnowledgeSpace(selectedKN);
				remE.setId(e.getId());
				remE.setNotification(new GJaxbNotification());
				// Edge removal here is silent, with no notification and no pre and post treatment.
				remE.getNotification().setActivateNotification(false);
				remE.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
				remE.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
				getCoreGov().removeEdge(remE);
			}
		}
	}

	/**
	 * Delete a clone by its id, with notification and pre and post treatment.
	 */
	private void deleteNode(String nodeId, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
		LOG.trace("Delete freeze clone '{}'", nodeId);
		GJaxbRemoveNode remN = new GJaxbRemoveNode();
		remN.setSelectedKnowledgeSpace(selectedKN);
		remN.setId(nodeId);
		remN.setNotification(new GJaxbNotification());
		remN.getNotification().setActivateNotification(true);
		remN.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		// Unlike the other writes in this class, node removal runs with notification and pre and
		// post treatment enabled.
		remN.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
		getCoreGov().removeNode(remN);
	}

}
