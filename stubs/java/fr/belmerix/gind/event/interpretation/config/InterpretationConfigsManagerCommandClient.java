// Stand-in for the interpretation engine (a CEP engine server, not rebuilt here): an engine per address that keeps
// the configurations deployed per collaboration and knowledge space, without running them.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InterpretationConfigsManagerCommandClient implements InterpretationCommand {

	private static final Map<String, InterpretationConfigsManagerCommandClient> ENGINES = new ConcurrentHashMap<String, InterpretationConfigsManagerCommandClient>();

	private final Map<String, Map<String, GJaxbInterpretationConfig>> deployed = new ConcurrentHashMap<String, Map<String, GJaxbInterpretationConfig>>();

	public static InterpretationCommand createClient(String address) {
		return ENGINES.computeIfAbsent(address, a -> new InterpretationConfigsManagerCommandClient());
	}

	@Override
	public GJaxbDeployResult deploy(GJaxbDeploy parameters) {
		GJaxbDeployResult res = new GJaxbDeployResult();
		for (GJaxbInterpretationConfig config : parameters.getInterpretationConfigs().getInterpretationConfig()) {
			space(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).put(config.getId(), config);
			res.getRuleId().add(config.getId());
		}
		return res;
	}

	@Override
	public GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs parameters) {
		GJaxbGetInterpretationConfigsResponse res = new GJaxbGetInterpretationConfigsResponse();
		res.getInterpretationConfig().addAll(space(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).values());
		return res;
	}

	@Override
	public GJaxbDeployResult undeploy(GJaxbUndeploy parameters) {
		GJaxbDeployResult res = new GJaxbDeployResult();
		for (String ruleId : parameters.getRequest().getRuleId()) {
			if (space(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).remove(ruleId) != null) {
				res.getRuleId().add(ruleId);
			}
		}
		return res;
	}

	private Map<String, GJaxbInterpretationConfig> space(String collaborationName, String knowledgeSpaceName) {
		return deployed.computeIfAbsent(collaborationName + "/" + knowledgeSpaceName, k -> new ConcurrentHashMap<String, GJaxbInterpretationConfig>());
	}
}
