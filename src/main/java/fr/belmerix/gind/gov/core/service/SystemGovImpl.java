/*
 * Exposes a SOAP web service that manages users, collaborations and knowledge spaces held as nodes
 * in a Neo4j graph. Add, update, get and remove operations wrap the request into CoreGov node
 * messages, with notifications switched off, and delegate to the injected CoreGov. Link and query
 * operations instead build Cypher text, inserting caller values through escapeCypher, and run it
 * on the driver reached by casting CoreGov to CoreGovImpl. Users are linked to collaborations by
 * Connected_To relationships and collaborations to knowledge spaces by Has relationships, and
 * returned Neo4j nodes and relationships are converted into generic-model nodes and edges by
 * Neo4JModelConverterHelper.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.Neo4JModelConverterHelper;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.gov.system_gov.FaultMessage;
import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddUser;
import fr.belmerix.gind.gov.system_gov.GJaxbAddUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAttachKnowledgeSpaceToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbAttachKnowledgeSpaceToCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbDetachKnowledgeSpaceToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbDetachKnowledgeSpaceToCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbDisconnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbDisconnectUserToCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbExportCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbExportCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByName;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByNameResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsOfUser;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsOfUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByName;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByNameResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByEmail;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByEmailResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPassword;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPasswordResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAdministrators;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAdministratorsResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborations;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborationsResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllUsers;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllUsersResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUser;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUsersInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUsersInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUser;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUser;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUserResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotations publish this class as the SOAP endpoint of the SystemGov interface described by
 * wsdl/system-gov.wsdl, and the BindingType URI selects the SOAP 1.1 over HTTP binding.
 */
@WebService(portName = "system_govSOAP", //
        serviceName = "system_gov", //
        targetNamespace = "http://www.gind.belmerix.fr/gov/system_gov/", //
        wsdlLocation = "wsdl/system-gov.wsdl", //
        endpointInterface = "fr.belmerix.gind.gov.system_gov.SystemGov")
@BindingType("http://schemas.xmlsoap.org/wsdl/soap/http")
public class SystemGovImpl implements SystemGov { // This web service allow to manage the way of connections

    // this model is the following:
    // Many Users are registered in the system,
    // Those users work on some collaborations
    // Those collaborations contains knowledge space
    // Each knowledge contains data, it is sharing between collaboration members

    private static final Logger LOG = LoggerFactory.getLogger(SystemGovImpl.class.getName());

    /**
     * These label names are public static but not final, so any code in the program can reassign
     * them at run time.
     */
    public static String DEFAULT_USER_NODE_LABEL = "user";
    public static String DEFAULT_COLLABORATION_NODE_LABEL = "collaboration";
    public static String DEFAULT_KNOWLEDGESPACE_NODE_LABEL = "knowledgeSpace";

    /**
     * Backend that every add, update, get and remove call delegates to; the Cypher-based
     * operations cast it to CoreGovImpl to get its driver, so those throw ClassCastException,
     * reported as a FaultMessage, if it is any other implementation.
     */
    private CoreGov coreGov = null;

    /**
     * Only the CoreGov is kept; the context map is not read, and no connection or query happens at
     * construction.
     */
    public SystemGovImpl(Map<String, Object> context, CoreGov coreGov) throws Exception {
        this.coreGov = coreGov;
    }

    // escapes a value inserted in a quoted Cypher string literal
    private static String escapeCypher(String value) {
        // Null stays null, and Java string concatenation then writes the four letters null into
        // the query text.
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled first: for the input a"b the result is a\"b, whereas
        // escaping the quote first and then doubling backslashes would give a\\"b, whose quote
        // would end the Cypher literal. Both quote kinds are escaped because exportCollaboration
        // wraps values in single quotes and the other queries use double quotes.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    // Users operations
    @Override
    public GJaxbAddUserResponse addUser(GJaxbAddUser parameters) throws FaultMessage {
        GJaxbAddUserResponse res = new GJaxbAddUserResponse();
        try {
            GJaxbAddNode addNode = new GJaxbAddNode();

            // A missing id is filled with user_ plus a random UUID, and this writes into the
            // caller's own request node, so the caller sees the generated id too.
            if (parameters.getNode().getId() == null)
                parameters.getNode().setId("user_" + UUID.randomUUID());
            addNode.setNode(parameters.getNode());
            // Notifications are switched off for every write made through CoreGov in this service,
            // so these changes reach CoreGov with activateNotification set to false.
            addNode.setNotification(new GJaxbNotification());
            addNode.getNotification().setActivateNotification(false);
            GJaxbAddNodeResponse addNodeRes = coreGov.addNode(addNode);
            // The id returned is the one CoreGov reports, which is the id it stored rather than
            // necessarily the one sent.
            res.setId(addNodeRes.getId());
        } catch (Exception e) {
            // Any exception, including a NullPointerException from a request without a node, is
            // rethrown as a FaultMessage carrying the original message and cause; every operation
            // below follows this same pattern.
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    /**
     * Synchronized on this service instance, so concurrent updateUser calls run one at a time; the
     * other operations, including updateCollaboration and updateKnowledgeSpace, are not covered by
     * this lock.
     */
    @Override
    public synchronized GJaxbUpdateUserResponse updateUser(GJaxbUpdateUser parameters) throws FaultMessage {
        GJaxbUpdateUserResponse res = new GJaxbUpdateUserResponse();
        try {
            // force syncrho by synchronized
            GJaxbUpdateNode updateNode = new GJaxbUpdateNode();
            updateNode.setNode(parameters.getNode());
            // The caller's createIfNotExist flag is passed through unchanged, so what happens for
            // an unknown id is decided by CoreGov.updateNode.
            updateNode.setCreateIfNotExist(parameters.isCreateIfNotExist());
            updateNode.setNotification(new GJaxbNotification());
            updateNode.getNotification().setActivateNotification(false);

            GJaxbUpdateNodeResponse updateNodeRes = coreGov.updateNode(updateNode);
            res.setId(updateNodeRes.getId());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetUserResponse getUser(GJaxbGetUser parameters) throws FaultMessage {
        GJaxbGetUserResponse res = new GJaxbGetUserResponse();
        try {
            GJaxbGetNode getNode = new GJaxbGetNode();
            // Only the id is sent, with no knowledge-space selection, unlike getKnowledgeSpace,
            // which always attaches one.
            getNode.setId(parameters.getId());
            GJaxbGetNodeResponse getNodeRes = coreGov.getNode(getNode);
            res.setNode(getNodeRes.getNode());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbRemoveUserResponse removeUser(GJaxbRemoveUser parameters) throws FaultMessage {
        GJaxbRemoveUserResponse res = new GJaxbRemoveUserResponse();
        try {
            GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
            // Only the node id goes to CoreGov; whether its Connected_To links are removed as well
            // depends on CoreGov.removeNode.
            removeNode.setId(parameters.getId());
            removeNode.setNotification(new GJaxbNotification());
            removeNode.getNotification().setActivateNotification(false);
            coreGov.removeNode(removeNode);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    // Collaborations operations
    @Override
    public GJaxbAddCollaborationResponse addCollaboration(GJaxbAddCollaboration parameters) throws FaultMessage {
        GJaxbAddCollaborationResponse res = new GJaxbAddCollaborationResponse();
        try {
            GJaxbAddNode addNode = new GJaxbAddNode();
            // Same id rule as addUser, with the prefix collaboration_ and the caller's node
            // updated in place.
            if (parameters.getNode().getId() == null)
                parameters.getNode().setId("collaboration_" + UUID.randomUUID());
            addNode.setNode(parameters.getNode());
            addNode.setNotification(new GJaxbNotification());
            addNode.getNotification().setActivateNotification(false);
            GJaxbAddNodeResponse addNodeRes = coreGov.addNode(addNode);
            res.setId(addNodeRes.getId());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    /**
     * Mirrors updateUser but without the synchronized modifier, so concurrent calls are not
     * serialized here.
     */
    @Override
    public GJaxbUpdateCollaborationResponse updateCollaboration(GJaxbUpdateCollaboration parameters) throws FaultMessage {
        GJaxbUpdateCollaborationResponse res = new GJaxbUpdateCollaborationResponse();
        try {
            GJaxbUpdateNode updateNode = new GJaxbUpdateNode();
            updateNode.setNode(parameters.getNode());
            updateNode.setCreateIfNotExist(parameters.isCreateIfNotExist());
            updateNode.setNotification(new GJaxbNotification());
            updateNode.getNotification().setActivateNotification(false);

            GJaxbUpdateNodeResponse updateNodeRes = coreGov.updateNode(updateNode);
            res.setId(updateNodeRes.getId());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetCollaborationResponse getCollaboration(GJaxbGetCollaboration parameters) throws FaultMessage {
        GJaxbGetCollaborationResponse res = new GJaxbGetCollaborationResponse();
        try {
            GJaxbGetNode getNode = new GJaxbGetNode();
            getNode.setId(parameters.getId());
            GJaxbGetNodeResponse getNodeRes = coreGov.getNode(getNode);
            res.setNode(getNodeRes.getNode());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbRemoveCollaborationResponse removeCollaboration(GJaxbRemoveCollaboration parameters) throws FaultMessage {
        GJaxbRemoveCollaborationResponse res = new GJaxbRemoveCollaborationResponse();
        try {
            GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
            // Collaborations are removed through the same CoreGov call as users and knowledge
            // spaces; only the id distinguishes them.
            removeNode.setId(parameters.getId());
            removeNode.setNotification(new GJaxbNotification());
            removeNode.getNotification().setActivateNotification(false);
            coreGov.removeNode(removeNode);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    // KnowledgeSpace operations
    @Override
    public GJaxbAddKnowledgeSpaceResponse addKnowledgeSpace(GJaxbAddKnowledgeSpace parameters) throws FaultMessage {
        GJaxbAddKnowledgeSpaceResponse res = new GJaxbAddKnowledgeSpaceResponse();
        try {
            GJaxbAddNode addNode = new GJaxbAddNode();
            // Same id rule as the other add operations, with the prefix knowledge_.
            if (parameters.getNode().getId() == null)
                parameters.getNode().setId("knowledge_" + UUID.randomUUID());
            addNode.setNode(parameters.getNode());
            addNode.setNotification(new GJaxbNotification());
            addNode.getNotification().setActivateNotification(false);
            // A selection object is always attached, left with no names when the caller sent none,
            // so CoreGov never receives a null selection from this method.
            addNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            // Only the knowledge and collaboration names are copied from the caller's selection;
            // any other field it carries is not forwarded.
            if (parameters.isSetSelectedKnowledgeSpace()) {
                addNode.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                addNode.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
            }
            GJaxbAddNodeResponse addNodeRes = coreGov.addNode(addNode);
            res.setId(addNodeRes.getId());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbUpdateKnowledgeSpaceResponse updateKnowledgeSpace(GJaxbUpdateKnowledgeSpace parameters) throws FaultMessage {
        GJaxbUpdateKnowledgeSpaceResponse res = new GJaxbUpdateKnowledgeSpaceResponse();
        try {
            GJaxbUpdateNode updateNode = new GJaxbUpdateNode();
            updateNode.setNode(parameters.getNode());
            updateNode.setCreateIfNotExist(parameters.isCreateIfNotExist());
            updateNode.setNotification(new GJaxbNotification());
            updateNode.getNotification().setActivateNotification(false);
            // Same selection handling as addKnowledgeSpace: an empty selection by default, filled
            // with the two names when the caller set one.
            updateNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (parameters.isSetSelectedKnowledgeSpace()) {
                updateNode.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                updateNode.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
            }
            GJaxbUpdateNodeResponse updateNodeRes = coreGov.updateNode(updateNode);
            res.setId(updateNodeRes.getId());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetKnowledgeSpaceResponse getKnowledgeSpace(GJaxbGetKnowledgeSpace parameters) throws FaultMessage {
        GJaxbGetKnowledgeSpaceResponse res = new GJaxbGetKnowledgeSpaceResponse();
        try {
            GJaxbGetNode getNode = new GJaxbGetNode();
            getNode.setId(parameters.getId());
            // Unlike getUser and getCollaboration, the lookup carries a selection object, empty
            // unless the caller provided names.
            getNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (parameters.isSetSelectedKnowledgeSpace()) {
                getNode.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                getNode.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
            }
            GJaxbGetNodeResponse getNodeRes = coreGov.getNode(getNode);
            res.setNode(getNodeRes.getNode());
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbRemoveKnowledgeSpaceResponse removeKnowledgeSpace(GJaxbRemoveKnowledgeSpace parameters) throws FaultMessage {
        GJaxbRemoveKnowledgeSpaceResponse res = new GJaxbRemoveKnowledgeSpaceResponse();
        try {
            GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
            // Removal sends no knowledge-space selection, so only the plain id identifies the
            // node.
            removeNode.setId(parameters.getId());
            removeNode.setNotification(new GJaxbNotification());
            removeNode.getNotification().setActivateNotification(false);
            coreGov.removeNode(removeNode);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    // Relations creation
    @Override
    public GJaxbAttachKnowledgeSpaceToCollaborationResponse attachKnowledgeSpaceToCollaboration(GJaxbAttachKnowledgeSpaceToCollaboration parameters) throws FaultMessage {
        GJaxbAttachKnowledgeSpaceToCollaborationResponse res = new GJaxbAttachKnowledgeSpaceToCollaborationResponse();
        try {
            String collaborationId = parameters.getCollaborationId();
            String knowledgeSpaceId = parameters.getKnowledgeSpaceId();
            // The knowledge-space id is normalized by Neo4JId.cleanId before the suffix is added;
            // the collaboration id is used exactly as given.
            knowledgeSpaceId = Neo4JId.cleanId(knowledgeSpaceId);

            // The suffix encodes the selection: with regex-friendly names C and K it is
            // _c__C_k__K, with only a collaboration name _c__C, and empty when no names are set.
            String suffixe = "";
            if (parameters.isSetSelectedKnowledgeSpace()) {
                if (parameters.getSelectedKnowledgeSpace().getCollaborationName() != null)
                    suffixe += "_c__" + RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
                if (parameters.getSelectedKnowledgeSpace().getKnowledgeName() != null)
                    suffixe += "_k__" + RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            }
            // For id ks1 and suffix _c__C_k__K the id becomes ks1_c__C_k__K; an id already
            // containing the suffix is left as is with a warning. An empty suffix is contained in
            // every string, so the id stays unchanged and, since its length is zero, nothing is
            // logged.
            if (!knowledgeSpaceId.contains(suffixe)) {
                knowledgeSpaceId = knowledgeSpaceId + suffixe;
            } else {
                if (suffixe.length() > 0) {
                    LOG.warn("id contains already collaboration name and/or knownledgespace name !!!");                    
                }
            }
            
            
            // Both nodes are matched by modelNodeId on any label; if either is missing the match
            // yields no rows and nothing is created, without an error. MERGE creates the Has
            // relationship with property_name Has only when one does not already exist, so
            // repeated calls do not duplicate it.
            CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (c { modelNodeId: \"" + escapeCypher(collaborationId) + "\" }), " + "(k { modelNodeId: \"" + escapeCypher(knowledgeSpaceId) + "\" }) merge (c)-[:" + Neo4JReqConstant.system("Has") + "  { property_name: \"Has\" } ]->(k)", null, null);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbDetachKnowledgeSpaceToCollaborationResponse detachKnowledgeSpaceToCollaboration(GJaxbDetachKnowledgeSpaceToCollaboration parameters) throws FaultMessage {
        GJaxbDetachKnowledgeSpaceToCollaborationResponse res = new GJaxbDetachKnowledgeSpaceToCollaborationResponse();
        try {
            String knowledgeSpaceId = parameters.getKnowledgeSpaceId();
            String collaborationId = parameters.getCollaborationId();
            // The knowledge-space id is used without cleanId or the selection suffix applied
            // during attach, so the caller must pass the id as stored. Every Has relationship
            // between the two nodes is deleted, and no match simply deletes nothing.
            CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (c { modelNodeId: \"" + escapeCypher(collaborationId) + "\" })" + "-[r:" + Neo4JReqConstant.system("Has") + "]->(k { modelNodeId: \"" + escapeCypher(knowledgeSpaceId) + "\" }) " + "delete r", null, null);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbConnectUserToCollaborationResponse connectUserToCollaboration(GJaxbConnectUserToCollaboration parameters) throws FaultMessage {
        GJaxbConnectUserToCollaborationResponse res = new GJaxbConnectUserToCollaborationResponse();
        try {
            String userId = parameters.getUserId();
            String collaborationId = parameters.getCollaborationId();
            // Same MERGE pattern as attach, linking user to collaboration with Connected_To;
            // calling it twice leaves one relationship, and unknown ids create nothing.
            CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u { modelNodeId: \"" + escapeCypher(userId) + "\" }), (c { modelNodeId: \"" + escapeCypher(collaborationId) + "\" }) merge (u)-[:" + Neo4JReqConstant.system("Connected_To") + " { property_name: \"Connected_To\" }]->(c)", null, null);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbDisconnectUserToCollaborationResponse disconnectUserToCollaboration(GJaxbDisconnectUserToCollaboration parameters) throws FaultMessage {
        GJaxbDisconnectUserToCollaborationResponse res = new GJaxbDisconnectUserToCollaborationResponse();
        try {
            String userId = parameters.getUserId();
            String collaborationId = parameters.getCollaborationId();
            // Deletes every Connected_To relationship from this user to this collaboration; the
            // two nodes themselves stay.
            CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u { modelNodeId: \"" + escapeCypher(userId) + "\" })-[r:" + Neo4JReqConstant.system("Connected_To") + "]->" + "(c { modelNodeId: \"" + escapeCypher(collaborationId) + "\" }) delete r", null, null);
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    // Queries
    @Override
    public GJaxbGetKnowledgeSpacesInCollaborationResponse getKnowledgeSpacesInCollaboration(GJaxbGetKnowledgeSpacesInCollaboration parameters) throws FaultMessage {
        GJaxbGetKnowledgeSpacesInCollaborationResponse res = new GJaxbGetKnowledgeSpacesInCollaborationResponse();
        try {
            String collaborationId = parameters.getCollaborationId();
            // The collaboration is matched by id on any label, while targets must carry the
            // Knowledge_Space label, so other nodes linked by Has are not returned.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (c { modelNodeId: \"" + escapeCypher(collaborationId) + "\" })" + "-[r:" + Neo4JReqConstant.system("Has") + "]->(k:" + Neo4JReqConstant.system("Knowledge_Space") + ") return k", null, null);
            // When the result exposes a single record its nodes are used; otherwise the nodes of
            // every record are collected. This same two-way read appears in
            // getUsersInCollaboration.
            if (result.getSingleRecord() != null) {
                for (Node node : result.getSingleRecord().getNodes()) {
                    res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null));
                }
            } else {
                for (Neo4JRecord record : result.getRecords()) {
                    for (Node node : record.getNodes()) {
                        res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null));
                    }
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetUsersInCollaborationResponse getUsersInCollaboration(GJaxbGetUsersInCollaboration parameters) throws FaultMessage {
        GJaxbGetUsersInCollaborationResponse res = new GJaxbGetUsersInCollaborationResponse();
        try {
            String collaborationId = parameters.getCollaborationId();
            // Only nodes labelled User are followed, and DISTINCT returns a user once even when
            // several Connected_To relationships lead to this collaboration.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + ")-[r:" + Neo4JReqConstant.system("Connected_To") + "]->(c { modelNodeId: \"" + escapeCypher(collaborationId) + "\" })" + " return distinct u", null, null);
            if (result.getSingleRecord() != null) {
                for (Node node : result.getSingleRecord().getNodes()) {
                    res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null));
                }
            } else {
                for (Neo4JRecord record : result.getRecords()) {
                    for (Node node : record.getNodes()) {
                        res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null));
                    }
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetAllCollaborationsResponse getAllCollaborations(GJaxbGetAllCollaborations parameters) throws FaultMessage {
        GJaxbGetAllCollaborationsResponse res = new GJaxbGetAllCollaborationsResponse();
        try {
            // Returns every node carrying the Collaboration label, regardless of users or
            // knowledge spaces attached.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (c:" + Neo4JReqConstant.system("Collaboration") + ") return c", null, null);
            // With no records the response keeps an empty node list rather than failing.
            if (result.getRecords() != null && !result.getRecords().isEmpty()) {
                for (Neo4JRecord r : result.getRecords()) {
                    for (Node node : r.getNodes()) {
                        res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null));
                    }
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetAllUsersResponse getAllUsers(GJaxbGetAllUsers parameters) throws FaultMessage {
        GJaxbGetAllUsersResponse res = new GJaxbGetAllUsersResponse();
        try {
            // Same as getAllCollaborations but over User nodes, with the same empty-list result
            // when none exist.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + ") return u", null, null);
            if (result.getRecords() != null && !result.getRecords().isEmpty()) {
                for (Neo4JRecord r : result.getRecords()) {
                    for (Node node : r.getNodes()) {
                        res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null));
                    }
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbFindUserByEmailResponse findUserByEmail(GJaxbFindUserByEmail parameters) throws FaultMessage {
        GJaxbFindUserByEmailResponse res = new GJaxbFindUserByEmailResponse();
        try {
            String email = parameters.getEmail();
            // The email must equal property_email exactly, since Cypher property matching is
            // case-sensitive.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + " { property_email: \"" + escapeCypher(email) + "\" }) return u", null, null);
            // A node is set only when the result yields a single record; otherwise the response
            // node stays unset.
            if (result.getSingleRecord() != null) {
                res.setNode(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(result.getSingleRecord().getSingleNode(), null, null));
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetAdministratorsResponse getAdministrators(GJaxbGetAdministrators parameters) throws FaultMessage {
        GJaxbGetAdministratorsResponse res = new GJaxbGetAdministratorsResponse();
        try {
            // Every User node is loaded and the admin check is done in Java on the converted node,
            // not in the query.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + ") " + " return u", null, null);
            if (result.getRecords() != null) {
                for (Neo4JRecord record : result.getRecords()) {
                    for (Node node : record.getNodes()) {
                        GJaxbNode n = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, null, null);
                        // Users without a roles property are skipped and never reported as
                        // administrators.
                        GJaxbProperty roles = GenericModelHelper.findProperty("roles", n.getProperty());
                        if (roles != null) {
                            // The roles value must be a JSON array string; anything else makes
                            // JSONArray throw, and the whole call fails as a FaultMessage rather
                            // than skipping that user.
                            JSONArray arrayRoles = new JSONArray(roles.getValue());
                            LOG.trace("roles: {}", arrayRoles);
                            for (int i = 0; i < arrayRoles.length(); i++) {
                                JSONObject role = arrayRoles.getJSONObject(i);
                                // Example: [{"text":"admin","checked":true}] selects the user,
                                // while
                                // [{"text":"admin","checked":false},{"text":"user","checked":true}]
                                // does not. A role missing text makes get throw, and checked is
                                // read only after text equals admin because of the short-circuit.
                                if (role.get("text").equals("admin") && role.getBoolean("checked")) {
                                    res.getNode().add(n);
                                    // Leaving the loop at the first checked admin role keeps the
                                    // user from being added twice when admin appears more than
                                    // once.
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbFindUserByLoginAndPasswordResponse findUserByLoginAndPassword(GJaxbFindUserByLoginAndPassword parameters) throws FaultMessage {
        GJaxbFindUserByLoginAndPasswordResponse res = new GJaxbFindUserByLoginAndPasswordResponse();
        try {
            String login = parameters.getLogin();
            String password = parameters.getPassword();
            // The pattern needs both the ACTIVE label and the User label, so a matching login on a
            // node without ACTIVE returns no user. Login and password must both equal the stored
            // properties exactly.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:ACTIVE&" + Neo4JReqConstant.system("User") + " { property_login: \"" + escapeCypher(login) + "\", property_password: \"" + escapeCypher(password) + "\" }) return u", null, null);
            // As in findUserByEmail, the node is set only when the result yields a single record,
            // otherwise the response carries no node.
            if (result.getSingleRecord() != null) {
                res.setNode(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(result.getSingleRecord().getSingleNode(), null, null));
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbExportCollaborationResponse exportCollaboration(GJaxbExportCollaboration parameters) throws FaultMessage {
        GJaxbExportCollaborationResponse res = new GJaxbExportCollaborationResponse();
        try {
            String collaborationId = parameters.getCollaborationId();
            // The id is wrapped in single quotes here, which escapeCypher also escapes. Each row
            // holds one user, its Connected_To relationship and the Collaboration node, so a
            // collaboration with no connected users gives no rows and an empty model.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + ")-[e:" + Neo4JReqConstant.system("Connected_To") + "]->(c:" + Neo4JReqConstant.system("Collaboration") + " { modelNodeId: \'" + escapeCypher(collaborationId) + "\' } ) return u, e, c;", null, null);

            GJaxbGenericModel model = new GJaxbGenericModel();

            // Nodes and relationships from each row are appended to one generic model that becomes
            // the exported result.
            for (Neo4JRecord record : result.getRecords()) {

                for (Node n : record.getNodes()) {
                    GJaxbNode node = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(n, null, null);
                    model.getNode().add(node);
                }

                for (Relationship rel : record.getRelations()) {
                    // Each relationship's endpoints are fetched again by element id so the edge
                    // converter gets full source and target nodes, costing two extra lookups per
                    // relationship.
                    Node source = CoreGovDriverConnectorUtil.getNeo4jNodeByID(((CoreGovImpl) coreGov).getDriver(), null, rel.startNodeElementId());
                    Node target = CoreGovDriverConnectorUtil.getNeo4jNodeByID(((CoreGovImpl) coreGov).getDriver(), null, rel.endNodeElementId());

                    GJaxbEdge edge = Neo4JModelConverterHelper.createGJaxbEdgeFromNeo4JRelationship(rel, source, target, null, null);
                    model.getEdge().add(edge);
                }
            }
            // The model is set even when no rows were found, so callers receive an empty model
            // rather than none.
            res.setGenericModel(model);

        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse findKnowledgeSpacesByUserAndCollaboration(GJaxbFindKnowledgeSpacesByUserAndCollaboration parameters) throws FaultMessage {
        GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse res = new GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse();
        try {
            String userId = parameters.getUserId();
            String collaborationName = parameters.getCollaborationName();
            // Walks user by id, then Connected_To, to a collaboration matched by its name property
            // rather than by id, then Has to knowledge spaces; DISTINCT returns a space once even
            // if reachable by several paths, such as two collaborations with the same name.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + " { modelNodeId: \"" + escapeCypher(userId) + "\" })-[r1:" + Neo4JReqConstant.system("Connected_To") + "]->(c:" + Neo4JReqConstant.system("Collaboration") + " { property_name: \"" + escapeCypher(collaborationName) + "\"})" + "-[r2:" + Neo4JReqConstant.system("Has") + "]->(k:" + Neo4JReqConstant.system("Knowledge_Space") + ") return distinct k", null, null);
            if (result.getRecords() != null) {
                for (Neo4JRecord record : result.getRecords()) {
                    for (Node n : record.getNodes()) {
                        GJaxbNode node = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(n, null, null);
                        res.getNode().add(node);
                    }
                }

            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbFindKnowledgeSpacesByNameResponse findKnowledgeSpacesByName(GJaxbFindKnowledgeSpacesByName parameters) throws FaultMessage {
        GJaxbFindKnowledgeSpacesByNameResponse res = new GJaxbFindKnowledgeSpacesByNameResponse();
        try {
            String name = parameters.getName();
            // Name matching is exact and case-sensitive; several knowledge spaces may share a
            // name, and all are returned.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (k:" + Neo4JReqConstant.system("Knowledge_Space") + " { property_name: \"" + escapeCypher(name) + "\" }) return k", null, null);
            for (Neo4JRecord record : result.getRecords()) {
                for (Node n : record.getNodes()) {
                    res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(n, null, null));
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbFindCollaborationsByNameResponse findCollaborationsByName(GJaxbFindCollaborationsByName parameters) throws FaultMessage {
        GJaxbFindCollaborationsByNameResponse res = new GJaxbFindCollaborationsByNameResponse();
        try {
            String name = parameters.getName();
            // Same exact name match as findKnowledgeSpacesByName, applied to Collaboration nodes.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (c:" + Neo4JReqConstant.system("Collaboration") + " { property_name: \"" + escapeCypher(name) + "\" }) return c", null, null);
            for (Neo4JRecord record : result.getRecords()) {
                for (Node n : record.getNodes()) {
                    res.getNode().add(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(n, null, null));
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbFindCollaborationsOfUserResponse findCollaborationsOfUser(GJaxbFindCollaborationsOfUser parameters) throws FaultMessage {
        GJaxbFindCollaborationsOfUserResponse res = new GJaxbFindCollaborationsOfUserResponse();
        try {
            String userId = parameters.getUserId();
            // Returns each collaboration the user is connected to once, through DISTINCT; an
            // unknown user id gives an empty list.
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, "match (u:" + Neo4JReqConstant.system("User") + " { modelNodeId: \"" + escapeCypher(userId) + "\" })-[r1:" + Neo4JReqConstant.system("Connected_To") + "]->(c:" + Neo4JReqConstant.system("Collaboration") + ")" + " return distinct c", null, null);
            if (result.getRecords() != null) {
                for (Neo4JRecord record : result.getRecords()) {
                    for (Node n : record.getNodes()) {
                        GJaxbNode node = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(n, null, null);
                        res.getNode().add(node);
                    }
                }
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }

    @Override
    public GJaxbGetKnowledgeSpaceByNameInCollaborationResponse getKnowledgeSpaceByNameInCollaboration(GJaxbGetKnowledgeSpaceByNameInCollaboration parameters) throws FaultMessage {
        GJaxbGetKnowledgeSpaceByNameInCollaborationResponse res = new GJaxbGetKnowledgeSpaceByNameInCollaborationResponse();

        try {

            // Both input names are first converted with RegExpHelper.toRegexFriendlyName, the same
            // converter attach uses when building id suffixes.
            String knowledgeSpaceName = RegExpHelper.toRegexFriendlyName(parameters.getKnowledgeSpaceName());
            String collaborationName = RegExpHelper.toRegexFriendlyName(parameters.getCollaborationName());

            // The stored names are normalized inside Cypher: a null name becomes empty, each
            // listed character is replaced by an underscore, and the result is lowercased. For
            // example R&D (2) becomes R_D (2), then R_D _2), R_D _2_, R_D__2_ and finally r_d__2_.
            // Both sides are lowercased, so the comparison ignores case.
            String query = "MATCH (c:" + Neo4JReqConstant.system("Collaboration") + ")-[:" + Neo4JReqConstant.system("Has") + "]->(k:" + Neo4JReqConstant.system("Knowledge_Space") + ") WHERE toLower(reduce(s = coalesce(c.property_name,''), ch IN ['/', '|', '&', ';', '$', '%', '@', '\"', '<', '>', '#', '(', ')', '+', ',', ' '] | replace(s, ch, '_'))) = toLower($collabName) AND toLower(reduce(s = coalesce(k.property_name,''), ch IN ['/', '|', '&', ';', '$', '%', '@', '\"', '<', '>', '#', '(', ')', '+', ',', ' '] | replace(s, ch, '_'))) = toLower($ksName) RETURN DISTINCT k";
            // The placeholders are replaced textually with quoted, escaped values rather than
            // passed as driver parameters, so the query reaches the driver with literal strings.
            query = query.replace("$collabName", "\"" + escapeCypher(collaborationName) + "\"");
            query = query.replace("$ksName", "\"" + escapeCypher(knowledgeSpaceName) + "\"");
            
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(((CoreGovImpl) coreGov).getDriver(), null, query, null, null);

            // Only a single-record result yields a node; the response node stays unset when
            // nothing matches or the result is not a single record.
            if (result.getSingleRecord() != null) {
                GJaxbNode node = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(result.getSingleRecord().getSingleNode(), null, null);
                res.setNode(node);
            }
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), null, e);
        }
        return res;
    }
}
