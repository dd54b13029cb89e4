/*
 * A node in a tree of path names. Each node holds a name, a link to its parent, an ordered list of
 * children and a style bit mask. Children are split into leaves and inner nodes by whether they
 * have children at call time. A child is found by name through a linear scan of that list.
 */
package com.ibm.rational.datacollection.etl.internal;

import java.util.ArrayList;
import java.util.List;

public class XPathTreeNode {
	
	// Node Style values
	public static int FIELD_NODE_TYPE = 0x2; 
	public static int FILTER_NODE_TYPE = 0x4;
    
    private String name;
    private String filterValue = null;
    private XPathTreeNode parent;
    private ArrayList<XPathTreeNode> children;
    /**
     * Defaults to field, so the one-argument constructor makes nodes that are field nodes and
     * never filter nodes.
     */
    private int style = FIELD_NODE_TYPE;
    
    public XPathTreeNode(String name) {
    	children = new ArrayList<XPathTreeNode>();
        this.name = name;
    }
    
	public XPathTreeNode(String name, int style, String filterValue) {
		children = new ArrayList<XPathTreeNode>();
		this.name = name;
		this.style = style;
		this.filterValue = filterValue;
	}
    
    /**
     * Leaf status is checked on each call, so a child moves to getChildrenNodes once it gains a
     * child. The returned list is new, and changing it leaves the node unchanged.
     */
    public ArrayList<XPathTreeNode> getChildrenLeafs() {
    	ArrayList<XPathTreeNode> leafs = new ArrayList<XPathTreeNode>();
    	for (XPathTreeNode child : children) {
    		if (!child.hasChildren())
    			leafs.add(child);
    	}
    	return leafs;
    }

    public ArrayList<XPathTreeNode> getChildrenNodes() {
    	ArrayList<XPathTreeNode> nodes = new ArrayList<XPathTreeNode>();
    	for (XPathTreeNode child : children) {
    		if (child.hasChildren())
    			nodes.add(child);
    	}
    	return nodes;
    }
    
    /**
     * Returns the live list itself, so changes to it alter this node's children.
     */
    public List<XPathTreeNode> getAllChildren() {
    	return children;
    }

    public void removeNodes(ArrayList<XPathTreeNode> removeList) {
    	children.removeAll(removeList);
    }
    
    public boolean hasChildren() {
    	if (children.size() > 0)
    		return true;
    	return false;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String n) {
        name = n;
    }
    
    public XPathTreeNode getParent() {
        return parent;
    }
    
    public void setParent(XPathTreeNode n) {
        parent = n;
    }
    
    /**
     * Duplicate names are not checked. getChild returns the first match, so a later child with the
     * same name cannot be reached by name.
     */
    public void addChildNode(XPathTreeNode node) {
        children.add(node);
        node.setParent(this);
    }
    
    public XPathTreeNode getChild(String name) {
        for (XPathTreeNode child : children) {
            String childName = child.getName();
            if (childName.equals(name)) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Style is a bit mask, so a style of 0x6 makes a node both a field and a filter node.
     */
    public boolean isFieldNode() {
    	if ((style & FIELD_NODE_TYPE) != 0) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isFilterNode() {
    	if ((style & FILTER_NODE_TYPE) != 0) {
    		return true;
    	}
    	return false;
    }
    
    public String getFilterValue() {
    	// A missing filter value is read as the empty string.
    	return (filterValue == null) ? "" : filterValue;
    }
}
