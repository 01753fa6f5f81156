/*
 * Static DOM helpers: lookups of a child element or its first child's value, a recursive
 * serializer that turns a node tree into XML text, and a copier that rebuilds a node tree inside
 * another Document. Serializing and copying both walk children recursively and skip node types
 * they do not handle.
 */
package com.IxbeVex.SimpleForms.model.utils;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMethods {
    /**
     * Searches only direct children, ignoring case, and returns the node value of the first child
     * of the first match that has children. That value is the text for a text child and null for
     * an element child.
     */
    public static String getChildValue(String childName, Element el){
        NodeList nodes = el.getChildNodes();
        for (int i = 0, length = nodes.getLength(); i < length; i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equalsIgnoreCase(childName)){
                NodeList childNodes = node.getChildNodes();
                if (childNodes.getLength() > 0)
                    return childNodes.item(0).getNodeValue();
            }
        }
        return null;
    }

    /**
     * Returns the first direct child whose name matches ignoring case, or null.
     */
    public static Element getChildElement(String childName, Element el){
        NodeList nodes = el.getChildNodes();
        for (int i = 0, length = nodes.getLength(); i < length; i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equalsIgnoreCase(childName)){
                return (Element)node;
            }
        }
        return null;
    }

    public static String getElementValue(String name, Element el){
        // Unlike the methods above, this searches all descendants with the DOM's exact tag-name
        // match and looks only at the first match.
        NodeList list = el.getElementsByTagName(name);
        if (list.getLength() == 0)
            return null;
        Node node = list.item(0);
        list = node.getChildNodes();
        if (list.getLength() == 0)
            return null;
        node = list.item(0);
        return node.getNodeValue();
    }

    /**
     * For example, <a x="1"><b/>t</a> becomes <a  x="1" ><b />t</a>, because a space is written
     * after the name and after each attribute; elements without children are self-closed.
     */
    public static String DocumentToString(Node node, Boolean writeHeader) throws IOException {
        StringBuilder builder = new StringBuilder();

        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE){
            // CDATA content is written as escaped text rather than as a CDATA section. "&" is
            // replaced first so that the entities added afterwards are not escaped again.
            String value = node.getNodeValue().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            builder.append(value);
            return builder.toString();
        } else if (node.getNodeType() == Node.DOCUMENT_NODE){
            if (writeHeader)
                builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        } else if (node.getNodeType() != Node.ELEMENT_NODE){
            // Comments, processing instructions and other node types produce no output.
            return builder.toString();
        } else{
            StringBuffer attrs = new StringBuffer();
            for (int i = 0; i < node.getAttributes().getLength(); i++) {
                String value = node.getAttributes().item(i).getNodeValue().replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                attrs.append(" ")
                        .append(node.getAttributes().item(i).getNodeName())
                        .append("=\"")
                        .append(value)
                        .append("\" ");
            }
            if (node.getChildNodes().getLength() > 0)
                builder.append("<").append(node.getNodeName()).append(" ").append(attrs).append(">");
            else
                builder.append("<").append(node.getNodeName()).append(" ").append(attrs).append("/>");

        }

        NodeList children = node.getChildNodes();
        for (int i = 0, length = children.getLength(); i < length; i++) {
            // Children go through the private overload, whose header flag matters only for
            // document nodes, and those never appear as children.
            builder.append(DocumentToString(children.item(i)));
        }

        // Document nodes get no closing tag, and childless elements were already self-closed.
        if (node.getNodeType() != Node.DOCUMENT_NODE &&  node.getChildNodes().getLength() > 0)
            builder.append("</").append(node.getNodeName()).append(">");
        return builder.toString();
    }

    private static String DocumentToString(Node node) throws IOException {
        return DocumentToString(node, true);
    }

    public static Node DocumentImportNode(Document doc, Node importedNode, Boolean deep){
        Node newNode;

        // Copies only elements, text and processing instructions; other types, such as comments
        // and CDATA, return null and are left out by the parent's loop.
        switch(importedNode.getNodeType()){
            case Node.ELEMENT_NODE:
                newNode = doc.createElement(importedNode.getNodeName());
                NamedNodeMap attrs = importedNode.getAttributes();
                for(int i=0; i < attrs.getLength(); i++){
                    ((Element)newNode).setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
                }
                // Without deep, the element is copied with its attributes but without children.
                if(deep){
                    NodeList childList = importedNode.getChildNodes();
                    for(int i=0, length = childList.getLength(); i < length; i++){
                        Node tmpNode;
                        tmpNode = DocumentImportNode(doc, childList.item(i), deep);
                        if(tmpNode != null) newNode.appendChild(tmpNode);
                    }
                }
                break;
            case Node.TEXT_NODE:
                newNode = doc.createTextNode(importedNode.getNodeValue());
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                newNode = doc.createProcessingInstruction(importedNode.getNodeName(),importedNode.getNodeValue());
                break;
            default:
                newNode=null;

        }

        return newNode;
    }
}
