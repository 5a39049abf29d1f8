// Stand-in for the maker's models service contract (GovModels).
package fr.belmerix.gind.gov.models_gov;

public interface ModelsGov {

	GJaxbPublishUnpublishResultType publishSyncModel(GJaxbPublishSyncModel parameters) throws Exception;
}
