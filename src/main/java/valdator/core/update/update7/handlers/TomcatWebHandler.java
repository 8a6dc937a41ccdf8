/*
 * Copies the value of the first servlet init-param named scratchdir into the configuration map.
 */
package valdator.core.update.update7.handlers;

import java.util.Map;

public class TomcatWebHandler extends XpathHandler {

	public TomcatWebHandler(String fileName, Map<String, String> configuration){
		super(fileName,configuration);
	}
	
	public void parse() {
		this.putConfigurationValue("@config.scratchDir@", this.query("//servlet/init-param[param-name/text()=\"scratchdir\"]/param-value/text()"));
	}
}
