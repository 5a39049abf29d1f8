/*
 * Reacts to updates of product nodes by refreshing the goods that conform to them. It runs only
 * when the set of inheritable values on the product, as given by
 * ConformsToProductInterceptor.inheritable, differs before and after the update. For each
 * conforming good it removes what came from the previous product and then sends the good back
 * through core.updateNode. In that update, notifications and pre- and post-treatments are switched
 * on. The log line records that the good inherits again from the product. The core must be a
 * CoreGovImpl, since it is cast to that type when the conforming goods are looked up.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.ConformsToProductInterceptor;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductConformingGoodsInterceptor implements CorePopulateNodeInterceptor {

	private static Logger LOG = LoggerFactory.getLogger(ProductConformingGoodsInterceptor.class);

	/**
	 * Set through setCoreGov; it is used both for the lookup and for writing the goods back.
	 */
	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Any failure in the type check, such as an unknown type, counts as not concerned rather
		// than stopping the update.
		try {
			return node.isSetType() && EffectiveMetaModelPluginManager.getInstance().inherit(node, ConformsToProductInterceptor.PRODUCT);
		} catch (Exception e){
			return false;
		}
	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode previousProduct, GJaxbNode product, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The refresh is skipped when there is no previous product or its inheritable values are
		// equal. For example, renaming a product leaves its goods alone unless the inheritable
		// part also changes.
		if (previousProduct != null && !ConformsToProductInterceptor.inheritable(previousProduct).equals(ConformsToProductInterceptor.inheritable(product))) {
			for(GJaxbNode good : ConformsToProductInterceptor.conformingTo((CoreGovImpl)core, product.getId(), collaborationName, knowledgeSpaceName)) {
				// Strips what the good took from the old product state before it is saved again.
				ConformsToProductInterceptor.forget(good, previousProduct);
				
				// The update targets the same collaboration and knowledge space as the triggering
				// product update.
				GJaxbUpdateNode update = new GJaxbUpdateNode();
				update.setNode(good);
				update.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				update.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				update.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				update.setNotification(new GJaxbNotification());
				update.getNotification().setActivateNotification(true);
				update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
				// Pre- and post-treatments are switched on so the saved good passes through the
				// interceptor chain again instead of being stored as is.
				update.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
				core.updateNode(update);
				LOG.info("[PRODUCT] '{}' inherits again from '{}'", GenericModelHelper.getName(good), GenericModelHelper.getName(product));
			}
			
		}
	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		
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
