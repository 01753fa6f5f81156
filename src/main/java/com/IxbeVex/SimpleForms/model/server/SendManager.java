/*
 * Sends one SOAP call over HTTPS and turns the reply into a Response. send builds the address and
 * headers and writes the envelope that constructSoapQuest produces with the hand-made
 * DocumentToString serializer. It then reads the body, unzipping it when the server reports gzip,
 * and passes it to parseServerResponse. Every exception, whether from the network, the parser or a
 * SOAP fault, is caught and returned as a Response with a negative code and the exception. The
 * success path and the generic failure path both call checkServerResponseTime, which may record a
 * time in AppSettings.
 */
package com.IxbeVex.SimpleForms.model.server;

import com.IxbeVex.SimpleForms.AppSettings;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SendManager {
    private final String TAG = getClass().getSimpleName();

    /**
     * Connect and read timeouts in milliseconds, applied to each connection that send opens.
     */
    protected Integer timeoutConnection;
    protected Integer timeoutSocket;

    public SendManager(Integer timeoutConnection, Integer timeoutSocket) {
        this.timeoutConnection = timeoutConnection;
        this.timeoutSocket = timeoutSocket;
    }
    
     /**
     * Отправляет запрос серверу
     * @param query - собственно объект запроса
     * @return результат
     */
    public Response send(Query query){
        //ссылка на конечный пункт
        String url = "https://" + query.getConnectPoint() + "/v1_46/?op=" + query.getFunctionName();
        // Create connection

        try{
            // The address uses https, the query's connect point as host, a fixed path, and op set
            // to the function name, so each query names exactly one operation.
            URL url2 = new URL(url);

            HttpURLConnection connection = HttpConnectionManager.openConnection(url2);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The quoted SOAPAction is built from the same namespace and function name that
            // constructSoapQuest puts on the query element, so the header and the body name the
            // same operation.
            connection.setRequestProperty("SOAPAction", "\"http://forms.example/" + query.getFunctionName() + "\"");
            connection.setRequestProperty("Expect", "100-continue");
            // Only gzip is offered, which is why the reply is wrapped in GZIPInputStream below,
            // and only when Content-Encoding says gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setReadTimeout(timeoutSocket);
            connection.setConnectTimeout(timeoutConnection);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or the request body cannot
            // be written.
            connection.setDoOutput(true);

            //Send request
            OutputStream output = connection.getOutputStream();
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
            wr.write(constructSoapQuest(query));
            wr.flush();
            // The writer is flushed and closed before the status is read, so the whole envelope
            // goes out first. If constructSoapQuest returned null, write throws and the generic
            // catch returns code -1.
            wr.close();
            output.close();

            InputStream input;
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead; a SOAP fault body can then reach parseServerResponse and become an
            // exception carrying the fault text.
            if (connection.getResponseCode() < 400) {
                input = connection.getInputStream();
            } else {
            /* error from server */
                input = connection.getErrorStream();
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            if(null != encoding  && encoding.equalsIgnoreCase("gzip")){
                input = new GZIPInputStream(input);
            }
            Response response;
            // The finally block closes the stream and disconnects even when parsing throws; the
            // exception then passes on to the outer catches.
            try {
                response = parseServerResponse(input);
            } finally {
                if (input != null) {
                    input.close();
                }
                connection.disconnect();
            }
            checkServerResponseTime(response);
            return response;
        }
        catch (SSLPeerUnverifiedException e) {
            LogManager.logError(TAG ,"SSL Exception in sent to "+query.getFunctionName(), e);
            return new Response(-3, null, null, null, e, "0.0",false);
        }
        catch (UnknownHostException e) {
            LogManager.writeLog("Unknown host error in send to " + query.getFunctionName());
            return new Response(-1, null, null, null, e, "0.0",false);
        }
        catch (Exception e) {
            // Passing null marks a failed call, and checkServerResponseTime then records a time
            // only if none was stored yet.
            checkServerResponseTime(null);
            LogManager.logError(TAG ,"Error in send to "+query.getFunctionName(), e);
            return new Response(-1, null, null, null, e, "0.0",false);
        }
    }

    /**
     * Records the current time in AppSettings when a response arrives with any code other than -1.
     * For null, it records only when the stored time is negative, so the first failure still
     * leaves a time and later failures keep the last one. A parsed response with code -1 changes
     * nothing.
     */
    private static void checkServerResponseTime(Response response) {
        final AppSettings appSettings = AppSettings.getInstance();
        if (appSettings != null) {
            if (response != null && response.getCode() != -1) {
                appSettings.setServerResponseTime(System.currentTimeMillis());
            } else if (response == null && appSettings.getServerResponseTime() < 0) {
                appSettings.setServerResponseTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * парсит ответ от сервера
     * @param stream поток с ответом сервера
     * @return результат разбора ответа
     * @throws Exception В случае ошибки разбора ответа
     */
    private Response parseServerResponse(InputStream stream)throws Exception{
        BufferedInputStream xmlStream = new BufferedInputStream(stream);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // запрещаем DOCTYPE, чтобы внешние сущности не разрешались
        try {
            // With this feature set, the parser rejects any document that declares a DOCTYPE. A
            // parser that lacks the feature throws ParserConfigurationException, and the code
            // falls back to not expanding entity references.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            dbFactory.setExpandEntityReferences(false);
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document doc = dBuilder.parse(xmlStream);
        doc.normalize();

        // The factory is not namespace-aware, so tags match by their literal prefixed name and
        // only elements written exactly as soap:Fault count. The first fault becomes an exception,
        // which send reports as code -1.
        NodeList errors = doc.getElementsByTagName("soap:Fault");
        if(errors.getLength()>0){
            Element err = (Element) errors.item(0);
            String faultCode = XmlMethods.getElementValue("faultcode", err);
            String faultString = XmlMethods.getElementValue("faultstring", err);
            throw new Exception("Server return error: " + faultCode + "\n" + faultString);
        }
        NodeList bodies = doc.getElementsByTagName("soap:Body");
        if(bodies.getLength()<1){
            throw new Exception("Parse failed, content was:\n" + doc.getDocumentElement().getTextContent());
        }
        Element body = (Element) bodies.item(0);

        // Code and DataCount must be present and numeric: a missing or non-numeric value makes
        // parseInt throw, and send then returns -1.
        Integer code          = Integer.parseInt(XmlMethods.getElementValue("Code", body));
        String  message       = XmlMethods.getElementValue("Message", body);
        String  version       = XmlMethods.getElementValue("Version",body);
        Integer dataCount     = Integer.parseInt(XmlMethods.getElementValue("DataCount", body));
        String  licenseString = XmlMethods.getElementValue("HasLicense", body);
        // Any text that contains true in any letter case counts, so True and TRUE both give true;
        // a missing element gives false.
        boolean hasLicense = licenseString != null && licenseString.toLowerCase().contains("true");

        // разбираем полученный документ
        List<Node> xmlData = new ArrayList<>();
        // getElementsByTagName searches every descendant of the body in document order, so nested
        // DataEntry elements are collected too.
        NodeList tmp = body.getElementsByTagName("DataEntry");
        for(int i = 0;i < tmp.getLength(); i++)
        {
            xmlData.add(tmp.item(i));
        }
        LogManager.v(TAG, "Server response version: " + version);
        return new Response(code,message, dataCount, xmlData,null, version,hasLicense);
    }

    /**
     * Создаёт SOAP-запрос к серверу
     * @return Возвращает XML-строку запроса или null при ошибке
     */
    private String constructSoapQuest(Query query)
    {
        // Stays null if building fails, so the caller receives null instead of an exception.
        String docString = null;
        try{
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // корень - <s:Envelope>
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("s:Envelope");
            root.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");

            // <s:Body>
            Element body = doc.createElement("s:Body");

            // <QueryName>
            Element queryNode = doc.createElement(query.getFunctionName());
            queryNode.setAttribute("xmlns", "http://forms.example/");
            queryNode.setAttribute("xmlns:i", "http://www.w3.org/2001/XMLSchema-instance");

            // поля запроса
            for(Map.Entry<String,String> entry : query.getArguments().entrySet()) {
                // String.valueOf turns a null argument value into the text null.
                Element temp = doc.createElement(entry.getKey());
                // The value goes into a CDATA section, which DocumentToString writes between
                // real CDATA delimiters.
                temp.appendChild(doc.createCDATASection(String.valueOf(entry.getValue())));// Set value
                queryNode.appendChild(temp); // Append to query tag
            }

            // XML part of query (objects mostly)
            for(Element xmlArgument : query.XmlArguments){
                // importNode deep-copies the caller's element into this document, because
                // appending a node owned by another document would throw.
                Node importedAnswer = doc.importNode(xmlArgument, true);
                queryNode.appendChild(importedAnswer);
            }

            body.appendChild(queryNode);
            root.appendChild(body);
            // For function GetForms with argument id=7, the result reads roughly <s:Envelope
            // xmlns:s="..." ><s:Body ><GetForms ... ><id
            // ><![CDATA[7]]></id></GetForms></s:Body></s:Envelope>.
            doc.appendChild(root);

            // false leaves out the XML declaration, so the text starts at the envelope element.
            docString = DocumentToString(doc, false);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, "Error in constructSoapQuest!", e);
        }
        return docString;
    }

	/**
	 * Overload that asks for the XML declaration; the recursion uses it for every child node.
	 */
	private static String DocumentToString(Node document) throws IOException {
        return DocumentToString(document,true);
    }

    /**
     * Hand-made serializer: names and attribute values are written exactly as stored, with no
     * escaping; text is escaped and CDATA sections are written between CDATA delimiters. An
     * element a with x="1" and text t becomes <a  x="1" >t</a>. Children recurse
     * through the one-argument overload, so start only matters for the document node.
     */
    private static String DocumentToString(Node document, Boolean start) throws IOException {

        StringBuilder sb = new StringBuilder();
        if(document.getNodeType() == Node.TEXT_NODE) {
            sb.append(escapeText(document.getNodeValue()));
        }else if(document.getNodeType() == Node.CDATA_SECTION_NODE) {
            // CDATA content is written without escaping; the delimiters alone mark it as literal
            // text.
            sb.append("<![CDATA[").append(document.getNodeValue()).append("]]>");
        }else {
            if(document.getNodeType() != Node.DOCUMENT_NODE) {
                StringBuffer attrs = new StringBuffer();
                for(int i = 0; i < document.getAttributes().getLength(); i++) {
                    attrs.append(" ").append(document.getAttributes().item(i).getNodeName()).append("=\"").append(document.getAttributes().item(i).getNodeValue()).append("\" ");
                }

                sb.append("<").append(document.getNodeName()).append(" ").append(attrs).append(">");
            } else if (start){
                // Only the document node, and only when start is true, gets the XML declaration.
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            }

            NodeList childList = document.getChildNodes();
            int childCount = childList.getLength();

            for (int i = 0; i < childCount; ++i) {
                // Each child is rendered in full, including its closing tag, before the next one
                // starts, so the output follows document order.
                sb.append(DocumentToString(childList.item(i)));
            }

            if (document.getNodeType()  != Node.DOCUMENT_NODE) {


                sb.append("</").append(document.getNodeName()).append(">");
            }
        }


        return sb.toString();
    }

    /**
     * Ampersands are replaced first; replacing them later would turn the &lt; and &gt; just
     * produced into &amp;lt; and &amp;gt;. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
