package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.meta_model.MetaModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateMachineModelsPopulateInterceptor implements CorePopulateNodeInterceptor {
	
	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		return GenericModelHelper.findProperty("states", node.getProperty()) != null
				|| GenericModelHelper.findProperty("state transitions", node.getProperty()) != null;
	}

	/**
	 * Copies the stored "current state" and "asset 3D model url" over the update,
	 * for each field whose stored value is not blank.
	 */
	public static void keepFieldState(GJaxbNode stored, GJaxbNode update) {
		if (stored == null || update == null) {
			return;
		}
		for (String name : new String[] { "current state", "asset 3D model url" }) {
			GJaxbProperty kept = GenericModelHelper.findProperty(name, stored.getProperty());
			if (kept != null && kept.getValue() != null && !kept.getValue().isBlank()) {
				GenericModelHelper.findProperty(name, update.getProperty(), true).setValue(kept.getValue());
			}
		}
	}

	/**
	 * Merges the states, state transitions and default state declared on the
	 * node's concept into the node: the node's own states win by state name, the
	 * concept's transitions missing from the node are added, and a blank default
	 * state takes the concept's.
	 */
	public static void inheritConceptStates(GJaxbNode node, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		inheritConceptStates(node, null, collaborationName, knowledgeSpaceName);
	}

	/**
	 * Same, with the node's STORED machine re-fetched only when the received
	 * payload misses one of its properties -- a client resending the explicit
	 * machine never pays the query.
	 */
	public static void inheritConceptStates(GJaxbNode node, Callable<GJaxbNode> storedNode, String collaborationName,
			String knowledgeSpaceName) throws Exception {
		if (node == null || node.getType() == null) {
			return;
		}
		GJaxbEffectiveConceptType concept;
		try {
			concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(node.getType(), collaborationName,
					knowledgeSpaceName);
		} catch (Exception e) {
			return;
		}
		if (concept == null) {
			return;
		}
		JSONArray conceptStates = defaultRows(concept, "states");
		if (conceptStates == null || conceptStates.isEmpty()) {
			// the concept declares no states
			return;
		}
		// the stored machine wins over the defaults: a client that omits the properties
		// must never wipe the machine declared at creation
		keepStoredStates(node, storedNode);
		GJaxbProperty statesProp = GenericModelHelper.findProperty("states", node.getProperty(), true);
		JSONArray instanceStates = rows(statesProp.getValue());
		JSONArray states = new JSONArray();
		Set<String> conceptNames = new HashSet<>();
		for (int i = 0; i < conceptStates.length(); i++) {
			String name = cell(conceptStates.getJSONArray(i), "name");
			conceptNames.add(name);
			JSONArray own = findRow(instanceStates, r -> name.equals(cell(r, "name")));
			if (own != null) {
				fillObservedEffect(own, conceptStates.getJSONArray(i));
			}
			// the node's own row wins over the concept's
			states.put(own != null ? own : conceptStates.getJSONArray(i));
		}
		// the instance's own states not declared by the concept: kept whole
		for (int i = 0; i < instanceStates.length(); i++) {
			if (!conceptNames.contains(cell(instanceStates.getJSONArray(i), "name"))) {
				states.put(instanceStates.getJSONArray(i));
			}
		}
		statesProp.setValue(states.toString());
		JSONArray conceptTransitions = defaultRows(concept, "state transitions");
		if (conceptTransitions != null) {
			// add the concept's transitions the node does not have yet
			GJaxbProperty transitionsProp = GenericModelHelper.findProperty("state transitions", node.getProperty(),
					true);
			JSONArray transitions = rows(transitionsProp.getValue());
			for (int i = 0; i < conceptTransitions.length(); i++) {
				JSONArray transition = conceptTransitions.getJSONArray(i);
				String from = cell(transition, "from");
				String to = cell(transition, "to");
				if (findRow(transitions, r -> from.equals(cell(r, "from")) && to.equals(cell(r, "to"))) == null) {
					transitions.put(transition);
				}
			}
			transitionsProp.setValue(transitions.toString());
		}
		// default state: a blank property (explicitly blank included) takes the concept's
		GJaxbMetaProperty defaultState = MetaModelHelper.findMetaProperty("default state", concept.getMetaProperty());
		GJaxbProperty defaultStateProp = GenericModelHelper.findProperty("default state", node.getProperty(), true);
		if ((defaultStateProp.getValue() == null || defaultStateProp.getValue().isBlank()) && defaultState != null
				&& defaultState.getDefaultValue() != null) {
			defaultStateProp.setValue(defaultState.getDefaultValue());
		}
	}

	/**
	 * Completes a state's "observed effect" with the concept declaration when the
	 * state leaves the cell empty.
	 */
	private static void fillObservedEffect(JSONArray own, JSONArray conceptRow) {
		String effect = cell(conceptRow, "observed effect");
		if (!effect.isBlank() && cell(own, "observed effect").isBlank()) {
			for (int i = 0; i < own.length(); i++) {
				JSONObject c = own.optJSONObject(i);
				if (c != null && "observed effect".equals(c.optString("name"))) {
					c.put("value", effect);
					return;
				}
			}
			own.put(new JSONObject().put("name", "observed effect").put("value", effect));
		}
	}

	/**
	 * When the received payload does not carry a full machine, the stored node is
	 * fetched and copies the machine properties the payload misses.
	 */
	private static void keepStoredStates(GJaxbNode node, Callable<GJaxbNode> storedNode) throws Exception {
		String[] names = { "states", "state transitions", "default state" };
		if (storedNode == null
				|| Arrays.stream(names).allMatch(n -> GenericModelHelper.findProperty(n, node.getProperty()) != null)) {
			return;
		}
		GJaxbNode stored = storedNode.call();
		if (stored == null) {
			return;
		}
		for (String name : names) {
			GJaxbProperty kept = GenericModelHelper.findProperty(name, stored.getProperty());
			if (kept != null && GenericModelHelper.findProperty(name, node.getProperty()) == null) {
				GenericModelHelper.findProperty(name, node.getProperty(), true).setValue(kept.getValue());
			}
		}
	}

	/**
	 * The first row matching the predicate, or null.
	 */
	private static JSONArray findRow(JSONArray rows, Predicate<JSONArray> matches) {
		for (int i = 0; i < rows.length(); i++) {
			if (matches.test(rows.getJSONArray(i))) {
				return rows.getJSONArray(i);
			}
		}
		return null;
	}

	@Override
	public void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		inheritConceptStates(node, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		register(node, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		register(node, collaborationName, knowledgeSpaceName);
	}

	/**
	 * After add and update: submits the node's fixpoint when it is detected as a
	 * state machine.
	 */
	private void register(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		if (LLManager.getInstance().detectStateMachine(core, node, collaborationName, knowledgeSpaceName)) {
			LLManager.getInstance().submitFixpoint(node, collaborationName, knowledgeSpaceName);
		}
	}

	@Override
	public void actionBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
	}

	@Override
	public void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
		LLManager.getInstance().forgetStateMachine(node.getId(), collaborationName, knowledgeSpace);
	}

	@Override
	public void setCoreGov(CoreGov core) {
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return core;
	}

    /**
     * The rows of the concept's default value for a machine property; null when the concept does not declare it.
     */
    private static JSONArray defaultRows(GJaxbEffectiveConceptType concept, String propertyName) {
        GJaxbMetaProperty meta = MetaModelHelper.findMetaProperty(propertyName, concept.getMetaProperty());
        return meta == null ? null : rows(meta.getDefaultValue());
    }

    /**
     * A machine property read as rows; empty (not null) when the value is blank or not a valid JSON array.
     */
    private static JSONArray rows(String value) {
        if (value == null || value.isBlank()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(value);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * A cell's value by column name; empty when the column is missing.
     */
    private static String cell(JSONArray row, String column) {
        for (int i = 0; i < row.length(); i++) {
            JSONObject c = row.optJSONObject(i);
            if (c != null && column.equals(c.optString("name"))) {
                return c.optString("value", "");
            }
        }
        return "";
    }

}
