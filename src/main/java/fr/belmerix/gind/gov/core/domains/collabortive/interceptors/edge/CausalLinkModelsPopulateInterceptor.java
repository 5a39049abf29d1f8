/*
 * Sets default condition scripts on collaborative "Generates" and "Creates" edges and keeps
 * induced model chains in step with "Generates" edges. Before an edge is added,
 * applyDefaultCondition fills an empty condition property with one of three script constants,
 * picked by the edge type and by the meta-model kinds of both endpoints. After a "Generates" edge
 * is added or updated, chain generation in InducesModelsPopulateInterceptor runs for the edge's
 * target, using the CoreGov injected through setCoreGov. The delete hooks do nothing.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge;

import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

public class CausalLinkModelsPopulateInterceptor implements CorePopulateEdgeInterceptor {
		
	/**
	 * Property names for the condition: "Creates" edges use the triggering condition and
	 * "Generates" edges use the existence condition.
	 */
	private static final String EXISTENCE_CONDITION_PROPERTY = "existence condition";
	private static final String TRIGGERING_CONDITION_PROPERTY = "triggering condition";
	
	/**
	 * Default for "Creates" edges. When the source probability reaches 1, a frozen target is
	 * activated at the source's position and an active source is frozen with its position cleared.
	 * Otherwise an active target is frozen and loses its position.
	 */
	static final String POTENTIALITY_CREATES_ACTUALITY_CODE = ""
			+ "if($source.probability >= 1) {\n"
			+ "  if($target.isFreeze()) {\n"
			+ "    $target.active();\n"
			+ "    $target.getGeoloc().setPosition($source.getGeoloc().getPosition());\n"
			+ "  }\n"
			+ "  if($source.isActive()) {\n"
			+ "    $source.freeze();\n"
			+ "    $source.getGeoloc().setPosition(null);\n"
			+ "  }\n"
			+ "} else {\n"
			+ "  if($target.isActive()) {\n"
			+ "    $target.freeze();\n"
			+ "    $target.getGeoloc().setPosition(null);\n"
			+ "  }\n"
			+ "}\n";
	
	/**
	 * Default for "Generates" between two Actuality nodes: the target only mirrors the source's
	 * active or frozen state, and positions are left untouched.
	 */
	private static final String ACTUALITY_GENERATES_ACTUALITY_CODE = ""
			+ "if($source.isActive()) {\n"
			+ "   if($target.isFreeze()) {\n"
			+ " \t$target.active();\n"
			+ "   }\n"
			+ " } else {\n"
			+ "   if($target.isActive()) {\n"
			+ " \t$target.freeze();\n"
			+ "   }\n"
			+ " }\n";
	
	/**
	 * Default for "Generates" between two Potentiality nodes. The source probability is copied
	 * first, so the branch below tests the copied value. For example, source probability 0.4 and
	 * active gives target 0.4, and a frozen target is activated. Probability 1 freezes the target
	 * and clears its position.
	 */
	private static final String POTENTIALITY_GENERATES_POTENTIALITY_CODE = ""
			+ "if($source.probability != null) {\n"
			+ "  $target.probability = $source.probability;\n"
			+ "}\n"
			+ "if($target.probability >= 1) {\n"
			+ "  if($target.isActive()) {\n"
			+ "    $target.freeze();\n"
			+ "    $target.getGeoloc().setPosition(null);\n"
			+ "  }\n"
			+ "} else {\n"
			+ "  if($source.isActive()) {\n"
			+ "    if($target.isFreeze()) {\n"
			+ "      $target.active();\n"
			+ "    }\n"
			+ "  } else {\n"
			+ "    if($target.isActive()) {\n"
			+ "      $target.freeze();\n"
			+ "    }\n"
			+ "  }\n"
			+ "}\n";	
	
	/**
	 * Null until setCoreGov is called; it is handed as-is to induced chain generation.
	 */
	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Only this method checks isSetType; the other hooks call getType directly.
		return edge.isSetType() && (edge.getType().equals(GenericModelHelper.collab("Generates")) || edge.getType().equals(GenericModelHelper.collab("Creates")));
	}

	@Override
	public void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		applyDefaultCondition(edge);
	}

	@Override
	public void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		generateInducedRisks(edge, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		generateInducedRisks(edge, collaborationName, knowledgeSpaceName);		
	}

	/**
	 * "Creates" edges are skipped. An edge without a target passes a null id on.
	 */
	private void generateInducedRisks(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		if (edge.getType().equals(GenericModelHelper.collab("Generates"))) {
			InducesModelsPopulateInterceptor.generateModelChainsInducedBy(core, edge.getTarget() != null ? edge.getTarget().getId() : null, collaborationName, knowledgeSpaceName);
		}
	}

	@Override
	public void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
		

	}

	@Override
	public void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {

	}

	@Override
	public void setCoreGov(CoreGov core) {
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return core;
	}
	
	private void applyDefaultCondition(GJaxbEdge edge) throws Exception {
		GJaxbNode source = edge.getSource();
		GJaxbNode target = edge.getTarget();
		// Without both endpoints and their types, no default can be chosen, so the property is
		// left alone.
		if (source == null || target == null || source.getType() == null || target.getType() == null) {
			return;
		}

		boolean creates = edge.getType().equals(GenericModelHelper.collab("Creates"));
		GJaxbProperty condition = GenericModelHelper.findProperty(creates ? TRIGGERING_CONDITION_PROPERTY : EXISTENCE_CONDITION_PROPERTY, edge.getProperty(), true);
		String current = condition.getValue();
		// A non-blank value, including one set by a user, is never overwritten. A value of only
		// spaces counts as empty.
		if (current != null && !current.isBlank()) {
			return;
		}

		String desired = computeDefaultCondition(creates, source, target);
		// A null default, for mixed endpoint kinds, leaves the property as it was.
		if (desired != null) {
			condition.setValue(desired);
		}
	}

	/**
	 * "Creates" gets its script whatever the node kinds. For "Generates", the Actuality pair is
	 * tested first, so endpoints inheriting both kinds get the Actuality script.
	 */
	private String computeDefaultCondition(boolean creates, GJaxbNode source, GJaxbNode target) throws Exception {
		if (creates) {
			return POTENTIALITY_CREATES_ACTUALITY_CODE;
		}
		
		EffectiveMetaModelPluginManager metaModelManager = EffectiveMetaModelPluginManager.getInstance();
		if (metaModelManager.inherit(source, GenericModelHelper.collab("Actuality")) && metaModelManager.inherit(target, GenericModelHelper.collab("Actuality"))) {			
			return ACTUALITY_GENERATES_ACTUALITY_CODE;
		} else if (metaModelManager.inherit(source, GenericModelHelper.collab("Potentiality")) && metaModelManager.inherit(target, GenericModelHelper.collab("Potentiality"))) {
			return POTENTIALITY_GENERATES_POTENTIALITY_CODE;
		}
		return null;
	}
}
