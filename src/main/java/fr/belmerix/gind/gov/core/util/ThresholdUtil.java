/*
 * Turns the JSON "thresholds" table stored on a sensor node into threshold objects grouped by
 * type. It also builds a rule expression from a keyword list. For each row, extractThresholds
 * picks one of three forms. A row with a type and no usable keywords becomes a numeric threshold.
 * A row with keywords gets a rule built by keywordsExpression, which uses keywords to split and
 * clean the terms. Any other row takes its raw "rule" value. Every threshold also collects
 * referenced problem nodes and potentiality probabilities from nested JSON tables.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbPotentialityProbability;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbReferencedProblems;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThreshold;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class ThresholdUtil {

	public static final String KEYWORDS = "keywords";
	public static final String MESSAGE_TEXT_ATTRIBUTE = "data__social__value__message__text";

	/**
	 * Splits on comma, semicolon or newline, then cleans each term and skips empty or repeated
	 * terms, keeping first-seen order; null gives an empty list. Example: "Fire; fire,\"Smoke\""
	 * yields [fire, smoke].
	 */
	public static List<String> keywords(String keywords) {
		List<String> res = new ArrayList<>();
		if (keywords == null){
			return res;
		}
		for (String k : keywords.split("[,;\n]")) {
			// Quotes and backslashes are stripped so a term cannot break out of the quoted literal
			// it is placed in by keywordsExpression; the ROOT locale keeps lowercasing independent
			// of the default locale.
			String clean_k = k.replace("\"", "").replace("\\", "").trim().toLowerCase(Locale.ROOT);
			if (!clean_k.isEmpty() && !res.contains(clean_k)) {
				res.add(clean_k);
			}
		}
		return res;
	}

	public static String keywordsExpression(String keywords) {
		List<String> ks=keywords(keywords);
		// Returns null rather than an expression with an empty "or" group.
		if (ks.isEmpty()) {
			return null;
		}
		StringBuilder contains=new StringBuilder();
		for (String k:ks) {
			if (contains.length() > 0) {
				contains.append(" or ");
			}
			// Each keyword becomes one case-insensitive contains test on the message text, joined
			// by "or". Example: "a,b" gives two contains tests joined by " or ".
			contains.append("str:contains(str:lower(e1." + MESSAGE_TEXT_ATTRIBUTE + "), \"" + k + "\")");
		}
		return "every(e1=sensorEvent[str:equalsIgnoreCase(e1.sensorType, 'SOCIAL') and str:equalsIgnoreCase(e1.sensorNature__socialNature, 'MESSAGING') and ("+contains+")])";
	}

	public static Map<GJaxbThresholdType, List<GJaxbThreshold>> extractThresholds(GJaxbNode sensor_node) {
		Map<GJaxbThresholdType, List<GJaxbThreshold>> thresholds = new HashMap<GJaxbThresholdType, List<GJaxbThreshold>>();
		thresholds.put(GJaxbThresholdType.MAX, new ArrayList<>());
		thresholds.put(GJaxbThresholdType.MIN, new ArrayList<>());
		// The map is seeded with MAX, MIN and a null key so the lookup at the end of the loop
		// finds a list for each of these types. The null key collects rule-based thresholds, which
		// HashMap permits.
		thresholds.put(null, new ArrayList<>());
		GJaxbProperty thresholdsProp = GenericModelHelper.findProperty("thresholds", sensor_node.getProperty());
		if (thresholdsProp != null && thresholdsProp.getValue() != null && !thresholdsProp.getValue().isBlank()) {
			List<List<GJaxbProperty>> tableThresholds = GenericModelHelper.convertJSONArrayToTable(new JSONArray(thresholdsProp.getValue()));
			for (List<GJaxbProperty> rowThreshold : tableThresholds) {
				GJaxbThreshold threshold = new GJaxbThreshold();
				// Keywords take precedence. A type is used only when the keywords property is
				// absent or yields no terms.
				if ((GenericModelHelper.findProperty(KEYWORDS, rowThreshold) == null || keywords(GenericModelHelper.findProperty(KEYWORDS, rowThreshold).getValue()).isEmpty())
						&& GenericModelHelper.findProperty("type", rowThreshold) != null
						&& GenericModelHelper.findProperty("type", rowThreshold).getValue() != null) {
					threshold.setType(GJaxbThresholdType.fromValue(GenericModelHelper.findProperty("type", rowThreshold).getValue()));
					// Float.valueOf throws NumberFormatException when the value is not numeric,
					// which aborts the whole extraction.
					threshold.setValue(Float.valueOf(GenericModelHelper.findProperty("value", rowThreshold).getValue()));
				} else if (GenericModelHelper.findProperty(KEYWORDS, rowThreshold) != null) {
					threshold.setType(null);
					threshold.setRule(keywordsExpression(GenericModelHelper.findProperty(KEYWORDS, rowThreshold).getValue()));
				} else {
					threshold.setType(null);
					threshold.setRule(GenericModelHelper.findProperty("rule", rowThreshold).getValue());
				}
				// Every threshold gets a referenced-problems container, even when the row lists no
				// events.
				threshold.setReferencedProblems(new GJaxbReferencedProblems());
				GJaxbProperty referencedEventsProp = GenericModelHelper.findProperty("referenced events", rowThreshold);
				if (referencedEventsProp != null && referencedEventsProp.getValue() != null && !referencedEventsProp.getValue().isBlank()) {
					List<List<GJaxbProperty>> tableRefActs = GenericModelHelper.convertJSONArrayToTable(new JSONArray(referencedEventsProp.getValue()));
					for (List<GJaxbProperty> rowRefAct : tableRefActs) {
						GJaxbNode refInstance = new GJaxbNode();
						// Each referenced-event row becomes a bare node carrying only its id and a
						// name property.
						refInstance.setId(GenericModelHelper.findProperty("id", rowRefAct).getValue());
						GenericModelHelper.findProperty("name", refInstance.getProperty(), true).setValue(GenericModelHelper.findProperty("name", rowRefAct).getValue());
						threshold.getReferencedProblems().getNode().add(refInstance);
					}
				}
				// we add the list of potenalityProbability
				GJaxbProperty probabilitiesProp = GenericModelHelper.findProperty("potentiality probabilities", rowThreshold);
				if (probabilitiesProp != null && probabilitiesProp.getValue() != null && !probabilitiesProp.getValue().isBlank()) {
					List<List<GJaxbProperty>> probabilityRows = GenericModelHelper.convertJSONArrayToTable(new JSONArray(probabilitiesProp.getValue()));
					for (List<GJaxbProperty> probabilityRow : probabilityRows) {
						GJaxbPotentialityProbability probability = new GJaxbPotentialityProbability();
						probability.setPotentialityId(GenericModelHelper.findProperty("potentiality id", probabilityRow).getValue());
						probability.setProbability(Float.valueOf(GenericModelHelper.findProperty("probability", probabilityRow).getValue()));
						threshold.getPotentialityProbability().add(probability);
					}
				}
				// Thresholds are filed by type, and rule or keyword thresholds go under the null
				// key.
				thresholds.get(threshold.getType()).add(threshold);
			}
		}
		return thresholds;
	}


}
