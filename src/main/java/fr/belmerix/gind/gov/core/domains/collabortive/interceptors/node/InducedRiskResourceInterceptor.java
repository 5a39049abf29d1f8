/*
 * Keeps induced model chains up to date when asset nodes change. For nodes that are not frozen and
 * inherit from the collaborative Asset type, it calls
 * InducesModelsPopulateInterceptor.generateModelChainsInducedBy over the whole collaboration and
 * knowledge space. It does this after each add, and after an update only when the node's name has
 * changed. setCoreGov must be called before any of these actions, because the stored core is
 * passed straight to the generator.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.InducesModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

public class InducedRiskResourceInterceptor implements CorePopulateNodeInterceptor {

	/**
	 * Core service handed to the chain generator; it stays null until setCoreGov is called.
	 */
	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// A frozen node is skipped even when it is an Asset, so no chain regeneration follows its
		// changes.
		return !node.getStatus().contains(GJaxbStatusType.FREEZE) && EffectiveMetaModelPluginManager.getInstance().inherit(node, GenericModelHelper.collab("Asset"));
	}

	@Override
	public void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Regenerates across the whole collaboration and knowledge space, not only from the added
		// node.
		InducesModelsPopulateInterceptor.generateModelChainsInducedBy(core, null, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode previousNode, GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// maybe we have renamed a resource induced by a risk: we will have to recompute the induced resources
		if (previousNode == null || !String.valueOf(GenericModelHelper.getName(previousNode)).equals(GenericModelHelper.getName(node))) {
			InducesModelsPopulateInterceptor.generateModelChainsInducedBy(core, null, collaborationName, knowledgeSpaceName);
		}
	}

	@Override
	public void actionBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {

	}

	@Override
	public void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {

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
