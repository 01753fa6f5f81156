/*
 * Base for XML parsers that turn a DOM element into a result, giving subclasses shared helpers:
 * tag lookup through XmlMethods, date parsing and printing through DateMethods, and reading a
 * stream into a string.
 */
package com.IxbeVex.SimpleForms.model.parser;

import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

public abstract class AbstractXmlParser<XmlType extends Element,ReturnType> implements IXmlParser<XmlType,ReturnType> {

    protected String getTagValue(String tag, Element element) {
        return XmlMethods.getChildValue(tag, element);
    };

    protected Date parseDate(String dateString) throws ParseException {
        return DateMethods.parseDate(dateString);
    };

    protected String printDate(Date date)throws ParseException {
        return DateMethods.printDate(date);
    }

    protected String readStreamToString(InputStream inputStream, String charsetName) throws IOException {
        StringBuffer str = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(inputStream, charsetName);
        int c;
        // Decodes with the named charset one character at a time until read returns -1; an unknown
        // charset fails with an IOException.
        while ((c = reader.read()) != -1) {
            str.append((char) c);
        }

        return str.toString();
    }
}
