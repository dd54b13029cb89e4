package com.ibm.rational.datacollection.etl.internal;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class XPathTree {	
	
    private XPathTreeNode root;
    private StringBuilder fields;
    private String delims;
	
    /**
     * Construct an XPathTree using the input 'delims' as the token separator to parse XPath expressions
     *
     * @param delims the separator chars
     */
    public XPathTree(String delims) {
    	// The root has an empty name, so the output starts directly with its children.
    	this.root = new XPathTreeNode("");
    	this.delims = delims;
	}

    /**
     * Add the input xml path expr in the XPathTree
     *
     * @param xmlPath the XPath expression
     */
    public void addChildren(String xmlPath) {
        // Empty tokens are skipped, so repeated or leading separators never make empty names.
        StringTokenizer tokenizer = new StringTokenizer(xmlPath, delims, false);
        XPathTreeNode parent = root;
        while (tokenizer.hasMoreTokens()) {
            String newName = tokenizer.nextToken();
            // Shared prefixes reuse existing nodes, so adding "a/b" and "a/c" leaves one "a" with
            // two children.
            XPathTreeNode existingNode = parent.getChild(newName);
            if (existingNode != null) {
                parent = existingNode;
                continue;
            }

            XPathTreeNode newChild = new XPathTreeNode(newName);
            parent.addChildNode(newChild);
            parent = newChild;
        }
    }

    /**
     * Get the string representation of the whole XPathTree, prefixed with the
     * input root path (without its first character).
     *
     * @param path the root path to prefix the fields with
     * @return the combined xpath expression
     */
    public String getFields(String path) {
        // Rebuilt on every call; this makes the method non-reentrant on one instance.
        fields = new StringBuilder();
        if (path != null && path.length() > 1)
            fields.append(path.substring(1));
        constructFields(root);
        // The separator is written before each name, so cleanup drops the ones that land right
        // after "(", before "/" or before "["; for example "a/(|b|c)" becomes "a/(b|c)".
        return fields.toString().replaceAll("\\(\\|", "(").replaceAll("\\|\\/", "/").replaceAll("\\|\\[", "[");
    }

    /**
     * A recursion function to construct the string representation of XPathTree
     *
     * @param node the XPathTree root node
     */
    private void constructFields(XPathTreeNode node) {
        // Only field nodes are written; filter nodes appear solely inside the parent's predicate.
        if (node == null || !node.isFieldNode()) return;
        // A "|" separates sibling names; none is written at the very start or right after a "/".
        if (fields.length() > 0 && !fields.substring(fields.length() - 1).equals("/"))
            fields.append("|");
        fields.append(node.getName());
        if (node.hasChildren()) {
            // Only childless filter children become predicates, joined with " and ", e.g. [x="1"
            // and y="2"].
            ArrayList<XPathTreeNode> filterNodes = new ArrayList<XPathTreeNode>();
            for (XPathTreeNode child : node.getChildrenLeafs()) {
                if (child.isFilterNode())
                    filterNodes.add(child);
            }
            int filterCount = filterNodes.size();
            if (filterCount > 0) {
                fields.append("[");
                fields.append(filterNodes.get(0).getName() + "=\"" + filterNodes.get(0).getFilterValue() + "\"");
                if (filterCount > 1) {
                    for (int i=1; i<filterCount; i++) {
                        fields.append(" and " + filterNodes.get(i).getName() + "=\"" + filterNodes.get(i).getFilterValue() + "\"");
                    }
                }
                fields.append("]");
            }
        }
        // Filter-only children are written in the predicate alone, so a step follows only when
        // a child is a field node.
        boolean hasFieldChild = false;
        for (XPathTreeNode child : node.getAllChildren()) {
            hasFieldChild = hasFieldChild || child.isFieldNode();
        }
        if (hasFieldChild) {
            fields.append("/");
            // Groups with parentheses only when there is more than one child; children with their
            // own children are written before leaf children.
            int childEntryCount = node.getChildrenNodes().size() + node.getChildrenLeafs().size();
            if (childEntryCount > 1) {
            	fields.append("(");
            }
            for (XPathTreeNode child : node.getChildrenNodes()) {
                constructFields(child);
            }
            for (XPathTreeNode child : node.getChildrenLeafs()) {
                constructFields(child);
            }
            if (childEntryCount > 1) {
            	fields.append(")");
            }
        }
    }
    
}
