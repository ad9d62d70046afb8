/*
 * Mutable XML element holding a tag, a text value and a list of child elements; XmlDom builds and
 * writes trees of it. Lookups by field name search the whole subtree depth-first, matching tags
 * case-insensitively. set updates the first match anywhere in that subtree, or appends a new
 * direct child when nothing matches.
 */
package cn.cmgame.sdk.util;

import java.util.ArrayList;
import java.util.List;

public class XmlNode {
	
	private String tag = "";
	
	private String text = "";
	
	private List<XmlNode> children;
	
	public XmlNode(String tag) {
		super();
		
		this.children = new ArrayList<XmlNode>();
		
		if(tag != null) {
			this.tag = tag;
		}
	}

	/**
	 * If either argument is null, both are ignored and the tag and text stay empty.
	 */
	public XmlNode(String tag, String text) {
		super();
		
		this.children = new ArrayList<XmlNode>();
		
		if(tag != null && text != null) {
			this.tag = tag;
			this.text = text;
		}
	}
	
	public void setTag(String tag) {
		if(tag != null) {
			this.tag = tag;
		}
	}
	
	/**
	 * Checks this node first, then each child's subtree in order, and returns the first match. On
	 * a response node with a status child, findNode("STATUS") returns that child.
	 */
	public XmlNode findNode(String tag) {
		XmlNode ret = this;
		if(!this.tag.equalsIgnoreCase(tag)) {
			if (children == null || children.isEmpty()) {
				return null;
			}
			
			ret = null;
			for(XmlNode node : children) {
				if ((ret = node.findNode(tag)) != null) {
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns an empty string when nothing matches; because this node is checked first, a field
	 * equal to its own tag returns its own text.
	 */
	public String get(String field) {
		String ret = "";
		
		XmlNode temp = findNode(field);
		if (temp != null) {
			ret = temp.getText();
		}
		
		return ret;
	}
	
	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}

	public List<XmlNode> getChildren() {
		return children;
	}
	
	public boolean isLeaf() {
		return (children == null || children.size() == 0);
	}
	
	public void set(String field, String value) {
		XmlNode temp = findNode(field);
		if(temp == null) {
			children.add(new XmlNode(field, value));
		} else {
			temp.setText(value);
		}
	}
	
	public void setText(String text) {
		if(text != null) {
			this.text = text;
		}
	}

	/**
	 * The first direct child with this tag (case-insensitive), or null.
	 */
	public XmlNode getChild(String tag) {
		for (XmlNode node : children) {
			if (node.tag.equalsIgnoreCase(tag)) {
				return node;
			}
		}
		return null;
	}
}
