/*
 * Copies the address and port of the HTTP and HTTPS connectors from a Tomcat server descriptor
 * into the configuration map. The scheme attribute tells the two connectors apart.
 */
package valdator.core.update.update7.handlers;

import java.util.Map;

public class TomcatHandler extends XpathHandler {

	public TomcatHandler(String fileName, Map<String, String> configuration){
		super(fileName,configuration);
	}
	
	public void parse() {
		//Standard Connector
		this.putConfigurationValue("@config.httpAddress@", this.query("//Connector[not(@scheme) or @scheme!=\"https\"]/@address"));
		this.putConfigurationValue("@config.httpPort@", this.query("//Connector[not(@scheme) or @scheme!=\"https\"]/@port"));
		
		//SSL Connector
		this.putConfigurationValue("@config.httpsAddress@", this.query("//Connector[@scheme=\"https\"]/@address"));
		this.putConfigurationValue("@config.httpsPort@", this.query("//Connector[@scheme=\"https\"]/@port"));
		// This query does not filter by scheme, so it uses the first Factory under any Connector.
		this.putConfigurationValue("@config.httpsKeystorePass@", this.query("//Connector/Factory/@keystorePass"));
	}
}
