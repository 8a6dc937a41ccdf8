/*
 * Runs each handler on a small XML file and checks which @config.…@ keys its parse sets in the
 * shared configuration map. file writes the XML under target/handlers/ and returns its path. Keys
 * put into the map before parse act as defaults that blank or missing values leave in place.
 */
package valdator.core.update.update7.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import valdator.core.update.common.Utils;

/**
 * The handlers on small files of their own: what they take from an old configuration and what they
 * leave as it was.
 */
public class HandlersTest {

	private static final String DIR = "target/handlers/";

	private Map<String, String> configuration = new HashMap<String, String>();

	/**
	 * Overwrites any file of that name, so repeated runs start from the content given here.
	 */
	private String file(String name, String content) throws IOException {
		Utils.writeFile(DIR + name, content);
		return DIR + name;
	}

	@Test
	public void tomcatKeepsThePlainAndTheHttpsConnectorApartAndTrimsValues() throws IOException {
		// Preset because the https connector has no address attribute; the value must survive
		// parse unchanged.
		configuration.put("@config.httpsAddress@", "${jboss.bind.address}");
		new TomcatHandler(file("tomcat.xml", "<Server><Service>"
				+ "<Connector address=\"plain.example\" port=\" 8081 \"/>"
				+ "<Connector scheme=\"https\" port=\"8444\"><Factory keystorePass=\" secret \"/></Connector>"
				+ "</Service></Server>"), configuration).parse();

		assertEquals("plain.example", configuration.get("@config.httpAddress@"));
		// The port is read from " 8081 ", so this checks that surrounding spaces are trimmed.
		assertEquals("8081", configuration.get("@config.httpPort@"));
		assertEquals("${jboss.bind.address}", configuration.get("@config.httpsAddress@"));
		assertEquals("8444", configuration.get("@config.httpsPort@"));
		// Taken from the Factory nested in the https connector and trimmed from " secret ".
		assertEquals("secret", configuration.get("@config.httpsKeystorePass@"));
	}

	@Test
	public void webDescriptorWithADefaultNamespaceGivesItsScratchFolder() throws IOException {
		// The default namespace on web-app must not keep scratchdir from being found.
		new TomcatWebHandler(file("web-ns.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\"><servlet><init-param>"
				+ "<param-name>scratchdir</param-name><param-value>/var/tmp/jsp</param-value></init-param></servlet></web-app>"), configuration).parse();

		assertEquals("/var/tmp/jsp", configuration.get("@config.scratchDir@"));
	}

	@Test
	public void blankOrMissingValuesKeepWhatIsInTheMap() throws IOException {
		configuration.put("@config.jbossJNPPort@", "31099");
		configuration.put("@config.jbossUIL2Port@", "38093");
		// Port holds only spaces, so 31099 stays, while RmiPort fills a key that was absent.
		new JbossHandler(file("jboss-service.xml", "<server><mbean code=\"org.jboss.naming.NamingService\">"
				+ "<attribute name=\"Port\">  </attribute><attribute name=\"RmiPort\">41098</attribute></mbean></server>"), configuration).parse();
		// The file does not exist; parse must return without throwing and leave 38093 in place.
		new Uil2Handler(DIR + "missing.xml", configuration).parse();
		// An empty param-value must add no scratchDir key rather than store an empty string.
		new TomcatWebHandler(file("web.xml", "<web-app><servlet><init-param><param-name>scratchdir</param-name><param-value/></init-param></servlet></web-app>"),
				configuration).parse();

		assertEquals("31099", configuration.get("@config.jbossJNPPort@"));
		assertEquals("41098", configuration.get("@config.jbossRMIPort@"));
		assertEquals("38093", configuration.get("@config.jbossUIL2Port@"));
		assertFalse(configuration.containsKey("@config.scratchDir@"));
	}
}
