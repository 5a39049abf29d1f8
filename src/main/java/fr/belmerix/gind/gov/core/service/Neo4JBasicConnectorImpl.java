/*
 * Serves a SOAP Neo4J query operation by running a caller's Cypher read query against the driver
 * held by the core service. Before running the query, it restricts the query's MATCH node patterns
 * to the labels of the selected collaboration and knowledge space. The records are then flattened
 * into one JSON object with "nodes" and "edges" arrays, each deduplicated by "id". Path records
 * are expanded by fetching both end nodes of every relationship through the same session. Any
 * failure inside the session becomes a FaultMessage.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.Neo4JModelConverterHelper;
import fr.belmerix.gind.gov.core.util.query.MatchWhere;
import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.neo4j.FaultMessage;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.GJaxbQueryResponse;
import fr.belmerix.gind.neo4j.Neo4J;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Path;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(
        portName = "neo4jSOAPEndpoint",
        serviceName = "neo4jService",
        targetNamespace = "http://www.gind.belmerix.fr/neo4j/",
        wsdlLocation = "wsdl/neo4j.wsdl",
        endpointInterface = "fr.belmerix.gind.neo4j.Neo4J")
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class Neo4JBasicConnectorImpl implements Neo4J {

    private final static Logger LOG = LoggerFactory.getLogger(Neo4JBasicConnectorImpl.class.getName());

    private CoreGov core = null;

    public Neo4JBasicConnectorImpl(CoreGov core) throws Exception {
        // Any CoreGov is accepted here, but query casts it to CoreGovImpl to reach the driver.
        this.core = core;

    }

    @Override
    public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
        return remoteQuery(parameters);
    }

    private GJaxbQueryResponse remoteQuery(GJaxbQuery parameters) throws FaultMessage {
        LOG.trace("Executing operation query");
        // This cast runs before the try block, so a core that is not a CoreGovImpl raises a
        // ClassCastException rather than a FaultMessage.
        Driver driver = ((CoreGovImpl) core).getDriver();

        JSONArray nodes = new JSONArray();
        JSONArray edges = new JSONArray();

        try (Session session = driver.session()) {
            // selectedSpace
            String collaborationName = null;
            String knowledgeSpaceName = null;
            if (parameters.getSelectedKnowledgeSpace() != null) {
                collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
                knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
            }
            // Blank names are treated as absent, so no empty backquoted label is ever injected
            // into the query.
            if (collaborationName != null && collaborationName.trim().isEmpty())
                collaborationName = null;
            if (knowledgeSpaceName != null && knowledgeSpaceName.trim().isEmpty()) {
                knowledgeSpaceName = null;
            }
            // 1 - we take the cypher query
            String query = parameters.getQuery();

            // 2 - we add a filter in function of the collaborations (workflow options)
            query = addCollaborationAndKnowledgeFilterToQuery(collaborationName, knowledgeSpaceName, query);
            // 3 - we execute the query
            Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(driver, session, query, collaborationName, knowledgeSpaceName);
            // 4 - we transform neo4j response into json data

            LOG.debug("number of neo4j records found: " + result.getRecords().size());

            // These counters count every occurrence, duplicates included, so they can exceed the
            // sizes of the deduplicated arrays.
            int cptNode = 0;
            int cptRelation = 0;
            int cptPath = 0;

            for (Neo4JRecord record : result.getRecords()) {
                for (Node node : record.getNodes()) {
                    cptNode++;
                    JSONObject jsonNode = Neo4JModelConverterHelper.createJSONFromNode(node);
                    if (!contains(jsonNode, nodes)) {
                        nodes.put(jsonNode);
                    }
                }
                for (Relationship relationship : record.getRelations()) {
                    cptRelation++;
                    JSONObject jsonRelation = Neo4JModelConverterHelper.createJSONFromRelationShip(relationship);
                    if (!contains(jsonRelation, edges)) {
                        edges.put(jsonRelation);
                    }
                }
                for (Path path : record.getPaths()) {
                    cptPath++;
                    for (Relationship relation : path.relationships()) {

                        // A path only exposes element ids for its relationship ends, so each end
                        // node is loaded with an extra lookup in the open session. An end node
                        // shared by several relationships is fetched again every time, though it
                        // is added only once.
                        Node sourceNode = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, relation.startNodeElementId());
                        JSONObject jsonSourceNode = Neo4JModelConverterHelper.createJSONFromNode(sourceNode);
                        if (!contains(jsonSourceNode, nodes)) {
                            nodes.put(jsonSourceNode);
                        }

                        Node targetNode = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, relation.endNodeElementId());
                        JSONObject jsonTargetNode = Neo4JModelConverterHelper.createJSONFromNode(targetNode);
                        if (!contains(jsonTargetNode, nodes)) {
                            nodes.put(jsonTargetNode);
                        }

                        JSONObject jsonRelation = Neo4JModelConverterHelper.createJSONFromRelationShip(relation);
                        if (!contains(jsonRelation, edges)) {
                            edges.put(jsonRelation);
                        }
                    }
                }
            }

            LOG.debug("number of neo4j records node found:     " + cptNode);
            LOG.debug("number of neo4j records relation found: " + cptRelation);
            LOG.debug("number of neo4j records path found:     " + cptPath);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // The original exception is kept as the cause of the FaultMessage returned to the SOAP
            // caller.
            throw new FaultMessage(e.getMessage(), null, e);
        }

        // The response is built after the session is closed. It always has both arrays, which are
        // empty when no record matched.
        JSONObject res = new JSONObject();
        res.put("nodes", nodes);
        res.put("edges", edges);
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        response.setJsonResponse(res.toString());
        return response;
    }

    private String addCollaborationAndKnowledgeFilterToQuery(String collaborationName, String knowledgeSpaceName, String query) {
        String labelsToAdd = "";
        if (collaborationName != null) {
            // Each name goes through toRegexFriendlyName and is lowercased. With both names given,
            // the result is "`collab`&`space`", a conjunction of two labels.
            labelsToAdd += "`" + RegExpHelper.toRegexFriendlyName(collaborationName).toLowerCase() + "`";
        }
        if (knowledgeSpaceName != null) {
            labelsToAdd += (labelsToAdd.isEmpty() ? "`" : "&`") + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName).toLowerCase() + "`";
        }
        if (!labelsToAdd.isBlank()) {
            QueryStructure qs = QueryStructure.analyzeReadQuery(query);

            if (qs != null) {
                for (MatchWhere mw : qs.getMatchWheres()) {
                    String match_q = mw.getMatch();
                    // Each match is an opening parenthesis up to the first ')' or '{', plus any
                    // run of those characters. "(n:Task)" matches whole, while "(n {name:'x'})"
                    // matches only "(n {".
                    Pattern p = Pattern.compile("\\(([^\\)\\{]*)[\\)\\{]*");
                    Matcher m = p.matcher(match_q);
                    // The matcher walks the original MATCH text, while the replacements build up
                    // in match_q.
                    while (m.find()) {
                        String old_node = m.group(0);
                        String new_node = old_node;
                        // Example with labels "`c`&`k`": "(n:Task)" becomes "(n:`c`&`k`&Task)",
                        // "(n {" becomes "(n :`c`&`k`{", and "(n)" becomes "(n:`c`&`k`)".
                        if (new_node.indexOf(":") > 0) {
                            // already a label
                            new_node = new_node.replace(":", ":" + labelsToAdd + "&");
                        } else {
                            if (new_node.indexOf("{") > 0) {
                                // no label
                                new_node = new_node.replace("{", ":" + labelsToAdd + "{");
                            } else {
                                // no label no prop
                                new_node = new_node.replace(")", ":" + labelsToAdd + ")");
                            }
                        }
                        match_q = match_q.replace(old_node, new_node);
                    }
                    mw.setMatch(match_q);
                }

                // The query is rebuilt from the edited structure, so only the MATCH parts
                // rewritten above change.
                query = qs.toString();
            } else {
                // When the query cannot be analysed, it is returned unchanged and runs without the
                // collaboration filter.
                LOG.warn("Impossible to analyze read cypher query");
            }
        }
        return query;
    }

    /**
     * This is a linear scan on each insert, so building the arrays costs time quadratic in their
     * size. The ids are compared with equals, so a string id and a numeric id with the same digits
     * count as different.
     */
    private boolean contains(JSONObject jsonNode, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.get("id").equals(jsonNode.get("id"))) {
                return true;
            }
        }
        return false;
    }
}
