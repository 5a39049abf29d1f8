/*
 * Opens the Neo4j driver used for ordinary queries against the database. The constructor gathers
 * credentials and addresses the same way as the admin driver. It connects with the neo4j routing
 * scheme and, in cluster mode, adds a resolver over the discovery members so the driver can route
 * among them. query passes statements straight to the connector utility without any retry.
 */
package fr.belmerix.gind.gov.core.test;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.service.Neo4JResult;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.neo4j.driver.AuthToken;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Config;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Logging;
import org.neo4j.driver.net.ServerAddress;
import org.neo4j.driver.net.ServerAddressResolver;

public class AppDriverTest {
	
	private Driver driver = null;
	
	public AppDriverTest(Map<String, Object> context) throws Exception {
		Properties neo4jProps = CoreGovImpl.loadNeo4jProperties(Boolean.valueOf(context.get("neo4j-database-embedded").toString()));

		String login = null;
		String pwd = null;
		
		// Login and password are read only when authentication is enabled, and both must be
		// present then.
		boolean auth_enabled = Boolean.valueOf(neo4jProps.getProperty("dbms.security.auth_enabled"));
		if (auth_enabled) {
			if (context.get("neo4j-database-login") == null)
				throw new Exception("the property 'neo4j-database-login' cannot be null!!!");
			if (context.get("neo4j-database-pwd") == null)
				throw new Exception("the property 'neo4j-database-pwd' cannot be null!!!");
			login = ((String) context.get("neo4j-database-login")).trim();
			pwd = ((String) context.get("neo4j-database-pwd")).trim();
		}

		String default_advertised_address = "neo4j://"
		+ neo4jProps.getProperty("dbms.default_advertised_address")
		+ neo4jProps.getProperty("dbms.connector.bolt.advertised_address");

		// Stays null in embedded mode or when no discovery members are set, in which case no
		// resolver is configured.
		List<ServerAddress> clusterAddresses = null;
		if (!Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
			String initial_discovery_members = neo4jProps.getProperty("causal_clustering.initial_discovery_members");
			if (initial_discovery_members != null) {
				clusterAddresses = new ArrayList<>();
				String[] members = initial_discovery_members.split(",");
				String boltAddress = neo4jProps.getProperty("dbms.connector.bolt.advertised_address");
				for (String member : members) {
					String ip = member.split(":")[0];
					// The port comes from the bolt advertised address, not from the member entry,
					// so every member is reached on the bolt port.
					String port = boltAddress.substring(boltAddress.lastIndexOf(":") + 1);
					clusterAddresses.add(ServerAddress.of(ip, Integer.parseInt(port)));
				}
			}
		}
		this.driver = createDriver(default_advertised_address, login, pwd, clusterAddresses, context);
	}
	
	private Driver createDriver(String default_advertised_address, String user, String password, List<ServerAddress> addresses,
			Map<String, Object> context) throws Exception {
		Driver driver = null;
		Config config = null;
		AuthToken token = null;

		if (addresses != null && addresses.size() > 0) {
			// The resolver answers with the full member set whatever address is asked, so routing
			// discovery can start from any listed member; console logging at FINEST is enabled
			// alongside it.
			config = Config.builder().withLogging(Logging.console(Level.FINEST)).withResolver((ServerAddressResolver & Serializable) address -> {
				return new HashSet<ServerAddress>(addresses);
			}).build();
		}
		if (user != null && password != null) {
			token = AuthTokens.basic(user, password);

			// Embedded mode connects without authentication even when credentials were read.
			if (Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
				/** WARING: If the embedded database is used, the driver must be created without any authentication **/
				token = null;
			}
		}
		if (default_advertised_address == null) {
			throw new Exception("default_advertised_address cannot be null !!!");
		}

		// Chooses among the four factory overloads by which of token and config exist.
		if (token == null && config == null) {
			driver = GraphDatabase.driver(default_advertised_address);
		} else if (token != null && config != null) {
			driver = GraphDatabase.driver(default_advertised_address, token, config);
		} else if (token != null && config == null) {
			driver = GraphDatabase.driver(default_advertised_address, token);
		} else if (token == null && config != null) {
			driver = GraphDatabase.driver(default_advertised_address, config);
		}

		try {
			// Closing on failure before rethrowing avoids leaving an unused driver open.
			driver.verifyConnectivity();
		} catch (Exception e) {
			driver.close();
			throw e;
		}
		return driver;
	}
	
	public Driver getDriver() {
		return this.driver;
	}
	
	public Neo4JResult query(String query) {
		// Errors from the connector propagate to the caller; unlike the admin driver there is no
		// leader retry here.
		return CoreGovDriverConnectorUtil.executeQuery(this.driver, null, query, null, null);
	}
	
}
