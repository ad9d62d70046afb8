/*
 * Converts between XML text and trees of XmlNode using Android's pull parser and serializer.
 * parseXml feeds parser events through the recursive parseNodes and returns the first top-level
 * element. toXmlString and write go the other way through writeNodes, which emits either a node's
 * text or its children, never both. parseResponse is not an XML parser: it builds a flat response
 * node from carriage-return-separated key=value lines.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XmlDom {
	
	private static final String TAG = "DomManager";
	
	private XmlDom() {
		
	}
	
	/**
	 * Returns without writing anything when nodes, out or charSet is null.
	 */
	public static void write(List<XmlNode> nodes, boolean needHead, OutputStream out, String charSet) throws IOException {
		if(nodes == null || out == null || charSet == null) {
			return;
		}
		
		XmlSerializer xmlSerializer = Xml.newSerializer();
		xmlSerializer.setOutput(out, charSet);
		
		if(needHead) {
			xmlSerializer.startDocument(charSet, true);
		}
		
		writeNodes(xmlSerializer, nodes);
		
		xmlSerializer.endDocument();
	}
	
	/**
	 * Attributes are stored through XmlNode.set as child nodes, so on output they are written back
	 * as child elements, not as attributes.
	 */
	private static void parseNodes(XmlPullParser parser, List<XmlNode> nodes) throws XmlPullParserException, IOException {
		XmlNode curNode = null;
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// The first START_TAG at a level opens a node. A START_TAG while a node is open
				// starts that node's children: a recursive call fills them and returns at the open
				// node's end tag, after which curNode is cleared. For example, <a><b>x</b></a>
				// yields a with one child b whose text is x.
				if (curNode == null) {
					curNode = new XmlNode(parser.getName());
					int attrSize = parser.getAttributeCount();
					for (int i = 0; i < attrSize; i++) {
						curNode.set(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					
					nodes.add(curNode);
				} else {
					parseNodes(parser, curNode.getChildren());
					curNode = null;
				}
				
				break;

			// Text while a node is open replaces that node's text; text at a level with no open
			// node is dropped.
			case XmlPullParser.TEXT:
				if (curNode != null) {
					curNode.setText(parser.getText());
				}
				break;

			// An END_TAG with no open node closes the parent, so the recursive call returns to its
			// caller.
			case XmlPullParser.END_TAG:
				if (curNode != null) {
					curNode = null;
				} else {
					return;
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}
	
	/**
	 * A node with children writes only the children, so any text it holds does not appear in the
	 * output.
	 */
	private static void writeNodes(XmlSerializer xmlSerializer, List<XmlNode> nodes) throws IOException {
		for(XmlNode node : nodes) {
			String tag = node.getTag();
			xmlSerializer.startTag(null, tag);
			
			if(node.isLeaf()) {
				xmlSerializer.text(node.getText());
			} else {
				writeNodes(xmlSerializer, node.getChildren());
			}
			
			xmlSerializer.endTag(null, tag);
		}
	}
	
	/**
	 * Wraps the single node in a list and serializes it as UTF-8; a node tagged a with text 1 and
	 * needHead false gives <a>1</a>. An IOException leaves the empty string.
	 */
	public static String toXmlString(XmlNode node, boolean needHead) {
		String result = "";
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			List<XmlNode> nodes = new ArrayList<XmlNode>();
			nodes.add(node);
			write(nodes, needHead, output, "utf-8");
			result = new String(output.toByteArray(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static XmlNode parseXml(String xml) {
		Utils.log(TAG, xml);
		
		XmlNode result = null;
		if (!TextUtils.isEmpty(xml)) {
			
			XmlPullParser parser = Xml.newPullParser();
			
			// Malformed XML is swallowed and leaves the result null, the same as empty input.
			try {
				parser.setInput(new StringReader(xml));
				
				List<XmlNode> nodes = new ArrayList<XmlNode>();
				parseNodes(parser, nodes);
				
				if (!nodes.isEmpty()) {
					result = nodes.get(0);
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		return result;
	}
        
	/**
	 * Splits on carriage return only. Each line's value is the text after its first '='. The whole
	 * line, value included, is tested in lower case against each keyword, so "status=result" adds
	 * both a status child and a result child, each with the value "result". A line with no keyword
	 * adds nothing, and a null xml argument throws NullPointerException.
	 */
	public static XmlNode parseResponse(String xml){
		String[] lines=xml.split("\r");
		XmlNode xDoc=new XmlNode("response","");
		for(int i=0;i<lines.length;i++){
			String value=lines[i].substring(lines[i].indexOf("=") + 1);
			if(lines[i].toLowerCase().contains("hret")){
				XmlNode subNode=new XmlNode("hret",value);
				xDoc.getChildren().add(subNode);
			}
			if(lines[i].toLowerCase().contains("status")){
				XmlNode subNode=new XmlNode("status",value);
				xDoc.getChildren().add(subNode);
			}
			if(lines[i].toLowerCase().contains("sessionid")){
				XmlNode subNode=new XmlNode("sessionid",value);
				xDoc.getChildren().add(subNode);
			}
			if(lines[i].toLowerCase().contains("dicecode")){
				XmlNode subNode=new XmlNode("dicecode",value);
				xDoc.getChildren().add(subNode);
			}
			if(lines[i].toLowerCase().contains("transactionid")){
				XmlNode subNode=new XmlNode("transactionid",value);
				xDoc.getChildren().add(subNode);
			}
			if(lines[i].toLowerCase().contains("needpw")){
				XmlNode subNode=new XmlNode("needpw",value);
				xDoc.getChildren().add(subNode);
			}
			if(lines[i].toLowerCase().contains("result")){
				XmlNode subNode=new XmlNode("result",value);
				xDoc.getChildren().add(subNode);
			}
		}
		
		return xDoc;
	}
}
