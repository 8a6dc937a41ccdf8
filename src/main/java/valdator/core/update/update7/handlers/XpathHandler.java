/*
 * The constructor parses the named XML file into a DOM. Each subclass's parse() then runs XPath
 * expressions through query() and passes the results to putConfigurationValue(), which writes them
 * into the caller's map in place. A failed query and a blank result both come back as null, so a
 * key is only overwritten when the file supplies a value.
 */
package valdator.core.update.update7.handlers;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public abstract class XpathHandler {

	private Document doc;
	private XPath xpath;
	private Map<String,String> configuration;
	
	public XpathHandler(String fileName, Map<String, String> configuration){
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Not namespace aware, so unprefixed queries also match a descriptor with a default namespace.
		domFactory.setNamespaceAware(false);
		// do not resolve external entities or load external DTDs
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e) {
		}
		// If the file cannot be read or parsed, doc stays null and the constructor still
		// completes.
		try {
			doc = domFactory.newDocumentBuilder().parse(fileName);
		}
		catch (Exception e) {
		}
		
		xpath = XPathFactory.newInstance().newXPath();
		
		this.configuration = configuration;
	}

	public abstract void parse();
	
	protected String query(String expression){
		try{
			XPathExpression expr = xpath.compile(expression);
			String result = (String) expr.evaluate(doc,XPathConstants.STRING);
			// Trimming turns " 8080 \n" into "8080". Text that is only whitespace becomes empty
			// and is returned as null.
			result = result.trim();
			if (result.length() > 0){
				return result;
			}
		}
		catch(Exception e){
		}
		return null;
	}
	
	public void putConfigurationValue(String key, String value){
		if (value != null){
			configuration.put(key, value);
		}
	}
}
