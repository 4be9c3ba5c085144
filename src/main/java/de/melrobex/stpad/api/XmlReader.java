/*
 * Turns XML written by XmlWriter back into an XmlBiometricData using a StAX pull reader. parse
 * checks the root element, then walks its children in document order. The form field container
 * goes to readFields, and the text of every other child goes to set, which picks a setter by
 * element name. Number and timestamp parse failures are rethrown as XMLStreamException carrying
 * the reader's location.
 */
package de.melrobex.stpad.api;

import java.io.InputStream;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the XML that {@link XmlWriter} writes. Unknown elements without children are ignored.
 */
class XmlReader {

    /**
     * Reads the data from the stream.
     *
     * @param in the XML
     * @return the data
     * @throws XMLStreamException if the XML is not a biometric data record
     */
    XmlBiometricData parse(final InputStream in) throws XMLStreamException {
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        final XMLStreamReader r = factory.createXMLStreamReader(in);
        // nextTag skips whitespace and comments up to the first start tag, and require throws
        // unless that tag is the root named in XmlWriter.ROOT.
        r.nextTag();
        r.require(XMLStreamConstants.START_ELEMENT, null, XmlWriter.ROOT);

        final XmlBiometricData data = new XmlBiometricData();
        // nextTag returns either START_ELEMENT or END_ELEMENT, so the loop ends at the root's
        // closing tag.
        while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
            final String name = r.getLocalName();
            if (XmlWriter.FIELDS.equals(name)) {
                data.setDocFormFieldValues(readFields(r));
                continue;
            }
            // getElementText leaves the reader on the element's end tag, so the next nextTag
            // reaches the following sibling; it throws if the element has child elements.
            final String text = r.getElementText();
            try {
                set(data, name, text);
            } catch (NumberFormatException | DateTimeParseException e) {
                throw new XMLStreamException("invalid value of " + name + ": " + text, r.getLocation(), e);
            }
        }
        // Closing the reader does not close the InputStream, which the caller still owns.
        r.close();
        return data;
    }

    private static void set(final XmlBiometricData data, final String name, final String text) {
        switch (name) {
            case "docHash" -> data.setDocHash(text);
            case "docAlgorithm" -> data.setDocAlgorithm(text);
            case "bioHash" -> data.setBioHash(text);
            case "bioAlgorithm" -> data.setBioAlgorithm(text);
            case "rsaSignature" -> data.setRSASignature(text);
            case "hashType" -> data.setHashType(text);
            case "rsaScheme" -> data.setRSAScheme(text);
            case "padSigningCert" -> data.setPadSigningCert(text);
            // The text is trimmed first, so a value of " 42 " becomes 42.
            case "contentLength" -> data.setContentLength(Integer.parseInt(text.trim()));
            case "macaddress" -> data.setMacaddress(text);
            case "machine" -> data.setMachine(text);
            case "padid" -> data.setPadid(text);
            case "padmodel" -> data.setPadmodel(text);
            case "padVersion" -> data.setPadVersion(text);
            // Instant.parse accepts only an ISO-8601 instant ending in Z, which is the form
            // XmlWriter writes.
            case "timestamp" -> data.setTimestamp(Date.from(Instant.parse(text.trim())));
            case "keyGen" -> data.setKeyGen(text);
            case "biometric" -> data.setBiometric(text);
            // Unknown names are skipped, so a newer writer's extra leaf elements do not break
            // reading.
            default -> {
            }
        }
    }

    /**
     * Each child is a field whose name attribute becomes the map key, and the text of each inner
     * element, in order, becomes the value array. A field without inner elements yields an empty
     * array. A repeated name replaces the earlier entry, and LinkedHashMap keeps document order.
     */
    private static Map<String, String[]> readFields(final XMLStreamReader r) throws XMLStreamException {
        final Map<String, String[]> fields = new LinkedHashMap<String, String[]>();
        while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
            final String name = r.getAttributeValue(null, "name");
            final List<String> values = new ArrayList<String>();
            while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                values.add(r.getElementText());
            }
            fields.put(name, values.toArray(new String[values.size()]));
        }
        return fields;
    }
}
