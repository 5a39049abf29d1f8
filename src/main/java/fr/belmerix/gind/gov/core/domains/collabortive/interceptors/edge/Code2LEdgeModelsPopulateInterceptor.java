/*
 * Hands edge handling to the LLManager singleton. The result of its detectLLCode check decides
 * whether this interceptor is concerned with an edge. The same detection runs again after each add
 * and update, with the injected CoreGov. The before-add and delete hooks are empty.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge;

import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Code2LEdgeModelsPopulateInterceptor implements CorePopulateEdgeInterceptor {

	private static Logger LOG = LoggerFactory.getLogger(Code2LEdgeModelsPopulateInterceptor.class);

	/**
	 * Set through setCoreGov and passed unchanged to every detectLLCode call.
	 */
	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The boolean from detection is the concern test itself, with no separate type check.
		return LLManager.getInstance().detectLLCode(core, edge, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Nothing
	}

	@Override
	public void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The same detection runs again, now on the stored edge; its boolean result is discarded.
		LLManager.getInstance().detectLLCode(core, edge, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		LLManager.getInstance().detectLLCode(core, edge, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		// Nothing
	}

	@Override
	public void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		// Nothing
	}

	@Override
	public void setCoreGov(CoreGov core) {
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return core;
	}
}
