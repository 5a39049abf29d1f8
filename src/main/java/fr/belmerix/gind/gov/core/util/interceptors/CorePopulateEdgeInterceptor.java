/*
 * Declares the hooks an edge interceptor offers: a test of whether it handles a given edge in a
 * named collaboration and knowledge space, then actions before and after an edge is added or
 * deleted and after it is updated. Each hook may throw any Exception.
 */
package fr.belmerix.gind.gov.core.util.interceptors;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;

public interface CorePopulateEdgeInterceptor {

	boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception;

	/**
	 * Update has only an after hook, unlike add and delete.
	 */
	void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception;

	void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception;

	void setCoreGov(CoreGov coreGov);

	CoreGov getCoreGov();

}
