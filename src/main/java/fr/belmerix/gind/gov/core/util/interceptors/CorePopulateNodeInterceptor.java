/*
 * Declares the same hook set as the edge interceptor, but for nodes: a concern test, before and
 * after hooks for add and delete, an after-update hook, and accessors for a CoreGov. A
 * four-argument update overload lets a caller also pass the node's earlier state.
 */
package fr.belmerix.gind.gov.core.util.interceptors;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public interface CorePopulateNodeInterceptor {

	boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

	/**
	 * The default ignores previousNode, so only implementations that override this overload see
	 * the earlier state. An implementation that overrides only the three-argument form still
	 * receives calls made through this overload.
	 */
	default void actionAfterUpdateNode(GJaxbNode previousNode, GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Par défaut, appelle la méthode existante
		actionAfterUpdateNode(node, collaborationName, knowledgeSpaceName);
	}

	void actionBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception;

	void setCoreGov(CoreGov coreGov);

	CoreGov getCoreGov();

}
