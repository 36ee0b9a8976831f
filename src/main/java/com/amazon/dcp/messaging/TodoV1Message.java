/*
 * Wraps a received DMS message and, at construction, parses its payload as XML to expose the root
 * element's attributes, its direct child elements and its own text. Every constructor goes through
 * the private one, which creates empty maps and then calls parsePayload, so parsing happens once
 * and the getters only read cached results. If the payload is not well-formed XML or the parser
 * cannot be set up, the error is logged. The object then still exists, with no attributes, no
 * values and a null text value. Id, topic, payload and account id are forwarded from the wrapped
 * Message.
 */
package com.amazon.dcp.messaging;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TodoV1Message {
	
	private static final String TAG = TodoV1Message.class.getName();
	
	private Message mMessage;
	/**
	 * Attributes of the root element, name to value, filled once by parseTodoAttributes.
	 */
	private Map<String, String> mTodoAttributesMap;
	/**
	 * Direct child elements of the root, each element name mapped to its full text content.
	 */
	private Map<String, String> mTodoNodesMap;
	/**
	 * Text lying directly under the root, concatenated, or null when there is none or parsing
	 * failed.
	 */
	private String mTextValue;

    /**
     * Builds a TodoV1Message object.
     * 
     * @param id the id of the message.
     * @param topic the topic associated with the message.
     * @param payload the payload of the message.
     */
    public TodoV1Message(String id, String topic, byte[] payload) {
    	this(new Message(id, topic, payload, null));
    }

    /**
     * Builds a TodoV1Message object.
     * 
     * @param id the id of the message.
     * @param topic the topic associated with the message.
     * @param payload the payload of the message.
     * @param accountId the accountId associated with the message.
     */
    public TodoV1Message(String id, String topic, byte[] payload, String accountId) {
    	this(new Message(id, topic, payload, accountId));
    }
    
    /**
     * The maps must exist before parsePayload runs, since the parse methods write into them.
     */
    private TodoV1Message(Message msg) {
    	mMessage = msg;
    	mTodoAttributesMap = new HashMap<String, String>();
    	mTodoNodesMap = new HashMap<String, String>();
    	mTextValue = null;
    	parsePayload();
    }

    /**
     * Returns the id of the message.
     */
    public String getId() {
        return mMessage.getId();
    }

    /**
     * Returns the topic associated with the message.
     */
    public String getTopic() {
        return mMessage.getTopic();
    }

    /**
     * Returns the accountId associated with the message.
     */
    public String getAccountId() {
        return mMessage.getAccountId();
    }

    /**
     * Returns the payload of the message.
     */
    public byte[] getPayload() {
    	return mMessage.getPayload();
    }
    
    /**
     * Returns the 'key' attribute from the todoitem in the payload or 'null'.
     */
    public String getKey() {
    	return getAttribute("key");
    }
    
    /**
     * Returns the attribute names from the todoitem in the payload in a set.
     */
    public Set<String> getAttributeNames(){
    	// Returns the map's live key view, not a copy, so removing a name from it also removes
    	// that attribute.
    	return mTodoAttributesMap.keySet();
    }
    
    /**
     * Returns the attribute value associated with attributeName or 'null'.
     * attributeName must be one of the names returned in getAttributeNames().
     * @param attributeName the attribute name
     */
    public String getAttribute(String attributeName) {
    	// On a HashMap this gives the same result as get alone: null for an unknown name, and the
    	// stored value, possibly empty, otherwise.
    	return (!mTodoAttributesMap.containsKey(attributeName)) ? null : mTodoAttributesMap.get(attributeName);
    }
    
    /**
     * Returns the value names from the todoitem in the payload in a set.
     */
    public Set<String> getValueNames(){
    	return mTodoNodesMap.keySet();
    }
    
    /**
     * Returns the value associated with todoItemNodeName or 'null'.
     * You can use getValueNames to obtain the possible todoItemNodeName values.
     * @param todoItemNodeName the todo item node name
     */
    public String getValue(String todoItemNodeName) {
    	return (!mTodoNodesMap.containsKey(todoItemNodeName)) ? null : mTodoNodesMap.get(todoItemNodeName);
    }
    
    /**
     * Returns the todo item text node value from the payload or 'null'
     */
    public String getTextValue() {
    	return mTextValue;
    }

    /**
     * Constructs a new instance of the TodoV1Message from the intent or 'null' upon error.
     * 
     * This method can be used to instantiate a new instance of a TodoV1Message object from
     * the intent sent by the DMS.
     * 
     * @param intent the intent sent by the DMS.
     * @return the deserialized TodoV1Message
     */
    public static TodoV1Message constructMessageFromIntent(Intent intent) {
    	Message msg = Message.constructMessageFromIntent(intent);
    	// A null Message from the intent is passed on as null rather than parsed.
    	return (msg == null) ? null : new TodoV1Message(msg);
    }
    
    private void parsePayload() {
    	Element rootNode = getTodoRootNodeFromPayload();
    	if (rootNode != null) {
    		parseTodoAttributes(rootNode);
    		parseTodoNodes(rootNode);
    	}
    }
    
    /**
     * Returns null on any parse failure, which parsePayload takes to mean no content.
     */
    private Element getTodoRootNodeFromPayload() {
    	
    	Element rootNode = null;
    	byte[] payload = getPayload();
    	
    	try {
    		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so the payload cannot pull in external entities.
			try {
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// If the feature is unsupported, the warning is logged and parsing still goes
				// ahead without it.
				Log.w(TAG, "Could not disable doctype declarations: " + e.getMessage());
			}
			// The factory keeps its defaults, so it is not namespace-aware and node names are read
			// with any prefix as written.
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new ByteArrayInputStream(payload));
			rootNode = doc.getDocumentElement();
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "Could not parse xml because of parser configuration issue: " + e.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, "Could not parse xml because it was invalid: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Could not parse xml because of an IOException: " + e.getMessage());
		}
		
		return rootNode;
    }
    
    /**
     * Only the root element's own attributes are read; attributes on child elements are not
     * collected.
     */
    private void parseTodoAttributes(Element rootNode) {
		NamedNodeMap itemAttributes = rootNode.getAttributes();
		for (int i = 0; i < itemAttributes.getLength(); i++) {
			Node attribute = itemAttributes.item(i);
			mTodoAttributesMap.put(attribute.getNodeName(), attribute.getNodeValue());
		}
    }
    
    private void parseTodoNodes(Element rootNode) {
    	NodeList childNodes = rootNode.getChildNodes();
    	StringBuilder builder = new StringBuilder();
    	for (int i = 0; i < childNodes.getLength(); i++) {
    		Node node = childNodes.item(i);
    		// Only TEXT_NODE counts, so CDATA sections and comments under the root are left out of
    		// the text value. Whitespace between child elements is kept, so indented XML gives a
    		// whitespace-only text value rather than null.
    		if (node.getNodeType() == Node.TEXT_NODE) {
    			builder.append(node.getTextContent());
    		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
    			// A repeated element name overwrites the earlier entry, so the last one wins.
    			mTodoNodesMap.put(node.getNodeName(), node.getTextContent());
    		}
    	}
    	// An empty builder becomes null, which getTextValue then returns when the root has no
    	// direct text.
    	mTextValue = (builder.length()==0) ? null : builder.toString();
    }
}
