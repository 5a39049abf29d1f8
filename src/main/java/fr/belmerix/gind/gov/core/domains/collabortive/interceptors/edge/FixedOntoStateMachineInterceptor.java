/*
 * Reacts to added and deleted edges of the collaborative Fixed_Onto type by re-checking the node
 * each edge points to. It resolves that target node, loads it through CoreGov and, if it carries a
 * state machine, asks LLManager to detect it and submits a fixpoint when detection succeeds. A
 * deletion is handled in two steps: the before-delete hook resolves the target and caches it by
 * edge id, and the after-delete hook takes it back out and re-runs. Updates and the before-add
 * hook do nothing.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge;

import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.ll.interpretor.StateMachineInterpretor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adding or deleting a 'Fixed_Onto' edge re-runs the state machine detection
 * on its target asset and submits a fixpoint when a state machine is detected.
 */
public class FixedOntoStateMachineInterceptor implements CorePopulateEdgeInterceptor {

	/**
	 * Set through setCoreGov; assetId and rerun call it to fetch edges and nodes, so it must be
	 * set before any hook reaches them.
	 */
	private CoreGov core = null;

	/** target asset of an edge being deleted, read before the deletion */
	private final Map<String, String> assetOfDeletedEdge = new ConcurrentHashMap<>();

	@Override
	public boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// isSetType is checked first, so an untyped edge is rejected before getType is compared.
		return edge.isSetType() && edge.getType().equals(GenericModelHelper.collab("Fixed_Onto"));
	}

	@Override
	public void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		rerun(assetId(edge, collaborationName, knowledgeSpaceName), collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		// the asset is read before the deletion and kept for after it
		String assetId = assetId(edge, collaborationName, knowledgeSpace);
		// Without an edge id there is no key for the after-delete hook to find, so nothing is
		// cached and that deletion triggers no rerun.
		if (assetId != null && edge.getId() != null) {
			this.assetOfDeletedEdge.put(edge.getId(), assetId);
		}
	}

	@Override
	public void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		// remove rather than get, so each entry is used once and the map does not keep finished
		// deletions; a missing entry yields null, which rerun ignores.
		String assetId = edge.getId() != null ? assetOfDeletedEdge.remove(edge.getId()) : null;
		rerun(assetId, collaborationName, knowledgeSpace);
	}

	private String assetId(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The target on the passed edge is used first; the stored edge is fetched by id only when
		// that target or its id is absent.
		if (edge.getTarget() != null && edge.getTarget().getId() != null) {
			return edge.getTarget().getId();
		}
		if (edge.getId() == null) {
			return null;
		}
		GJaxbGetEdge getE = new GJaxbGetEdge();
		getE.setId(edge.getId());
		getE.setSelectedKnowledgeSpace(knowledgeSpace(collaborationName, knowledgeSpaceName));
		GJaxbGetEdgeResponse resp = this.core.getEdge(getE);
		// Yields null when the stored edge or its target is missing, which makes rerun return at
		// once.
		return resp.getEdge() != null && resp.getEdge().getTarget() != null ? resp.getEdge().getTarget().getId() : null;
	}

	private void rerun(String assetId, String collaborationName, String knowledgeSpaceName) throws Exception {
		if (assetId == null) {
			return;
		}
		GJaxbGetNode getN = new GJaxbGetNode();
		getN.setId(assetId);
		getN.setSelectedKnowledgeSpace(knowledgeSpace(collaborationName, knowledgeSpaceName));
		GJaxbNode asset = this.core.getNode(getN).getNode();
		// An asset that is not found or has no state machine ends the rerun with no detection and
		// no fixpoint.
		if (asset == null || !StateMachineInterpretor.hasStateMachine(asset)) {
			return;
		}
		if (LLManager.getInstance().detectStateMachine(this.core, asset, collaborationName, knowledgeSpaceName)) {
			LLManager.getInstance().submitFixpoint(asset, collaborationName, knowledgeSpaceName);
		}
	}

	private GJaxbSelectedKnowledgeSpace knowledgeSpace(String collaborationName, String knowledgeSpaceName) {
		// A new selection is built on each call and pairs the collaboration name with the
		// knowledge space name for the getEdge and getNode requests.
		GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
		selectedKN.setCollaborationName(collaborationName);
		selectedKN.setKnowledgeName(knowledgeSpaceName);
		return selectedKN;
	}

	@Override
	public void setCoreGov(CoreGov core) {
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return this.core;
	}
}
