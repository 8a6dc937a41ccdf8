/*
 * Reads the ports of several JBoss mbeans from a service descriptor and stores them in the shared
 * configuration map under their @config...@ tokens. A missing or blank attribute leaves the
 * existing entry unchanged. Call parse() once after construction.
 */
package valdator.core.update.update7.handlers;

import java.util.Map;

public class JbossHandler extends XpathHandler {

	public JbossHandler(String fileName, Map<String, String> configuration){
		super(fileName,configuration);
	}
	
	public void parse() {
		//NamingService
		this.putConfigurationValue("@config.jbossJNPPort@", this.query("//mbean[@code=\"org.jboss.naming.NamingService\"]/attribute[@name=\"Port\"]/text()"));
		// XPath turns a node-set into the string of its first node in document order, so if
		// several mbeans match, only the first one counts.
		this.putConfigurationValue("@config.jbossRMIPort@", this.query("//mbean[@code=\"org.jboss.naming.NamingService\"]/attribute[@name=\"RmiPort\"]/text()"));

		//JRMPInvoker
		this.putConfigurationValue("@config.jbossRMIObjectPort@", this.query("//mbean[@code=\"org.jboss.invocation.jrmp.server.JRMPInvoker\"]/attribute[@name=\"RMIObjectPort\"]/text()"));

		//Pooled Invoker
		this.putConfigurationValue("@config.jbossPooledInvokerPort@", this.query("//mbean[@code=\"org.jboss.invocation.pooled.server.PooledInvoker\"]/attribute[@name=\"ServerBindPort\"]/text()"));
		
		//WebService
		this.putConfigurationValue("@config.jbossWebServicePort@", this.query("//mbean[@code=\"org.jboss.web.WebService\"]/attribute[@name=\"Port\"]/text()"));
	}
}
