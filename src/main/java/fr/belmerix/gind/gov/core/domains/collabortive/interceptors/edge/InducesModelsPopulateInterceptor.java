/*
 * Reacts to "Induces" and "Is_Susceptible_To" edges by generating graph content through the core
 * service around a frozen risk model. For an Induces edge, the target risk is loaded and, when it
 * is frozen, inherits Risk and is induced by at least one Potential, an actuality node, prevent
 * and treat objectives and their links are upserted. Then one actuality instance per exposed
 * resource and one risk instance per resource and generating asset are written, each carrying
 * procedural scripts built as strings. For a susceptibility edge coming from a Role, the chains
 * induced by its potential are rebuilt and the edge's rule is copied onto the holders' own
 * susceptibility edges. Every generated entry has a deterministic id and a SHA-256 fingerprint of
 * its watched fields, so reruns rewrite it in place and skip any entry edited since.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates, around a risk induced by a potential ("Induces"), its actuality
 * and its prevention and treatment objectives, along with risk instances for
 * every exposed resource and induction source; also propagates the
 * susceptibility rules ("Is_Susceptible_To") of roles to their holders.
 * Generated entries carry the "generated fingerprint" property; an entry whose
 * managed fields diverged from that fingerprint is left untouched.
 */
public class InducesModelsPopulateInterceptor implements CorePopulateEdgeInterceptor {

    /**
     * Name of the property holding the hex SHA-256 of an entry's watched fields as last written
     * here; isTouched compares it with the current fields, model-to-instance copies skip it, and
     * adaptClonedObjective removes it from clones.
     */
    public static final String GENERATED_FINGERPRINT = "generated fingerprint";
    /**
     * Property set on a risk instance to the id of the asset inducing it; the generated source law
     * finds the risk instance of a source by matching this property on nodes linked by Impacts.
     */
    public static final String INDUCED_SOURCE = "induced source";
    /**
     * Edge property names for the two generated scripts; both are watched through EDGE_FIELDS, so
     * editing either marks the edge as touched.
     */
    private static final String TRIGGERING_CONDITION = "triggering condition";
    private static final String SUSCEPTIBILITY_CONDITION = "susceptibility condition";
    /**
     * Read from "Generates" edges as metres: the outer radius of the danger zone and the inner
     * distance of certain contact.
     */
    private static final String DANGER_ZONE_RADIUS = "danger zone radius (m)";
    private static final String CONTACT_DISTANCE = "contact distance (m)";
    /**
     * Watched node fields, hashed in this order by fingerprintOf; reordering them changes every
     * fingerprint and would make all existing generated nodes look touched.
     */
    private static final List<String> NODE_FIELDS = List.of("name", "consumes");
    private static final List<String> EDGE_FIELDS = List.of(TRIGGERING_CONDITION, SUSCEPTIBILITY_CONDITION);
    /**
     * Layout step in modelling coordinates; modelingNextTo multiplies them by a column and a row
     * index relative to the risk.
     */
    private static final float OFFSET_X = 250.0f;
    private static final float OFFSET_Y = 150.0f;
    /**
     * Only used to log lookups that failed in getNode.
     */
    private static Logger LOG = LoggerFactory.getLogger(InducesModelsPopulateInterceptor.class);

    /**
     * Given by setCoreGov and passed to the static methods by the edge hooks; the hooks
     * dereference it, so it must be set before any edge event.
     */
    private CoreGov core = null;

    /**
     * Look-ahead window in seconds: a resource expected to reach the danger within it gets an
     * anticipated probability.
     */
    private static final float ANTICIPATION = 120.0f;
    /**
     * Script used when the feared state is reached: it activates a frozen target and moves it to
     * the source's position, then freezes an active source and clears its position, so the risk
     * hands over to its actuality.
     */
    private static final String FEARED_STATE_REACHED_CODE = "if($target.isFreeze()) {\n  $target.active();\n  $target.getGeoloc().setPosition($source.getGeoloc().getPosition());\n}\nif($source.isActive()) {\n  $source.freeze();\n  $source.getGeoloc().setPosition(null);\n}\n";

    @Override
    public boolean isConcernedBy(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Edges without a type are ignored; types are compared as qualified names, so the
        // namespace must match as well.
        return edge.isSetType() && (edge.getType().equals(GenericModelHelper.collab("Induces"))
                || edge.getType().equals(GenericModelHelper.collab("Is_Susceptible_To")));
    }

    @Override
    public void actionBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Nothing to do before the edge is added.
    }

    @Override
    public void actionAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Susceptibility edges are handled by id: roleSusceptibilityChanged reads the stored edge
        // again rather than using the event payload.
        if (edge.getType().equals(GenericModelHelper.collab("Is_Susceptible_To"))) {
            roleSusceptibilityChanged(core, edge.getId(), collaborationName, knowledgeSpaceName);
            return;
        }
        // For Induces the risk is the edge target; a null risk id makes generateModelChain return
        // without writing.
        generateModelChain(core, riskId(edge, collaborationName, knowledgeSpaceName), collaborationName, knowledgeSpaceName);
    }

    @Override
    public void actionAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Same routing as on add; since generated ids are deterministic, an update rewrites the
        // existing entries instead of creating duplicates.
        if (edge.getType().equals(GenericModelHelper.collab("Is_Susceptible_To"))) {
            roleSusceptibilityChanged(core, edge.getId(), collaborationName, knowledgeSpaceName);
            return;
        }
        // Regenerates the whole chain of the target risk; untouched entries whose content is
        // unchanged are not written again.
        generateModelChain(core, riskId(edge, collaborationName, knowledgeSpaceName), collaborationName, knowledgeSpaceName);
    }

    /**
     * Deletion needs no preparation here.
     */
    @Override
    public void actionBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
    }

    /**
     * Generated entries stay in place when the edge is removed.
     */
    @Override
    public void actionAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpace) throws Exception {
        // Nothing to cascade automatically.
    }

    @Override
    public void setCoreGov(CoreGov core) {
        // Shared by all hook calls on this instance.
        this.core = core;
    }

    @Override
    public CoreGov getCoreGov() {
        return core;
    }

    // -------------------------------------------------------------- the rule

    private String riskId(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Uses the target carried by the event when present, which avoids a read from the store.
        if (edge.getTarget() != null && edge.getTarget().getId() != null) {
            return edge.getTarget().getId();
        }
        // Without an id the stored edge cannot be read, so no risk is found.
        if (edge.getId() == null) {
            return null;
        }
        GJaxbGetEdge getE = new GJaxbGetEdge();
        getE.setId(edge.getId());
        getE.setSelectedKnowledgeSpace(knowledgeSpace(collaborationName, knowledgeSpaceName));
        // A missing edge or target in the response yields null, which the caller treats as nothing
        // to generate.
        GJaxbGetEdgeResponse resp = core.getEdge(getE);
        return resp.getEdge() != null && resp.getEdge().getTarget() != null ? resp.getEdge().getTarget().getId() : null;
    }

    /**
     * Each precondition below returns without writing anything when unmet; generated entries take
     * ids derived from riskId, e.g. risk "r1" gives "r1_actuality", "r1_prevent", "r1_treat" and
     * edges "r1_prevents", "r1_creates", "r1_treats".
     */
    public static void generateModelChain(CoreGov core, String riskId, String collaborationName, String knowledgeSpaceName) throws Exception {
        if (riskId == null) {
            return;
        }
        // One selection object is shared by every read and write of this run.
        GJaxbSelectedKnowledgeSpace selectedKN = knowledgeSpace(collaborationName, knowledgeSpaceName);
        GJaxbNode risk = getNode(core, riskId, selectedKN);
        EffectiveMetaModelPluginManager metaModel = EffectiveMetaModelPluginManager.getInstance();
        // Only a frozen risk that inherits Risk is a model to expand; an active one or a node of
        // any other concept is left alone.
        if (risk == null || !risk.getStatus().contains(GJaxbStatusType.FREEZE)
                || !metaModel.inherit(risk, GenericModelHelper.collab("Risk"))) {
            return;
        }
        // A risk with no inducing Potential has nothing to generate instances from, so even the
        // model nodes are not created.
        List<GJaxbNode> potentials = inducingPotentials(core, risk, selectedKN);
        if (potentials.isEmpty()) {
            return;
        }
        // The row tells which resources the risk is about (a concept or a role); without it, or
        // without a name to build labels from, generation stops.
        JSONObject aboutRow = aboutRow(risk);
        String event = GenericModelHelper.getName(risk);
        if (aboutRow == null || event == null || event.isBlank()) {
            return;
        }
        // The feared state may be absent; triggeringCondition then falls back on the
        // probability-based code.
        String fearedState = aboutRow.optString("expectedState", null);
        // The first consumed node inheriting Role, or null; it switches resources from concept
        // instances to role holders.
        String roleId = roleId(core, risk, selectedKN);
        // The consequences of the risk rise only upon the feared state.
        GJaxbNode actuality = upsertNode(core, risk, riskId + "_actuality", GenericModelHelper.collab("Actuality"),
                event, objectiveConsumes(aboutRow, fearedState), 1, 0, selectedKN);
        // Positions are column and row offsets from the risk: with the risk at (100, 200),
        // actuality (1, 0) lands at (350, 200), prevent (0, -1) at (100, 50) and treat (1, -1) at
        // (350, 50).
        GJaxbNode prevent = upsertNode(core, risk, riskId + "_prevent", GenericModelHelper.collab("Objective"),
                "Prevent: " + event, objectiveConsumes(aboutRow, null), 0, -1, selectedKN);
        // The treatment aims at the default state found by defaultStateOf; when none is found the
        // row carries no expected state.
        GJaxbNode treat = upsertNode(core, risk, riskId + "_treat", GenericModelHelper.collab("Objective"),
                "Treat: " + event, objectiveConsumes(aboutRow, defaultStateOf(core, aboutRow, roleId, selectedKN)), 1, -1, selectedKN);
        // Prevent points at the risk, the risk creates the actuality under the feared-state
        // condition, and treat points at the actuality.
        upsertEdge(core, riskId + "_prevents", GenericModelHelper.collab("Prevents"), prevent, risk, null, null, selectedKN);
        upsertEdge(core, riskId + "_creates", GenericModelHelper.collab("Creates"), risk, actuality,
                TRIGGERING_CONDITION, triggeringCondition(fearedState), selectedKN);
        upsertEdge(core, riskId + "_treats", GenericModelHelper.collab("Treats"), treat, actuality, null, null, selectedKN);
        // The objectives consume the role only when the risk is about a role.
        if (roleId != null) {
            // A role that cannot be read comes back as null, and upsertEdge then writes nothing.
            GJaxbNode role = getNode(core, roleId, selectedKN);
            upsertEdge(core, riskId + "_prevent_consumes", GenericModelHelper.collab("Consumes"), prevent, role, null, null, selectedKN);
            upsertEdge(core, riskId + "_treat_consumes", GenericModelHelper.collab("Consumes"), treat, role, null, null, selectedKN);
        }
        // One risk instance per exposed resource at every induction source.
        generateRiskInstances(core, risk, actuality, prevent, treat, event, aboutRow, roleId, potentials, selectedKN);
    }

    /**
     * Regenerates the model chain of every risk induced by the given potential
     * (by any potential when no id is given).
     */
    public static void generateModelChainsInducedBy(CoreGov core, String potentialId, String collaborationName,
            String knowledgeSpaceName) throws Exception {
        // Risks are found by a Cypher query over instance nodes; each is then checked again by
        // generateModelChain, so non-frozen or non-Risk targets are skipped there.
        GJaxbSelectedKnowledgeSpace selectedKN = knowledgeSpace(collaborationName, knowledgeSpaceName);
        // Without a potential id, every instance inducing something is taken, i.e. all induced
        // risks are regenerated.
        String from = potentialId == null ? "(p:instance)"
                : "(p:instance { modelNodeId: '" + modelNodeId(potentialId, selectedKN) + "' })";
        // Distinct results avoid regenerating a risk twice when the same potential reaches it by
        // several edges.
        for (GJaxbNode risk : query(core, "match " + from + "-[:" + Neo4JReqConstant.collab("Induces") + "]->(r:instance) return distinct r",
                selectedKN)) {
            generateModelChain(core, risk.getId(), collaborationName, knowledgeSpaceName);
        }
    }

    private static List<GJaxbNode> inducingPotentials(CoreGov core, GJaxbNode risk, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Inducers that do not inherit Potential are dropped, so a risk induced only by other
        // nodes yields an empty list.
        List<GJaxbNode> potentials = new ArrayList<>();
        for (GJaxbNode source : query(core, "match (p:instance)-[:" + Neo4JReqConstant.collab("Induces") + "]->(r:instance { modelNodeId: '"
                + modelNodeId(risk.getId(), selectedKN) + "' }) return distinct p", selectedKN)) {
            // The metamodel check is made on each node returned by the query.
            if (EffectiveMetaModelPluginManager.getInstance().inherit(source, GenericModelHelper.collab("Potential"))) {
                potentials.add(source);
            }
        }
        return potentials;
    }

    /** An asset generating the potential, with the danger zone radius and contact distance of its generation link. */
    record Source(GJaxbNode asset, float radius, float contact) {
    }

    /**
     * For every potential and exposed resource, generates one actuality
     * instance and one risk instance per source other than the resource
     * itself, with their prevention and treatment objectives; without a role,
     * also the susceptibility law of the resource towards the potential.
     */
    private static void generateRiskInstances(CoreGov core, GJaxbNode risk, GJaxbNode actuality, GJaxbNode prevent,
            GJaxbNode treat, String event, JSONObject aboutRow, String roleId, List<GJaxbNode> potentials,
            GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Exposed resources are the non-frozen holders of the role when there is one, else the
        // non-frozen instances of the concept of the row.
        List<GJaxbNode> resources = roleId != null ? holdersOf(core, roleId, selectedKN)
                : instancesOf(core, aboutRow, selectedKN);
        // The feared state becomes the expected state of each instance row and drives the
        // triggering condition.
        String fearedState = aboutRow.optString("expectedState", null);
        for (GJaxbNode potential : potentials) {
            // Sources are read once per potential and shared by all its resources.
            List<Source> sources = sourcesOf(core, potential, selectedKN);
            if (roleId != null) {
                // With a role, the susceptibility rule is kept on the role and then copied to
                // holders, instead of being written per resource below.
                generateRoleSusceptibility(core, potential, roleId, sources, selectedKN);
            }
            for (GJaxbNode resource : resources) {
                // The script binds the resource to $source and the danger to $target, matching the
                // direction of the resource-to-potential susceptibility edge written below.
                StringBuilder condition = new StringBuilder("Node resource = $source;\nNode danger = $target;\n");
                // One instance row per resource, reused for its actuality and all its risk
                // instances.
                String consumes = instanceConsumes(resource, fearedState);
                GJaxbNode actualityInstance = null;
                // Counts the sources kept for this resource and numbers their script variables,
                // e.g. sources A, the resource itself, then B give risk1/source1 for A and
                // risk2/source2 for B.
                int index = 0;
                for (Source source : sources) {
                    // Compared by id, so a resource that generates the potential is not exposed to
                    // itself.
                    if (source.asset().getId().equals(resource.getId())) {
                        continue; // a resource is no source of danger to itself
                    }
                    index++;
                    // Created lazily, so a resource whose only source is itself gets no actuality
                    // instance, risk instance or susceptibility edge.
                    if (actualityInstance == null && actuality != null) {
                        // One actuality per exposed resource, shared by the risk instances of all its sources.
                        String actualityId = actuality.getId() + "__" + resource.getId();
                        // Id example: model actuality "r1_actuality" and resource "n5" give
                        // "r1_actuality__n5"; the instance is placed at the resource's position.
                        actualityInstance = upsertInstance(core, actuality, actualityId,
                                event + ": " + GenericModelHelper.getName(resource), consumes, null, positionOf(resource), selectedKN);
                        // Near ties the instance to its model node.
                        upsertEdge(core, actualityId + "_near", GenericModelHelper.core("Near"), actualityInstance, actuality, null, null, selectedKN);
                        upsertEdge(core, actualityId + "_impacts", GenericModelHelper.collab("Impacts"), actualityInstance, resource, null, null, selectedKN);
                        // The treatment objective instance targets this actuality instance and the
                        // resource, with the aimed state of the model treat objective.
                        instanceObjective(core, treat, actualityId + "_treatment", "Treat: ",
                                GenericModelHelper.collab("Treats"), actualityInstance, resource, selectedKN);
                    }
                    // One risk instance per resource and source.
                    String instanceId = risk.getId() + "__" + resource.getId() + "__" + source.asset().getId();
                    // Id example: risk "r1", resource "n5" and asset "a2" give "r1__n5__a2"; the
                    // position falls back to the asset's when the resource has none, and
                    // INDUCED_SOURCE is set to the asset id.
                    GJaxbNode instance = upsertInstance(core, risk, instanceId, event + ": " + GenericModelHelper.getName(resource)
                                    + " (" + GenericModelHelper.getName(source.asset()) + ")", consumes, source.asset().getId(),
                            positionOf(resource, source.asset()), selectedKN);
                    // Links each risk instance to its model risk and to the resource it impacts.
                    upsertEdge(core, instanceId + "_near", GenericModelHelper.core("Near"), instance, risk, null, null, selectedKN);
                    upsertEdge(core, instanceId + "_impacts", GenericModelHelper.collab("Impacts"), instance, resource, null, null, selectedKN);
                    // Creates uses the same triggering condition as the model; a null actuality
                    // instance makes upsertEdge skip it.
                    upsertEdge(core, instanceId + "_creates", GenericModelHelper.collab("Creates"), instance, actualityInstance,
                            TRIGGERING_CONDITION, triggeringCondition(fearedState), selectedKN);
                    // One prevention objective instance per risk instance.
                    instanceObjective(core, prevent, instanceId + "_prevention", "Prevent: ",
                            GenericModelHelper.collab("Prevents"), instance, resource, selectedKN);
                    // Appends this source's law with its index so that variables stay distinct in
                    // the combined script.
                    condition.append(sourceLaw(index, source));
                }
                // Written only when some source other than the resource exists and there is no
                // role; the id follows potentialId__resourceId_susceptible, the same id
                // giveRuleToHolders uses.
                if (index > 0 && roleId == null) {
                    // The susceptibility law of the watched resource towards its potential, built from its sources.
                    upsertEdge(core, potential.getId() + "__" + resource.getId() + "_susceptible",
                            GenericModelHelper.collab("Is_Susceptible_To"), resource, potential, SUSCEPTIBILITY_CONDITION,
                            condition.toString(), selectedKN);
                }
            }
        }
    }

    /**
     * Builds the susceptibility condition from the laws of the sources, the
     * source whose asset has the given id excepted.
     */
    private static String susceptibilityCondition(List<Source> sources, String resourceId) {
        // Same header and numbering as in generateRiskInstances, so for the same sources and
        // excluded id both produce the same text.
        StringBuilder condition = new StringBuilder("Node resource = $source;\nNode danger = $target;\n");
        int index = 0;
        for (Source source : sources) {
            if (!source.asset().getId().equals(resourceId)) {
                index++;
                condition.append(sourceLaw(index, source));
            }
        }
        return condition.toString();
    }

    /**
     * Keeps the susceptibility edges of the role towards the potential up to
     * date with the laws of its sources (creating one when none exists), then
     * gives the rule of the first one to the holders of the role.
     */
    private static void generateRoleSusceptibility(CoreGov core, GJaxbNode potential, String roleId,
            List<Source> sources, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // A potential with no generating asset gets no susceptibility rule.
        if (sources.isEmpty()) {
            return;
        }
        GJaxbNode role = getNode(core, roleId, selectedKN);
        if (role == null) {
            return;
        }
        // The role's id is passed as the excluded asset id.
        String condition = susceptibilityCondition(sources, roleId);
        // Existing role edges, sorted by id so the first one is stable between runs.
        List<GJaxbEdge> edges = roleSusceptibilities(core, roleId, potential.getId(), selectedKN);
        // Creates a single edge with a deterministic id when the role has none towards this
        // potential.
        if (edges.isEmpty()) {
            upsertEdge(core, potential.getId() + "__" + roleId + "_susceptible",
                    GenericModelHelper.collab("Is_Susceptible_To"), role, potential, SUSCEPTIBILITY_CONDITION,
                    condition, selectedKN);
        }
        // Rewrites every existing edge with the new condition; touched ones are skipped inside
        // upsertEdge.
        for (GJaxbEdge edge : edges) {
            upsertEdge(core, edge.getId(), GenericModelHelper.collab("Is_Susceptible_To"), role, potential,
                    SUSCEPTIBILITY_CONDITION, condition, selectedKN);
        }
        // Queried again to get the state just written; the first edge by id supplies the rule
        // given to holders.
        Iterator<GJaxbEdge> iterator = roleSusceptibilities(core, roleId, potential.getId(), selectedKN).iterator();
        if (iterator.hasNext()) {
            giveRuleToHolders(core, iterator.next(), role, potential, selectedKN);
        }
    }

    /**
     * A susceptibility edge changed: when it comes from a role, regenerates
     * the chains induced by its potential and gives the current rule of the
     * edge to the holders of the role.
     */
    static void roleSusceptibilityChanged(CoreGov core, String edgeId, String collaborationName, String knowledgeSpaceName)
            throws Exception {
        // No id means no stored edge to read.
        if (edgeId == null) {
            return;
        }
        GJaxbSelectedKnowledgeSpace selectedKN = knowledgeSpace(collaborationName, knowledgeSpaceName);
        GJaxbGetEdge getE = new GJaxbGetEdge();
        getE.setId(edgeId);
        getE.setSelectedKnowledgeSpace(selectedKN);
        // The stored edge is used, so its properties are the current ones.
        GJaxbEdge edge = core.getEdge(getE).getEdge();
        if (edge == null || edge.getSource() == null || edge.getTarget() == null) {
            return;
        }
        GJaxbNode role = getNode(core, edge.getSource().getId(), selectedKN);
        GJaxbNode potential = getNode(core, edge.getTarget().getId(), selectedKN);
        // Edges whose source is not a Role end here, including the per-holder copies written by
        // this class.
        if (role == null || potential == null
                || !EffectiveMetaModelPluginManager.getInstance().inherit(role, GenericModelHelper.collab("Role"))) {
            return;
        }
        // Regeneration may rewrite this very edge through generateRoleSusceptibility.
        generateModelChainsInducedBy(core, potential.getId(), collaborationName, knowledgeSpaceName);
        // Read again so the holders get the rule as it stands after regeneration.
        edge = core.getEdge(getE).getEdge();
        if (edge != null) {
            giveRuleToHolders(core, edge, role, potential, selectedKN);
        }
    }

    /**
     * Copies the properties of the role's rule (name and fingerprint aside) to
     * the susceptibility edge of every resource holding the role; touched
     * edges are skipped and unchanged ones are not written again.
     */
    private static void giveRuleToHolders(CoreGov core, GJaxbEdge roleEdge, GJaxbNode role, GJaxbNode potential,
            GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Only non-frozen holders receive the rule.
        for (GJaxbNode holder : holdersOf(core, role.getId(), selectedKN)) {
            // Same id as the per-resource susceptibility edge of generateRiskInstances, so both
            // paths share one entry per potential and resource.
            String id = potential.getId() + "__" + holder.getId() + "_susceptible";
            GJaxbGetEdge getE = new GJaxbGetEdge();
            getE.setId(id);
            getE.setSelectedKnowledgeSpace(selectedKN);
            GJaxbEdge edge = core.getEdge(getE).getEdge();
            // A holder edge edited by hand keeps its content.
            if (edge != null && isTouched(edge.getProperty(), EDGE_FIELDS)) {
                continue;
            }
            // Fingerprint before copying, used below to avoid a write when nothing changes.
            String before = edge == null ? null : fingerprintOf(edge.getProperty(), EDGE_FIELDS);
            // A missing holder edge is created fresh with the association mode.
            if (edge == null) {
                edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Is_Susceptible_To"));
                edge.setId(id);
                edge.setMode(GJaxbRelationModeType.ASSOCIATION);
            }
            // Copies every role property except the name and the fingerprint; missing properties
            // are created on the holder edge.
            for (GJaxbProperty property : roleEdge.getProperty()) {
                if (!property.getName().equals("name") && !property.getName().equals(GENERATED_FINGERPRINT)) {
                    GenericModelHelper.findProperty(property.getName(), edge.getProperty(), true).setValue(property.getValue());
                }
            }
            // Stamps the new content, so the copy counts as untouched at the next run.
            markGiven(edge);
            // Same watched content as before: no write.
            if (before != null && before.equals(fingerprintOf(edge.getProperty(), EDGE_FIELDS))) {
                continue;
            }
            // Endpoints are set only for edges about to be written.
            edge.setSource(holder);
            edge.setTarget(potential);
            writeEdge(core, edge, holder, potential, selectedKN);
        }
    }

    /** Records the fingerprint of the edge's current conditions. */
    public static void markGiven(GJaxbEdge edge) throws Exception {
        // Makes isTouched return false for the edge until one of its watched fields changes.
        GenericModelHelper.findProperty(GENERATED_FINGERPRINT, edge.getProperty(), true)
                .setValue(fingerprintOf(edge.getProperty(), EDGE_FIELDS));
    }

    private static List<GJaxbEdge> roleSusceptibilities(CoreGov core, String roleId, String potentialId,
            GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Role and potential ids are escaped into the Cypher literals by modelNodeId.
        GJaxbQuery req = new GJaxbQuery();
        req.setSelectedKnowledgeSpace(selectedKN);
        req.setQuery("match (r:instance { modelNodeId: '" + modelNodeId(roleId, selectedKN) + "' })-[e:"
                + Neo4JReqConstant.collab("Is_Susceptible_To") + "]->(p:instance { modelNodeId: '" + modelNodeId(potentialId, selectedKN)
                + "' }) return distinct r, e, p");
        GJaxbQueryResponse resp = core.query(req);
        // An empty response means no edge.
        if (resp.getSingle() == null || resp.getSingle().getGenericModel() == null) {
            return List.of();
        }
        // Copied into a new list before sorting, so the response list is not reordered.
        List<GJaxbEdge> edges = new ArrayList<>(resp.getSingle().getGenericModel().getEdge());
        // Deterministic order by id.
        edges.sort((a, b) -> String.valueOf(a.getId()).compareTo(String.valueOf(b.getId())));
        return edges;
    }

    /**
     * Builds the procedural susceptibility law for one generating source:
     * <p>
     * - within the danger zone, the probability is 1 up to the contact
     * distance, then falls linearly from 0.95 to 0 at the zone limit, and the
     * risk follows the resource;
     * - beyond it, when the resource reaches the danger within 120 s, the
     * probability rises linearly from 0.5 at 120 s as the time left shrinks,
     * and the risk follows the resource;
     * - otherwise an active risk is reset to 0 and frozen.
     * <p>
     * The risk is only activated while it has created no active actuality.
     */
    public static String sourceLaw(int i, GJaxbNode asset, float radius, float contact) {
        // Public entry for callers holding the parts rather than a Source.
        return sourceLaw(i, new Source(asset, radius, contact));
    }

    static String sourceLaw(int i, Source source) {
        // Every script variable is suffixed with the index, so several laws can be concatenated in
        // one script without redeclaring names.
        String risk = "risk" + i;
        String asset = "source" + i;
        String distance = "distance" + i;
        String remaining = "remaining" + i;
        String created = "created" + i;
        String seconds = "seconds" + i;
        String waited = "waited" + i;
        // Slope example: radius 10 and contact 1 give span 9 and slope 0.95 / 9, written "0.1056";
        // at distance 1 the probability is 1, at 1.5 it is 8.5 × 0.1056 ≈ 0.90, at 10 it is 0.
        // With span 0 (contact equal to radius) the slope is 0, but every distance inside the zone
        // is then at most the contact, giving 1.
        float span = source.radius() - source.contact();
        String radius = number(source.radius());
        String activation =
                "        if(" + distance + " <= " + number(source.contact()) + ") {\n"
                + "          " + risk + ".probability = 1;\n"
                + "        } else {\n"
                + "          Float " + remaining + " = " + radius + " - " + distance + ";\n"
                + "          " + risk + ".probability = " + remaining + " * "
                + number(span > 0 ? 0.95f / span : 0) + ";\n"
                + "        }\n"
                + "        " + risk + ".getGeoloc().setPosition(resource.getGeoloc().getPosition());\n"
                + "        " + risk + ".active();\n";
        // Anticipation example with 0.5 / 150 written "0.0033": 120 s left gives 0 × 0.0033 + 0.5
        // = 0.5, 60 s gives 60 × 0.0033 + 0.5 = 0.698, 0 s gives 0.896.
        String anticipation =
                "          Float " + waited + " = " + number(ANTICIPATION) + " - " + seconds + ";\n"
                + "          " + risk + ".probability = " + waited + " * " + number(0.5f / 150.0f) + " + 0.5;\n"
                + "          " + risk + ".getGeoloc().setPosition(resource.getGeoloc().getPosition());\n"
                + "          " + risk + ".active();\n";
        // The risk instance is found by its INDUCED_SOURCE value and the asset by its name through
        // Generates; double quotes are removed so the values cannot end the script's string
        // literals. The created actuality gates activation: only when none exists or it is
        // inactive.
        return "Node " + risk + " = resource <-[Impacts]- ({\"induced source\": \"" + source.asset().getId().replace("\"", "") + "\"});\n"
                + "Node " + asset + " = danger <-[Generates]- (\"" + GenericModelHelper.getName(source.asset()).replace("\"", "") + "\");\n"
                + "if(resource.getId() != null && " + risk + " != null) {\n"
                + "  Node " + created + " = " + risk + " -[Creates]-> ();\n"
                + "  if(" + asset + " != null) {\n"
                + "  if(" + asset + ".getId() != null) {\n"
                + "    Float " + distance + " = resource.distanceToNode(" + asset + ");\n"
                + "    if(danger.isActive() && " + distance + " != null && " + distance + " <= " + radius + ") {\n"
                + "      if(" + created + " == null) {\n"
                + activation
                + "      } else {\n"
                + "        if(!" + created + ".isActive()) {\n"
                + activation
                + "        }\n"
                + "      }\n"
                + "    } else {\n"
                + "      Float " + seconds + " = resource.secondsToReach(danger);\n"
                + "      if(danger.isActive() && " + seconds + " != null && " + seconds + " >= 0 && " + seconds + " <= " + number(ANTICIPATION) + ") {\n"
                + "        if(" + created + " == null) {\n"
                + anticipation
                + "        } else {\n"
                + "          if(!" + created + ".isActive()) {\n"
                + anticipation
                + "          }\n"
                + "        }\n"
                + "      } else {\n"
                + "        if(" + risk + ".isActive()) {\n"
                + "          " + risk + ".probability = 0;\n"
                + "          " + risk + ".freeze();\n"
                + "        }\n"
                + "      }\n"
                + "    }\n"
                + "  }\n"
                + "  }\n"
                + "}\n";
    }

    private static String number(float value) {
        // Locale.ROOT keeps a dot as decimal separator whatever the default locale, and four
        // decimals, e.g. 120 gives "120.0000".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * The assets generating the potential, with the danger zone radius
     * (10 m by default) and the contact distance (1 m by default) read from
     * their "Generates" edges.
     */
    private static List<Source> sourcesOf(CoreGov core, GJaxbNode potential, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Returns both the assets and their Generates edges, since radius and contact live on the
        // edge.
        GJaxbQuery req = new GJaxbQuery();
        req.setSelectedKnowledgeSpace(selectedKN);
        req.setQuery("match (a:instance)-[g:" + Neo4JReqConstant.collab("Generates") + "]->(p:instance { modelNodeId: '"
                + modelNodeId(potential.getId(), selectedKN) + "' }) return distinct a, g");
        GJaxbQueryResponse resp = core.query(req);
        List<Source> sources = new ArrayList<>();
        // An empty response gives no sources.
        if (resp.getSingle() == null || resp.getSingle().getGenericModel() == null) {
            return sources;
        }
        List<GJaxbNode> nodes = resp.getSingle().getGenericModel().getNode();
        // One Source per Generates edge, its asset looked up by source id among the returned
        // nodes; an asset with several edges appears several times.
        for (GJaxbEdge generates : resp.getSingle().getGenericModel().getEdge()) {
            GJaxbNode asset = generates.getSource() == null ? null
                    : GenericModelHelper.findNodeById(generates.getSource().getId(), nodes);
            // Only nodes inheriting Asset count as sources.
            if (asset != null && EffectiveMetaModelPluginManager.getInstance().inherit(asset, GenericModelHelper.collab("Asset"))) {
                // A missing, blank or unreadable radius is 10 m.
                float radius = floatProperty(generates, DANGER_ZONE_RADIUS, 10f);
                // A polygon asset has no contact distance.
                float contact = isPolygon(asset) ? 0f : floatProperty(generates, CONTACT_DISTANCE, 1f);
                // Contact is capped at the radius, e.g. contact 15 with radius 10 gives 10, which
                // keeps the span in sourceLaw at zero or above.
                sources.add(new Source(asset, radius, Math.min(contact, radius)));
            }
        }
        return sources;
    }

    /**
     * Missing, blank or unparsable values give the default, e.g. "abc" gives the default and "
     * 12.5 " gives 12.5.
     */
    private static float floatProperty(GJaxbEdge edge, String name, float defaultValue) {
        GJaxbProperty property = GenericModelHelper.findProperty(name, edge.getProperty());
        try {
            return property == null || property.getValue() == null || property.getValue().isBlank() ? defaultValue
                    : Float.parseFloat(property.getValue().trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static boolean isPolygon(GJaxbNode asset) {
        // True when any geolocation view holds at least one polygon.
        return asset.getGeolocation() != null && asset.getGeolocation().getItemView().stream()
                .anyMatch(iv -> iv.getMultiPolygons() != null && !iv.getMultiPolygons().getPolygon().isEmpty());
    }

    /** The instances holding the role (frozen ones excluded). */
    private static List<GJaxbNode> holdersOf(CoreGov core, String roleId, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Frozen holders are excluded by label; model nodes are thereby left out.
        return query(core, "match (n:instance)-[:" + Neo4JReqConstant.collab("Has") + "]->(r:instance { modelNodeId: '"
                + modelNodeId(roleId, selectedKN) + "' }) where not n:FREEZE return distinct n", selectedKN);
    }

    /** The non-frozen instances of the concept referenced by the consumed row. */
    private static List<GJaxbNode> instancesOf(CoreGov core, JSONObject aboutRow, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Without a concept type in the row there is nothing to look up.
        JSONObject fromConcept = aboutRow.optJSONObject("fromConcept");
        if (fromConcept == null || fromConcept.optString("conceptType", "").isBlank()) {
            return List.of();
        }
        // The concept type is parsed in the "{namespace}local" form of QName.valueOf.
        QName concept = QName.valueOf(fromConcept.getString("conceptType"));
        // The "${collab}" placeholder of the concept namespace matches any part of the namespace.
        Pattern namespace = Pattern.compile(Pattern.quote(concept.getNamespaceURI()).replace("${collab}", "\\E.*\\Q"));
        // The namespace is quoted literally, and each placeholder closes the literal, inserts ".*"
        // and reopens it, so the rest must still match exactly.
        List<GJaxbNode> instances = new ArrayList<>();
        // The label query only filters coarsely by local name, with single quotes removed; the
        // exact check against type and extended types follows.
        for (GJaxbNode node : query(core, "match (n:instance) where any(l in labels(n) where l ends with '}"
                + concept.getLocalPart().replace("'", "") + "') and not n:FREEZE return distinct n", selectedKN)) {
            // The node's own type is checked along with the concepts it extends.
            List<QName> types = new ArrayList<>(node.getExtends());
            types.add(node.getType());
            if (types.stream().anyMatch(t -> t != null && t.getLocalPart().equals(concept.getLocalPart())
                    && namespace.matcher(t.getNamespaceURI()).matches())) {
                instances.add(node);
            }
        }
        return instances;
    }

    /**
     * The first position found among the nodes' geolocations: a point, a
     * circle center, or the first point of a polygon.
     */
    private static GJaxbPointType positionOf(GJaxbNode... nodes) {
        // Nodes are tried in order, so passing (resource, asset) prefers the resource's position
        // and uses the asset's only when the resource has none.
        for (GJaxbNode node : nodes) {
            if (node.getGeolocation() != null) {
                for (GJaxbNode.Geolocation.ItemView iv : node.getGeolocation().getItemView()) {
                    GJaxbPointType at = iv.getPoint() != null ? iv.getPoint()
                            : iv.getCircle() != null ? iv.getCircle().getCenter() : null;
                    // A polygon gives the first point of its first ring.
                    if (at == null && iv.getMultiPolygons() != null && !iv.getMultiPolygons().getPolygon().isEmpty()
                            && !iv.getMultiPolygons().getPolygon().get(0).getPoint().isEmpty()) {
                        at = iv.getMultiPolygons().getPolygon().get(0).getPoint().get(0);
                    }
                    if (at != null) {
                        // A new point with the same coordinates is returned, so the generated node
                        // does not hold the source node's point object.
                        GJaxbPointType point = new GJaxbPointType();
                        point.setLatitude(at.getLatitude());
                        point.setLongitude(at.getLongitude());
                        return point;
                    }
                }
            }
        }
        // No position found leaves the generated node without a geolocation.
        return null;
    }

    private static GJaxbNode upsertInstance(CoreGov core, GJaxbNode model, String id, String name, String consumes,
            String sourceId, GJaxbPointType position, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // A failed read returns null here and leads to creation.
        GJaxbNode node = getNode(core, id, selectedKN);
        // An instance edited by hand is returned unchanged and not written.
        if (node != null && isTouched(node.getProperty(), NODE_FIELDS)) {
            return node;
        }
        if (node == null) {
            // New instances are built from the concept of the model's type.
            node = GenericModelHelper.createNodeFromMetaModel(
                    EffectiveMetaModelPluginManager.getInstance().getConceptByType(model.getType()), true);
            node.setId(id);
            // Generated instances start frozen.
            node.getStatus().clear();
            node.getStatus().add(GJaxbStatusType.FREEZE);
            // New instances inherit every model property except the fingerprint; name and consumes
            // are overwritten below.
            for (GJaxbProperty property : model.getProperty()) {
                if (!GENERATED_FINGERPRINT.equals(property.getName())) {
                    GenericModelHelper.findProperty(property.getName(), node.getProperty(), true).setValue(property.getValue());
                }
            }
        }
        // An existing position is kept; a position is only added to a node that has none.
        if ((node.getGeolocation() == null || node.getGeolocation().getItemView().isEmpty()) && position != null) {
            GJaxbNode.Geolocation.ItemView view = new GJaxbNode.Geolocation.ItemView();
            view.setPoint(position);
            node.setGeolocation(new GJaxbNode.Geolocation());
            node.getGeolocation().getItemView().add(view);
        }
        // Name and consumes are set on each run, so an untouched instance follows model changes.
        GenericModelHelper.setName(node, name);
        GenericModelHelper.findProperty("consumes", node.getProperty(), true).setValue(consumes);
        if (sourceId != null) {
            // The asset the instance is induced by.
            GenericModelHelper.findProperty(INDUCED_SOURCE, node.getProperty(), true).setValue(sourceId);
        }
        // Computed after name and consumes are final, so it records exactly what is written.
        GenericModelHelper.findProperty(GENERATED_FINGERPRINT, node.getProperty(), true)
                .setValue(fingerprintOf(node.getProperty(), NODE_FIELDS));
        // Creates or updates in one call.
        updateNode(core, node, selectedKN);
        return node;
    }

    private static void instanceObjective(CoreGov core, GJaxbNode modelObjective, String id, String prefix, QName link, GJaxbNode problem, GJaxbNode resource, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Either end missing means no objective.
        if (modelObjective == null || problem == null) {
            return;
        }
        // The objective consumes the resource itself, aiming at the state the model objective aims
        // at.
        GJaxbNode objective = upsertInstance(core, modelObjective, id, prefix + GenericModelHelper.getName(problem),
                instanceConsumes(resource, aimedStateOf(modelObjective)), null, positionOf(resource), selectedKN);
        upsertEdge(core, id + "_near", GenericModelHelper.core("Near"), objective, modelObjective, null, null, selectedKN);
        // Edge id example: id "r1__n5__a2_prevention" with link Prevents gives
        // "r1__n5__a2_prevention_prevents".
        upsertEdge(core, id + "_" + link.getLocalPart().toLowerCase(), link, objective, problem, null, null, selectedKN);
    }

    private static String aimedStateOf(GJaxbNode objective) {
        // The aimed state is the expected state of the first consumed row.
        GJaxbProperty consumes = GenericModelHelper.findProperty("consumes", objective.getProperty());
        JSONArray rows = consumes == null || consumes.getValue() == null || consumes.getValue().isBlank() ? null
                : new JSONObject(consumes.getValue()).optJSONArray("resource");
        // Blank or missing states both come out as null.
        String state = rows == null || rows.length() == 0 ? null : rows.getJSONObject(0).optString("expectedState", null);
        return state == null || state.isBlank() ? null : state;
    }

    /** A consumed row targeting the very instance: the monitored resource itself. */
    static String instanceConsumes(GJaxbNode resource, String state) {
        // Output example:
        // {"resource":[{"type":"FROM_INSTANCE","expectedState":state,"fromInstance":{"instance":{"id":..,"name":..,"type":"{ns}Local"}}}]};
        // the state key is left out when blank.
        JSONObject row = new JSONObject().put("type", "FROM_INSTANCE");
        if (state != null && !state.isBlank()) {
            row.put("expectedState", state);
        }
        row.put("fromInstance", new JSONObject().put("instance",
                new JSONObject().put("id", resource.getId()).put("name", GenericModelHelper.getName(resource))
                        .put("type", resource.getType().toString())));
        return new JSONObject().put("resource", new JSONArray().put(row)).toString();
    }

    /**
     * The first row targeting an instance; any other rows are ignored.
     */
    private static JSONObject instanceRow(GJaxbNode problem) {
        GJaxbProperty consumes = GenericModelHelper.findProperty("consumes", problem.getProperty());
        if (consumes == null || consumes.getValue() == null || consumes.getValue().isBlank()) {
            return null;
        }
        JSONArray rows = new JSONObject(consumes.getValue()).optJSONArray("resource");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if ("FROM_INSTANCE".equals(rows.getJSONObject(i).optString("type"))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Re-targets the clone of a generated model objective toward a concrete
     * problem instance: the prefix of the model in its name, the instance row
     * of the problem as consumed resource, the aimed state of the model.
     */
    public static void adaptClonedObjective(GJaxbNode modelObjective, GJaxbNode clone, GJaxbNode problem) {
        // The role of the objective is read from the id suffix given by generateModelChain.
        String id = modelObjective.getId();
        String prefix = id.endsWith("_prevent") ? "Prevent: " : id.endsWith("_treat") ? "Treat: " : null;
        // Objectives not generated here, i.e. without fingerprint or with another id suffix, are
        // left as they are.
        if (prefix == null || GenericModelHelper.findProperty(GENERATED_FINGERPRINT, modelObjective.getProperty()) == null) {
            return;
        }
        GenericModelHelper.setName(clone, prefix + GenericModelHelper.getName(problem));
        JSONObject problemRow = instanceRow(problem);
        if (problemRow != null) {
            // Works on a copy built from the text, so the problem's own row is not changed.
            JSONObject row = new JSONObject(problemRow.toString());
            row.remove("expectedState");
            String aimedState = aimedStateOf(modelObjective);
            if (aimedState != null) {
                row.put("expectedState", aimedState);
            }
            // The clone consumes a single row, replacing any rows it had.
            GenericModelHelper.findProperty("consumes", clone.getProperty(), true)
                    .setValue(new JSONObject().put("resource", new JSONArray().put(row)).toString());
        }
        // The clone does not keep the model's fingerprint.
        GJaxbProperty kept = GenericModelHelper.findProperty(GENERATED_FINGERPRINT, clone.getProperty());
        // Without the fingerprint, the clone is not treated as a generated entry by isTouched.
        if (kept != null) {
            clone.getProperty().remove(kept);
        }
    }

    /**
     * Returns the nodes of the single response, or an empty list when there is none.
     */
    private static List<GJaxbNode> query(CoreGov core, String cypher, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        GJaxbQuery req = new GJaxbQuery();
        req.setSelectedKnowledgeSpace(selectedKN);
        req.setQuery(cypher);
        GJaxbQueryResponse resp = core.query(req);
        return resp.getSingle() == null || resp.getSingle().getGenericModel() == null ? List.of()
                : resp.getSingle().getGenericModel().getNode();
    }

    /** The model node id of the given id, written as the content of a single-quoted Cypher string. */
    private static String modelNodeId(String id, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Ids are passed with the collaboration and knowledge names to Neo4JId, then escaped for a
        // single-quoted literal.
        return cypherString(Neo4JId.createIdUsingCollaboration(id, selectedKN.getCollaborationName(), selectedKN.getKnowledgeName()));
    }

    private static String cypherString(String value) {
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled: a'b gives a\'b and a\b gives a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The first consumed row referencing a concept ("FROM_CONCEPT") or a
     * role ("FROM_ROLE").
     */
    private static JSONObject aboutRow(GJaxbNode risk) {
        // Rows are read from the JSON "resource" array of the consumes property.
        GJaxbProperty consumes = GenericModelHelper.findProperty("consumes", risk.getProperty());
        if (consumes == null || consumes.getValue() == null || consumes.getValue().isBlank()) {
            return null;
        }
        JSONArray rows = new JSONObject(consumes.getValue()).optJSONArray("resource");
        if (rows == null) {
            return null;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String type = row.optString("type");
            // Rows of other types are skipped; none found gives null.
            if ("FROM_CONCEPT".equals(type) || "FROM_ROLE".equals(type)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The first consumed node inheriting Role wins; others are ignored.
     */
    private static String roleId(CoreGov core, GJaxbNode risk, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        GJaxbQuery req = new GJaxbQuery();
        req.setSelectedKnowledgeSpace(selectedKN);
        req.setQuery("match (r:instance { modelNodeId: '" + modelNodeId(risk.getId(), selectedKN)
                + "' })-[:" + Neo4JReqConstant.collab("Consumes") + "]->(role:instance) return distinct role");
        GJaxbQueryResponse resp = core.query(req);
        if (resp.getSingle() == null || resp.getSingle().getGenericModel() == null) {
            return null;
        }
        for (GJaxbNode target : resp.getSingle().getGenericModel().getNode()) {
            if (EffectiveMetaModelPluginManager.getInstance().inherit(target, GenericModelHelper.collab("Role"))) {
                return target.getId();
            }
        }
        return null;
    }

    /**
     * The state the treatment aims at: the default state of the concept when
     * declared, else the default state shared by all the resources.
     */
    private static String defaultStateOf(CoreGov core, JSONObject aboutRow, String roleId,
            GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // The concept's default state is read from a fresh node built from the metamodel.
        JSONObject fromConcept = aboutRow.optJSONObject("fromConcept");
        if (fromConcept != null && !fromConcept.optString("conceptType", "").isBlank()) {
            GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance()
                    .getConceptByType(QName.valueOf(fromConcept.getString("conceptType")));
            String state = concept == null ? null : defaultStateOfNode(GenericModelHelper.createNodeFromMetaModel(concept, true));
            if (state != null) {
                return state;
            }
        }
        String shared = null;
        // Otherwise every resource must declare the same non-blank default state: one missing or
        // differing value gives null, and no resources give null too.
        for (GJaxbNode resource : roleId != null ? holdersOf(core, roleId, selectedKN) : instancesOf(core, aboutRow, selectedKN)) {
            String state = defaultStateOfNode(resource);
            if (state == null || shared != null && !shared.equals(state)) {
                return null;
            }
            shared = state;
        }
        return shared;
    }

    private static String defaultStateOfNode(GJaxbNode node) {
        GJaxbProperty defaultState = GenericModelHelper.findProperty("default state", node.getProperty());
        return defaultState == null || defaultState.getValue() == null || defaultState.getValue().isBlank()
                ? null : defaultState.getValue();
    }

    /** The "consumes" of a model objective toward a row, the aimed state when given. */
    private static String objectiveConsumes(JSONObject aboutRow, String aimedState) {
        // Works on a copy of the row; any expected state is replaced by the aimed state, or
        // dropped when there is none.
        JSONObject row = new JSONObject(aboutRow.toString());
        row.remove("expectedState");
        if (aimedState != null) {
            row.put("expectedState", aimedState);
        }
        return new JSONObject().put("resource", new JSONArray().put(row)).toString();
    }

    /**
     * The condition on which a risk creates its actuality: as soon as the
     * impacted resource is in the feared state, else once the probability of
     * the risk reaches 1.
     */
    private static String triggeringCondition(String fearedState) {
        // Probability-based code taken from the causal-link interceptor, used alone when no feared
        // state is known.
        String otherwise = CausalLinkModelsPopulateInterceptor.POTENTIALITY_CREATES_ACTUALITY_CODE;
        if (fearedState == null || fearedState.isBlank()) {
            return otherwise;
        }
        // The feared-state check reads the resource impacted by the risk; quotes are stripped from
        // the state name so the literal stays closed.
        return "Node resource = $source -[Impacts]-> ();\n"
                + "if(resource != null) {\n"
                + "  if(resource.isInState(\"" + fearedState.replace("\"", "") + "\")) {\n"
                + FEARED_STATE_REACHED_CODE
                + "  } else {\n"
                + otherwise
                + "  }\n"
                + "} else {\n"
                + otherwise
                + "}\n";
    }

    private static GJaxbNode upsertNode(CoreGov core, GJaxbNode risk, String id, QName type, String name,
            String consumes, int column, int row, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // A failed read returns null here and leads to creation.
        GJaxbNode node = getNode(core, id, selectedKN);
        boolean exists = node != null;
        // A node edited by hand is returned unchanged.
        if (exists && isTouched(node.getProperty(), NODE_FIELDS)) {
            return node;
        }
        // New model nodes start frozen and are laid out next to the risk.
        if (!exists) {
            node = GenericModelHelper.createNodeFromMetaModel(
                    EffectiveMetaModelPluginManager.getInstance().getConceptByType(type), true);
            node.setId(id);
            node.getStatus().clear();
            node.getStatus().add(GJaxbStatusType.FREEZE);
            node.setModeling(modelingNextTo(risk, column, row));
        }
        GenericModelHelper.setName(node, name);
        // Consumes is only overwritten when a value is given.
        if (consumes != null) {
            GenericModelHelper.findProperty("consumes", node.getProperty(), true).setValue(consumes);
        }
        // Recomputed after the name and consumes are set.
        GenericModelHelper.findProperty(GENERATED_FINGERPRINT, node.getProperty(), true)
                .setValue(fingerprintOf(node.getProperty(), NODE_FIELDS));
        updateNode(core, node, selectedKN);
        return node;
    }

    private static void updateNode(CoreGov core, GJaxbNode node, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        GJaxbUpdateNode update = new GJaxbUpdateNode();
        update.setSelectedKnowledgeSpace(selectedKN);
        update.setNode(node);
        // Creates the node when it does not exist; notifications are on and pre- and
        // post-treatment are off.
        update.setCreateIfNotExist(true);
        update.setNotification(new GJaxbNotification());
        update.getNotification().setActivateNotification(true);
        update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
        update.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
        core.updateNode(update);
    }

    private static void upsertEdge(CoreGov core, String id, QName type, GJaxbNode source, GJaxbNode target,
            String conditionProperty, String condition, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // A missing endpoint means no edge.
        if (source == null || target == null) {
            return;
        }
        GJaxbGetEdge getE = new GJaxbGetEdge();
        getE.setId(id);
        getE.setSelectedKnowledgeSpace(selectedKN);
        GJaxbEdge edge = core.getEdge(getE).getEdge();
        // An edge edited by hand is not rewritten.
        if (edge != null && isTouched(edge.getProperty(), EDGE_FIELDS)) {
            return;
        }
        // Already linking the same nodes with the same condition: nothing to write.
        if (edge != null && edge.getSource() != null && source.getId().equals(edge.getSource().getId())
                && edge.getTarget() != null && target.getId().equals(edge.getTarget().getId())
                && (conditionProperty == null
                || sameValue(condition, GenericModelHelper.findProperty(conditionProperty, edge.getProperty())))) {
            return;
        }
        // Reached for a new edge, changed endpoints or a changed condition.
        if (edge == null) {
            edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(type);
            edge.setId(id);
            edge.setMode(GJaxbRelationModeType.ASSOCIATION);
        }
        // Endpoints are always reset to the given nodes.
        edge.setSource(source);
        edge.setTarget(target);
        if (conditionProperty != null) {
            GenericModelHelper.findProperty(conditionProperty, edge.getProperty(), true).setValue(condition);
        }
        // Stamped after the condition is set, so the stored fingerprint matches the written
        // content.
        GenericModelHelper.findProperty(GENERATED_FINGERPRINT, edge.getProperty(), true)
                .setValue(fingerprintOf(edge.getProperty(), EDGE_FIELDS));
        // Pre- and post-treatment are enabled for edge writes.
        writeEdge(core, edge, source, target, selectedKN);
    }

    private static boolean sameValue(String value, GJaxbProperty property) {
        // Null and missing values count as empty, and both sides are stripped, so whitespace
        // differences are not a change.
        String current = property == null || property.getValue() == null ? "" : property.getValue().strip();
        return (value == null ? "" : value.strip()).equals(current);
    }

    private static void writeEdge(CoreGov core, GJaxbEdge edge, GJaxbNode source, GJaxbNode target,
            GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        // Same request shape as updateNode, with the endpoint ids given separately and pre- and
        // post-treatment enabled.
        GJaxbUpdateEdge update = new GJaxbUpdateEdge();
        update.setSelectedKnowledgeSpace(selectedKN);
        update.setEdge(edge);
        update.setSourceNodeId(source.getId());
        update.setTargetNodeId(target.getId());
        update.setCreateIfNotExist(true);
        update.setNotification(new GJaxbNotification());
        update.getNotification().setActivateNotification(true);
        update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
        update.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
        core.updateEdge(update);
    }

    /**
     * An entry is touched as soon as its watched fields diverged from the last
     * generation: once touched, it is no longer regenerated.
     */
    static boolean isTouched(List<GJaxbProperty> properties, List<String> fields) throws Exception {
        // With a stored fingerprint, any change to a watched field, even blanking it, counts as
        // touched.
        GJaxbProperty kept = GenericModelHelper.findProperty(GENERATED_FINGERPRINT, properties);
        if (kept != null && kept.getValue() != null) {
            return !kept.getValue().equals(fingerprintOf(properties, fields));
        }
        // Without a fingerprint, only an entry whose watched fields are all empty is untouched.
        return !fingerprintOf(properties, fields).equals(fingerprintOf(List.of(), fields));
    }

    /**
     * Each stripped value is followed by a zero byte, so ("ab", "") and ("a", "b") hash
     * differently; missing, null and blank fields all hash as empty.
     */
    static String fingerprintOf(List<GJaxbProperty> properties, List<String> fields) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String name : fields) {
            GJaxbProperty property = GenericModelHelper.findProperty(name, properties);
            String value = property == null || property.getValue() == null ? "" : property.getValue().strip();
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** The location of the risk, shifted by the given column and row. */
    private static GJaxbNode.Modeling modelingNextTo(GJaxbNode risk, int column, int row) {
        // A risk with no modelling view gives null, and the generated node then has no layout.
        if (risk.getModeling() == null || risk.getModeling().getItemView().isEmpty()) {
            return null;
        }
        GJaxbNode.Modeling.ItemView riskView = risk.getModeling().getItemView().get(0);
        GJaxbNode.Modeling modeling = new GJaxbNode.Modeling();
        GJaxbNode.Modeling.ItemView view = new GJaxbNode.Modeling.ItemView();
        // Each new view gets a random id.
        view.setViewId("view_" + UUID.randomUUID());
        view.setPackageName(riskView.getPackageName());
        view.setPosition(new GJaxbPosition());
        // A view without position counts as the origin.
        float x = riskView.getPosition() != null ? riskView.getPosition().getX() : 0f;
        float y = riskView.getPosition() != null ? riskView.getPosition().getY() : 0f;
        view.getPosition().setX(x + column * OFFSET_X);
        view.getPosition().setY(y + row * OFFSET_Y);
        modeling.getItemView().add(view);
        return modeling;
    }

    /**
     * Any failure of the read, such as a missing node, is logged at debug level and turned into
     * null.
     */
    private static GJaxbNode getNode(CoreGov core, String id, GJaxbSelectedKnowledgeSpace selectedKN) throws Exception {
        GJaxbGetNode getN = new GJaxbGetNode();
        getN.setId(id);
        getN.setSelectedKnowledgeSpace(selectedKN);
        try {
            return core.getNode(getN).getNode();
        } catch (Exception e) {
            LOG.debug("node " + id + " not found: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the selection passed with every request.
     */
    private static GJaxbSelectedKnowledgeSpace knowledgeSpace(String collaborationName, String knowledgeSpaceName) {
        GJaxbSelectedKnowledgeSpace selectedKN = new GJaxbSelectedKnowledgeSpace();
        selectedKN.setCollaborationName(collaborationName);
        selectedKN.setKnowledgeName(knowledgeSpaceName);
        return selectedKN;
    }

}
