/*
 * Turns a DOM element, plus optional extra arguments, into a result.
 */
package com.IxbeVex.SimpleForms.model.parser;

import org.w3c.dom.Element;

public interface IXmlParser<XmlType extends Element,ReturnType> {
    ReturnType parse(XmlType xmlElement, Object... args);
}
