// Stand-in for the maker's LL rule interpreter (an engine, not rebuilt here): whether a node declares a state machine.
package fr.belmerix.gind.ll.interpretor;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

public class StateMachineInterpretor {

	/** True when the node has states or state transitions. */
	public static boolean hasStateMachine(GJaxbNode node) {
		return isFilled(GenericModelHelper.findProperty("states", node.getProperty()))
				|| isFilled(GenericModelHelper.findProperty("state transitions", node.getProperty()));
	}

	private static boolean isFilled(GJaxbProperty p) {
		return p != null && p.getValue() != null && !p.getValue().isBlank() && !p.getValue().trim().equals("[]");
	}
}
