/*
 * Builds Cypher query text: two fixed queries, plus helpers that turn a concept name into a
 * backtick-quoted name qualified by one of five namespaces.
 */
package fr.belmerix.gind.gov.core.util;

import javax.xml.namespace.QName;

public class Neo4JReqConstant {

    /**
     * The undirected pattern matches each relationship from both ends, so distinct drops the
     * repeats.
     */
    public static String SHOW_ALL = "match (n) return distinct n as item union match ()-[r]-() return distinct r as item";

    public static String DELETE_ALL = "match (n) detach delete n";

    /**
     * QName.toString gives "{namespace}localPart", so "Task" becomes `{namespace}Task`; the
     * backticks let Cypher read the braces and slashes as one name.
     */
    public static String collab(String conceptName) {
        return "`" + new QName("http://fr.belmerix.gind/collaborative-model", conceptName).toString() + "`";
    }

    public static String core(String conceptName) {
        return "`" + new QName("http://fr.belmerix.gind/core-model", conceptName).toString() + "`";
    }

    public static String uml(String conceptName) {
        return "`" + new QName("http://fr.belmerix.gind/uml-model", conceptName).toString() + "`";
    }

    public static String system(String conceptName) {
        return "`" + new QName("http://fr.belmerix.gind/system", conceptName).toString() + "`";
    }

    public static String project(String conceptName) {
        return "`" + new QName("http://fr.belmerix.gind/iosuite/project", conceptName).toString() + "`";
    }

}
