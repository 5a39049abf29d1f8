/*
 * Wraps a Neo4j driver Node together with a second node recorded as its parent. Every Node method
 * is forwarded to the wrapped child, so the object can stand in wherever a Node is expected while
 * getParentNode still exposes the parent.
 */
package fr.belmerix.gind.gov.core.service;

import java.util.Map;
import java.util.function.Function;

import org.neo4j.driver.Value;
import org.neo4j.driver.types.Node;

public class HierarchicalNode implements Node {

    private Node node = null;
    /**
     * Holds whatever was passed as parent; it may be null, since nothing checks it.
     */
    private Node parentNode = null;

    /**
     * Neither argument is checked, so a null child makes every forwarded Node call throw
     * NullPointerException.
     */
    public HierarchicalNode(Node child, Node parent) {
        node = child;
        parentNode = parent;
    }

    public Node getParentNode() {
        return parentNode;
    }
    
    

    @Override
    public long id() {
        // The identity methods here and elementId report the child, so two wrappers around the
        // same child with different parents share id and elementId.
        return node.id();
    }

    @Override
    public Iterable<String> keys() {
        return node.keys();
    }

    @Override
    public boolean containsKey(String key) {
        return node.containsKey(key);
    }

    @Override
    public Value get(String key) {
        return node.get(key);
    }

    @Override
    public int size() {
        return node.size();
    }

    @Override
    public Iterable<Value> values() {
        return node.values();
    }

    @Override
    public <T> Iterable<T> values(Function<Value, T> mapFunction) {
        return node.values(mapFunction);
    }

    @Override
    public Map<String, Object> asMap() {
        return node.asMap();
    }

    @Override
    public <T> Map<String, T> asMap(Function<Value, T> mapFunction) {
        return node.asMap(mapFunction);
    }

    @Override
    public Iterable<String> labels() {
        return node.labels();
    }

    @Override
    public boolean hasLabel(String label) {
        return node.hasLabel(label);
    }

    @Override
    public String elementId() {
        return node.elementId();
    }

}
