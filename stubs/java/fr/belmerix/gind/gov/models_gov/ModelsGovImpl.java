// Stand-in for the maker's models service: publishes the nodes and edges of a model into the selected collaboration
// and knowledge space through GovCore, creating what does not exist, with the notification and the pre- and
// post-treatment of the publish options, and leaving out the excluded items.
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.List;

public class ModelsGovImpl implements ModelsGov {

	private final CoreGov coreGov;

	public ModelsGovImpl(CoreGov coreGov) {
		this.coreGov = coreGov;
	}

	@Override
	public GJaxbPublishUnpublishResultType publishSyncModel(GJaxbPublishSyncModel parameters) throws Exception {
		GJaxbPublishOptions options = parameters.getPublishOptions() != null ? parameters.getPublishOptions() : new GJaxbPublishOptions();
		List<String> excluded = options.getExcludeItems();
		for (GJaxbNode node : parameters.getGenericModel().getNode()) {
			if (!excluded.contains(node.getId())) {
				GJaxbUpdateNode update = new GJaxbUpdateNode();
				update.setNode(node);
				update.setCreateIfNotExist(true);
				update.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
				update.setNotification(options.getNotification());
				update.setPreAndPostTreatment(options.getPreAndPostTreatment());
				coreGov.updateNode(update);
			}
		}
		for (GJaxbEdge edge : parameters.getGenericModel().getEdge()) {
			if (!excluded.contains(edge.getId())) {
				GJaxbUpdateEdge update = new GJaxbUpdateEdge();
				update.setEdge(edge);
				update.setSourceNodeId(edge.getSource() != null ? edge.getSource().getId() : null);
				update.setTargetNodeId(edge.getTarget() != null ? edge.getTarget().getId() : null);
				update.setCreateIfNotExist(true);
				update.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
				update.setNotification(options.getNotification());
				update.setPreAndPostTreatment(options.getPreAndPostTreatment());
				coreGov.updateEdge(update);
			}
		}
		return new GJaxbPublishUnpublishResultType();
	}
}
