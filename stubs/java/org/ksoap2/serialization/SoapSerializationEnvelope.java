// Stand-in for ksoap2 (not served): writes a SOAP 1.1 request of one SoapObject's values and
// reads the answer's first body element back into a SoapObject (child name -> text).
package org.ksoap2.serialization;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    public boolean dotNet;
    public Object bodyIn;
    final int version;
    SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        // The version is ignored because requests are always SOAP 1.1, where ksoap2 follows it.
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The request; .NET services want the values in the method's namespace, others unqualified. */
    public String requestXml() {
        String open = dotNet ? bodyOut.name + " xmlns=\"" + bodyOut.namespace + "\""
                : "n:" + bodyOut.name + " xmlns:n=\"" + bodyOut.namespace + "\"";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + open + ">");
        for (Map.Entry<String, Object> p : bodyOut.properties.entrySet()) {
            String value = p.getValue() == null ? "" : String.valueOf(p.getValue())
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(p.getKey()).append('>').append(value)
                    .append("</").append(p.getKey()).append('>');
        }
        return xml.append("</").append(dotNet ? bodyOut.name : "n:" + bodyOut.name)
                .append("></soap:Body></soap:Envelope>").toString();
    }

    public void parseResponse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node body = factory.newDocumentBuilder().parse(in)
                .getElementsByTagNameNS("*", "Body").item(0);
        bodyIn = null;
        // Unlike ksoap2, a Fault becomes a plain SoapObject, not a SoapFault, and nested elements
        // flatten to their text.
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                SoapObject answer = new SoapObject(n.getNamespaceURI(), n.getLocalName());
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) {
                        answer.addProperty(c.getLocalName(), c.getTextContent());
                    }
                }
                bodyIn = answer;
                return;
            }
        }
    }
}
