/*
 * Holds one server call: the address, the remote function name, its string arguments and a list of
 * extra XML elements. Everything except the XML list is set at construction, and callers fill that
 * list afterwards.
 */
package com.IxbeVex.SimpleForms.model.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class Query {
    private String connectPoint;
    private String functionName;
    private Map<String, String> arguments;

    /**
     * Starts empty and is public and mutable; QueryMananger.getFormNumbers, for example, appends a
     * DOM element after construction.
     */
    public List<Element> XmlArguments;

    /***
     * Server Call query
     * @param address - server address
     * @param function - function name
     * @param arguments - call arguments
     */

    public Query(String address, String function, Map<String, String> arguments) {
        connectPoint = address;
        functionName = function;
        this.arguments = arguments;
        this.XmlArguments = new ArrayList<Element>();
    }

    public String getConnectPoint() {
        return this.connectPoint;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public Map<String, String> getArguments() {
        return this.arguments;
    }
}
