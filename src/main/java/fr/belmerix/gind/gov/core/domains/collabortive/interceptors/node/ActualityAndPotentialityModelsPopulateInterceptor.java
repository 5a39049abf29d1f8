/*
 * Uses the graph query API of the injected CoreGov to manage the Objective nodes linked to an
 * Actuality or Potentiality through Treats, Prevents or Enables edges. The add, update and delete
 * callbacks each lead to one of four private paths: create or clone objectives, freeze them,
 * reactivate them, or remove them. Node ids are turned into stored modelNodeId values with
 * Neo4JId.createIdUsingCollaboration before they go into the query text, and the text is escaped
 * with cypherString and cypherName. Most writes use createIfNotExist with pre- and post-treatment
 * off, and send a client notification only when the node or edge did not exist before. setCoreGov
 * must run before any callback, because every path reaches the store through getCoreGov().
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.gov.core.client.util.ActualityAndPotentialityInterceptorControl;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.InducesModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the objectives linked to an Actuality or a Potentiality in line with it: creates or clones them when the
 * node is added or activated, freezes or reactivates them on status changes, and removes them when the node is
 * deleted.
 */

public class ActualityAndPotentialityModelsPopulateInterceptor implements CorePopulateNodeInterceptor {
    /****************/
    /*** OFFSETS ***/
    /**************/
    private static final int OFFSET_X = 200;

    /**
     * Injected gateway to the store. It stays null until setCoreGov is called, and every query,
     * read and write in this class goes through it.
     */
    private CoreGov core = null;

    /**
     * The global disable switch is checked first, so a disabled interceptor ignores every node.
     * Otherwise it accepts only nodes with a non-null type that the meta-model plugin reports as
     * inheriting Actuality or Potentiality.
     */
    @Override
    public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        // While disabled, none of the add, update or delete callbacks below are selected for any
        // node.
        if (ActualityAndPotentialityInterceptorControl.isDisabled()) {
            // Interceptor disable
            return false;
        }
        // Both inherit calls go through the same plugin singleton. A node whose type is null is
        // rejected before the meta-model is consulted.
        if (node.getType() != null && (EffectiveMetaModelPluginManager.getInstance().inherit(node, GenericModelHelper.collab("Actuality"))
                || EffectiveMetaModelPluginManager.getInstance().inherit(node, GenericModelHelper.collab("Potentiality")))) {
            return true;
        }
        return false;
    }

    /**
     * Stores the CoreGov used by every later call. The instance keeps a single reference, so the
     * last value set applies to all collaborations this instance handles.
     */
    @Override
    public void setCoreGov(CoreGov core) {
        this.core = core;
    }

    @Override
    public CoreGov getCoreGov() {
        return this.core;
    }

    /**
     * Nothing needs to be stored before the add. Objective handling waits until the node exists,
     * so that its stored modelNodeId can be matched in queries.
     */
    @Override
    public void actionBeforeAddNode(GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Nothing
    }

    /**
     * A newly added node goes straight to the create-or-clone path. That path does nothing unless
     * the node carries ACTIVE.
     */
    @Override
    public void actionAfterAddNode(GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName) throws Exception {
        addOrUpdateAssociatedObjectivesWhenActualityOrPotentialityIsAddOrUpdate(actOrPot, collaborationName, knowledgeSpaceName);
    }

    /**
     * The single-argument update has no previous state to compare against, so it cannot detect the
     * status transitions the two-argument overload reacts to.
     */
    @Override
    public void actionAfterUpdateNode(GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Nothing
    }

    /**
     * Looks at the status sets before and after the change. At most one transition handler runs,
     * because each branch returns. A node that is frozen after the update always gets its model
     * chain generated first, whether or not it was active before.
     */
    @Override
    public void actionAfterUpdateNode(GJaxbNode previousActOrPot, GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName) throws Exception {
        // This runs before the transition checks, so it also happens for nodes that were already
        // frozen before this update.
        if (actOrPot.getStatus().contains(GJaxbStatusType.FREEZE)) {
            // A frozen node gets the model chain related to it
            InducesModelsPopulateInterceptor.generateModelChain(getCoreGov(), actOrPot.getId(), collaborationName, knowledgeSpaceName);
        }

        // This matches ACTIVE before and FREEZE without ACTIVE after. Example: {ACTIVE} then
        // {FREEZE} matches, but {ACTIVE} then {ACTIVE, FREEZE} does not, because ACTIVE is still
        // present.
        if (previousActOrPot != null && previousActOrPot.getStatus().contains(GJaxbStatusType.ACTIVE) && !actOrPot.getStatus().contains(GJaxbStatusType.ACTIVE)
                && actOrPot.getStatus().contains(GJaxbStatusType.FREEZE)) {
            // Active -> frozen: freeze the objectives linked only to this node
            freezeActiveObjectivesLinkedOnlyTo(actOrPot, collaborationName, knowledgeSpaceName);
            return;
        }
        // This matches FREEZE without ACTIVE before, and ACTIVE without NOT_VALIDATED after. An
        // unvalidated reactivation leaves the objectives as they are.
        if (previousActOrPot != null && previousActOrPot.getStatus().contains(GJaxbStatusType.FREEZE) && !previousActOrPot.getStatus().contains(GJaxbStatusType.ACTIVE)
                && actOrPot.getStatus().contains(GJaxbStatusType.ACTIVE) && !actOrPot.getStatus().contains(GJaxbStatusType.NOT_VALIDATED)) {
            // Frozen -> active: reactivate linked objectives, or create them if there are none
            if (!activateFreezedObjectivesLinkedTo(actOrPot, collaborationName, knowledgeSpaceName)) {
                // A false return means the query found no frozen objective linked to this node, so
                // the objectives are rebuilt by cloning from near frozen or reference nodes, or
                // created fresh.
                addOrUpdateAssociatedObjectivesWhenActualityOrPotentialityIsAddOrUpdate(actOrPot, collaborationName, knowledgeSpaceName);
            }
            return;
        }
    }

    /**
     * Freezes each ACTIVE objective pointing at this node through Treats, Prevents or Enables,
     * unless it still points at some other node labelled ACTIVE. Objectives shared with another
     * active node therefore stay active. Only the single result of the query is read.
     */
    private void freezeActiveObjectivesLinkedOnlyTo(GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
        selectedKN.setCollaborationName(collaborationName);
        selectedKN.setKnowledgeName(knowledgeSpaceName);

        // The stored modelNodeId combines the node id with the collaboration and knowledge space.
        // Querying on the raw id would not match.
        String validId = Neo4JId.createIdUsingCollaboration(actOrPot.getId(), collaborationName, knowledgeSpaceName);

        // The three relationship types joined with | let one pattern match any of them. The same
        // string is used in both the match and the not-clause.
        String links = Neo4JReqConstant.collab("Treats") + "|" + Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables");
        GJaxbQuery req = new GJaxbQuery();
        req.setSelectedKnowledgeSpace(selectedKN);
        // The not-clause tests the objective's links to nodes labelled ACTIVE. If the stored copy
        // of this node has already lost ACTIVE, only links to other active nodes can keep an
        // objective from being frozen.
        req.setQuery("match (o:ACTIVE:" + Neo4JReqConstant.collab("Objective") + ":instance)-[:" + links + "]->(ap:instance { modelNodeId: '" + cypherString(validId)
                + "' }) where not (o)-[:" + links + "]->(:ACTIVE:instance) " + "return distinct o");
        // A result model can hold several objectives. Each one is handled on its own below.
        GJaxbQueryResponse resp = getCoreGov().query(req);

        // Check result (regardless single or multiple)
        if (resp.getSingle() != null && resp.getSingle().getGenericModel() != null) {
            // The query row is used only for its id. The full node is read back before its status
            // is changed.
            for (GJaxbNode activeObjective : resp.getSingle().getGenericModel().getNode()) {
                // Freeze the active objective
                GJaxbGetNode getO = new GJaxbGetNode();
                getO.setId(activeObjective.getId());
                getO.setSelectedKnowledgeSpace(selectedKN);
                // The status is changed on the stored copy, so the write sends back every property
                // the stored node already has.
                GJaxbNode objective = getCoreGov().getNode(getO).getNode();
                // ACTIVE is checked again on the stored copy. An objective that was deleted, or
                // changed between the query and this read, is skipped.
                if (objective != null && objective.getStatus().contains(GJaxbStatusType.ACTIVE)) {
                    objective.getStatus().remove(GJaxbStatusType.ACTIVE);
                    objective.getStatus().add(GJaxbStatusType.FREEZE);
                    // Create an update to notify clients
                    GJaxbUpdateNode updateO = new GJaxbUpdateNode();
                    updateO.setSelectedKnowledgeSpace(selectedKN);
                    updateO.setNode(objective);
                    updateO.setNotification(new GJaxbNotification());
                    updateO.getNotification().setActivateNotification(true);
                    updateO.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                    // Clients are notified of the status change, but pre- and post-treatment are
                    // off for this write.
                    updateO.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
                    getCoreGov().updateNode(updateO);
                }
            }
        }
    }

    /**
     * Switches every frozen objective linked to this node from FREEZE to ACTIVE and stamps
     * "Created at" with the use-case clock. It returns true whenever the query found at least one
     * frozen objective, even if none could be read back. It returns false when the result is null
     * or empty, and the caller then creates or clones objectives instead.
     */
    private boolean activateFreezedObjectivesLinkedTo(GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
        selectedKN.setCollaborationName(collaborationName);
        selectedKN.setKnowledgeName(knowledgeSpaceName);

        String validId = Neo4JId.createIdUsingCollaboration(actOrPot.getId(), collaborationName, knowledgeSpaceName);

        // Get the freezed Objectives
        GJaxbQuery req = new GJaxbQuery();
        req.setSelectedKnowledgeSpace(selectedKN);
        // Unlike the freeze query, this one has no exclusion clause. Frozen objectives that also
        // point at other nodes are reactivated as well.
        req.setQuery("match (o:FREEZE:" + Neo4JReqConstant.collab("Objective") + ":instance)-[r:" + Neo4JReqConstant.collab("Treats") + "|"
                + Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]->(ap:instance { modelNodeId: '" + cypherString(validId) + "' }) return distinct o");
        GJaxbQueryResponse resp = getCoreGov().query(req);

        // Check result (regardless single or multiple)
        if (resp.getSingle() != null && resp.getSingle().getGenericModel() != null && !resp.getSingle().getGenericModel().getNode().isEmpty()) {
            // Each objective is read again by id, so the status and property changes apply to the
            // full stored node.
            for (GJaxbNode freezedObjective : resp.getSingle().getGenericModel().getNode()) {
                // Activate the freezed objective
                GJaxbGetNode getO = new GJaxbGetNode();
                getO.setId(freezedObjective.getId());
                getO.setSelectedKnowledgeSpace(selectedKN);
                // A null read means the objective vanished after the query. It is skipped, and
                // true is still returned.
                GJaxbNode objective = getCoreGov().getNode(getO).getNode();
                // FREEZE is removed and ACTIVE added. The "Created at" value is taken from
                // UseCaseClock for this collaboration and knowledge space, so it follows that
                // clock.
                if (objective != null) {
                    objective.getStatus().remove(GJaxbStatusType.FREEZE);
                    objective.getStatus().add(GJaxbStatusType.ACTIVE);
                    // Update to current date
                    GenericModelHelper.findProperty("Created at", objective.getProperty(), true)
                            .setValue(LocalDateTimeHelper.isoString(UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName)));

                    // Create an update to notify clients
                    GJaxbUpdateNode updateO = new GJaxbUpdateNode();
                    updateO.setSelectedKnowledgeSpace(selectedKN);
                    updateO.setNode(objective);
                    updateO.setNotification(new GJaxbNotification());
                    updateO.getNotification().setActivateNotification(true);
                    updateO.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                    updateO.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
                    getCoreGov().updateNode(updateO);
                }
            }
            // True is returned once the result was non-empty, whatever happened to the individual
            // objectives.
            return true;
        } else
            return false;
    }

    /**
     * Runs before the delete, while the node and its edges can still be matched by the query.
     * After removal the pattern would find nothing.
     */
    @Override
    public void actionBeforeDeleteNode(GJaxbNode actOrPot, String collaborationName, String knowledgeSpace) throws Exception {
        deleteAssociatedObjectivesWhenActualityOrPotentialityIsDeleted(actOrPot, collaborationName, knowledgeSpace);
    }

    /***************/
    /*** Methods ***/
    /*************/
    private void addOrUpdateAssociatedObjectivesWhenActualityOrPotentialityIsAddOrUpdate(GJaxbNode actOrPot, String collaborationName, String knowledgeSpaceName)
            throws Exception {

        // Only ACTIVE nodes get objectives. For any other status this method does nothing.
        if (actOrPot.getStatus().contains(GJaxbStatusType.ACTIVE)) {
            GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
            selectedKN.setCollaborationName(collaborationName);
            selectedKN.setKnowledgeName(knowledgeSpaceName);

            // Example: node id "ap7" becomes the modelNodeId value that queries match against. The
            // same conversion is used below for the near nodes.
            String validId = Neo4JId.createIdUsingCollaboration(actOrPot.getId(), collaborationName, knowledgeSpaceName);

            GJaxbQuery req = new GJaxbQuery();
            req.setSelectedKnowledgeSpace(selectedKN);
            // Finds frozen or reference nodes of the same type linked to this active node by a
            // Near edge, in either direction. The type goes inside backticks and is escaped by
            // cypherName.
            req.setQuery("match (nap:`" + cypherName(actOrPot.getType()) + "`&instance)-[:" + Neo4JReqConstant.core("Near") + "]-(ap:ACTIVE&`" + cypherName(actOrPot.getType())
                    + "`&instance { modelNodeId: '" + cypherString(validId) + "' }) where nap:FREEZE|REFERENCE return distinct nap");
            GJaxbQueryResponse resp = getCoreGov().query(req);
            // Any non-null result model takes this branch, even one with no nodes. In that case
            // the fresh-objective branch below is skipped.
            if (resp.getSingle() != null && resp.getSingle().getGenericModel() != null) {
                for (GJaxbNode pastActOrPot : resp.getSingle().getGenericModel().getNode()) {
                    // Near nodes whose name contains "${" are skipped, and none of their
                    // objectives are cloned.
                    if(!GenericModelHelper.getName(pastActOrPot).contains("${")) {
	                    // Get the objectives linked to the near frozen or reference node
	                    String pastActOrPotValidId = Neo4JId.createIdUsingCollaboration(pastActOrPot.getId(), collaborationName, knowledgeSpaceName);
	                    GJaxbQuery pastActOrPotReq = new GJaxbQuery();
	                    pastActOrPotReq.setSelectedKnowledgeSpace(selectedKN);
	                    // Returns the frozen or reference objectives of the near node together
	                    // with their Treats, Prevents or Enables edges and the near node itself,
	                    // so one model holds every piece to clone.
	                    pastActOrPotReq.setQuery("match (o:" + Neo4JReqConstant.collab("Objective") + "&instance)-[r:" + Neo4JReqConstant.collab("Treats") + "|"
	                            + Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]->(nap:`" + cypherName(actOrPot.getType())
	                            + "`&instance { modelNodeId: '" + cypherString(pastActOrPotValidId) + "' }) where o:FREEZE|REFERENCE and nap:FREEZE|REFERENCE  return distinct o, r, nap");
	                    GJaxbQueryResponse pastActOrPotResp = getCoreGov().query(pastActOrPotReq);
	                    if (pastActOrPotResp.getSingle() != null && pastActOrPotResp.getSingle().getGenericModel() != null) {
	                        // This model is edited in place. Its node and edge objects become the
	                        // clones that are written back.
	                        GJaxbGenericModel modelToChange = pastActOrPotResp.getSingle().getGenericModel();
	                        // The near node is kept so its id can be compared with edge endpoints.
	                        // It is removed from the node list so that only objectives remain to
	                        // be cloned.
	                        GJaxbNode nearPastActOrPot = GenericModelHelper.findNodeById(pastActOrPot.getId(), modelToChange.getNode());
	                        // Without this removal the near node would be renamed and reactivated
	                        // as if it were an objective.
	                        modelToChange.getNode().remove(nearPastActOrPot);
	
	                        // Collects the objective ids before renaming. The edge loop uses this
	                        // list to recognise endpoints that still carry the old ids.
	                        List<String> nodesChange = new ArrayList<String>();
	                        for (GJaxbNode n : modelToChange.getNode()) {
	                            nodesChange.add(n.getId());
	
	                            // The objective is passed as both the first and second argument,
	                            // so the adaptation writes into the same node it reads from.
	                            InducesModelsPopulateInterceptor.adaptClonedObjective(n, n, actOrPot);
	                            
	                            // Example: objective "obj1" cloned for node "ap7" becomes
	                            // "obj1_clonedFor_ap7". The same id results every time, so cloning
	                            // again for the same node updates the earlier clone rather than
	                            // adding another.
	                            String newActiveObjectiveId = n.getId() + "_clonedFor_" + actOrPot.getId();
	                            n.setId(newActiveObjectiveId);
	                            // Both FREEZE and REFERENCE are dropped, so a clone of either kind
	                            // comes out as ACTIVE only.
	                            n.getStatus().remove(GJaxbStatusType.FREEZE);
	                            n.getStatus().remove(GJaxbStatusType.REFERENCE);
	                            n.getStatus().add(GJaxbStatusType.ACTIVE);
	                            // Each clone gets its own random bright colour instead of keeping
	                            // the source objective's colour.
	                            GenericModelHelper.findProperty("color", n.getProperty(), true)
	                                    .setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));
	                            
	                            // Reset brokenEdge
	                            n.setBrokenEdges(null);
	                            
	                            // Remove modeling
	                            n.setModeling(null);
	                        }
	
	                        // Edge endpoints still hold the old ids. Each endpoint is redirected
	                        // either to this active node or to the renamed clone.
	                        for (GJaxbEdge e : modelToChange.getEdge()) {
	                            String newTreatOrPreventEdgeId = e.getId() + "_clonedFor_" + actOrPot.getId();
	                            e.setId(newTreatOrPreventEdgeId);
	
	                            // Example: edge "t1" from "obj1" to the near node becomes
	                            // "t1_clonedFor_ap7", with source "obj1_clonedFor_ap7" and target
	                            // the active node "ap7".
	                            if (e.getSource().getId().equals(nearPastActOrPot.getId())) {
	                                e.setSource(actOrPot);
	                            } else if (nodesChange.contains(e.getSource().getId())) {
	                                String newActiveObjectiveId = e.getSource().getId() + "_clonedFor_" + actOrPot.getId();
	                                e.setSource(GenericModelHelper.findNodeById(newActiveObjectiveId, modelToChange.getNode()));
	                            }
	
	                            // The target is handled the same way as the source. An endpoint in
	                            // neither set keeps its original node.
	                            if (e.getTarget().getId().equals(nearPastActOrPot.getId())) {
	                                e.setTarget(actOrPot);
	                            } else if (nodesChange.contains(e.getTarget().getId())) {
	                                String newActiveObjectiveId = e.getTarget().getId() + "_clonedFor_" + actOrPot.getId();
	                                e.setTarget(GenericModelHelper.findNodeById(newActiveObjectiveId, modelToChange.getNode()));
	                            }
	                            
	                            // Remove modeling
	                            e.setModeling(null);
	                        }
	
	                        // The active node joins the node list. The update loop below skips it
	                        // by id, so it is not written back.
	                        modelToChange.getNode().add(actOrPot);
	
	                        // Add near edges
	                        for (GJaxbNode n : modelToChange.getNode()) {
	                            // Only nodes whose type equals Objective exactly get a Near edge.
	                            // The active node, and any subtype, fail this comparison.
	                            if (GenericModelHelper.collab("Objective").equals(n.getType())) {
	                                GJaxbEdge nearEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.core("Near"));
	
	                                String newActiveObjectiveId = n.getId();
	                                // Every clone carries the "_clonedFor_" suffix, so cutting at
	                                // its last occurrence recovers the source objective id.
	                                // Example: "obj1_clonedFor_ap7" gives "obj1".
	                                String referenceObjectiveId = n.getId().substring(0, n.getId().lastIndexOf("_clonedFor_"));
	                                // Example: clone "obj1_clonedFor_ap7" gets Near edge
	                                // "near_for_obj1_clonedFor_ap7". That edge links the clone to
	                                // objective "obj1".
	                                nearEdge.setId("near_for_" + n.getId());
	
	                                // The endpoints are bare nodes carrying only an id and a type.
	                                // That is enough for the broken-edge record and for the source
	                                // and target ids used when writing.
	                                GJaxbNode sourceNode = new GJaxbNode();
	                                sourceNode.setId(newActiveObjectiveId);
	                                sourceNode.setType(GenericModelHelper.collab("Objective"));
	                                nearEdge.setSource(sourceNode);
	
	                                GJaxbNode targetNode = new GJaxbNode();
	                                targetNode.setId(referenceObjectiveId);
	                                targetNode.setType(GenericModelHelper.collab("Objective"));
	                                nearEdge.setTarget(targetNode);
	
	                                // Register the near edge as a broken edge of the node
	                                if (!n.isSetBrokenEdges()) {
	                                    // Initialize broken edges
	                                    n.setBrokenEdges(new GJaxbNode.BrokenEdges());
	                                }
	                                // The Near edge is recorded on the clone as a broken edge,
	                                // with the same source and target ids as the edge written
	                                // below.
	                                GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
	                                be.setEdge(nearEdge);
	                                be.setSourceId(sourceNode.getId());
	                                be.setTargetId(targetNode.getId());
	                                n.getBrokenEdges().getBrokenEdge().add(be);
	                                // Adding the Near edge here means the edge loop below creates
	                                // it along with the cloned Treats, Prevents and Enables edges.
	                                modelToChange.getEdge().add(nearEdge);
	                            }
	                        }
	                        
	                        // Update or add nodes
	                        for (GJaxbNode n : modelToChange.getNode()) {
	                        	// The active node is skipped. Only the cloned objectives are
	                        	// written.
	                        	if(!n.getId().equals(actOrPot.getId())) {
	                        		// If node not exist add notification to the new node
		                        	boolean notification = true;
		                            GJaxbGetNode getN = new GJaxbGetNode();
		                            getN.setId(n.getId());
		                            getN.setSelectedKnowledgeSpace(selectedKN);
		                            GJaxbGetNodeResponse getNResp = getCoreGov().getNode(getN);
		                            // An existing node means an earlier clone is being
		                            // overwritten. Its notification is turned off, so clients are
		                            // told only about newly created objectives.
		                            if(getNResp.getNode() != null) {
		                            	notification = false;
		                            }
		                            
	                                GJaxbUpdateNode updateOrAddN = new GJaxbUpdateNode();
	                                updateOrAddN.setSelectedKnowledgeSpace(selectedKN);
	                                updateOrAddN.setNode(n);
	                                // createIfNotExist lets the same update call add a new clone
	                                // or overwrite an earlier one.
	                                updateOrAddN.setCreateIfNotExist(true);
	                                updateOrAddN.setNotification(new GJaxbNotification());
	                                updateOrAddN.getNotification().setActivateNotification(notification);
	                                updateOrAddN.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
	                                // Pre- and post-treatment are off here. The deletion path
	                                // below turns them on.
	                                updateOrAddN.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
	                                getCoreGov().updateNode(updateOrAddN);
	                            }
	                        }
	
	                        // Update or add edges
	                        for (GJaxbEdge e : modelToChange.getEdge()) {
	                        	// If edge not exist add notification to the new edge
	                        	boolean notification = true;
	                            // Edges follow the same rule as nodes: a notification is sent only
	                            // when no edge with this id exists yet.
	                            GJaxbGetEdge getE = new GJaxbGetEdge();
	                            getE.setId(e.getId());
	                            getE.setSelectedKnowledgeSpace(selectedKN);
	                            GJaxbGetEdgeResponse getEResp = getCoreGov().getEdge(getE);
	                            if(getEResp.getEdge() != null) {
	                            	notification = false;
	                            }
	                        	
	                            GJaxbUpdateEdge updateOrAddE = new GJaxbUpdateEdge();
	                            updateOrAddE.setSelectedKnowledgeSpace(selectedKN);
	                            updateOrAddE.setEdge(e);
	                            // Source and target ids come from the redirected endpoints. They
	                            // name either a clone, this active node, or the original node that
	                            // was left in place.
	                            updateOrAddE.setSourceNodeId(e.getSource().getId());
	                            updateOrAddE.setTargetNodeId(e.getTarget().getId());
	                            updateOrAddE.setCreateIfNotExist(true);
	                            updateOrAddE.setNotification(new GJaxbNotification());
	                            updateOrAddE.getNotification().setActivateNotification(notification);
	                            updateOrAddE.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
	                            updateOrAddE.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
	                            // Nodes are written before edges, so a new edge's cloned endpoints
	                            // already exist when the edge is created.
	                            getCoreGov().updateEdge(updateOrAddE);
	                        }
	                    }
                    }
                }
            } else if (!actOrPot.getStatus().contains(GJaxbStatusType.NOT_VALIDATED)) {
                // Get an active objective linked to the Actuality or Potentiality
                GJaxbQuery reqObj = new GJaxbQuery();
                // No near node was found, and the node is validated. An objective linked in either
                // direction by Treats, Prevents or Enables is enough to skip creating one.
                reqObj.setSelectedKnowledgeSpace(selectedKN);
                reqObj.setQuery("match (o:ACTIVE:" + Neo4JReqConstant.collab("Objective") + ":instance)-[r:" + Neo4JReqConstant.collab("Treats") + "|"
                        + Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]-(ap:ACTIVE:`" + cypherName(actOrPot.getType())
                        + "`:instance { modelNodeId: '" + cypherString(validId) + "' }) return distinct o, r");
                GJaxbQueryResponse respObj = getCoreGov().query(reqObj);

                // An objective is created only when no active linked objective is found. Otherwise
                // an existing objective is left as it is.
                if (respObj.getSingle() == null || respObj.getSingle().getGenericModel() == null
                        || respObj.getSingle().getGenericModel().getNode().isEmpty()) { // No result
                    // Create an objective for this Actuality or Potentiality
                    GJaxbEffectiveConceptType objectiveConcept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Objective"));
                    // The objective is built from the meta-model concept for Objective and then
                    // given a fixed id, a name and a colour.
                    GJaxbNode objective = GenericModelHelper.createNodeFromMetaModel(objectiveConcept, true);
                    // Example: node "ap7" gets objective "objective_ap7". The fixed id makes a
                    // repeated run update the same objective instead of adding a second one.
                    objective.setId("objective_" + actOrPot.getId()); // Add actOrPotId for a clear link
                    GenericModelHelper.findProperty("color", objective.getProperty(), true)
                            .setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));

                    GJaxbEdge edge = null;
                    // The subtype chooses the name prefix, the relationship type and the edge id:
                    // Actuality gives "Treats" and "treats_ap7", Risk gives "Prevents" and
                    // "prevents_ap7", and Opportunity gives "Enables" and "enables_ap7". Only the
                    // first matching case applies.
                    if (EffectiveMetaModelPluginManager.getInstance().inherit(actOrPot, GenericModelHelper.collab("Actuality"))) {
                        // Manage the case of an Actuality
                        GenericModelHelper.setName(objective, "Treats " + GenericModelHelper.getName(actOrPot)); // Change objective name
                        edge = GenericModelHelper.createEdgeBetweenNodes(objective, actOrPot, GenericModelHelper.collab("Treats"),
                                GJaxbRelationModeType.ASSOCIATION);
                        edge.setId("treats_" + actOrPot.getId());
                    } else if (EffectiveMetaModelPluginManager.getInstance().inherit(actOrPot, GenericModelHelper.collab("Risk"))) {
                        // Manage the case of a Risk
                        GenericModelHelper.setName(objective, "Prevents " + GenericModelHelper.getName(actOrPot)); // Change objective name
                        edge = GenericModelHelper.createEdgeBetweenNodes(objective, actOrPot, GenericModelHelper.collab("Prevents"),
                                GJaxbRelationModeType.ASSOCIATION);
                        edge.setId("prevents_" + actOrPot.getId());
                    } else if (EffectiveMetaModelPluginManager.getInstance().inherit(actOrPot, GenericModelHelper.collab("Opportunity"))) {
                        // Manage the case of a Opportunity
                        GenericModelHelper.setName(objective, "Enables " + GenericModelHelper.getName(actOrPot)); // Change objective name
                        edge = GenericModelHelper.createEdgeBetweenNodes(objective, actOrPot, GenericModelHelper.collab("Enables"),
                                GJaxbRelationModeType.ASSOCIATION);
                        edge.setId("enables_" + actOrPot.getId());
                    }

                    // Register it on the server
                    boolean notification = true;
                    // The objective is looked up by its fixed id before writing, so clients are
                    // notified only the first time it is created.
                    GJaxbGetNode getN = new GJaxbGetNode();
                    getN.setId(objective.getId());
                    getN.setSelectedKnowledgeSpace(selectedKN);
                    GJaxbGetNodeResponse getNResp = getCoreGov().getNode(getN);
                    if(getNResp.getNode() != null) {
                    	notification = false;
                    }
                    
                    // Add objective
                    GJaxbUpdateNode updateOrAddN = new GJaxbUpdateNode();
                    updateOrAddN.setSelectedKnowledgeSpace(selectedKN);
                    updateOrAddN.setNode(objective);
                    updateOrAddN.setCreateIfNotExist(true);
                    updateOrAddN.setNotification(new GJaxbNotification());
                    updateOrAddN.getNotification().setActivateNotification(notification);
                    updateOrAddN.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                    updateOrAddN.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
                    // The node is written first, so the edge can refer to it as its source.
                    getCoreGov().updateNode(updateOrAddN);
                    
                    // Check whether the edge already exists
                    notification = true;
                    // The edge lookup uses the derived edge id, following the same
                    // notify-only-when-new rule as the node.
                    GJaxbGetEdge getE = new GJaxbGetEdge();
                    getE.setId(edge.getId());
                    getE.setSelectedKnowledgeSpace(selectedKN);
                    GJaxbGetEdgeResponse getEResp = getCoreGov().getEdge(getE);
                    if(getEResp.getEdge() != null) {
                    	notification = false;
                    }
                    
                    // Add edge
                    GJaxbUpdateEdge updateOrAddE = new GJaxbUpdateEdge();
                    updateOrAddE.setSelectedKnowledgeSpace(selectedKN);
                    updateOrAddE.setEdge(edge);
                    updateOrAddE.setSourceNodeId(edge.getSource().getId());
                    updateOrAddE.setTargetNodeId(edge.getTarget().getId());
                    updateOrAddE.setCreateIfNotExist(true);
                    updateOrAddE.setNotification(new GJaxbNotification());
                    updateOrAddE.getNotification().setActivateNotification(notification);
                    updateOrAddE.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                    updateOrAddE.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
                    // The source and target ids come from the edge built by
                    // createEdgeBetweenNodes. The objective is the source and this node is the
                    // target.
                    getCoreGov().updateEdge(updateOrAddE);
                }
            }
        }
    }

    /**
     * Removes every ACTIVE objective linked to an ACTIVE node through Treats, Prevents or Enables,
     * together with the matched edges. Unlike the freeze path, objectives that also serve other
     * nodes are removed too. Nothing happens for a node without ACTIVE.
     */
    public void deleteAssociatedObjectivesWhenActualityOrPotentialityIsDeleted(GJaxbNode actOrPot, String collaborationName, String knowledgeSpace)
            throws Exception, FaultMessage {
        // Handle get pattern O-r-NodeAndPotentiality
        if (actOrPot.getStatus().contains(GJaxbStatusType.ACTIVE)) {
            // The knowledge-space name is passed under the parameter name knowledgeSpace, and the
            // same value is used for the query and every removal.
            String validId = Neo4JId.createIdUsingCollaboration(actOrPot.getId(), collaborationName, knowledgeSpace);
            GJaxbQuery req = new GJaxbQuery();
            req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpace);
            // The pattern has no direction, so links in either direction are matched. Returning
            // both o and r gives the objectives and the edges to remove.
            req.setQuery("match (o:ACTIVE:" + Neo4JReqConstant.collab("Objective") + ":instance)-[r:" + Neo4JReqConstant.collab("Treats") + "|"
                    + Neo4JReqConstant.collab("Prevents") + "|" + Neo4JReqConstant.collab("Enables") + "]-(ap:ACTIVE:`" + cypherName(actOrPot.getType())
                    + "`:instance { modelNodeId: '" + cypherString(validId) + "' }) return distinct o, r");
            GJaxbQueryResponse resp = getCoreGov().query(req);

            // The response is read in both its multiple form and its single form. Each form leads
            // to the same node-then-edge removal.
            if (resp.isSetMultiple()) {
                for (GJaxbGenericModel modelToDelete : resp.getMultiple().getGenericModel()) {
                    // Objective removals notify clients and run pre- and post-treatment, so later
                    // processing of each objective happens as part of this removal.
                    for (GJaxbNode n : modelToDelete.getNode()) {
                        // remove node
                        GJaxbRemoveNode remN = new GJaxbRemoveNode();
                        remN.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        remN.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                        remN.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpace);
                        remN.setId(n.getId());
                        remN.setNotification(new GJaxbNotification());
                        remN.getNotification().setActivateNotification(true);
                        remN.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                        remN.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
                        getCoreGov().removeNode(remN);
                    }

                    // Edges are removed by id after their objectives. These removals send no
                    // client notification.
                    for (GJaxbEdge e : modelToDelete.getEdge()) {
                        // remove edge
                        GJaxbRemoveEdge remE = new GJaxbRemoveEdge();
                        remE.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        remE.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                        remE.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpace);
                        remE.setId(e.getId());
                        remE.setNotification(new GJaxbNotification());
                        // Edge removals are kept silent, while the objective removals above send
                        // notifications.
                        remE.getNotification().setActivateNotification(false);
                        remE.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                        remE.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
                        getCoreGov().removeEdge(remE);
                    }
                }
            } else if (resp.isSetSingle()) {
                // This is the single-result case. It removes nodes and then edges exactly as the
                // loop above does.
                GJaxbGenericModel modelToDelete = resp.getSingle().getGenericModel();
                for (GJaxbNode n : modelToDelete.getNode()) {
                    // remove node
                    GJaxbRemoveNode remN = new GJaxbRemoveNode();
                    remN.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    remN.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    remN.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpace);
                    remN.setId(n.getId());
                    remN.setNotification(new GJaxbNotification());
                    remN.getNotification().setActivateNotification(true);
                    remN.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                    remN.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
                    getCoreGov().removeNode(remN);
                }

                for (GJaxbEdge e : modelToDelete.getEdge()) {
                    // remove edge
                    GJaxbRemoveEdge remE = new GJaxbRemoveEdge();
                    remE.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    remE.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    remE.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpace);
                    remE.setId(e.getId());
                    remE.setNotification(new GJaxbNotification());
                    remE.getNotification().setActivateNotification(false);
                    remE.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                    remE.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
                    getCoreGov().removeEdge(remE);
                }
            }
        }
    }

    /**
     * Removal of the linked objectives already took place in actionBeforeDeleteNode, while the
     * node could still be matched.
     */
    @Override
    public void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
        // Nothing
    }

    /**
     * Escapes a value for use inside a single-quoted Cypher string. A null value becomes the text
     * "null" through String.valueOf.
     */
    private static String cypherString(Object value) {
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslashes added for quotes. Example: a'b becomes a\'b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Escapes a label for use between backticks by doubling each backtick. Example: a`b becomes
     * a``b.
     */
    private static String cypherName(Object value) {
        return String.valueOf(value).replace("`", "``");
    }
}
