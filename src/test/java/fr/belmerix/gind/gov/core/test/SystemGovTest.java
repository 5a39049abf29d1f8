/*
 * Checks the system governance client on users, collaborations and knowledge spaces: adding,
 * reading, updating, finding, linking and removing them. Each entity is a generic node whose type
 * sits in the system namespace, sent through systemClient inside a request object. Replies carry
 * either an id or nodes, and a missing entity shows as a null node rather than a fault. Knowledge
 * spaces added with a selection are expected to gain a _c__<collaboration>_k__<space> suffix, and
 * later calls must use that suffixed id.
 */
package fr.belmerix.gind.gov.core.test;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddUser;
import fr.belmerix.gind.gov.system_gov.GJaxbAttachKnowledgeSpaceToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbDetachKnowledgeSpaceToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbDisconnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbExportCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByName;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsOfUser;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByName;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByEmail;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPassword;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAdministrators;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborations;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllUsers;
import fr.belmerix.gind.gov.system_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUser;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUsersInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUser;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUser;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class SystemGovTest extends GovCoreTestSupport {

	/**
	 * Braced namespace prefix; appended to a local name such as User, it gives the full node type.
	 */
	private static final String SYSTEM = "{http://fr.belmerix.gind/system}";

	/**
	 * Sorting lets results be compared with List.of whatever order the service returns.
	 */
	private static List<String> ids(List<GJaxbNode> nodes) {
		return nodes.stream().map(GJaxbNode::getId).sorted().collect(Collectors.toList());
	}

	/**
	 * The four properties go on the node before sending. roles is a JSON array of text/checked
	 * pairs, and only a checked admin entry makes an administrator. The returned id comes from the
	 * service reply.
	 */
	private String addUser(String id, String name, String email, String login, String password, String roles) throws Exception {
		GJaxbNode user = node(id, SYSTEM + "User", name, GJaxbStatusType.ACTIVE);
		user.getProperty().add(createProperty("email", email));
		user.getProperty().add(createProperty("login", login));
		user.getProperty().add(createProperty("password", password));
		user.getProperty().add(createProperty("roles", roles));
		GJaxbAddUser req = new GJaxbAddUser();
		req.setNode(user);
		return systemClient.addUser(req).getId();
	}

	/**
	 * Yields a null node for an unknown id, which the removal check relies on.
	 */
	private GJaxbNode getUser(String id) throws Exception {
		GJaxbGetUser req = new GJaxbGetUser();
		req.setId(id);
		return systemClient.getUser(req).getNode();
	}

	private String addCollaboration(String id, String name) throws Exception {
		GJaxbAddCollaboration req = new GJaxbAddCollaboration();
		req.setNode(node(id, SYSTEM + "Collaboration", name));
		return systemClient.addCollaboration(req).getId();
	}

	/**
	 * A null selection keeps the id as given; a selection makes the service suffix it.
	 */
	private String addKnowledgeSpace(String id, String name, GJaxbSelectedKnowledgeSpace selection) throws Exception {
		GJaxbAddKnowledgeSpace req = new GJaxbAddKnowledgeSpace();
		req.setNode(node(id, SYSTEM + "Knowledge_Space", name));
		req.setSelectedKnowledgeSpace(selection);
		return systemClient.addKnowledgeSpace(req).getId();
	}

	private void connect(String userId, String collaborationId) throws Exception {
		GJaxbConnectUserToCollaboration req = new GJaxbConnectUserToCollaboration();
		req.setUserId(userId);
		req.setCollaborationId(collaborationId);
		systemClient.connectUserToCollaboration(req);
	}

	/**
	 * The selection accompanies the unsuffixed id, matching how the space was added.
	 */
	private void attach(String knowledgeSpaceId, String collaborationId, GJaxbSelectedKnowledgeSpace selection) throws Exception {
		GJaxbAttachKnowledgeSpaceToCollaboration req = new GJaxbAttachKnowledgeSpaceToCollaboration();
		req.setKnowledgeSpaceId(knowledgeSpaceId);
		req.setCollaborationId(collaborationId);
		req.setSelectedKnowledgeSpace(selection);
		systemClient.attachKnowledgeSpaceToCollaboration(req);
	}

	@Test
	public void usersAreKeptFoundAndRemoved() throws Exception {
		String admin = "[{\"text\":\"admin\",\"checked\":true}]";
		// The service returns the id unchanged.
		assertEquals("alice", addUser("alice", "Alice", "alice@plant.org", "alice", "secret", admin));
		addUser("bob", "Bob", "bob@plant.org", "bob", "pwd", "[{\"text\":\"admin\",\"checked\":false}]");
		assertEquals("Alice", value(getUser("alice"), "name"));

		GJaxbUpdateUser update = new GJaxbUpdateUser();
		GJaxbNode bob = getUser("bob");
		// Edits the email on the node read back, then sends the whole node.
		bob.getProperty().stream().filter(p -> p.getName().equals("email")).findFirst().get().setValue("robert@plant.org");
		update.setNode(bob);
		systemClient.updateUser(update);
		assertEquals("robert@plant.org", value(getUser("bob"), "email"));
		// The reused request now targets an unknown id; setCreateIfNotExist(true) makes the update
		// create it.
		update.setNode(node("carol", SYSTEM + "User", "Carol"));
		update.setCreateIfNotExist(true);
		systemClient.updateUser(update);
		assertEquals("Carol", value(getUser("carol"), "name"));

		assertEquals(List.of("alice", "bob", "carol"), ids(systemClient.getAllUsers(new GJaxbGetAllUsers()).getNode()));
		GJaxbFindUserByEmail byEmail = new GJaxbFindUserByEmail();
		byEmail.setEmail("robert@plant.org");
		assertEquals("bob", systemClient.findUserByEmail(byEmail).getNode().getId());
		GJaxbFindUserByLoginAndPassword byLogin = new GJaxbFindUserByLoginAndPassword();
		byLogin.setLogin("alice");
		byLogin.setPassword("secret");
		assertEquals("alice", systemClient.findUserByLoginAndPassword(byLogin).getNode().getId());
		byLogin.setPassword("wrong");
		// A wrong password gives a null node, not a fault.
		assertNull(systemClient.findUserByLoginAndPassword(byLogin).getNode());
		// Of three users, only the one whose admin entry is checked counts. The unchecked one and
		// the one with no roles property are left out.
		assertEquals(List.of("alice"), ids(systemClient.getAdministrators(new GJaxbGetAdministrators()).getNode()));

		GJaxbRemoveUser remove = new GJaxbRemoveUser();
		remove.setId("carol");
		systemClient.removeUser(remove);
		assertNull(getUser("carol"));
	}

	@Test
	public void collaborationsAreKeptFoundAndRemoved() throws Exception {
		addCollaboration("plant", "Plant");
		addCollaboration("harbour", "Harbour");
		GJaxbGetCollaboration get = new GJaxbGetCollaboration();
		get.setId("plant");
		assertEquals("Plant", value(systemClient.getCollaboration(get).getNode(), "name"));

		GJaxbUpdateCollaboration update = new GJaxbUpdateCollaboration();
		update.setNode(node("plant", SYSTEM + "Collaboration", "Plant 2"));
		systemClient.updateCollaboration(update);
		assertEquals("Plant 2", value(systemClient.getCollaboration(get).getNode(), "name"));

		assertEquals(List.of("harbour", "plant"), ids(systemClient.getAllCollaborations(new GJaxbGetAllCollaborations()).getNode()));
		GJaxbFindCollaborationsByName byName = new GJaxbFindCollaborationsByName();
		// The search matches the display name, not the id.
		byName.setName("Harbour");
		assertEquals(List.of("harbour"), ids(systemClient.findCollaborationsByName(byName).getNode()));

		addUser("alice", "Alice", "alice@plant.org", "alice", "secret", "[]");
		connect("alice", "harbour");
		GJaxbFindCollaborationsOfUser ofUser = new GJaxbFindCollaborationsOfUser();
		ofUser.setUserId("alice");
		// Only the collaboration the user was connected to is returned.
		assertEquals(List.of("harbour"), ids(systemClient.findCollaborationsOfUser(ofUser).getNode()));

		GJaxbRemoveCollaboration remove = new GJaxbRemoveCollaboration();
		remove.setId("plant");
		systemClient.removeCollaboration(remove);
		// A removed collaboration reads back as a null node.
		assertNull(systemClient.getCollaboration(get).getNode());
	}

	@Test
	public void knowledgeSpacesAreKeptFoundAndRemoved() throws Exception {
		// No selection, so the id stays design.
		addKnowledgeSpace("design", "Design", null);
		GJaxbGetKnowledgeSpace get = new GJaxbGetKnowledgeSpace();
		get.setId("design");
		assertEquals("Design", value(systemClient.getKnowledgeSpace(get).getNode(), "name"));

		GJaxbUpdateKnowledgeSpace update = new GJaxbUpdateKnowledgeSpace();
		update.setNode(node("design", SYSTEM + "Knowledge_Space", "Plant design"));
		systemClient.updateKnowledgeSpace(update);
		GJaxbFindKnowledgeSpacesByName byName = new GJaxbFindKnowledgeSpacesByName();
		// The search must see the updated name.
		byName.setName("Plant design");
		assertEquals(List.of("design"), ids(systemClient.findKnowledgeSpacesByName(byName).getNode()));

		addCollaboration("plant", "Plant site");
		attach("design", "plant", null);
		GJaxbGetKnowledgeSpaceByNameInCollaboration byNames = new GJaxbGetKnowledgeSpaceByNameInCollaboration();
		// Both lookups use display names, not ids.
		byNames.setCollaborationName("Plant site");
		byNames.setKnowledgeSpaceName("Plant design");
		assertEquals("design", systemClient.getKnowledgeSpaceByNameInCollaboration(byNames).getNode().getId());

		addUser("alice", "Alice", "alice@plant.org", "alice", "secret", "[]");
		connect("alice", "plant");
		GJaxbFindKnowledgeSpacesByUserAndCollaboration byUser = new GJaxbFindKnowledgeSpacesByUserAndCollaboration();
		byUser.setUserId("alice");
		byUser.setCollaborationName("Plant site");
		// The knowledge space is reached through the collaboration the user is connected to.
		assertEquals(List.of("design"), ids(systemClient.findKnowledgeSpacesByUserAndCollaboration(byUser).getNode()));

		GJaxbRemoveKnowledgeSpace remove = new GJaxbRemoveKnowledgeSpace();
		remove.setId("design");
		systemClient.removeKnowledgeSpace(remove);
		assertNull(systemClient.getKnowledgeSpace(get).getNode());
	}

	@Test
	public void knowledgeSpacesOfASelectionAreAttachedDetachedAndRemoved() throws Exception {
		GJaxbSelectedKnowledgeSpace selection = ks("plant", "design");
		addCollaboration("plant", "Plant");
		addKnowledgeSpace("eng", "Engineering", selection);
		addKnowledgeSpace("ops", "Operation", selection);
		attach("eng", "plant", selection);
		attach("ops", "plant", selection);
		GJaxbGetKnowledgeSpacesInCollaboration in = new GJaxbGetKnowledgeSpacesInCollaboration();
		in.setCollaborationId("plant");
		// Both spaces come back under their suffixed ids.
		assertEquals(List.of("eng_c__plant_k__design", "ops_c__plant_k__design"), ids(systemClient.getKnowledgeSpacesInCollaboration(in).getNode()));

		GJaxbDetachKnowledgeSpaceToCollaboration detach = new GJaxbDetachKnowledgeSpaceToCollaboration();
		// Detach and remove need the suffixed id and take no selection.
		detach.setKnowledgeSpaceId("eng_c__plant_k__design");
		detach.setCollaborationId("plant");
		systemClient.detachKnowledgeSpaceToCollaboration(detach);
		assertEquals(List.of("ops_c__plant_k__design"), ids(systemClient.getKnowledgeSpacesInCollaboration(in).getNode()));

		GJaxbRemoveKnowledgeSpace remove = new GJaxbRemoveKnowledgeSpace();
		remove.setId("ops_c__plant_k__design");
		systemClient.removeKnowledgeSpace(remove);
		// The removed space also disappears from the collaboration's list, leaving it empty.
		assertEquals(List.of(), ids(systemClient.getKnowledgeSpacesInCollaboration(in).getNode()));
	}

	@Test
	public void usersAreConnectedAndDisconnectedAndExported() throws Exception {
		addCollaboration("plant", "Plant");
		addUser("alice", "Alice", "alice@plant.org", "alice", "secret", "[]");
		addUser("bob", "Bob", "bob@plant.org", "bob", "pwd", "[]");
		connect("alice", "plant");
		connect("bob", "plant");
		GJaxbGetUsersInCollaboration in = new GJaxbGetUsersInCollaboration();
		in.setCollaborationId("plant");
		assertEquals(List.of("alice", "bob"), ids(systemClient.getUsersInCollaboration(in).getNode()));

		GJaxbExportCollaboration export = new GJaxbExportCollaboration();
		export.setCollaborationId("plant");
		GJaxbGenericModel model = systemClient.exportCollaboration(export).getGenericModel();
		// The export must contain both users and the collaboration, possibly among other nodes.
		assertTrue(ids(model.getNode()).containsAll(List.of("alice", "bob", "plant")));
		// Two edges, as many as connections made.
		assertEquals(2, model.getEdge().size());

		GJaxbDisconnectUserToCollaboration disconnect = new GJaxbDisconnectUserToCollaboration();
		disconnect.setUserId("bob");
		disconnect.setCollaborationId("plant");
		systemClient.disconnectUserToCollaboration(disconnect);
		// Disconnecting one user leaves the other connected.
		assertEquals(List.of("alice"), ids(systemClient.getUsersInCollaboration(in).getNode()));
	}
}
