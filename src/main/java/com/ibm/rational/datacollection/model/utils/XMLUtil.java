package com.ibm.rational.datacollection.model.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtil {

	protected static final String XPATH_REPO_ITEMID = "/generic/com.ibm.team.repository.RepositoryRoot/itemId";

	protected static final String XPATH_VALUE = "//value";

	/**
	 * Check if the given element path is the resource element, that is if the
	 * path built from the elements equals the base xpath followed by the
	 * relative common xpath.
	 * 
	 * @param baseXPathElements
	 *            : given element path like: item0/item1/item2
	 * @param baseXPath
	 *            : resource xpath
	 * @param relativeCommonXPath
	 *            : common part which will be added to baseXPath
	 * @return : boolean
	 */
	public static boolean isResourceElement(Vector<String> baseXPathElements, String baseXPath,
			String relativeCommonXPath) {
		boolean result = false;
		if (baseXPath == null || baseXPath.length() == 0 || baseXPathElements == null
				|| baseXPathElements.size() == 0) {
			return result;
		}
		StringBuilder xpath = new StringBuilder();
		for (String element : baseXPathElements) {
			xpath.append("/");
			xpath.append(element);
		}
		StringBuilder realBaseXPath = new StringBuilder();
		realBaseXPath.append(baseXPath);
		if (relativeCommonXPath != null && relativeCommonXPath.length() > 0) {
			realBaseXPath.append(relativeCommonXPath);
		}
		if (realBaseXPath.toString().equals(xpath.toString())) {
			result = true;
		}
		return result;
	}

	/**
	 * Build the xpath of the given attribute and return it if it is one of the
	 * query xpaths.
	 * 
	 * @param queryXPaths
	 * @param relativeCommonXPath
	 * @param xPathElements
	 * @param attr
	 * @return the matching query xpath or null
	 */
	public static String getXPathFromAttr(List<String> queryXPaths, String relativeCommonXPath,
			Vector<String> xPathElements, String attr) {
		String result = null;
		if (queryXPaths == null || queryXPaths.size() == 0) {
			return result;
		}
		StringBuilder xpath = new StringBuilder();
		if (relativeCommonXPath != null && relativeCommonXPath.length() > 0) {
			xpath.append(relativeCommonXPath);
		}
		if (xPathElements != null && xPathElements.size() > 0) {
			for (String element : xPathElements) {
				xpath.append("/");
				xpath.append(element);
			}
		}
		if (attr != null && attr.length() > 0) {
			xpath.append("/@");
			xpath.append(attr);
		}
		// The loop goes on after a match, so it returns the last equal entry; any equal entry has
		// the same value anyway.
		for (String queryXPath : queryXPaths) {
			if (xpath.toString().equals(queryXPath)) {
				result = queryXPath;
			}
		}
		return result;
	}

	/**
	 * Check if the given xpath is a child element or attribute of the path
	 * built from the relative common xpath and the elements.
	 * 
	 * @param relativeCommonXPath
	 * @param elements
	 * @param xPath
	 * @return
	 */
	public static boolean isChildElementInPath(String relativeCommonXPath, Vector<String> elements, String xPath) {
		boolean result = false;
		if (xPath == null || xPath.length() == 0 || elements == null || elements.size() == 0) {
			return result;
		}
		StringBuilder xpathBuilder = new StringBuilder();
		if (relativeCommonXPath != null && relativeCommonXPath.length() > 0) {
			xpathBuilder.append(relativeCommonXPath);
		}
		if (elements != null && elements.size() > 0) {
			for (String element : elements) {
				xpathBuilder.append("/");
				xpathBuilder.append(element);
			}
		}
		String parentXPath = xpathBuilder.toString();
		// The builder is reused to copy xPath into its own string before the comparison.
		xpathBuilder.delete(0, xpathBuilder.length());
		xpathBuilder.append(xPath);
		String childXPath = xpathBuilder.toString();
		// The character after the prefix must be "/" or "@", so "/a/bc" is not counted as a child
		// of "/a/b".
		if (childXPath.startsWith(parentXPath)
				&& (childXPath.startsWith("/", parentXPath.length()) || childXPath.startsWith("@", parentXPath.length()))) {
			result = true;
		}
		return result;
	}

	/**
	 * Get all query xpaths which are inside the path built from the relative
	 * common xpath and the elements.
	 * 
	 * @param queryXPaths
	 * @param relativeCommonXPath
	 * @param xPathElements
	 * @return
	 */
	public static List<String> getXPathInsideXPaths(List<String> queryXPaths, String relativeCommonXPath,
			Vector<String> xPathElements) {
		List<String> result = null;
		// The result is null, not an empty list, when there are no queries or no elements; with an
		// empty element list, isChildElementInPath gives false for every query, so the result is
		// an empty list.
		if (queryXPaths == null || queryXPaths.size() == 0 || xPathElements == null) {
			return result;
		}
		result = new ArrayList<String>();
		for (String queryXPath : queryXPaths) {
			if (isChildElementInPath(relativeCommonXPath, xPathElements, queryXPath)) {
				result.add(queryXPath);
			}
		}
		return result;
	}

	/**
	 * Append the repository path which belongs to the resource group type to
	 * the base URL.
	 * 
	 * @param baseURL
	 * @param type
	 * @return
	 */
	public static String getWholeURL(String baseURL, String type) {
		String result = null;
		if (baseURL == null || baseURL.length() == 0 || type == null || type.length() == 0) {
			return result;
		}
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append(baseURL);
		// Any other type returns baseURL unchanged.
		if ("JFSBaseResourceGroup".equals(type) || "RTCBaseResourceGroup".equals(type)
				|| "RQMBaseResourceGroup".equals(type)) {
			resultBuilder.append("/rpt/repository");
		} else if ("RRCBaseResourceGroup".equals(type)) {
			resultBuilder.append("/publish");
		}
		result = resultBuilder.toString();
		return result;
	}

	public static Document getDoc(InputStream in) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Loading of external DTDs and external entities is turned off, so parsing never fetches
		// outside resources. These Apache and SAX feature names must be supported by the parser,
		// or newDocumentBuilder throws ParserConfigurationException.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		factory.setIgnoringElementContentWhitespace(true);
		// Namespace awareness is on, so the unprefixed XPath in XPATH_REPO_ITEMID matches only
		// elements with no namespace.
		factory.setNamespaceAware(true);
		DocumentBuilder db = factory.newDocumentBuilder();
		return db.parse(in);
	}

	public static String getRepoItemStr(Document doc) throws XPathExpressionException {
		String result = null;
		if (doc == null) {
			return result;
		}
		Object itemNode = getNodesFromDoc(doc, XPATH_REPO_ITEMID);
		if (itemNode != null && itemNode instanceof NodeList) {
			NodeList nodeList = (NodeList) itemNode;
			// If there are several itemId nodes, the last one with text wins.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				String itemId = node.getTextContent();
				if (itemId != null) {
					result = itemId.trim();
				}
			}
		}
		return result;
	}

	/**
	 * Get the JTS URL from the resource of the current user element without
	 * the "/whoami" part.
	 * 
	 * @param doc
	 * @return
	 * @throws XPathExpressionException
	 */
	public static String getJtsUrlStr(Document doc) throws XPathExpressionException {
		String result = null;
		if (doc == null) {
			return result;
		}
		// The tag is matched on its qualified name "jfs:currentUser", so the document must use
		// that exact prefix.
		Object currentUserNodes = doc.getDocumentElement().getElementsByTagName("jfs:currentUser");
		if (currentUserNodes != null && currentUserNodes instanceof NodeList) {
			NodeList nodeList = (NodeList) currentUserNodes;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				Node resourceAttr = node.getAttributes().getNamedItem("rdf:resource");
				if (resourceAttr != null) {
					String resourceURL = resourceAttr.getTextContent();
					if (resourceURL != null) {
						result = resourceURL.trim();
						// Every "/whoami" in the URL is removed, not only a trailing one.
						result = result.replace("/whoami", "");
						// The first currentUser element that has the resource attribute wins.
						return result;
					}
				}
			}
		}
		return result;
	}

	public static Object getNodesFromDoc(Document doc, String expression) throws XPathExpressionException {
		Object result = null;
		if (doc != null) {
			// A new XPath is built on each call, since XPath objects are not thread-safe.
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression expr = xpath.compile(expression);
			result = expr.evaluate(doc, XPathConstants.NODESET);
		}
		return result;
	}

	/**
	 * Remove the namespace prefixes from all elements and attributes of an
	 * xpath.
	 * 
	 * @param xmlPath
	 * @return
	 */
	public static String stripNS(String xmlPath) {
		if (xmlPath == null || xmlPath.indexOf(":") < 0) {
			return xmlPath;
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = xmlPath.split("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int colonIndex = part.indexOf(":");
			int atIndex = part.indexOf("@");
			if (atIndex != -1 && colonIndex != -1) {
				// For a part like "@ns:attr", only the namespace prefix is dropped and the "@" is
				// kept.
				if (colonIndex > atIndex) {
					sb.append("/").append(part.substring(0, atIndex + 1)).append(part.substring(colonIndex + 1));
					continue;
				}
				part = part.substring(colonIndex + 1);
				colonIndex = part.indexOf(":");
				atIndex = part.indexOf("@"); //$NON-NLS-1$
				if (colonIndex != -1) {
					sb.append("/").append(part.substring(0, atIndex + 1)).append(part.substring(colonIndex + 1));
					continue;
				}
			}
			if (colonIndex != -1) {
				part = part.substring(colonIndex + 1);
			}
			// Leading "/" is kept through the empty first part produced by split. For example,
			// "/a:x/b:y" becomes "/x/y".
			if (i > 0) {
				sb.append("/");
			}
			sb.append(part);
		}
		return sb.toString();
	}

	public static String stripNSFromElement(String element) {
		if (element == null || element.length() == 0) {
			return element;
		}
		int index = element.indexOf(":");
		if (index < 0) {
			return element;
		}
		return element.substring(index + 1);
	}

	/**
	 * Remove the last attribute part ("/@attr") from an xpath.
	 * 
	 * @param xmlPath
	 * @return
	 */
	public static String removeAttribute(String xmlPath) {
		if (xmlPath == null || xmlPath.length() == 0) {
			return xmlPath;
		}
		String result = null;
		int atIndex = xmlPath.lastIndexOf("@");
		if (atIndex != -1) {
			// Assumes the "@" follows a "/", which is also removed; "@x" with nothing before it
			// would throw.
			result = xmlPath.substring(0, atIndex - 1);
		} else {
			result = xmlPath;
		}
		return result;
	}
}
