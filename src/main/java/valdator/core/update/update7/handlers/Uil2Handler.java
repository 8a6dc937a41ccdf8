/*
 * Copies the ServerBindPort of the UILServerILService mbean from a JBoss descriptor into the
 * configuration map.
 */
package valdator.core.update.update7.handlers;

import java.util.Map;

public class Uil2Handler extends XpathHandler {

	public Uil2Handler(String fileName, Map<String, String> configuration){
		super(fileName,configuration);
	}
	
	public void parse() {
		//UIL2
		this.putConfigurationValue("@config.jbossUIL2Port@", this.query("//mbean[@code=\"org.jboss.mq.il.uil2.UILServerILService\"]/attribute[@name=\"ServerBindPort\"]/text()"));
	}
}
