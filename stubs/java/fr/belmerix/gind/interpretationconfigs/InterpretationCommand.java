// Stand-in for the maker's interpretation engine contract (its LowLevelInterpretationManager service).
package fr.belmerix.gind.interpretationconfigs;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;

public interface InterpretationCommand {

	GJaxbDeployResult deploy(GJaxbDeploy parameters) throws Exception;

	GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs parameters) throws Exception;

	GJaxbDeployResult undeploy(GJaxbUndeploy parameters) throws Exception;
}
