/*
 * Sorts the fields of a driver Record by value type into lists of nodes, relationships, paths and
 * remaining key/value pairs, keeping field order within each list. When exactly one value of a
 * kind is present, it is also exposed through the matching single getter. Otherwise that getter
 * returns null.
 */
package fr.belmerix.gind.gov.core.service;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.driver.Value;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Path;
import org.neo4j.driver.types.Relationship;
import org.neo4j.driver.util.Pair;

public class Neo4JRecord {

    private Node singleNode;
    private Relationship singleRelationShip;
    private Path singlePath;
    private List<Node> nodes = new ArrayList<Node>();
    private List<Relationship> relations = new ArrayList<Relationship>();
    private List<Path> paths = new ArrayList<Path>();
    private List<Pair<String, Value>> othersValue = new ArrayList<>();

    public Neo4JRecord(org.neo4j.driver.Record r) {

        List<Pair<String, Value>> fields = r.fields();
        for (Pair<String, Value> pair : fields) {
            // The type is matched by its name string. For a record with fields a (node), b (node)
            // and c (integer), nodes holds two entries, singleNode stays null and othersValue
            // holds only c.
            if ("NODE".equals(pair.value().type().name())) {
                nodes.add(pair.value().asNode());
            } else {
                if ("RELATIONSHIP".equals(pair.value().type().name())) {
                    relations.add(pair.value().asRelationship());
                } else {
                    if ("PATH".equals(pair.value().type().name())) {
                        paths.add(pair.value().asPath());
                    } else {
                        othersValue.add(pair);
                    }
                }
            }
        }

        // Only exactly one match sets the single field; zero or several leave it null, so callers
        // must check for null.
        if (nodes.size() == 1) {
            this.singleNode = nodes.get(0);
        }

        if (relations.size() == 1) {
            this.singleRelationShip = relations.get(0);
        }

        if (paths.size() == 1) {
            this.singlePath = paths.get(0);
        }

    }

    public Node getSingleNode() {
        return singleNode;
    }

    public Relationship getSingleRelationShip() {
        return singleRelationShip;
    }

    public Path getSinglePath() {
        return singlePath;
    }

    /**
     * These getters return the record's own lists, so a caller that changes them changes this
     * record.
     */
    public List<Node> getNodes() {
        return nodes;
    }

    public List<Relationship> getRelations() {
        return relations;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public List<Pair<String, Value>> getOthersValue() {
        return othersValue;
    }

    /**
     * Searches only the non-node, non-relationship, non-path fields, in field order, and converts
     * the first pair whose key equals name. A name that matches nothing, or only a node field,
     * gives null.
     */
    public Object findOtherValuesByName(String name) {
        for (Pair<String, Value> pair : getOthersValue()) {
            if (pair.key().equals(name)) {
                return pair.value().asObject();
            }
        }
        return null;
    }
}
