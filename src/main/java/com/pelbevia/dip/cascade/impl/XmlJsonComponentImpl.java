/*
 * Converts between XML and JSON text using json-lib's XMLSerializer, then edits the output
 * strings. On the JSON side, keys lose the @ prefix that json-lib puts on XML attributes; on the
 * XML side, the default o element tags become Table.
 */
package com.pelbevia.dip.cascade.impl;

import com.pelbevia.dip.cascade.XmlJsonComponent;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *xml和Json字符串的相互转换
 */
public class XmlJsonComponentImpl implements XmlJsonComponent{
	
	private Logger logger = LoggerFactory.getLogger(XmlJsonComponentImpl.class);
	
	/**
	 * xml到Json字符串的转换
	 * @param xml
	 */
	@Override
	public String xmlToJson(String xml) {
		logger.debug("xmlToJson   xml[{}",xml);
		XMLSerializer xmlSerializer = new XMLSerializer();     
        JSON json = xmlSerializer.read(xml);    
        String tmpString = json.toString(1);
        // Turns attribute keys into plain keys, for example "@id" becomes "id"; toString(1)
        // indents the output by one space per level.
        tmpString = tmpString.replaceAll("\"@", "\"");
        logger.debug("xmlToJson   json[{}]",tmpString);
        return tmpString;
	}
	
	/**
	 * Json字符串到xml的转换
	 * @param jsonString
	 */
	@Override
	public String jsonToXML(String jsonString, String tagName) {
		logger.debug("jsonToXML  json[{}]",jsonString);
		XMLSerializer xmlSerializer = new XMLSerializer();     
		String tmpString = xmlSerializer.write(JSONSerializer.toJSON(jsonString));      
		// json-lib names unnamed elements o; these two replacements rewrite the opening and
		// closing tags, so <o>...</o> becomes <Table>...</Table>.
		tmpString = tmpString.replace("<o", "<Table");
		tmpString = tmpString.replaceAll("o>", "Table>");
		logger.debug("jsonToXML  xml[{}]",tmpString);
        return tmpString;
	}

}
