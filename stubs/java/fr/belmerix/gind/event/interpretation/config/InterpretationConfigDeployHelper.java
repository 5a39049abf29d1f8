// Stand-in for the interpretation engine's client library: the deploy request of a set of configurations.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;

import java.io.File;

public class InterpretationConfigDeployHelper {

	public static GJaxbDeploy buildRequest(GJaxbInterpretationConfigs configs, String collaborationName, String knowledgeSpaceName, File[] resources) {
		GJaxbDeploy deploy = new GJaxbDeploy();
		deploy.setInterpretationConfigs(configs);
		deploy.setCollaborationName(collaborationName);
		deploy.setKnowledgeSpaceName(knowledgeSpaceName);
		return deploy;
	}
}
