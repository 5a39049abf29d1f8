/*
 * Starts an embedded Neo4j database management service on a local directory, configured from a
 * properties file located through CoreGovImpl, and registers a JVM shutdown hook for it. The
 * constructor builds the service; start then looks up the database named "neo4j"; stop shuts the
 * service down.
 */
package fr.belmerix.gind.gov.core.service;

import java.io.File;
import java.net.URL;

import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Neo4JEmbeddedServer {

    /**
     * A relative path, so the store location depends on the JVM working directory.
     */
    public static final String NEO4J_DB_PATH = "./target/neo4j-db/";
    private final static Logger LOG = LoggerFactory.getLogger(Neo4JEmbeddedServer.class.getName());
    private GraphDatabaseService graphDb = null;
    private DatabaseManagementService managementService = null;

    public Neo4JEmbeddedServer() throws Exception {
        // The canonical form is used as the store root; mkdirs creates any missing parents, and
        // its result is ignored, so a directory that already exists is fine.
        File neo4jDirectory = new File(NEO4J_DB_PATH).getCanonicalFile();
        neo4jDirectory.mkdirs();

        // The URL is turned into a File through its URI, so it must point at a plain file on disk.
        URL neo4jconf = CoreGovImpl.getNeo4JConfigFile(true);
        File neo4jconfFile = new File(neo4jconf.toURI());
        // Failing here stops construction before any management service is built, so no hook is
        // registered for it.
        if (!neo4jconfFile.exists()) {
            throw new Exception("Conf not found !!!");
        }

        managementService = new DatabaseManagementServiceBuilder(neo4jDirectory.toPath())
                .loadPropertiesFromFile(neo4jconfFile.toPath())
                .build();

        // The hook shuts the service down when the JVM exits, even without an explicit stop.
        registerShutdownHook(managementService);
    }

    public void start() {
        // Only valid after construction has built managementService; start only looks up the
        // handle and keeps it in graphDb.
        graphDb = managementService.database("neo4j");

    }

    public void stop() {
        managementService.shutdown();
        LOG.info("EMBEDDED NEO4J SERVER STOPPED");
    }

    private void registerShutdownHook(final DatabaseManagementService managementService) {
        // Registers a shutdown hook for the Neo4j instance so that it
        // shuts down nicely when the VM exits (even if you "Ctrl-C" the
        // running application).
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                managementService.shutdown();
            }
        });
    }
}
