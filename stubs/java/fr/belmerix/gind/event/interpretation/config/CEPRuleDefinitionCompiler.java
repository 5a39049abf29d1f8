// Stand-in for the interpretation engine's rule compiler (part of a CEP engine, not rebuilt here): each rule
// definition becomes one configuration with the same id and name, for the collaboration and knowledge space given,
// whose stream definition is a plain text of the rule: the sensors it listens to, the trigger of its activation and
// the names of the model nodes it publishes.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelNodeDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepRule;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepRuleDefinition;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepTriggerDefinitionType;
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
		String sensors = ruleDefinition.getSource().stream().map(s -> "sensorId = '" + s.getSensorId() + "'").collect(Collectors.joining(" or "));
		String trigger = ruleDefinition.getLifecycle() != null && ruleDefinition.getLifecycle().getActivation() != null
				? trigger(ruleDefinition.getLifecycle().getActivation().getTrigger()) : "";
		String published = ruleDefinition.getModelAction() == null ? ""
				: ruleDefinition.getModelAction().getNode().stream().map(GJaxbCepModelNodeDefinitionType::getName).collect(Collectors.joining("', '"));
		config.getCepRule().setStreamDefinition("from sensorEvent[" + sensors + "] when " + trigger + " publish '" + published + "'");
		config.setContext(new GJaxbContext());
		config.getContext().setCollaborationName(collaborationName);
		config.getContext().setKnowledgeSpaceName(knowledgeSpaceName);
		GJaxbInterpretationConfigs configs = new GJaxbInterpretationConfigs();
		configs.getInterpretationConfig().add(config);
		return configs;
	}

	private static String trigger(GJaxbCepTriggerDefinitionType t) {
		if (t == null || t.getType() == null) {
			return "";
		}
		switch (t.getType()) {
		case THRESHOLD_TRANSITION:
			return t.getField() + (t.getCrossesAboveValue() != null ? " crosses above " + t.getCrossesAboveValue() : " crosses below " + t.getCrossesBelowValue());
		case STATE_TRANSITION:
			return t.getField() + " goes from " + t.getFrom() + " to " + t.getTo();
		case SUSTAINED_THRESHOLD:
			return t.getField() + (t.getStaysAboveValue() != null ? " stays above " + t.getStaysAboveValue() : " stays below " + t.getStaysBelowValue())
					+ " for " + t.getDurationMillis() + " ms";
		default:
			return t.getExpression();
		}
	}
}
