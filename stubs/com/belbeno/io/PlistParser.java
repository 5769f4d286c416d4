// Stand-in for the scan engine's Apple property list reader (javax.xml and XPath).
package com.belbeno.io;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class PlistParser
{
	/** One map of key to value text for each dict the path selects, in document order. */
	public static List<Map<String, String>> parse(InputStream in, String path) throws IOException, SAXException, XPathExpressionException
	{
		Document document;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = factory.newDocumentBuilder().parse(in);
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
		NodeList dicts = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);
		List<Map<String, String>> result = new ArrayList<>();
		for (int i = 0; i < dicts.getLength(); i++)
		{
			Map<String, String> entries = new LinkedHashMap<>();
			String key = null;
			for (Node child = dicts.item(i).getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if ("key".equals(child.getNodeName()))
					key = child.getTextContent();
				else if (key != null)
				{
					entries.put(key, child.getTextContent());
					key = null;
				}
			}
			result.add(entries);
		}
		return result;
	}
}
