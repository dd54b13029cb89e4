package com.ibm.rational.datacollection.etl.xml;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * The SAX XML handler for the Reportable VersionOne resource.
 * 
 */
public class ReportableVersionOneSAXHandler extends DefaultHandler {

	private static final String NODE_ANGLE_LEFT = "<";
	private static final String NODE_ANGLE_RIGHT = ">";
	private static final String NODE_SOLIDUS = "/";
	private List<String> queryXPaths = null; // All query indicate the
												// DColumn in the particular
												// resource.
	private String baseXPath = null; // The current hierarchical path of the XML
										// from the root
	private String relativeCommonXPath = null; // The relative common xpath of
												// all query paths for the
												// resource.
	private Vector<String> baseXPathElements = new Vector<String>();
	private Vector<String> relativeXPathElements = new Vector<String>();
	private StringBuilder currentContents = null;
	private AtomicInteger realRowSize = new AtomicInteger(); // The whole row
																// number of
																// all resources
																// that is
																// retrieved
	// by XML handler.
	private AtomicInteger resourceSize = new AtomicInteger(); // The total
																// resource
																// number in a
																// page of
																// response that
																// is retrieved
																// by the fetch
																// thread.
	private AtomicLong totalResourceSize = null; // The total resource number
													// that is retrieved by the
													// whole fetcher threads.
	private BlockingQueue<ResourceRow> storage = null;
	private List<InRow> primaryRows = null;
	private boolean inLiteral = false;
	private String nextPageURL = null;
	private boolean isInResource = false;
	private boolean isSetNextPage = false;
	private DCSResource resource = null;
	private Logger logger = null;
	private int nextIndex = 0;

	/**
	 * Constructor.
	 * 
	 * @param storage
	 *            the BlockingQueue which restores the ResourceRow objects.
	 * @param resource
	 *            the DCSResource object.
	 * @param baseXPath
	 *            the current hierarchical path of the XML from the root of DColumn in the particular resource.
	 * @param inColumnXPathList
	 *            all query indicate the DColumn in the particular resource.
	 * @param retrievedResources
	 *            the number of resource that is retrieved by the whole fetcher threads.
	 * @param logger
	 *            the Logger object to trace the contents.
	 */
	public ReportableVersionOneSAXHandler(
			BlockingQueue<ResourceRow> storage,
			DCSResource resource,
			String baseXPath,
			List<String> inColumnXPathList,
			AtomicLong retrievedResources,
			Logger logger) {
		this.storage = storage;
		this.resource = resource;
		this.baseXPath = baseXPath;
		this.queryXPaths = inColumnXPathList;
		this.logger = logger;
		this.realRowSize.set(0);
		this.resourceSize.set(0);
		this.totalResourceSize = retrievedResources;
		setRelativeCommonXpaths();
	}

	/**
	 * Set the common relative xpath shared by all query paths of the resource.
	 */
	private void setRelativeCommonXpaths() {
		if (this.queryXPaths == null || this.queryXPaths.size() == 0) {
			return;
		}
		// Builds the longest shared leading path of all query paths, cut back to a whole element.
		// Example: "/a/b/c" and "/a/b/d/@x" give "/a/b". A null entry or a path shorter than two
		// characters leaves relativeCommonXPath null.
		int size = this.queryXPaths.size();
		String[] columnPaths = new String[size];
		int minLength = 10000;
		String tempPath = null;
		for (int i = 0; i < size; i++) {
			tempPath = this.queryXPaths.get(i);
			columnPaths[i] = tempPath;
			if (tempPath == null) {
				minLength = 0;
				break;
			}
			if (tempPath.length() < minLength) {
				minLength = tempPath.length();
			}
		}
		if (minLength < 2) {
			return;
		}
		StringBuffer sBuffer = new StringBuffer("/");
		int i = 0;
		int j = 0;
		char ch;
		// Index 0 is skipped because the buffer already starts with "/". The walk stops at the
		// first index where any path differs, so the buffer holds a shared character prefix.
		for (i = 1; i < minLength; i++) {
			ch = columnPaths[0].charAt(i);
			for (j = 0; j < size && columnPaths[j].charAt(i) == ch; j++)
				;
			if (j < size) {
				break;
			} else {
				if ((j == size - 1) && (columnPaths[j].charAt(i) != ch)) {
					break;
				}
			}
			sBuffer.append(ch);
		}
		// A prefix ending mid-name such as "/a/bc" from "/a/bcd" and "/a/bce" is cut back to "/a",
		// unless the prefix is itself one of the query paths.
		if (sBuffer.charAt(sBuffer.length() - 1) != '/') {
			boolean isColumn = false;
			for (int icount = 0; icount < size; icount++) {
				if (columnPaths[icount].length() == sBuffer.length()
						&& columnPaths[icount].equals(sBuffer.toString())) {
					isColumn = true;
					break;
				}
			}
			if (!isColumn) {
				sBuffer.delete(sBuffer.lastIndexOf("/")
						, sBuffer.length());
			}
		} else {
			sBuffer.deleteCharAt(sBuffer.length() - 1);
		}
		// The common path must be a parent, never a column itself, so a prefix equal to a query
		// path drops its last element.
		for (i = 0; i < size; i++) {
			tempPath = this.queryXPaths.get(i);
			if (tempPath != null && tempPath.length() >= 1) {
				if (sBuffer.toString().equals(tempPath)
						&& (sBuffer.indexOf("/") > -1)) {
					sBuffer.delete(sBuffer.lastIndexOf(
							"/"), sBuffer.length());
				}
			}
		}
		this.relativeCommonXPath = sBuffer.toString();
	}

	/**
	 * Receive notification of the beginning of a document.
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		this.baseXPathElements.clear();
		this.relativeXPathElements.clear();
		this.isSetNextPage = false;
		this.logger
				.debug(new StringBuilder(
						"Begin parsing the XML data for the resource \"")
						.append(this.resource).append("\".").toString());
		this.nextIndex = 0;
	}

	/**
	 * Receive notification of the beginning of an element.
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String,
	 *      Attributes)
	 */
	@Override
	public void startElement(String nsURI, String localName, String qName,
			Attributes attrs) throws SAXException {
		// The next-page link is searched only among the first elements. After ten elements without
		// one, the search stops and nextPageURL stays null for this page.
		if (!isSetNextPage) {
			String nextURL = getNextPageURL(attrs);
			if (nextURL != null) {
				this.nextPageURL = nextURL;
				isSetNextPage = true;
			} else {
				this.nextIndex = this.nextIndex + 1;
				this.nextPageURL = null;
				if (nextIndex > 10) {
					isSetNextPage = true;
				}
			}
		}
		// Outside a resource only the base path is tracked. The element that matches the resource
		// path has its attributes parsed with a null path, so they are matched at resource level.
		if (!this.isInResource) {
			addTokenToBaseXPath(qName);
			if (XMLUtil.isResourceElement(this.baseXPathElements,
					this.baseXPath, this.relativeCommonXPath)) {
				parseAttributes(attrs, null);
				this.isInResource = true;
			}
			return;
		} else {
			if (!this.isInResource) {
				return;
			}
		}

		// Inside a resource every start tag is pushed onto the relative path. endElement pops it
		// again, so the two must stay paired.
		addTokenToPath(qName);
		// While collecting a literal column, nested markup is copied as text into the column value
		// instead of being matched as columns.
		if (this.inLiteral) {
			appendStartElement(qName, attrs);
		} else {
			parseAttributes(attrs, this.relativeXPathElements);
			String queryXPath = XMLUtil.getXPathFromAttr(this.queryXPaths,
					this.relativeCommonXPath, this.relativeXPathElements, null);
			if (queryXPath != null && queryXPath.length() > 0) {
				// A matched element begins a literal. The shared buffer is emptied rather than
				// replaced, so text from the previous column is dropped.
				this.inLiteral = true;
				if (currentContents == null) {
					currentContents = new StringBuilder();
				} else {
					currentContents.delete(0, currentContents.length());
				}
			}
		}
	}

	/**
	 * Parse the attributes of the element.
	 * 
	 * @param attrs
	 *            the Attributes of the element.
	 * @param xPathElement
	 *            the XPath elements contain the element.
	 */
	private void parseAttributes(Attributes attrs,
			Vector<String> xPathElement) {
		if (attrs == null) {
			return;
		}
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.getQName(i);
			String queryXPath = XMLUtil.getXPathFromAttr(
					this.queryXPaths, this.relativeCommonXPath, xPathElement,
					XMLUtil.stripNSFromElement(name));

			if (queryXPath != null && queryXPath.length() > 0) {
				String value = attrs.getValue(i);

				try {
					addField(queryXPath, value);
				} catch (CloneNotSupportedException e) {
					this.logger.error(e);
				}
			}
		}
	}

	/**
	 * Add a DColumn object to resource row. The column will not register into
	 * the resource row if the column existing in the resource row.
	 * 
	 * @param xPath
	 *            the xPath string of the column in the resource representation.
	 * @param value
	 *            the value String of the column in the resource representation.
	 * @throws CloneNotSupportedException
	 *             if the object's class does not support the Cloneable
	 *             interface.
	 */
	private void addField(String xPath, String value)
			throws CloneNotSupportedException {
		InColumn newcolumn = ModelUtil.createInColumn();
		String tempValue = value;
		if (tempValue != null) {
			tempValue = tempValue.trim();
		}
		newcolumn.setValue(tempValue);

		// primaryRows holds one row per repeated occurrence within the current resource. It always
		// starts from a single empty row.
		if (this.primaryRows == null) {
			this.primaryRows = new ArrayList<InRow>();
		}

		if (this.primaryRows.isEmpty()) {
			InRow row = ModelUtil.createInRow();
			this.primaryRows.add(row);
		}

		// The first time an xPath is seen, it is set on every existing row, so values that appear
		// once apply to all rows. A placeholder that was cloned earlier takes the real value and
		// is unmarked.
		if (!ModelUtil.containInColumnByXPath(this.primaryRows, xPath)) {
			for (InRow row : this.primaryRows) {
				InColumn tempColumn = row.getInColumns().get(xPath);
				if (tempColumn == null) {
					row.getInColumns().put(xPath, newcolumn);
				} else {
					if (tempColumn.isCloned()) {
						tempColumn.setValue(newcolumn.getValue());
						tempColumn.setCloned(false);
					}
				}
			}

			return;
		}

		// A repeated xPath means a new repetition, so a new row is derived from the last row.
		cloneRows(newcolumn, xPath);
	}

	/**
	 * Clone the parent element attribute exists in the last item of primary row
	 * and append a new item in primaryRows, if the column exists in all items
	 * of primary row.
	 * 
	 * @param column
	 *            the DColumn in the new item.
	 * @param xPath
	 *            the xPath string of the column in the resource representation.
	 * @throws CloneNotSupportedException
	 *             if the object's class does not support the Cloneable
	 *             interface.
	 */
	private void cloneRows(InColumn column, String xPath)
			throws CloneNotSupportedException {
		if (xPath == null || column == null) {
			return;
		}
		int size = this.primaryRows.size();
		InRow row = null;
		if (size > 0) {
			row = this.primaryRows.get(size - 1);
		}

		if (row != null) {
			InRow newRow = ModelUtil.createInRow();
			Map<String, InColumn> columnsMap = row.getInColumns();
			if (columnsMap != null) {
				Set<String> keys = columnsMap.keySet();
				for (String key : keys) {
					InColumn incolumn = columnsMap.get(key);
					// The repeated column gets the new value. Other columns outside the element
					// now being parsed are copied into the new row. Their value is blanked when
					// they share the same first element below the common path, since they belong
					// to the previous repetition.
					if ((incolumn != null) && (xPath.equals(key))) {
						InColumn newColumn = incolumn.clone();
						newColumn.setValue(column.getValue());
						newColumn.setCloned(false);
						newRow.getInColumns().put(key, newColumn);
					} else if (!XMLUtil.isChildElementInPath(
							this.relativeCommonXPath, this.relativeXPathElements,
							key)) {
						InColumn newColumn = incolumn.clone();
						String value = newColumn.getValue();
						newColumn.setValue(null);
						// keep the value only when key and xPath lie under different first elements
						if (!containSubParents(key, xPath)) {
							newColumn.setValue(value);
						}
						newRow.getInColumns().put(key, newColumn);
					}
				}
			}
			this.primaryRows.add(newRow);
		}
	}

	/**
	 * Judge whether both paths share the same first element below the common
	 * path and the column path is not deeper than the existing one.
	 * 
	 * @param relativeDPath
	 *            an absolute path of the column exists in all primary row.
	 * @param relativeCPath
	 *            an absolute path of the column.
	 */
	private boolean containSubParents(String relativeDPath, String relativeCPath) {
		boolean result = false;
		if ((relativeDPath == null)
				|| (!relativeDPath.startsWith("/"))
				|| (relativeCPath == null)
				|| (!relativeCPath.startsWith("/"))) {
			return result;
		}
		int relativeCommonLength = -1;
		if (this.relativeCommonXPath != null) {
			relativeCommonLength = this.relativeCommonXPath.length();
		}
		String tempRelativeDPath = relativeDPath;
		String tempRelativeCPath = relativeCPath;
		if (relativeCommonLength > 0) {
			// Both paths are made relative to the common path before their first elements are
			// compared. Example: with common "/a", "/a/b/c" becomes "/b/c". After split, index 1
			// is the first element, because index 0 is the empty string before the leading "/".
			tempRelativeDPath = tempRelativeDPath.substring(relativeCommonLength);
			tempRelativeCPath = tempRelativeCPath.substring(relativeCommonLength);
			if ((tempRelativeCPath == null)
					|| (!tempRelativeCPath.startsWith("/"))
					|| (tempRelativeDPath == null) 
					|| (!tempRelativeDPath.startsWith("/"))) {
				return result;
			}
		}
		String relativeD = XMLUtil.removeAttribute(tempRelativeDPath);
		String relativeC = tempRelativeCPath;
		String[] relativeDs = relativeD.split("/");
		String[] relativeCs = relativeC.split("/");
		if ((relativeDs == null) || (relativeDs.length == 1) || (relativeCs == null)
				|| (relativeCs.length == 1)) {
			return result;
		}
		// True only when both paths start with the same element and the new column path is no
		// deeper than the existing column path once its attribute is removed.
		if (relativeDs[1].equals(relativeCs[1]) && (relativeCs.length <= relativeDs.length)) {
			result = true;
		}
		return result;
	}

	/**
	 * Get the link Text for the "NextPage" attribute from the attributes, or
	 * the "href" attribute when "rel" is "next".
	 * 
	 * @param attrs
	 *            the Attributes.
	 * @return the link Text of the next page.
	 */
	private String getNextPageURL(Attributes attrs) {
		String result = null;
		// NextPage takes priority. An href counts only when rel is exactly "next".
		if (attrs.getValue("NextPage") != null) {
			result = attrs.getValue("NextPage");
		}
		if ((result == null) && ("next".equals(attrs.getValue("rel")))) {
			result = attrs.getValue("href");
		}
		return result;
	}

	/**
	 * Append the literal tokens for the start tag.
	 * 
	 * @param qName
	 *            the element qualified name.
	 * @param attrs
	 *            the Attributes.
	 */
	private void appendStartElement(String qName, Attributes attrs) {
		this.currentContents.append(NODE_ANGLE_LEFT);
		this.currentContents.append(qName);
		if ((attrs == null) || (attrs.getLength() <= 0)) {
			this.currentContents.append(NODE_ANGLE_RIGHT);
			return;
		}
		int len = attrs.getLength();

		for (int i = 0; i < len; i++) {
			String attrName = attrs.getQName(i);
			String attrValue = attrs.getValue(i);

			// Attribute values are copied without escaping, so a quote inside a value appears
			// as-is in the rebuilt literal.
			this.currentContents.append(" ");
			this.currentContents.append(attrName);
			this.currentContents.append("=\"");
			this.currentContents.append(attrValue);
			this.currentContents.append("\"");
		}
		this.currentContents.append(NODE_ANGLE_RIGHT);
	}

	/**
	 * Append the literal tokens for the end tag.
	 * 
	 * @param qName
	 *            the element qualified name.
	 */
	private void appendEndElement(String qName) {
		this.currentContents.append(NODE_ANGLE_LEFT);
		this.currentContents.append(NODE_SOLIDUS);
		this.currentContents.append(qName);
		this.currentContents.append(NODE_ANGLE_RIGHT);
	}

	/**
	 * Append the current XPath by qualified name for the element.
	 * 
	 * @param token
	 *            the element qualified name.
	 */
	private void addTokenToPath(String token) {
		this.relativeXPathElements.add(XMLUtil.stripNSFromElement(token));
	}

	/**
	 * Remove the last XPath element for the latest element.
	 * 
	 */
	private void removeLastTokenFromPath() {
		this.relativeXPathElements
				.remove(relativeXPathElements.size() - 1);
	}

	/**
	 * Append the current basic XPath by qualified name for the element.
	 * 
	 * @param token
	 *            the element qualified name.
	 */
	private void addTokenToBaseXPath(String token) {
		this.baseXPathElements.add(XMLUtil.stripNSFromElement(token));
	}

	/**
	 * Remove the last basic XPath element for the latest element.
	 * 
	 */
	private void removeLastTokenFromBaseXPath() {
		this.baseXPathElements
				.remove(baseXPathElements.size() - 1);
	}

	/**
	 * Receive notification of character data inside an element.
	 * 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (this.inLiteral) {
			String contents = new String(ch, start, length);
			// Line breaks and tabs become spaces, so a literal value stays on one line. SAX may
			// split text across calls, so it is appended, not assigned.
			currentContents = currentContents.append(contents.replaceAll(
					StringConstants.LINE_SEPARATOR, " ").replace('\n', ' ')
					.replace('\t', ' '));
		}
	}

	/**
	 * Receive notification of the end of an element.
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	@Override
	public void endElement(String nsURI, String localName, String qName)
			throws SAXException {
		// Each end tag outside a resource pops the base path to match the push in startElement.
		if (!this.isInResource) {
			removeLastTokenFromBaseXPath();
			return;
		}
		String queryXPath = XMLUtil.getXPathFromAttr(
				this.queryXPaths, this.relativeCommonXPath, this.relativeXPathElements, null);
		// The column value is stored before the literal is checked again, so the element that
		// opened the literal closes it. Its own end tag is not copied into the value.
		if (queryXPath != null && queryXPath.length() > 0) {
			if (this.inLiteral) {
				this.inLiteral = false;
			}
			try {
				addField(queryXPath, currentContents.toString());
			} catch (CloneNotSupportedException e) {
				this.logger.error(null, e);
			}
		}
		
		if (this.inLiteral) {
			appendEndElement(qName);
			removeLastTokenFromPath();
			return;
		}
		// Query columns that sit under the element just closed but never appeared are given empty
		// columns in every row. This keeps later repetitions from treating them as first-seen.
		List<String> inEleXpathList = XMLUtil.getXPathInsideXPaths(this.queryXPaths,
				this.relativeCommonXPath,this.relativeXPathElements);
		if (inEleXpathList != null && inEleXpathList.size() > 0) {
			for (String inElementXpath : inEleXpathList) {
				if (inElementXpath == null || inElementXpath.length() == 0) {
					continue;
				}

				if (this.primaryRows == null || this.primaryRows.size() <= 0) {
					continue;
				}
				for (InRow row : this.primaryRows) {
					InColumn findColumn = row.getInColumns()
							.get(inElementXpath);
					if (findColumn == null) {
						findColumn = ModelUtil.createInColumn();
						row.getInColumns().put(inElementXpath, findColumn);
					} else if (findColumn.isCloned()) {
						findColumn.setCloned(false);
					}
				}
			}
		} 
			
		// A resource is complete only when the relative path is empty, meaning the end tag of the
		// resource element itself. A resource without any matched column gives no row.
		if (!isExitPrimaryRow()) {
			removeLastTokenFromPath();
			return;
		}

		ResourceRow resourceRow = ModelUtil.createResourceRow(this.primaryRows);
		if (resourceRow != null) {
			boolean offerSuccess = false;
			try {
				// The wait is bounded so that a full queue does not block the fetcher forever. A
				// timeout or an interrupt ends parsing with a SAXException.
				offerSuccess = this.storage.offer(resourceRow,
						ETLConstants.QUEUE_WAIT_TIMEOUT, TimeUnit.MINUTES);
				if (!offerSuccess) {
					this.logger
							.trace(new StringBuilder(
									"The fetcher mostly waits for ")
									.append(ETLConstants.QUEUE_WAIT_TIMEOUT)
									.append(" minutes to put the retrieved resources to the ETL storage when it is full.")
									.toString());
				}
			} catch (InterruptedException e) {
				this.logger.error(null, e);
				Thread.currentThread().interrupt();
			}
			if (!offerSuccess) {
				throw new SAXException(
						ETLMessages.getServerString(
								"SAXHANDLER_ERROR_OFFER_TIMEOUT",
								Long.valueOf(ETLConstants.QUEUE_WAIT_TIMEOUT)));
			}
			// The row count adds every repetition of the resource. The resource count adds one per
			// resource, and progress is logged every 5000 resources.
			this.realRowSize.addAndGet(this.primaryRows.size());
			this.resourceSize.incrementAndGet();
			if ((this.resourceSize.get() % 5000) == 0) {
				this.logger
						.info(ETLMessages.getServerString(
								"FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER",
								Integer.valueOf(this.resourceSize.get()), this.resource));
			}
			if (this.totalResourceSize != null) {
				// The shared counter is atomic because several fetcher threads can add to the same
				// one.
				this.totalResourceSize.incrementAndGet();
			}
		}

		// Reset for the next resource. The base path pops the resource element here, because the
		// early return above is skipped while inside a resource.
		if (this.primaryRows != null) {
			this.primaryRows.clear();
		}
		this.isInResource = false;
		removeLastTokenFromBaseXPath();
	}

	/**
	 * Receive notification of the end of a document.
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		this.logger
				.debug(new StringBuilder(
						"Finish parsing the XML data for the resource \"")
						.append(this.resource).append("\".").toString());
	}

	/**
	 * Judge the primary row exit.
	 * 
	 * @return if true,exit the primary row.
	 */
	private boolean isExitPrimaryRow() {
		boolean result = false;
		if ((this.relativeXPathElements != null)
				&& (this.relativeXPathElements.size() == 0)) {
			result = true;
		}
		return result;
	}

	/**
	 * Gets the next page url if exists.
	 * 
	 * @return the next page url.
	 */
	public String getNextURL() {
		return this.nextPageURL;
	}

	/**
	 * Gets the whole row number of all resources that is retrieved by XML handler.
	 * 
	 * @return the whole row number of all resources that is retrieved.
	 */
	public int getRealRowSize() {
		return this.realRowSize.get();
	}

	/**
	 * Gets the total resource number that in a page of response that is retrieved by the fetch thread.
	 * 
	 * @return the total resource number that in a page of response that is retrieved.
	 */
	public int getResourceSize() {
		return this.resourceSize.get();
	}

	/**
	 * Gets the total resource number that is retrieved by the whole fetcher threads.
	 * 
	 * @return the total resource number that is retrieved.
	 */
	public long getTotalResourceSize() {
		long result = 0L;
		if (this.totalResourceSize != null) {
			result = this.totalResourceSize.get();
		}

		return result;
	}
}
