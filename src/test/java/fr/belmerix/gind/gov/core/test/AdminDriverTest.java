/*
 * Opens a Neo4j driver for administration commands such as creating and dropping databases. The
 * constructor reads credentials from the context and addresses from the Neo4j properties, then
 * connects directly over bolt to the advertised address. When the server refuses an administration
 * command because it is not the cluster leader, query walks the discovery members and swaps in a
 * driver for the first member that accepts the command. AbstractNeo4JStatTest closes the held
 * driver through getDriver.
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

public class AdminDriverTest {
	
	private Driver driver = null;
	private String login = null;
	private String pwd = null;
	private Map<String, Object> context = null;
	
	/**
	 * Filled only for a non-embedded database with discovery members configured; query uses it to
	 * look for the leader.
	 */
	private List<ServerAddress> clusterAddresses = null;
	
	public AdminDriverTest(Map<String, Object> context) throws Exception {
		this.context = context;
		Properties neo4jProps = CoreGovImpl.loadNeo4jProperties(Boolean.valueOf(context.get("neo4j-database-embedded").toString()));

		// Credentials are required only when the properties enable authentication; otherwise login
		// and pwd stay null and the driver connects without a token.
		boolean auth_enabled = Boolean.valueOf(neo4jProps.getProperty("dbms.security.auth_enabled"));

		if (auth_enabled) {
			if (context.get("neo4j-database-login") == null)
				throw new Exception("the property 'neo4j-database-login' cannot be null!!!");
			if (context.get("neo4j-database-pwd") == null)
				throw new Exception("the property 'neo4j-database-pwd' cannot be null!!!");
			login = ((String) context.get("neo4j-database-login")).trim();
			pwd = ((String) context.get("neo4j-database-pwd")).trim();
		}

		String default_advertised_address = "bolt://"
		+ neo4jProps.getProperty("dbms.default_advertised_address")
		+ neo4jProps.getProperty("dbms.connector.bolt.advertised_address");
		
		if (!Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
			String initial_discovery_members = neo4jProps.getProperty("causal_clustering.initial_discovery_members");
			if (initial_discovery_members != null) {
				this.clusterAddresses = new ArrayList<>();
				String[] members = initial_discovery_members.split(",");
				String boltAddress = neo4jProps.getProperty("dbms.connector.bolt.advertised_address");
				for (String member : members) {
					// Each member keeps only its host and takes the port of the bolt advertised
					// address, so a member "hostA:5000" with bolt address ":7687" becomes
					// hostA:7687.
					String ip = member.split(":")[0];
					String port = boltAddress.substring(boltAddress.lastIndexOf(":") + 1);
					this.clusterAddresses.add(ServerAddress.of(ip, Integer.parseInt(port)));
				}
			}
		}
		
		// Passes null addresses, so the admin driver gets no resolver and uses only the single
		// advertised server.
		this.driver = createDriver(default_advertised_address, this.login, pwd, null, context);
	}
	
	private Driver createDriver(String default_advertised_address, String user, String password, List<ServerAddress> addresses,
			Map<String, Object> context) throws Exception {
		
		Driver driver = null;
		Config config = null;
		AuthToken token = null;

		// A resolver returning this fixed set is installed only for a non-empty address list; it
		// ignores the address it is asked to resolve.
		if (addresses != null && addresses.size() > 0) {
			config = Config.builder().withLogging(Logging.console(Level.FINEST)).withResolver((ServerAddressResolver & Serializable) address -> {
				return new HashSet<ServerAddress>(addresses);
			}).build();
		}
		if (user != null && password != null) {
			token = AuthTokens.basic(user, password);

			// Even when credentials were read, embedded mode drops the token.
			if (Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
				/** WARING: If the embedded database is used, the driver must be created without any authentication **/
				token = null;
			}
		}
		if (default_advertised_address == null) {
			throw new Exception("default_advertised_address cannot be null !!!");
		}

		// Picks the driver factory overload matching which of token and config are present.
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
			// Fails fast when the server is unreachable, closing the driver first so no connection
			// pool is left open.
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
	
	public Neo4JResult query(String query) throws Exception {
		try {
			return CoreGovDriverConnectorUtil.executeQuery(this.driver, null, query, null, null);
		} catch (Exception e) {
			// Only the not-leader error triggers the retry; any other failure is rethrown
			// unchanged.
			if (e.getMessage() != null && e.getMessage().contains("Administration commands must be executed on the LEADER server.")) {
				// Iterates over a copy of the member list.
				List<ServerAddress> copyClusterAddresses = new ArrayList<ServerAddress>(this.clusterAddresses);
				for (ServerAddress address : copyClusterAddresses) {
					String newAdminServer = "bolt://" + address.host() + ":" + address.port();
					try {
						// The old driver is closed only after the member driver has connected, so
						// a failing member leaves the current driver in place and the loop tries
						// the next one.
						Driver memberDriver = createDriver(newAdminServer, this.login, this.pwd, null, this.context);
						this.driver.close();
						this.driver = memberDriver;
						return CoreGovDriverConnectorUtil.executeQuery(this.driver, null, query, null, null);
					} catch (Exception e2) {
						// do nothing!
					}
				}
			}
			// If no member accepts the command, the original exception is rethrown.
			throw e;
		}
	}

	
}
