/*
 * Turns an active sensor node of the core model into event-interpretation rules and deploys them.
 * Before the node is added, an empty "3D model url" is filled from the node's modeling icon url.
 * After each add or update, the sensor's "type" property selects a builder. Each builder resolves
 * the actualities to raise, from the problems its thresholds reference or a default Actuality
 * built from the metamodel. It wraps them in rule definitions made of a source, a model action and
 * a lifecycle, then compiles and deploys them through the core's interpretation command client.
 * setCoreGov must run before any add or update callback, because every lookup, query and
 * deployment goes through the shared core field, cast to CoreGovImpl.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.event.interpretation.config.CEPRuleDefinitionCompiler;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigDeployHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPotentialityProbability;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbReferencedProblems;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureDedicatedType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureMediaType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThreshold;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.gov.core.client.util.ActualityAndPotentialityInterceptorControl;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.ThresholdUtil;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.json_connector.GJaxbSensorNatureSocialType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepLifecycleDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepLifecyclePhaseDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelActionDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelNodeDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelPropertyDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelRelationDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepRule;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepRuleDefinition;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepSourceDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepStreamAttributeType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepTriggerDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepTriggerType;
import fr.belmerix.gind.model.interpretation.config.GJaxbContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbEventAction;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbMlConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbSchemaDefinition;
import fr.belmerix.gind.model.interpretation.config.GJaxbSubscriptionRequiredType;
import fr.belmerix.gind.model.interpretation.config.GJaxbSubscriptionsRequired;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor whose only state is the core set through setCoreGov; every other value is rebuilt
 * from the sensor node on each callback.
 */
public class SensorModelsPopulateInterceptor implements CorePopulateNodeInterceptor {

	private static Logger LOG = LoggerFactory.getLogger(SensorModelsPopulateInterceptor.class);

	/**
	 * Null until setCoreGov is called; the add and update paths dereference it for node lookups,
	 * graph queries and deployment, and several of them cast it to CoreGovImpl.
	 */
	private CoreGov core = null;

	/**
	 * Name of the sensor property that messageProcessing reads to choose how a messaging sensor's
	 * messages are handled.
	 */
	public static final String MESSAGE_PROCESSING = "message processing";

	/**
	 * Compared case-insensitively with the trimmed processing value; any other value, including
	 * the "LLM" default, leads to the ML rule.
	 */
	public static final String KEYWORDS_PROCESSING = "Keywords";
	public static final String NO_PROCESSING = "None";

	/**
	 * Column names in one row of the sensor's "thresholds" JSON table; release reads the "below"
	 * column for a MAX threshold and the "above" column for a MIN one.
	 */
	public static final String RELEASED_BELOW = "released below";
	public static final String RELEASED_ABOVE = "released above";
	/**
	 * Duration column of the same row, in hours; only a value above zero gives a release window.
	 */
	public static final String RELEASED_AFTER_HOURS = "released after (h)";

	@Override
	public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// All three checks must pass: the type must be set, equal the core-model Sensor QName, and
		// the status list must contain ACTIVE; the status is only read once the type matches.
		if (node.isSetType() && node.getType().equals(new QName("http://fr.belmerix.gind/core-model", "Sensor")) && node.getStatus().contains(GJaxbStatusType.ACTIVE)) {
			return true;
		}
		return false;
	}

	/**
	 * No action on deletion, before or after.
	 */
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

	/**
	 * Only a missing or blank "3D model url" is filled. An icon url such as "icons/pump.png" gives
	 * "icons/pump.glb"; replace swaps every ".png" occurrence, not only the extension.
	 */
	@Override
	public void actionBeforeAddNode(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbProperty model3DProperty = GenericModelHelper.findProperty("3D model url", sensor_node.getProperty(), true);
		if (model3DProperty.getValue() == null || model3DProperty.getValue().isBlank()) {
			// Null when the node has no modeling or no item view carries a full url chain; the
			// property then stays empty and only a warning is logged.
			String iconUrl = findModelingIconUrl(sensor_node);
			if (iconUrl != null) {
				model3DProperty.setValue(iconUrl.replace(".png", ".glb"));
			} else {
				LOG.warn("Sensor {} ({}) has no modeling icon: 3D model url left empty", sensor_node.getId(), GenericModelHelper.getName(sensor_node));
			}
		}
	}

	// The 3D model url is derived by convention from the modeling icon url
	private static String findModelingIconUrl(GJaxbNode sensor_node) {
		// Returns the url of the first item view whose whole chain, from specific modeling down to
		// the view url, is non-null; later item views are not examined.
		if (sensor_node.getModeling() == null) {
			return null;
		}
		for (GJaxbNode.Modeling.ItemView itemView : sensor_node.getModeling().getItemView()) {
			if (itemView.getSpecificModeling() != null && itemView.getSpecificModeling().getNodeMetaModeling() != null
					&& itemView.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition() != null
					&& itemView.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView() != null
					&& itemView.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getUrl() != null) {
				return itemView.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getUrl();
			}
		}
		return null;
	}

	@Override
	public void actionAfterAddNode(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		LOG.trace("Post-treatment for sensor: {} - {}", sensor_node.getId(), GenericModelHelper.getName(sensor_node));
		// Errors other than IllegalArgumentException propagate to the caller of the interceptor.
		addCEPRulesFromSensorOrDeferToProjectRules(sensor_node, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// A sensor update is handled like an addition: its rules are generated
		// and deployed again
		addCEPRulesFromSensorOrDeferToProjectRules(sensor_node, collaborationName, knowledgeSpaceName);
	}

	// A sensor whose rules cannot be generated (IllegalArgumentException, e.g.
	// "Impossible to reference...") fails, except while a project is loaded
	// (interceptor control disabled): the project rules are then deployed after
	// its models, so the failure is only logged
	private void addCEPRulesFromSensorOrDeferToProjectRules(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		try {
			addCEPRulesFromSensor(sensor_node, collaborationName, knowledgeSpaceName);
		} catch (IllegalArgumentException e) {
			// While the interceptor control is disabled, which the log message ties to a project
			// being loaded, the failure is only logged; in every other case it is rethrown
			// unchanged.
			if (!ActualityAndPotentialityInterceptorControl.isDisabled()) {
				throw e;
			}
			LOG.warn("Sensor {} ({}): CEP rules not generated while the project is loaded, the project rules are deployed after its models: {}", //
					GenericModelHelper.getName(sensor_node), sensor_node.getId(), e.getMessage());
		}
	}

	/**
	 * Dispatches on the sensor type. For every type except the "None" messaging case, the rules
	 * are built and compiled before anything is deployed, so an exception during resolution
	 * deploys nothing.
	 */
	private void addCEPRulesFromSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		String type = GenericModelHelper.findProperty("type", sensor_node.getProperty(), true).getValue();
		// The value is read again after the lookup, so an absent or null "type" means the sensor
		// keeps whatever rules it already has.
		if (type == null) { // sensor without a type: nothing to regenerate
			LOG.debug("Sensor {} updated without 'type' property: CEP rules left unchanged", sensor_node.getId());
			return;
		}
		// The comparison lowercases both sides, so "QUANTITATIVE" and "quantitative" both match; a
		// type matching none of the five branches makes the method return without deploying.
		if ("Quantitative".toLowerCase().equals(type.toLowerCase())) {
			GJaxbInterpretationConfigs interpretationConfigs = compileSensorRuleDefinitions(createCEPRulesForQuantitativeSensor(sensor_node, collaborationName, knowledgeSpaceName), collaborationName,
					knowledgeSpaceName);
			// The request carries no extra resource files; the base directory below is the
			// resources folder made canonical.
			GJaxbDeploy deployRequest = InterpretationConfigDeployHelper.buildRequest(interpretationConfigs, collaborationName, knowledgeSpaceName, new File[] {});
			// A relative RIOConstant.RESOURCES_FOLDER is resolved against the process working
			// directory by getCanonicalFile, which may also throw an IOException.
			deployRequest.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			((CoreGovImpl) core).getInterpretationCommandClient().deploy(deployRequest);
		} else if ("Dedicated".toLowerCase().equals(type.toLowerCase())) {
			GJaxbInterpretationConfigs interpretationConfigs = compileSensorRuleDefinitions(createCEPRulesForDedicatedSensor(sensor_node, collaborationName, knowledgeSpaceName), collaborationName,
					knowledgeSpaceName);
			GJaxbDeploy deployRequest = InterpretationConfigDeployHelper.buildRequest(interpretationConfigs, collaborationName, knowledgeSpaceName, new File[] {});
			deployRequest.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			((CoreGovImpl) core).getInterpretationCommandClient().deploy(deployRequest);
		} else if ("Social".toLowerCase().equals(type.toLowerCase())) {
			// Null unless the nature is "messaging"; a null value falls through to the ML branch
			// below.
			String processing = messageProcessing(sensor_node);
			// Messaging sensors first drop every rule previously generated for this sensor id.
			// Otherwise a keyword row removed from the table would keep its old rule, and
			// switching to "None" would leave earlier rules running.
			if (processing != null) {
				undeployGeneratedRules(sensor_node, collaborationName, knowledgeSpaceName);
			}
			GJaxbInterpretationConfigs interpretationConfigs = null;
			if (KEYWORDS_PROCESSING.equalsIgnoreCase(processing)) {
				interpretationConfigs = compileSensorRuleDefinitions(createCEPRulesForMessagingSensorByKeywords(sensor_node, collaborationName, knowledgeSpaceName), collaborationName,
						knowledgeSpaceName);
			} else if (NO_PROCESSING.equalsIgnoreCase(processing)) {
				LOG.debug("Sensor {}: messages stored without processing", GenericModelHelper.getName(sensor_node));
				return;
			} else { // LLM (default)
				interpretationConfigs = createMLRulesForSocialSensor(sensor_node, collaborationName, knowledgeSpaceName);
			}
			// A keywords table whose rows are all blank compiles to no config; the method then
			// returns after the earlier undeploy, so the sensor ends with no generated rule.
			if (interpretationConfigs.getInterpretationConfig().isEmpty()) {
				return;
			}
			GJaxbDeploy deployRequest = InterpretationConfigDeployHelper.buildRequest(interpretationConfigs, collaborationName, knowledgeSpaceName, new File[] {});
			deployRequest.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			((CoreGovImpl) core).getInterpretationCommandClient().deploy(deployRequest);
		} else if ("Media".toLowerCase().equals(type.toLowerCase())) {
			GJaxbInterpretationConfigs interpretationConfigs = compileSensorRuleDefinitions(createCEPRulesForMediaSensor(sensor_node, collaborationName, knowledgeSpaceName), collaborationName,
					knowledgeSpaceName);
			GJaxbDeploy deployRequest = InterpretationConfigDeployHelper.buildRequest(interpretationConfigs, collaborationName, knowledgeSpaceName, new File[] {});
			deployRequest.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			((CoreGovImpl) core).getInterpretationCommandClient().deploy(deployRequest);
		} else if ("Others".toLowerCase().equals(type.toLowerCase())) {
			GJaxbInterpretationConfigs interpretationConfigs = compileSensorRuleDefinitions(createCEPRulesForOthersSensor(sensor_node, collaborationName, knowledgeSpaceName), collaborationName,
					knowledgeSpaceName);
			GJaxbDeploy deployRequest = InterpretationConfigDeployHelper.buildRequest(interpretationConfigs, collaborationName, knowledgeSpaceName, new File[] {});
			deployRequest.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			((CoreGovImpl) core).getInterpretationCommandClient().deploy(deployRequest);
		}
	}

	/**
	 * Compiles each definition with the event producer broker address and appends the resulting
	 * configs in definition order; an empty list gives an empty container.
	 */
	private GJaxbInterpretationConfigs compileSensorRuleDefinitions(List<GJaxbCepRuleDefinition> ruleDefs, String collaborationName, String knowledgeSpaceName) {
		GJaxbInterpretationConfigs compiled = new GJaxbInterpretationConfigs();
		for (GJaxbCepRuleDefinition ruleDef : ruleDefs) {
			compiled.getInterpretationConfig()
					.addAll(CEPRuleDefinitionCompiler.compileAll(ruleDef, ((CoreGovImpl) core).getEventProducerAgentBrokerAddress(), collaborationName, knowledgeSpaceName).getInterpretationConfig());
		}
		return compiled;
	}

	/**
	 * Only the first MAX threshold of a dedicated sensor yields a rule; other thresholds and all
	 * MIN thresholds are ignored, and no MAX threshold means no rule.
	 */
	private List<GJaxbCepRuleDefinition> createCEPRulesForDedicatedSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		List<GJaxbCepRuleDefinition> result = new ArrayList<>();
		String nature = sensorNature(sensor_node);
		Map<GJaxbThresholdType, List<GJaxbThreshold>> thresholds = ThresholdUtil.extractThresholds(sensor_node);
		if (thresholds.get(GJaxbThresholdType.MAX).isEmpty()) {
			return result;
		}

		GJaxbThreshold threshold = thresholds.get(GJaxbThresholdType.MAX).get(0);
		// Index 1 yields the id "Rule for <sensor id> R1", the runtime key "_rule_R1" and the name
		// "<sensor name> R1".
		int ruleIndex = 1;
		String runtimeRuleKey = generatedSensorRuntimeRuleKey(ruleIndex);
		String ruleName = generatedSensorRuleName(sensor_node, ruleIndex);
		List<ResolvedProblem> resolvedProblems = resolveProblems(sensor_node, threshold.getReferencedProblems(), defaultDedicatedActualityName(nature), collaborationName, knowledgeSpaceName);
		// Events are aliased "e2", so the group-by and correlation below use "e2.sensorId"; there
		// is no media value or knowledge event, and the fixed probabilities come from this
		// threshold.
		GJaxbCepRuleDefinition ruleDef = createSensorDefinition(sensor_node, "DEDICATED", nature, generatedSensorRuleId(sensor_node, ruleIndex), ruleName, runtimeRuleKey, resolvedProblems,
				collaborationName, knowledgeSpaceName, "e2", false, null, potentialityProbabilities(threshold));

		// Activation fires when the boolean value of one sensor goes from false to true; the
		// deactivation trigger is its mirror image, true to false, correlated on the same
		// sensorId.
		GJaxbCepTriggerDefinitionType activationTrigger = new GJaxbCepTriggerDefinitionType();
		activationTrigger.setType(GJaxbCepTriggerType.STATE_TRANSITION);
		activationTrigger.setField("data__dedicated__value");
		activationTrigger.setFrom("false");
		activationTrigger.setTo("true");
		activationTrigger.setCorrelationField("sensorId");

		GJaxbCepTriggerDefinitionType deactivationTrigger = new GJaxbCepTriggerDefinitionType();
		deactivationTrigger.setType(GJaxbCepTriggerType.STATE_TRANSITION);
		deactivationTrigger.setField("data__dedicated__value");
		deactivationTrigger.setFrom("true");
		deactivationTrigger.setTo("false");
		deactivationTrigger.setCorrelationField("sensorId");

		// ruleUuid strips "_rule_", so the phases get the ids "Add rule for <sensor id> - R1" and
		// "Remove rule for <sensor id> - R1".
		ruleDef.setLifecycle(createLifecycle(phaseRuleId("Add", sensor_node, runtimeRuleKey), "Add rule for " + ruleName, activationTrigger, //
				phaseRuleId("Remove", sensor_node, runtimeRuleKey), "Remove rule for " + ruleName, deactivationTrigger, "e2.sensorId"));
		result.add(ruleDef);
		return result;
	}

	private List<GJaxbCepRuleDefinition> createCEPRulesForQuantitativeSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		List<GJaxbCepRuleDefinition> result = new ArrayList<>();
		String nature = sensorNature(sensor_node);
		Map<GJaxbThresholdType, List<GJaxbThreshold>> thresholds = ThresholdUtil.extractThresholds(sensor_node);

		// MIN rules take indices from 1 and MAX rules continue after them, so ids stay unique: two
		// MIN and one MAX threshold give R1, R2 and then R3.
		List<GJaxbCepRuleDefinition> minRules = createQuantitativeDefinitions(sensor_node, thresholds.get(GJaxbThresholdType.MIN), true, nature, collaborationName, knowledgeSpaceName, 1);
		result.addAll(minRules);
		result.addAll(createQuantitativeDefinitions(sensor_node, thresholds.get(GJaxbThresholdType.MAX), false, nature, collaborationName, knowledgeSpaceName, minRules.size() + 1));
		return result;
	}

	private List<GJaxbCepRuleDefinition> createQuantitativeDefinitions(GJaxbNode sensor_node, List<GJaxbThreshold> thresholds, boolean activateBelowThreshold, String nature, String collaborationName,
			String knowledgeSpaceName, int firstRuleIndex) throws Exception {
		List<GJaxbCepRuleDefinition> result = new ArrayList<>();
		// Sorts the list in place, in ascending value. A MIN list is then reversed, so 5, 10
		// becomes 10, 5 and the first entry is the one crossed first as the value falls.
		thresholds.sort((t1, t2) -> Float.compare(t1.getValue(), t2.getValue()));
		if (activateBelowThreshold) {
			Collections.reverse(thresholds);
		}
		// Thresholds sharing the same potentiality form a probability ladder
		Map<String, List<Map.Entry<Float, Float>>> potentialityLadders = probabilityLadders(thresholds);

		// One rule definition and one lifecycle per threshold, in the sorted order; the ladders
		// computed above are shared by every iteration.
		for (int i = 0; i < thresholds.size(); i++) {
			GJaxbThreshold threshold = thresholds.get(i);
			int ruleIndex = firstRuleIndex + i;
			String runtimeRuleKey = generatedSensorRuntimeRuleKey(ruleIndex);
			String ruleName = generatedSensorRuleName(sensor_node, ruleIndex);
			// The default actuality name depends on the nature and on whether this is a MAX or a
			// MIN threshold.
			List<ResolvedProblem> resolvedProblems = resolveProblems(sensor_node, threshold.getReferencedProblems(), defaultQuantitativeActualityName(nature, threshold.getType()), collaborationName,
					knowledgeSpaceName);
			// This overload also receives the ladders and the direction, so a ladder step's
			// probability can be computed from the event value.
			GJaxbCepRuleDefinition ruleDef = createSensorDefinition(sensor_node, "QUANTITATIVE", nature, generatedSensorRuleId(sensor_node, ruleIndex), ruleName, runtimeRuleKey, resolvedProblems,
					collaborationName, knowledgeSpaceName, "e2", false, null, potentialityProbabilities(threshold), potentialityLadders, activateBelowThreshold);

			// A MAX threshold activates when the value crosses above it and deactivates when it
			// crosses back below; a MIN threshold does the opposite. Example: MAX 30 activates on
			// a crossing above 30.0.
			boolean activationCrossesAbove = threshold.getType() == GJaxbThresholdType.MAX;
			GJaxbCepTriggerDefinitionType activationTrigger = thresholdTrigger(activationCrossesAbove, threshold.getValue());
			GJaxbCepTriggerDefinitionType deactivationTrigger = thresholdTrigger(!activationCrossesAbove, threshold.getValue());

			GJaxbCepLifecycleDefinitionType lifecycle = createLifecycle(phaseRuleId("Add", sensor_node, runtimeRuleKey), "Add rule for " + ruleName, activationTrigger, //
					phaseRuleId("Remove", sensor_node, runtimeRuleKey), "Remove rule for " + ruleName, deactivationTrigger, "e2.sensorId");

			// Release: the actuality is removed only after the value stayed out
			// of the threshold for the time set, instead of being removed as
			// soon as the value leaves the threshold
			Release release = release(sensor_node, threshold);
			// Release takes precedence over ladder handling. With a release, deactivation waits
			// for the sustained trigger and probability nodes are republished. Otherwise an
			// intermediate ladder step republishes on deactivation instead of unpublishing.
			if (release != null) {
				lifecycle.getDeactivation().setTrigger(release.trigger());
				lifecycle.getDeactivation().setMode("UNPUBLISH");
				// Nodes holding a probability are published again on deactivation
				for (GJaxbCepModelNodeDefinitionType modelNode : ruleDef.getModelAction().getNode()) {
					// Only model nodes carrying a "probability" property switch their deactivation
					// mode; other nodes of the action keep the phase mode.
					if (modelNode.getProperty().stream().anyMatch(p -> "probability".equals(p.getName()))) {
						modelNode.setDeactivationMode("PUBLISH");
					}
				}
			} else if (isIntermediateLadderStep(resolvedProblems, threshold, potentialityLadders)) {
				// An intermediate step of a probability ladder is published
				// again instead of being removed
				lifecycle.getDeactivation().setMode("PUBLISH");
			}
			// The lifecycle is attached only after the release and ladder adjustments, so those
			// changes are part of what gets compiled.
			ruleDef.setLifecycle(lifecycle);
			result.add(ruleDef);
		}
		return result;
	}

	// Per potentiality, the (threshold value, probability) steps of the sorted
	// thresholds referencing it. A potentiality referenced by a single
	// threshold yields no ladder: its probability is fixed.
	private static Map<String, List<Map.Entry<Float, Float>>> probabilityLadders(List<GJaxbThreshold> sortedThresholds) {
		// Steps are appended in the sorted threshold order, so the first step of each ladder is
		// the activation step. Example: MAX 30 (P1 0.2), 40 (P1 0.5), 50 (P2 0.9) gives P1 [(30,
		// 0.2), (40, 0.5)], and P2 is dropped.
		Map<String, List<Map.Entry<Float, Float>>> ladders = new HashMap<>();
		for (GJaxbThreshold threshold : sortedThresholds) {
			for (Map.Entry<String, Float> entry : potentialityProbabilities(threshold).entrySet()) {
				ladders.computeIfAbsent(entry.getKey(), p -> new ArrayList<>()).add(Map.entry(threshold.getValue(), entry.getValue()));
			}
		}
		// A potentiality seen on a single threshold keeps a fixed probability and is not looked up
		// as a ladder later.
		ladders.values().removeIf(ladder -> ladder.size() < 2);
		return ladders;
	}

	// True when every actuality of the threshold is an intermediate step of a
	// probability ladder (not the activation step of any of them).
	private static boolean isIntermediateLadderStep(List<ResolvedProblem> resolvedProblems, GJaxbThreshold threshold, Map<String, List<Map.Entry<Float, Float>>> potentialityLadders) {
		// A threshold with no resolved actuality is never treated as an intermediate step.
		if (resolvedProblems.isEmpty()) {
			return false;
		}
		for (ResolvedProblem resolvedProblem : resolvedProblems) {
			List<Map.Entry<Float, Float>> ladder = potentialityLadders.get(resolvedProblem.referenceId);
			// One actuality outside any ladder, or one whose ladder starts at this threshold's
			// value, is enough to make the whole threshold non-intermediate.
			if (ladder == null || ladder.get(0).getKey() == threshold.getValue()) {
				return false;
			}
		}
		return true;
	}

	// Probability of a ladder according to the value of the event (nested
	// ifThenElse): the probability of the last step reached by the value, else
	// the one of the first step.
	private static String ladderProbabilityExpression(String eventAlias, List<Map.Entry<Float, Float>> ladder, boolean activateBelowThreshold) {
		// Builds the nested expression from the second step onward, so the outermost test is the
		// last step and the furthest step reached wins.
		String valueField = eventAlias + "." + "data__quantitative__value";
		// MAX ladders ascend and test ">="; MIN ladders, sorted descending, test "<=".
		String operator = activateBelowThreshold ? " <= " : " >= ";
		String expression = String.valueOf(ladder.get(0).getValue());
		for (int i = 1; i < ladder.size(); i++) {
			// Ladder [(30, 0.2), (40, 0.5), (50, 0.8)] with alias e2 gives
			// "ifThenElse(e2.data__quantitative__value >= 50.0, 0.8,
			// ifThenElse(e2.data__quantitative__value >= 40.0, 0.5, 0.2))".
			expression = "ifThenElse(" + valueField + operator + String.valueOf(ladder.get(i).getKey()) + ", " + String.valueOf(ladder.get(i).getValue()) + ", " + expression + ")";
		}
		// The result is wrapped in the same PRECISE_FIXED JSON shape as a fixed probability, so
		// consumers read both forms alike.
		return "util:string(json:obj('mode', 'PRECISE_FIXED', 'precise', " + expression + "))";
	}

	/**
	 * A media sensor gets exactly one rule, R1. It passes no referenced problems, so the actuality
	 * is always a new default one named after the media nature, and the event's media value is
	 * attached.
	 */
	private List<GJaxbCepRuleDefinition> createCEPRulesForMediaSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		String nature = sensorNature(sensor_node);
		int ruleIndex = 1;
		String runtimeRuleKey = generatedSensorRuntimeRuleKey(ruleIndex);
		String ruleName = generatedSensorRuleName(sensor_node, ruleIndex);
		List<ResolvedProblem> resolvedProblems = resolveProblems(sensor_node, null, defaultMediaActualityName(nature), collaborationName, knowledgeSpaceName);
		GJaxbCepRuleDefinition ruleDef = createSensorDefinition(sensor_node, "MEDIA", nature, generatedSensorRuleId(sensor_node, ruleIndex), ruleName, runtimeRuleKey, resolvedProblems, collaborationName,
				knowledgeSpaceName, "e1", true, null, Collections.emptyMap());
		// Fires on every event whose sensor type is MEDIA and whose media nature equals this
		// sensor's nature in upper case; both comparisons ignore case.
		String expression = "every(e1=sensorEvent[str:equalsIgnoreCase(e1.sensorType, 'MEDIA') and str:equalsIgnoreCase(e1.sensorNature__mediaNature, '" + nature.toUpperCase() + "')])";
		// No deactivation trigger is given, so the lifecycle has no deactivation phase and the
		// actuality is only published.
		ruleDef.setLifecycle(createLifecycle(phaseRuleId("Add", sensor_node, runtimeRuleKey), "Add actuality rule for " + ruleName, expressionTrigger(expression), null, null, null, "e1.sensorId"));
		return List.of(ruleDef);
	}

	private List<GJaxbCepRuleDefinition> createCEPRulesForOthersSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		List<GJaxbCepRuleDefinition> result = new ArrayList<>();
		String nature = sensorNature(sensor_node);
		// Computed once for all rows. An IllegalArgumentException here, when no known event name
		// appears in the thresholds, is handled by the caller like an unresolvable reference.
		String knowledgeEventType = knowledgeEventType(sensor_node);
		Map<GJaxbThresholdType, List<GJaxbThreshold>> thresholds = ThresholdUtil.extractThresholds(sensor_node);
		// Rows without a threshold type are stored under the null key; each such row gives one
		// rule whose trigger is the row's own rule text.
		List<GJaxbThreshold> others = thresholds.get(null);

		for (int i = 0; i < others.size(); i++) {
			GJaxbThreshold threshold = others.get(i);
			int ruleIndex = i + 1;
			String runtimeRuleKey = generatedSensorRuntimeRuleKey(ruleIndex);
			String ruleName = generatedSensorRuleName(sensor_node, ruleIndex);
			// A row without referenced problems falls back to a new actuality named "Alert
			// detected".
			List<ResolvedProblem> resolvedProblems = resolveProblems(sensor_node, threshold.getReferencedProblems(), "Alert detected", collaborationName, knowledgeSpaceName);
			GJaxbCepRuleDefinition ruleDef = createSensorDefinition(sensor_node, "OTHERS", nature, generatedSensorRuleId(sensor_node, ruleIndex), ruleName, runtimeRuleKey, resolvedProblems,
					collaborationName, knowledgeSpaceName, "e1", false, knowledgeEventType, potentialityProbabilities(threshold));
			// The knowledge event type is passed so the name expression of the model nodes reads
			// the node or edge from the event's knowledge field.
			addOthersStreamAttributes(ruleDef.getSource().get(0), knowledgeEventType);
			ruleDef.setLifecycle(createLifecycle(phaseRuleId("Add", sensor_node, runtimeRuleKey), "Add rule for " + ruleName, expressionTrigger(threshold.getRule()), null, null, null, "e1.sensorId"));
			result.add(ruleDef);
		}
		return result;
	}

	// Message processing of a messaging sensor: "Keywords", "None" (messages
	// stored without processing) or "LLM" (default); null when the sensor is
	// not a messaging one
	private static String messageProcessing(GJaxbNode sensor) {
		// Uses the lookup form that may return null, so a sensor without a "nature" is treated as
		// non-messaging.
		GJaxbProperty nature = GenericModelHelper.findProperty("nature", sensor.getProperty());
		if (nature == null || nature.getValue() == null || !GJaxbSensorNatureSocialType.MESSAGING.name().equalsIgnoreCase(nature.getValue().trim())) {
			return null;
		}
		GJaxbProperty processing = GenericModelHelper.findProperty(MESSAGE_PROCESSING, sensor.getProperty());
		// A missing or blank processing value defaults to "LLM"; a set value is trimmed, so "
		// Keywords " still matches.
		return (processing != null && processing.getValue() != null && !processing.getValue().isBlank()) ? processing.getValue().trim() : "LLM";
	}

	// Generated rules identified by their id: "Rule for <sensor id> ..."
	private void undeployGeneratedRules(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbGetInterpretationConfigs request = new GJaxbGetInterpretationConfigs();
		request.setCollaborationName(collaborationName);
		request.setKnowledgeSpaceName(knowledgeSpaceName);
		// Fetches every interpretation config deployed in the collaboration and knowledge space,
		// then filters them locally.
		GJaxbGetInterpretationConfigsResponse deployed = ((CoreGovImpl) core).getInterpretationCommandClient().getInterpretationConfigs(request);
		// Ids are matched case-insensitively
		String marker = ("rule for " + sensor_node.getId() + " ").toLowerCase(Locale.ROOT);
		GJaxbDeployResult toRemove = new GJaxbDeployResult();
		for (GJaxbInterpretationConfig config : deployed.getInterpretationConfig()) {
			// The marker "rule for s1 " matches "Rule for s1 R1" and "Add rule for s1 - R1", but
			// not "Rule for s10 R1", because of the trailing space; ids already collected are
			// skipped.
			if (config.getId() != null && config.getId().toLowerCase(Locale.ROOT).contains(marker) && !toRemove.getRuleId().contains(config.getId())) {
				toRemove.getRuleId().add(config.getId());
			}
		}
		// Undeploy is only called when at least one id matched.
		if (!toRemove.getRuleId().isEmpty()) {
			GJaxbUndeploy undeploy = new GJaxbUndeploy();
			undeploy.setRequest(toRemove);
			undeploy.setCollaborationName(collaborationName);
			undeploy.setKnowledgeSpaceName(knowledgeSpaceName);
			((CoreGovImpl) core).getInterpretationCommandClient().undeploy(undeploy);
			LOG.debug("Sensor {}: generated rules undeployed {}", GenericModelHelper.getName(sensor_node), toRemove.getRuleId());
		}
	}

	/**
	 * Rules are built from rows without a threshold type, each holding a keyword expression as its
	 * rule text.
	 */
	private List<GJaxbCepRuleDefinition> createCEPRulesForMessagingSensorByKeywords(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		List<GJaxbCepRuleDefinition> result = new ArrayList<>();
		String nature = sensorNature(sensor_node);
		Map<GJaxbThresholdType, List<GJaxbThreshold>> thresholds = ThresholdUtil.extractThresholds(sensor_node);
		List<GJaxbThreshold> others = thresholds.get(null);
		int ruleIndex = 0;
		for (GJaxbThreshold threshold : others) {
			if (threshold.getRule() == null || threshold.getRule().isBlank()) {
				// A keywords row without keyword gives no rule expression: ignored
				// with a warning
				LOG.warn("Sensor {}: a keywords row without keyword is ignored", GenericModelHelper.getName(sensor_node));
				continue;
			}
			// The index advances only for kept rows, so rows [k1, blank, k2] give R1 and R2 with
			// no gap.
			ruleIndex++;
			String runtimeRuleKey = generatedSensorRuntimeRuleKey(ruleIndex);
			String ruleName = generatedSensorRuleName(sensor_node, ruleIndex);
			List<ResolvedProblem> resolvedProblems = resolveProblems(sensor_node, threshold.getReferencedProblems(), "Alert detected", collaborationName, knowledgeSpaceName);
			GJaxbCepRuleDefinition ruleDef = createSensorDefinition(sensor_node, "SOCIAL", nature, generatedSensorRuleId(sensor_node, ruleIndex), ruleName, runtimeRuleKey, resolvedProblems,
					collaborationName, knowledgeSpaceName, "e1", false, null, potentialityProbabilities(threshold));
			// The attributes are added to the single source created by createSensorDefinition, so
			// the compiled stream exposes the message text to the keyword expression.
			addMessagingStreamAttributes(ruleDef.getSource().get(0));
			// The keyword expression is the activation trigger and there is no deactivation, so a
			// matching message only publishes.
			ruleDef.setLifecycle(createLifecycle(phaseRuleId("Add", sensor_node, runtimeRuleKey), "Add rule for " + ruleName, expressionTrigger(threshold.getRule()), null, null, null, "e1.sensorId"));
			result.add(ruleDef);
		}
		return result;
	}

	/**
	 * Declares the messaging event stream attributes in this order: ids, type, social nature,
	 * date, position and the message text.
	 */
	private static void addMessagingStreamAttributes(GJaxbCepSourceDefinitionType source) {
		addStreamAttribute(source, "eventId", "string");
		addStreamAttribute(source, "sensorId", "string");
		addStreamAttribute(source, "sensorType", "string");
		addStreamAttribute(source, "sensorNature__socialNature", "string");
		addStreamAttribute(source, "date", "string");
		addStreamAttribute(source, "position__point__latitude", "float");
		addStreamAttribute(source, "position__point__longitude", "float");
		addStreamAttribute(source, "position__point__altitude", "float");
		addStreamAttribute(source, "position__point__markerIcon", "string");
		addStreamAttribute(source, "data__social__value__message__text", "string");
	}

	private GJaxbCepRuleDefinition createSensorDefinition(GJaxbNode sensor_node, String type, String nature, String id, String name, String runtimeRuleKey, List<ResolvedProblem> resolvedProblems,
			String collaborationName, String knowledgeSpaceName, String eventAlias, boolean includeMediaValue, String knowledgeEventType, Map<String, Float> potentialityProbabilities)
			throws Exception {
		// Shorthand without ladders: each probability stays fixed and the direction flag is
		// unused.
		return createSensorDefinition(sensor_node, type, nature, id, name, runtimeRuleKey, resolvedProblems, collaborationName, knowledgeSpaceName, eventAlias, includeMediaValue, knowledgeEventType,
				potentialityProbabilities, Collections.emptyMap(), false);
	}

	private GJaxbCepRuleDefinition createSensorDefinition(GJaxbNode sensor_node, String type, String nature, String id, String name, String runtimeRuleKey, List<ResolvedProblem> resolvedProblems,
			String collaborationName, String knowledgeSpaceName, String eventAlias, boolean includeMediaValue, String knowledgeEventType, Map<String, Float> potentialityProbabilities,
			Map<String, List<Map.Entry<Float, Float>>> potentialityLadders, boolean activateBelowThreshold) throws Exception {
		// Every generated definition has version 1; the id and name come from the generatedSensor*
		// helpers.
		GJaxbCepRuleDefinition ruleDef = new GJaxbCepRuleDefinition();
		ruleDef.setVersion(1);
		ruleDef.setId(id);
		ruleDef.setName(name);

		GJaxbCepSourceDefinitionType source = new GJaxbCepSourceDefinitionType();
		// The source ties the rule to this sensor's events of type "sensorEvent"; the nature is
		// upper-cased before use.
		source.setSensorId(sensor_node.getId());
		source.setEventType("sensorEvent");
		source.setSensorType(type);
		source.setSensorNature(nature.toUpperCase());
		ruleDef.getSource().add(source);

		// A declared "fixed onto" target that is not found would raise
		// actualities without 'Impacts' relationship
		GJaxbNode fixedOnto = findFixedOnto(sensor_node, collaborationName, knowledgeSpaceName);
		// The lookup is repeated for each definition. When it finds nothing but the sensor
		// declares a Fixed_Onto edge, the build fails with an IllegalArgumentException.
		if (fixedOnto == null && declaresFixedOnto(sensor_node)) {
			throw new IllegalArgumentException("Sensor '" + GenericModelHelper.getName(sensor_node) + "' is fixed onto a node that is not found: its rule would raise actualities without 'Impacts' relationship");
		}
		// When fixedOnto is null and nothing is declared, the model action is built without an
		// Impacts relation.
		ruleDef.setModelAction(createModelAction(resolvedProblems, fixedOnto, runtimeRuleKey, eventAlias, includeMediaValue, knowledgeEventType, potentialityProbabilities, potentialityLadders,
				activateBelowThreshold));
		return ruleDef;
	}

	/**
	 * One model node per resolved problem, each followed by its Impacts and, when set, Near
	 * relation in the same action.
	 */
	private GJaxbCepModelActionDefinitionType createModelAction(List<ResolvedProblem> resolvedProblems, GJaxbNode fixedOnto, String runtimeRuleKey, String eventAlias, boolean includeMediaValue,
			String knowledgeEventType, Map<String, Float> potentialityProbabilities, Map<String, List<Map.Entry<Float, Float>>> potentialityLadders, boolean activateBelowThreshold) {
		GJaxbCepModelActionDefinitionType modelAction = new GJaxbCepModelActionDefinitionType();
		for (ResolvedProblem resolvedProblem : resolvedProblems) {
			GJaxbNode problem = resolvedProblem.problem;
			// The published name gets " on <good>" or " at <place>" appended when a fixed-onto
			// node is known.
			String name = contextualActualityName(problem, fixedOnto);
			GJaxbCepModelNodeDefinitionType modelNode = new GJaxbCepModelNodeDefinitionType();
			// An existing problem is updated under its own id with the FIXED strategy. A new one
			// is keyed from its reference id through the sensor rule, and that reference id is
			// null for a default actuality.
			modelNode.setRuntimeIdStrategy(resolvedProblem.existing ? "FIXED" : "SENSOR_REFERENCE_RULE");
			modelNode.setRuntimeRuleKey(runtimeRuleKey);
			modelNode.setReferenceNodeId(resolvedProblem.existing ? problem.getId() : resolvedProblem.referenceId);
			modelNode.setEventAlias(eventAlias);
			// QName.toString gives "{namespace}localPart", so the model type carries its
			// namespace.
			modelNode.setModelType(problem.getType().toString());
			// The name is only fixed when there is no knowledge event type, that is for every
			// builder except "Others".
			if (knowledgeEventType == null) {
				modelNode.setName(name);
			} else {
				// URLEncoder turns "Alert detected" into "Alert+detected". The node name is read
				// from the event's knowledge field, under "__edge" when the event type contains
				// "edge" and "__node" otherwise.
				modelNode.setNameExpression("str:concat('" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "', ' on ', node:getName(e1.data__others__knowledge__value__" + knowledgeEventType + "__"
						+ (knowledgeEventType.toLowerCase().contains("edge") ? "edge" : "node") + "))");
			}
			// Copies the actuality's own "type" property, for example "Damage" for a default
			// actuality.
			modelNode.setType(GenericModelHelper.findProperty("type", problem.getProperty(), true).getValue());
			modelNode.setEvidence("PRIMITIVE_EVENT");
			// Only problems that extend another concept carry their description onto the published
			// node.
			if (!problem.getExtends().isEmpty()) {
				modelNode.setDescription(GenericModelHelper.findProperty("description", problem.getProperty(), true).getValue());
			}
			// Only the media builder asks for this; it serialises the event's media value as a
			// JSON array string.
			if (includeMediaValue) {
				GJaxbCepModelPropertyDefinitionType mediaValue = new GJaxbCepModelPropertyDefinitionType();
				mediaValue.setIndex(5);
				mediaValue.setName("mediaValue");
				mediaValue.setValueExpression("util:string(json:array(" + eventAlias + ".data__media__value))");
				modelNode.getProperty().add(mediaValue);
			}
			// The probability is keyed by the reference id. A ladder is only used when this
			// threshold also gives a fixed probability for that potentiality.
			Float potentialityProbability = potentialityProbabilities.get(resolvedProblem.referenceId);
			List<Map.Entry<Float, Float>> ladder = (potentialityProbability == null) ? null : potentialityLadders.get(resolvedProblem.referenceId);
			if (potentialityProbability != null) {
				GJaxbCepModelPropertyDefinitionType probability = new GJaxbCepModelPropertyDefinitionType();
				probability.setIndex(6);
				probability.setName("probability");
				if (ladder != null) {
					// The steps of a ladder share one runtime rule key
					modelNode.setRuntimeRuleKey("_potentiality_ladder");
					// Overrides the runtime key set above, so all steps of a ladder address the
					// same runtime node.
					probability.setValueExpression(ladderProbabilityExpression(eventAlias, ladder, activateBelowThreshold));
				} else {
					// A fixed probability of 0.7 gives "util:string(json:obj('mode',
					// 'PRECISE_FIXED', 'precise', 0.7))".
					probability.setValueExpression("util:string(json:obj('mode', 'PRECISE_FIXED', 'precise', " + potentialityProbability + "))");
				}
				modelNode.getProperty().add(probability);
			}
			// The nature of the actuality, when set, is carried by the published node
			GJaxbProperty nature = GenericModelHelper.findProperty("nature", problem.getProperty());
			if (nature != null && nature.getValue() != null && !nature.getValue().isBlank()) {
				GJaxbCepModelPropertyDefinitionType natureValue = new GJaxbCepModelPropertyDefinitionType();
				natureValue.setIndex(7);
				natureValue.setName("nature");
				// Single quotes are escaped with a backslash, so the nature l'eau becomes 'l\'eau'
				// inside the expression.
				natureValue.setValueExpression("'" + nature.getValue().replace("'", "\\'") + "'");
				modelNode.getProperty().add(natureValue);
			}
			modelAction.getNode().add(modelNode);

			// Added once per resolved problem, so two problems on one sensor give two Impacts
			// relations to the same target, both without accuracy.
			if (fixedOnto != null) {
				modelAction.getRelation().add(modelRelation("Impacts", fixedOnto.getId(), GenericModelHelper.getName(fixedOnto), null));
			}
			// Set when the actuality is a new one raised beside a reference or frozen problem; the
			// relation has accuracy 1.0 and takes the problem's name.
			if (resolvedProblem.nearReferenceId != null) {
				modelAction.getRelation().add(modelRelation("Near", resolvedProblem.nearReferenceId, GenericModelHelper.getName(problem), 1.0d));
			}
		}
		return modelAction;
	}

	/**
	 * Maps potentiality id to probability for one threshold; if an id repeats, the last entry
	 * wins, and no entries give an empty map.
	 */
	private static Map<String, Float> potentialityProbabilities(GJaxbThreshold threshold) {
		Map<String, Float> result = new HashMap<>();
		for (GJaxbPotentialityProbability potentialityProbability : threshold.getPotentialityProbability()) {
			result.put(potentialityProbability.getPotentialityId(), potentialityProbability.getProbability());
		}
		return result;
	}

	private static GJaxbCepModelRelationDefinitionType modelRelation(String type, String targetNodeId, String targetNodeName, Double accuracy) {
		GJaxbCepModelRelationDefinitionType relation = new GJaxbCepModelRelationDefinitionType();
		relation.setType(type);
		relation.setTargetNodeId(targetNodeId);
		relation.setTargetNodeName(targetNodeName);
		relation.setAccuracy(accuracy);
		return relation;
	}

	/**
	 * Returns the actualities a rule raises. Each referenced problem is looked up by id and
	 * classified by its status; without references a single unsaved default Actuality is created
	 * from the metamodel.
	 */
	private List<ResolvedProblem> resolveProblems(GJaxbNode sensor_node, GJaxbReferencedProblems referencedProblems, String defaultProblemName, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		List<ResolvedProblem> result = new ArrayList<>();
		if (referencedProblems != null && !referencedProblems.getNode().isEmpty()) {
			for (GJaxbNode referencedProblem : referencedProblems.getNode()) {
				// A referenced id that the core cannot return stops the whole resolution with an
				// IllegalArgumentException.
				GJaxbNode actuality = findSimilarityActualityId(sensor_node, collaborationName, knowledgeSpaceName, referencedProblem.getId());
				if (actuality == null) {
					throw new IllegalArgumentException("Impossible to reference '" + GenericModelHelper.getName(referencedProblem) + "' with id " + referencedProblem.getId());
				}
				// A REFERENCE node is a template: the rule acts on a problem already near it when
				// there is one, otherwise on a new actuality near the reference.
				if (actuality.getStatus().contains(GJaxbStatusType.REFERENCE)) {
					// Returns an ACTIVE problem near the reference when there is one, else a
					// FREEZE one, else null.
					GJaxbNode validatedProblem = findActiveOrFreezeProblemNear(actuality.getId(), collaborationName, knowledgeSpaceName);
					// Frozen and not impacting what the sensor is fixed onto: a new actuality is
					// raised from it, keyed and placed near the frozen problem's own id.
					if (validatedProblem != null && isFreezeOnly(validatedProblem) && !impactsAGoodTheSensorIsFixedOnto(validatedProblem, sensor_node, collaborationName, knowledgeSpaceName)) {
						// Frozen problem near the reference, not impacting what the sensor is fixed onto
						result.add(new ResolvedProblem(validatedProblem, validatedProblem.getId(), validatedProblem.getId(), false));
					} else if (validatedProblem != null) {
						// Existing problem near the reference, updated in place
						result.add(new ResolvedProblem(validatedProblem, actuality.getId(), null, true));
					} else { // no problem near the reference yet
						// Nothing near the reference yet: a new actuality is built from the
						// reference itself and linked back to it by a Near relation.
						result.add(new ResolvedProblem(actuality, actuality.getId(), actuality.getId(), false));
					}
				} else if (isFreezeOnly(actuality) && !impactsAGoodTheSensorIsFixedOnto(actuality, sensor_node, collaborationName, knowledgeSpaceName)) {
					// Frozen problem not impacting what the sensor is fixed onto
					result.add(new ResolvedProblem(actuality, actuality.getId(), actuality.getId(), false));
				} else if (actuality.getStatus().contains(GJaxbStatusType.ACTIVE) || actuality.getStatus().contains(GJaxbStatusType.FREEZE)) {
					// ACTIVE nodes, and FREEZE nodes that impact what the sensor is fixed onto,
					// are updated in place under their own id.
					result.add(new ResolvedProblem(actuality, actuality.getId(), null, true));
				} else {
					// Any other status, for example a node with neither REFERENCE, ACTIVE nor
					// FREEZE, rejects the whole sensor.
					throw new IllegalArgumentException("Referenced problem '" + GenericModelHelper.getName(actuality) + "' must have status REFERENCE, ACTIVE or FREEZE");
				}
			}
			return result;
		}

		// Default path: a single Actuality built from the metamodel, with its id cleared and its
		// type set to "Damage".
		GJaxbEffectiveConceptType actualityConcept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Actuality"));
		GJaxbNode actuality = GenericModelHelper.createNodeFromMetaModel(actualityConcept, true);
		actuality.setId(null);
		GenericModelHelper.findProperty("name", actuality.getProperty(), true).setValue(defaultProblemName);
		GenericModelHelper.findProperty("type", actuality.getProperty(), true).setValue("Damage");
		// Null reference and near ids: the node is new, gets no Near relation, and its reference
		// id looks up no probability unless a potentiality id is itself null.
		result.add(new ResolvedProblem(actuality, null, null, false));
		return result;
	}

	private static boolean isFreezeOnly(GJaxbNode node) {
		// True for FREEZE without ACTIVE; a node holding both statuses counts as active.
		return node.getStatus().contains(GJaxbStatusType.FREEZE) && !node.getStatus().contains(GJaxbStatusType.ACTIVE);
	}

	// True when the problem impacts a node the sensor is fixed onto, directly
	// or through a chain of 'Fixed_Onto' relationships
	private boolean impactsAGoodTheSensorIsFixedOnto(GJaxbNode problem, GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// A problem or sensor without id cannot be matched in the graph, so the answer is false
		// without querying.
		if (problem.getId() == null || sensor_node.getId() == null) {
			return false;
		}
		GJaxbQuery request = new GJaxbQuery();
		// Graph ids combine the node id with the collaboration and knowledge space, and single
		// quotes are escaped. Impacts is matched in either direction; Fixed_Onto is followed from
		// the sensor over one or more hops.
		request.setQuery("match (p:instance { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(problem.getId(), collaborationName, knowledgeSpaceName).replace("'", "\\'") + "' })-[:"
				+ Neo4JReqConstant.collab("Impacts") + "]-(g:instance) match (s:instance { modelNodeId: '"
				+ Neo4JId.createIdUsingCollaboration(sensor_node.getId(), collaborationName, knowledgeSpaceName).replace("'", "\\'") + "' })-[:" + Neo4JReqConstant.collab("Fixed_Onto")
				+ "*1..]->(g) return distinct g limit 1");
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse response = core.query(request);
		// A single returned node means true; limit 1 stops the query at the first match.
		return (response != null && response.getSingle() != null && response.getSingle().getGenericModel() != null && !response.getSingle().getGenericModel().getNode().isEmpty());
	}

	private GJaxbNode findActiveOrFreezeProblemNear(String referenceId, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbQuery request = new GJaxbQuery();
		// Near is matched in either direction from the REFERENCE instance. Ordering puts ACTIVE
		// problems first, so an active one wins over a frozen one.
		request.setQuery("match (problem:instance)-[:" + Neo4JReqConstant.core("Near") + "]-(reference:REFERENCE:instance { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(referenceId, collaborationName, knowledgeSpaceName).replace("'", "\\'")
				+ "' }) where problem:ACTIVE or problem:FREEZE return problem order by case when problem:ACTIVE then 0 else 1 end limit 1");
		request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse response = core.query(request);
		// Returns the first node of the single result, or null when the response or its model is
		// absent or empty.
		if (response != null && response.getSingle() != null && response.getSingle().getGenericModel() != null && !response.getSingle().getGenericModel().getNode().isEmpty()) {
			return response.getSingle().getGenericModel().getNode().get(0);
		}
		return null;
	}

	/**
	 * One actuality a rule will raise, with the ids used to key it at runtime, to look up its
	 * probabilities and to link it Near its origin.
	 */
	private static final class ResolvedProblem {
		private final GJaxbNode problem;
		/**
		 * Key into the probability and ladder maps; for a new actuality it also becomes the
		 * reference node id of the model node.
		 */
		private final String referenceId;
		/**
		 * Target of the Near relation, or null when no Near relation is wanted.
		 */
		private final String nearReferenceId;
		/**
		 * True when the rule updates this existing problem in place under the FIXED strategy.
		 */
		private final boolean existing;

		private ResolvedProblem(GJaxbNode problem, String referenceId, String nearReferenceId, boolean existing) {
			this.problem = problem;
			this.referenceId = referenceId;
			this.nearReferenceId = nearReferenceId;
			this.existing = existing;
		}
	}

	/**
	 * Activation always publishes. A deactivation phase exists only when a trigger is given, which
	 * the media, others and keywords builders never do.
	 */
	private static GJaxbCepLifecycleDefinitionType createLifecycle(String activationId, String activationName, GJaxbCepTriggerDefinitionType activationTrigger, String deactivationId, String deactivationName,
			GJaxbCepTriggerDefinitionType deactivationTrigger, String groupBy) {
		GJaxbCepLifecycleDefinitionType lifecycle = new GJaxbCepLifecycleDefinitionType();
		lifecycle.setActivation(createPhase(activationId, activationName, "PUBLISH", activationTrigger, groupBy));
		if (deactivationTrigger != null) {
			lifecycle.setDeactivation(createPhase(deactivationId, deactivationName, "UNPUBLISH", deactivationTrigger, groupBy));
		}
		return lifecycle;
	}

	/**
	 * Both phases share the same group-by field, so activation and deactivation correlate events
	 * of one sensor.
	 */
	private static GJaxbCepLifecyclePhaseDefinitionType createPhase(String id, String name, String mode, GJaxbCepTriggerDefinitionType trigger, String groupBy) {
		GJaxbCepLifecyclePhaseDefinitionType phase = new GJaxbCepLifecyclePhaseDefinitionType();
		phase.setId(id);
		phase.setName(name);
		phase.setMode(mode);
		phase.setTrigger(trigger);
		phase.setGroupBy(groupBy);
		return phase;
	}

	private static GJaxbCepTriggerDefinitionType expressionTrigger(String expression) {
		GJaxbCepTriggerDefinitionType trigger = new GJaxbCepTriggerDefinitionType();
		trigger.setType(GJaxbCepTriggerType.EXPRESSION_TRANSITION);
		trigger.setExpression(expression);
		return trigger;
	}

	/**
	 * below is true for a MAX threshold: the value must stay below releaseValue for the given
	 * hours before the actuality is removed.
	 */
	private record Release(boolean below, float releaseValue, float hours) {
		GJaxbCepTriggerDefinitionType trigger() {
			GJaxbCepTriggerDefinitionType trigger = new GJaxbCepTriggerDefinitionType();
			trigger.setType(GJaxbCepTriggerType.SUSTAINED_THRESHOLD);
			trigger.setField("data__quantitative__value");
			trigger.setCorrelationField("sensorId");
			// A MAX threshold is released when the value stays below the release
			// value, a MIN one when it stays above
			if (below) {
				trigger.setStaysBelowValue(releaseValue);
			} else {
				trigger.setStaysAboveValue(releaseValue);
			}
			// Hours become milliseconds by 3,600,000, so 1.5 h gives 5,400,000 ms; the cast
			// truncates any fraction of a millisecond.
			trigger.setDurationMillis((long) (hours * 3_600_000f));
			return trigger;
		}
	}

	// The release of a threshold, carried by the row of the thresholds of the
	// sensor matching (type, value and referenced events); null when absent or
	// not set: the actuality is then removed as soon as the value leaves the
	// threshold (no release window)
	private static Release release(GJaxbNode sensor_node, GJaxbThreshold threshold) {
		// Rows without a type, as used by the others and keywords builders, never have a release.
		if (threshold.getType() == null) {
			return null;
		}
		// The raw "thresholds" property is parsed again here as a JSON array of rows,
		// independently of ThresholdUtil.
		GJaxbProperty thresholdsProperty = GenericModelHelper.findProperty("thresholds", sensor_node.getProperty());
		if (thresholdsProperty == null || thresholdsProperty.getValue() == null || thresholdsProperty.getValue().isBlank()) {
			return null;
		}
		boolean below = (threshold.getType() == GJaxbThresholdType.MAX);
		// The first row matching type, value and referenced ids decides the result; later rows are
		// not examined.
		for (List<GJaxbProperty> row : GenericModelHelper.convertJSONArrayToTable(new JSONArray(thresholdsProperty.getValue()))) {
			GJaxbProperty typeProperty = GenericModelHelper.findProperty("type", row);
			GJaxbProperty valueProperty = GenericModelHelper.findProperty("value", row);
			// Rows missing a type or value column, or whose type text differs from the threshold
			// type's value, are skipped.
			if (typeProperty == null || valueProperty == null || !threshold.getType().value().equals(typeProperty.getValue())) {
				continue;
			}
			try {
				// The row value "30" parses to 30.0 and matches a threshold of 30.0. The
				// referenced ids are compared as sorted sets, so their order in the row does not
				// matter.
				if (Float.parseFloat(valueProperty.getValue()) != threshold.getValue() || !referencedIds(row).equals(referencedIds(threshold))) {
					continue;
				}
				// The column is chosen by direction: "released below" for MAX and "released above"
				// for MIN.
				GJaxbProperty releaseProperty = GenericModelHelper.findProperty(below ? RELEASED_BELOW : RELEASED_ABOVE, row);
				GJaxbProperty hoursProperty = GenericModelHelper.findProperty(RELEASED_AFTER_HOURS, row);
				// A missing or blank release value or duration, or a duration of zero or less,
				// means no release for this threshold.
				if (releaseProperty == null || releaseProperty.getValue() == null || releaseProperty.getValue().isBlank() || hoursProperty == null || hoursProperty.getValue() == null
						|| hoursProperty.getValue().isBlank() || Float.parseFloat(hoursProperty.getValue()) <= 0) {
					return null;
				}
				return new Release(below, Float.parseFloat(releaseProperty.getValue()), Float.parseFloat(hoursProperty.getValue()));
			} catch (NumberFormatException e) {
				// An unparsable number in the matching row, or in the value of any row examined,
				// ends the search with no release instead of trying later rows.
				LOG.warn("Release of the threshold {} {} of the sensor {} not readable: {}", threshold.getType(), threshold.getValue(), sensor_node.getId(), e.getMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the row's "referenced events" column as a nested JSON table and collects each "id"; a
	 * missing or blank column gives an empty set.
	 */
	private static Set<String> referencedIds(List<GJaxbProperty> row) {
		Set<String> ids = new TreeSet<>();
		GJaxbProperty referencedProperty = GenericModelHelper.findProperty("referenced events", row);
		if (referencedProperty != null && referencedProperty.getValue() != null && !referencedProperty.getValue().isBlank()) {
			for (List<GJaxbProperty> referenced : GenericModelHelper.convertJSONArrayToTable(new JSONArray(referencedProperty.getValue()))) {
				GJaxbProperty referencedId = GenericModelHelper.findProperty("id", referenced);
				if (referencedId != null && referencedId.getValue() != null) {
					ids.add(referencedId.getValue());
				}
			}
		}
		return ids;
	}

	/**
	 * Ids of the threshold's referenced problems in a sorted set, so they compare equal to the
	 * row's set whatever their order.
	 */
	private static Set<String> referencedIds(GJaxbThreshold threshold) {
		Set<String> ids = new TreeSet<>();
		if (threshold.getReferencedProblems() != null) {
			for (GJaxbNode referencedProblem : threshold.getReferencedProblems().getNode()) {
				ids.add(referencedProblem.getId());
			}
		}
		return ids;
	}

	/**
	 * Fires on a crossing of the quantitative value for one sensorId: above the value when asked,
	 * below it otherwise.
	 */
	private static GJaxbCepTriggerDefinitionType thresholdTrigger(boolean above, float value) {
		GJaxbCepTriggerDefinitionType trigger = new GJaxbCepTriggerDefinitionType();
		trigger.setType(GJaxbCepTriggerType.THRESHOLD_TRANSITION);
		trigger.setField("data__quantitative__value");
		trigger.setCorrelationField("sensorId");
		if (above) {
			trigger.setCrossesAboveValue(value);
		} else {
			trigger.setCrossesBelowValue(value);
		}
		return trigger;
	}

	/**
	 * Declares the others stream attributes. The last two are the knowledge value itself and its
	 * node or edge sub-field.
	 */
	private static void addOthersStreamAttributes(GJaxbCepSourceDefinitionType source, String knowledgeEventType) {
		addStreamAttribute(source, "eventId", "string");
		addStreamAttribute(source, "sensorId", "string");
		addStreamAttribute(source, "sensorType", "string");
		addStreamAttribute(source, "sensorNature__dedicatedNature", "string");
		addStreamAttribute(source, "date", "string");
		addStreamAttribute(source, "position__point__latitude", "float");
		addStreamAttribute(source, "position__point__longitude", "float");
		addStreamAttribute(source, "position__point__altitude", "float");
		addStreamAttribute(source, "position__point__markerIcon", "string");
		String knowledgeValueName = "data__others__knowledge__value__" + knowledgeEventType;
		addStreamAttribute(source, knowledgeValueName, "object");
		// "addEdgeEvent" gives "data__others__knowledge__value__addEdgeEvent__edge", and
		// "addNodeEvent" gives its "__node" counterpart.
		addStreamAttribute(source, knowledgeValueName + "__" + (knowledgeEventType.toLowerCase().contains("edge") ? "edge" : "node"), "object");
	}

	private static void addStreamAttribute(GJaxbCepSourceDefinitionType source, String name, String type) {
		GJaxbCepStreamAttributeType attribute = new GJaxbCepStreamAttributeType();
		attribute.setName(name);
		attribute.setType(type);
		source.getAttribute().add(attribute);
	}

	private static String sensorNature(GJaxbNode sensor_node) {
		return GenericModelHelper.findProperty("nature", sensor_node.getProperty(), true).getValue();
	}

	/**
	 * Runtime key "_rule_R2" on sensor s1 gives "Add rule for s1 - R2"; the " - R2" part comes
	 * from ruleUuid.
	 */
	private static String phaseRuleId(String phase, GJaxbNode sensor_node, String runtimeRuleKey) {
		return phase + " rule for " + sensor_node.getId() + " - " + ruleUuid(runtimeRuleKey);
	}

	private static String ruleUuid(String runtimeRuleKey) {
		// Keys not starting with "_rule_" are returned unchanged.
		return runtimeRuleKey.startsWith("_rule_") ? runtimeRuleKey.substring("_rule_".length()) : runtimeRuleKey;
	}

	/**
	 * Builds the name published for an actuality. A suffix already present is not appended twice,
	 * so a name kept across regenerations stays stable.
	 */
	private static String contextualActualityName(GJaxbNode actuality, GJaxbNode fixedOnto) {
		String name = GenericModelHelper.getName(actuality);
		if (fixedOnto != null && fixedOnto.getType() != null) {
			// A fixed-onto node typed as collab Good gives " on ", any other type " at "; "Fire
			// detected" on good "Warehouse" becomes "Fire detected on Warehouse".
			String fixedOntoType = fixedOnto.getType().equals(GenericModelHelper.collab("Good")) ? " on " : " at ";
			String suffix = fixedOntoType + GenericModelHelper.getName(fixedOnto);
			if (name != null && name.endsWith(suffix)) {
				return name;
			}
			return name + suffix;
		}
		return name;
	}

	/**
	 * Compares the nature with the enum constant names ignoring case; natures without a specific
	 * name get "Alert detected".
	 */
	private static String defaultDedicatedActualityName(String nature) {
		if (GJaxbSensorNatureDedicatedType.SMOKE.name().equalsIgnoreCase(nature)) {
			return "Fire detected";
		} else if (GJaxbSensorNatureDedicatedType.INTRUSION_ALARM.name().equalsIgnoreCase(nature)) {
			return "Intrusion detected";
		}
		return "Alert detected";
	}

	/**
	 * Same scheme for media natures: picture, video or sound, otherwise "Alert detected".
	 */
	private static String defaultMediaActualityName(String nature) {
		if (GJaxbSensorNatureMediaType.PICTURE.name().equalsIgnoreCase(nature)) {
			return "Picture detected";
		} else if (GJaxbSensorNatureMediaType.VIDEO.name().equalsIgnoreCase(nature)) {
			return "Video detected";
		} else if (GJaxbSensorNatureMediaType.SOUND.name().equalsIgnoreCase(nature)) {
			return "Sound detected";
		}
		return "Alert detected";
	}

	/**
	 * Any threshold type other than MAX, including MIN, picks the low-side wording; unknown
	 * natures get "Alert detected".
	 */
	private static String defaultQuantitativeActualityName(String nature, GJaxbThresholdType thresholdType) {
		boolean maxThreshold = thresholdType == GJaxbThresholdType.MAX;
		if (GJaxbSensorNatureQuantitativeType.WATER_LEVEL.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "Flooding detected" : "Aridity detected";
		} else if (GJaxbSensorNatureQuantitativeType.THERMAL.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "High Level Temperature detected" : "Low Level Temperature detected";
		} else if (GJaxbSensorNatureQuantitativeType.HUMIDITY.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "High Level Humidity detected" : "Low Level Humidity detected";
		} else if (GJaxbSensorNatureQuantitativeType.PRESSURE.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "High Level Pressure detected" : "Low Level Pressure detected";
		} else if (GJaxbSensorNatureQuantitativeType.RADIATION.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "High Level Radiation detected" : "Low Level Radiation detected";
		} else if (GJaxbSensorNatureQuantitativeType.TOXIC_GAS.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "High Level Toxic Gas detected" : "Low Level Toxic Gas detected";
		} else if (GJaxbSensorNatureQuantitativeType.EXPLOSIVE_GAS.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "High Level Explosive Gas detected" : "Low Level Explosive Gas detected";
		} else if (GJaxbSensorNatureQuantitativeType.CARDIAC_RYTHM.name().equalsIgnoreCase(nature)) {
			return maxThreshold ? "Tachycardia detected" : "Bradycardia detected";
		}
		return "Alert detected";
	}

	private static String knowledgeEventType(GJaxbNode sensor_node) {
		// Searches the raw thresholds text, not parsed rows; the first name in the listed order
		// that occurs wins, so text holding both addNodeEvent and removeEdgeEvent gives
		// addNodeEvent.
		String thresholdString = GenericModelHelper.findProperty("thresholds", sensor_node.getProperty(), true).getValue();
		for (String eventType : List.of("addNodeEvent", "updateNodeEvent", "removeNodeEvent", "addEdgeEvent", "updateEdgeEvent", "removeEdgeEvent")) {
			if (thresholdString.contains(eventType)) {
				return eventType;
			}
		}
		throw new IllegalArgumentException("No supported knowledge event in sensor " + sensor_node.getId());
	}

	private GJaxbInterpretationConfigs createMLRulesForSocialSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbInterpretationConfigs interpretationConfigs = new GJaxbInterpretationConfigs();
		String type = GenericModelHelper.findProperty("type", sensor_node.getProperty(), true).getValue();
		String nature = GenericModelHelper.findProperty("nature", sensor_node.getProperty(), true).getValue();

		// Est ce que le capteur observe des messages des reseaux sociaux
		GJaxbSensorNatureSocialType socialNature = socialNature(nature);
		// Only the messaging nature is handled. Other natures throw a plain Exception, which,
		// unlike IllegalArgumentException, is not absorbed during project loading.
		if (GJaxbSensorNatureSocialType.MESSAGING.equals(socialNature)) {
			// Add Rule
			String ruleName = generatedSensorRuleName(sensor_node, 1);
			// One ML config with the same id pattern as the CEP rules ("Rule for <sensor id> R1"),
			// so undeployGeneratedRules finds it on the next update.
			GJaxbInterpretationConfig addOrRemovePubRule = createMLRuleAddOrRemoveActualityForMessagingSensor(sensor_node, collaborationName, knowledgeSpaceName, generatedSensorRuleId(sensor_node, 1), ruleName,
					type, nature, "publish");
			interpretationConfigs.getInterpretationConfig().add(addOrRemovePubRule);

			return interpretationConfigs;
		} else {
			throw new Exception("Not implemented !!!");
		}
	}

	/**
	 * Every generated id contains "Rule for <sensor id> ", the marker undeployGeneratedRules
	 * searches for.
	 */
	private static String generatedSensorRuleId(GJaxbNode sensor_node, int index) {
		return "Rule for " + sensor_node.getId() + " R" + index;
	}

	private static String generatedSensorRuntimeRuleKey(int index) {
		return "_rule_R" + index;
	}

	private static String generatedSensorRuleName(GJaxbNode sensor_node, int index) {
		return GenericModelHelper.getName(sensor_node) + " R" + index;
	}

	private GJaxbSensorNatureSocialType socialNature(String nature) {
		// Trims, turns spaces into underscores and upper-cases, so "messaging" becomes MESSAGING;
		// an unknown nature makes valueOf throw IllegalArgumentException.
		return GJaxbSensorNatureSocialType.valueOf(nature.trim().replace(' ', '_').toUpperCase(Locale.ROOT));
	}

	/**
	 * Combines the common rule settings with an ML config that activates its required
	 * subscriptions and plugs its module onto the named predict engine.
	 */
	private GJaxbInterpretationConfig createMLRuleAddOrRemoveActualityForMessagingSensor(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName, String ruleId, String name,
			String type, String nature, String publishMode) throws Exception {
		GJaxbInterpretationConfig interpretationConfig = new GJaxbInterpretationConfig();
		// publishMode "publish" names the event element "publishModelEvent" and the topic
		// "publishModelTopic".
		setCommonInformationOnRule(collaborationName, knowledgeSpaceName, ruleId, name, interpretationConfig, sensor_node, publishMode, type, nature);
		interpretationConfig.setMlConfig(new GJaxbMlConfig());
		interpretationConfig.getMlConfig().setActivateRequiredSubscriptions(true);
		interpretationConfig.getMlConfig().setModule(new GJaxbMlConfig.Module());
		interpretationConfig.getMlConfig().getModule().setPluggedOn("ChatGPTPredictEngine");
		return interpretationConfig;
	}

	private GJaxbNode findSimilarityActualityId(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName, String referenceId) throws Exception {
		GenericModelHelper.findProperty("type", sensor_node.getProperty(), true).getValue();
		GenericModelHelper.findProperty("nature", sensor_node.getProperty(), true).getValue();
		GJaxbNode actuality = null;
		// Try to get actualities
		GJaxbGetNode getReq = new GJaxbGetNode();
		getReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		getReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		getReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		getReq.setId(referenceId);
		// The returned node is whatever the core answers for this id; a null node makes
		// resolveProblems reject the reference.
		GJaxbGetNodeResponse getResp = core.getNode(getReq);
		actuality = getResp.getNode();
		return actuality;
	}

	// Does this sensor model declare a "fixed onto" to a node ?
	private static boolean declaresFixedOnto(GJaxbNode sensor_node) {
		// True only when at least one broken edge has the collab Fixed_Onto type.
		if (sensor_node.getBrokenEdges() == null) {
			return false;
		}
		List<GJaxbNode.BrokenEdges.BrokenEdge> fixedOntoEdges = GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.collab("Fixed_Onto"), sensor_node.getBrokenEdges().getBrokenEdge());
		return fixedOntoEdges != null && !fixedOntoEdges.isEmpty();
	}

	// The node (e.g. a good) onto which the sensor is fixed: by its broken
	// "fixed onto" relations if declared (resolved in the knowledge space),
	// else by the ACTIVE node its instance is fixed onto; null when none is
	// found.
	private GJaxbNode findFixedOnto(GJaxbNode sensor_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Le capteur est fixé sur quoi ?
		List<GJaxbNode.BrokenEdges.BrokenEdge> bEdges = null;
		// Broken edges are tried first, and only the first Fixed_Onto edge's target is looked up.
		if (sensor_node.getBrokenEdges() != null) {
			bEdges = GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.collab("Fixed_Onto"), sensor_node.getBrokenEdges().getBrokenEdge());
			if (bEdges != null && !bEdges.isEmpty()) {
				GJaxbGetNode req = new GJaxbGetNode();
				req.setId(bEdges.get(0).getTargetId());
				req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				GJaxbGetNodeResponse resp = core.getNode(req);
				// When the target is not found, the method falls through to the graph query
				// instead of returning null.
				if (resp.getNode() != null) {
					return resp.getNode();
				}
			}
		}

		// Otherwise, the ACTIVE node the sensor instance is fixed onto
		GJaxbQuery req = new GJaxbQuery();
		// Follows a single Fixed_Onto hop from the sensor instance and keeps only ACTIVE targets.
		req.setQuery("match (s:instance { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(sensor_node.getId(), collaborationName, knowledgeSpaceName).replace("'", "\\'") + "' })-[:"
				+ Neo4JReqConstant.collab("Fixed_Onto") + "]->(a:ACTIVE) return distinct a");
		req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		GJaxbQueryResponse resp = core.query(req);
		// With several ACTIVE targets, the first node of the response is used.
		if (resp != null && resp.getSingle() != null && resp.getSingle().getGenericModel() != null && !resp.getSingle().getGenericModel().getNode().isEmpty()) {
			return resp.getSingle().getGenericModel().getNode().get(0);
		}
		return null;
	}

	private void setCommonInformationOnRule(String collaborationName, String knowledgeSpaceName, String ruleId, String name, GJaxbInterpretationConfig rule, GJaxbNode sensor_node, String publishMode,
			String type, String nature) throws Exception {
		rule.setId(ruleId);
		rule.setName(name);
		rule.setCepRule(new GJaxbCepRule());
		// The stream definition is taken from the sensor type; a type without a definition leaves
		// it null.
		rule.getCepRule().setStreamDefinition(getDefinitionByType(type, nature, sensor_node));
		GJaxbEventAction eventAction = new GJaxbEventAction();
		eventAction.setEventElementName(new QName("http://www.gind.belmerix.fr/EventType", publishMode + "ModelEvent", "ev"));
		eventAction.setSchemaDefinition(new GJaxbSchemaDefinition());
		eventAction.getSchemaDefinition().setUrl("classpath://schema/EventType.xsd");
		eventAction.setTopic(new QName("http://www.gind.belmerix.fr/EventType", publishMode + "ModelTopic", "ev"));
		rule.getEventAction().add(eventAction);
		rule.setContext(new GJaxbContext());
		rule.getContext().setDataSourcesConcerned(new GJaxbContext.DataSourcesConcerned());
		// The sensor id is the only data source of the rule.
		rule.getContext().getDataSourcesConcerned().getDataSourceId().add(sensor_node.getId());
		rule.getContext().setCollaborationName(collaborationName);
		rule.getContext().setKnowledgeSpaceName(knowledgeSpaceName);

		rule.getContext().setSubscriptionsRequired(new GJaxbSubscriptionsRequired());
		GJaxbSubscriptionRequiredType entry = new GJaxbSubscriptionRequiredType();
		// Subscribes the rule to the sensor event topic at the same broker address used when
		// compiling the CEP rules.
		entry.setTopic(new QName("http://www.mines-albi.fr/rio/SensorEvent_Topic", "SensorEvent_Topic", "set"));
		entry.setCorrespondingEvent(new QName("http://www.gind.belmerix.fr/json_connector", "sensorEvent", "jc"));
		entry.setEndpointAddressToSubscribe(((CoreGovImpl) core).getEventProducerAgentBrokerAddress());
		rule.getContext().getSubscriptionsRequired().getEntry().add(entry);
	}

	/**
	 * Returns the sensor event stream declaration for a type, matched ignoring case. Any other
	 * combination, Social included, returns null.
	 */
	public String getDefinitionByType(String type, String nature, GJaxbNode sensor_node) {
		if ("Quantitative".toLowerCase().equals(type.toLowerCase())) {
			// Quantitative events end with a float value, which the threshold triggers read from
			// data__quantitative__value.
			return "define stream sensorEvent (\r\n" + //
					"\r\n" + //
					"\t\t\teventId string, sensorId string, sensorType string, sensorNature__quantitativeNature string, date string, position__point__latitude\r\n" + //
					"\t\t\tfloat, position__point__longitude float, position__point__altitude float, position__point__markerIcon string, data__quantitative__value float\r\n" + //
					"\r\n" + //
					"\t\t\t);"; //
		} else if ("Dedicated".toLowerCase().equals(type.toLowerCase())) {
			// Dedicated events carry a bool value, which the state-transition triggers compare
			// with "false" and "true".
			return "define stream sensorEvent (\r\n" + //
					"\r\n" + //
					"\t\t\teventId string, sensorId string, sensorType string, sensorNature__dedicatedNature string, date string, position__point__latitude\r\n" + //
					"\t\t\tfloat, position__point__longitude float, position__point__altitude float, position__point__markerIcon string, data__dedicated__value bool\r\n" + //
					"\r\n" + //
					"\t\t\t);"; //
		} else if ("Media".toLowerCase().equals(type.toLowerCase())) {
			// Media events carry an object value, serialised by the mediaValue property
			// expression.
			return "define stream sensorEvent (\r\n" + //
					"\r\n" + //
					"\t\t\teventId string, sensorId string, sensorType string, sensorNature__mediaNature string, date string, position__point__latitude\r\n" + //
					"\t\t\tfloat, position__point__longitude float, position__point__altitude float, position__point__markerIcon string, data__media__value object\r\n" + //
					"\r\n" + //
					"\t\t\t);"; //
		} else if ("Others".toLowerCase().equals(type.toLowerCase()) && "Knowledge".toLowerCase().equals(nature.toLowerCase())) {
			// Picks the knowledge event type with the same search order as knowledgeEventType;
			// this stream always declares the "__node" sub-field.
			String knowledgeEventType = null;
			// Uses the lookup form that may return null; the property value must be present before
			// contains is called.
			String thresholdString = GenericModelHelper.findProperty("thresholds", sensor_node.getProperty()).getValue();
			if (thresholdString.contains("addNodeEvent")) {
				knowledgeEventType = "addNodeEvent";
			} else if (thresholdString.contains("updateNodeEvent")) {
				knowledgeEventType = "updateNodeEvent";
			} else if (thresholdString.contains("removeNodeEvent")) {
				knowledgeEventType = "removeNodeEvent";
			} else if (thresholdString.contains("addEdgeEvent")) {
				knowledgeEventType = "addEdgeEvent";
			} else if (thresholdString.contains("updateEdgeEvent")) {
				knowledgeEventType = "updateEdgeEvent";
			} else if (thresholdString.contains("removeEdgeEvent")) {
				knowledgeEventType = "removeEdgeEvent";
			}
			return "define stream sensorEvent (\r\n" + //
					"\r\n" + //
					"\t\t\teventId string, sensorId string, sensorType string, sensorNature__dedicatedNature string, date string, position__point__latitude\r\n" + //
					"\t\t\tfloat, position__point__longitude float, position__point__altitude float, position__point__markerIcon string, data__others__knowledge__value__" + knowledgeEventType
					+ " object,  data__others__knowledge__value__" + knowledgeEventType + "__node object\r\n" + //
					"\r\n" + //
					"\t\t\t);"; //
		}
		return null;
	}
}
