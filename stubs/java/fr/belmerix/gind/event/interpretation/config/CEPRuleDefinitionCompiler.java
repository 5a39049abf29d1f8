// Stand-in for the interpretation engine's rule compiler (part of a CEP engine, not rebuilt here): each rule
// definition becomes one configuration with the same id and name, whose stream definition names the sensors
// the rule listens to, for the collaboration and knowledge space given.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.model.interpretation.config.GJaxbCepRule;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepRuleDefinition;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepSourceDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;

import java.util.stream.Collectors;

public class CEPRuleDefinitionCompiler {

	public static GJaxbInterpretationConfigs compileAll(GJaxbCepRuleDefinition ruleDefinition, String eventBrokerAddress, String collaborationName,
			String knowledgeSpaceName) {
		GJaxbInterpretationConfig config = new GJaxbInterpretationConfig();
		config.setId(ruleDefinition.getId());
		config.setName(ruleDefinition.getName());
		config.setCepRule(new GJaxbCepRule());
		config.getCepRule().setStreamDefinition("every(e1=sensorEvent[" + ruleDefinition.getSource().stream()
				.map(CEPRuleDefinitionCompiler::sourceFilter).collect(Collectors.joining(" or ")) + "])");
		config.setContext(new GJaxbContext());
		config.getContext().setCollaborationName(collaborationName);
		config.getContext().setKnowledgeSpaceName(knowledgeSpaceName);
		GJaxbInterpretationConfigs configs = new GJaxbInterpretationConfigs();
		configs.getInterpretationConfig().add(config);
		return configs;
	}

	private static String sourceFilter(GJaxbCepSourceDefinitionType source) {
		return "e1.sensorId = '" + source.getSensorId() + "'";
	}
}
