// Stand-in for the maker's LL rule interpreter, an engine that is not rebuilt here: it tells from the edges and
// nodes whether they carry LL code or a state machine, and keeps what is submitted to it per collaboration and
// knowledge space, without running it.
package fr.belmerix.gind.ll;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.ll.interpretor.StateMachineInterpretor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LLManager {

	/** The properties of an edge that hold LL code. */
	private static final String[] CODE_PROPERTIES = { "triggering condition", "existence condition", "susceptibility condition" };

	private static final LLManager INSTANCE = new LLManager();

	private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, GJaxbNode>> stateMachines = new ConcurrentHashMap<String, Map<String, GJaxbNode>>();

	public static LLManager getInstance() {
		return INSTANCE;
	}

	/** True when the edge carries LL code, which is then kept as the code of the edge. */
	public boolean detectLLCode(CoreGov core, GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) {
		StringBuilder code = new StringBuilder();
		for (GJaxbProperty p : edge.getProperty()) {
			for (String name : CODE_PROPERTIES) {
				if (name.equals(p.getName()) && p.getValue() != null && !p.getValue().isBlank()) {
					code.append(p.getValue()).append('\n');
				}
			}
		}
		if (code.length() == 0) {
			return false;
		}
		space(codes, collaborationName, knowledgeSpaceName).put(edge.getId(), code.toString());
		return true;
	}

	public boolean detectStateMachine(CoreGov core, GJaxbNode node, String collaborationName, String knowledgeSpaceName) {
		return StateMachineInterpretor.hasStateMachine(node);
	}

	public void submitFixpoint(GJaxbNode node, String collaborationName, String knowledgeSpaceName) {
		space(stateMachines, collaborationName, knowledgeSpaceName).put(node.getId(), node);
	}

	public void forgetStateMachine(String nodeId, String collaborationName, String knowledgeSpaceName) {
		space(stateMachines, collaborationName, knowledgeSpaceName).remove(nodeId);
	}

	/** The code kept per edge id. */
	public Map<String, String> getCodes(String collaborationName, String knowledgeSpaceName) {
		return space(codes, collaborationName, knowledgeSpaceName);
	}

	/** The state machines submitted, per node id. */
	public Map<String, GJaxbNode> getStateMachines(String collaborationName, String knowledgeSpaceName) {
		return space(stateMachines, collaborationName, knowledgeSpaceName);
	}

	private static <T> Map<String, T> space(Map<String, Map<String, T>> all, String collaborationName, String knowledgeSpaceName) {
		return all.computeIfAbsent(collaborationName + "/" + knowledgeSpaceName, k -> new ConcurrentHashMap<String, T>());
	}
}
