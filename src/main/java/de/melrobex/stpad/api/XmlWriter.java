package de.melrobex.stpad.api;

import java.io.OutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes {@link XmlBiometricData} as UTF-8 XML: a root element <code>biometricData</code> with
 * one element per set value, named like the field (<code>docHash</code>, <code>padid</code>,
 * ...). The timestamp is an ISO-8601 instant, e.g. <code>2024-05-01T10:15:30.250Z</code>. The
 * form field values are <code>field</code> elements with a <code>name</code> attribute and one
 * <code>value</code> element per value. {@link XmlReader} reads it back.
 */
class XmlWriter {

    static final String ROOT = "biometricData";

    static final String FIELDS = "docFormFieldValues";

    /**
     * Writes the data to the stream; the stream stays open.
     *
     * @param data the data to write
     * @param out the target
     * @throws XMLStreamException if the XML cannot be written
     */
    void write(final XmlBiometricData data, final OutputStream out) throws XMLStreamException {
        final XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement(ROOT);
        element(w, "docHash", data.getDocHash());
        element(w, "docAlgorithm", data.getDocAlgorithm());
        element(w, "bioHash", data.getBioHash());
        element(w, "bioAlgorithm", data.getBioAlgorithm());
        element(w, "rsaSignature", data.getRSASignature());
        element(w, "hashType", data.getHashType());
        element(w, "rsaScheme", data.getRSAScheme());
        element(w, "padSigningCert", data.getPadSigningCert());
        element(w, "contentLength", Integer.toString(data.getContentLength()));
        element(w, "macaddress", data.getMacaddress());
        element(w, "machine", data.getMachine());
        element(w, "padid", data.getPadid());
        element(w, "padmodel", data.getPadmodel());
        element(w, "padVersion", data.getPadVersion());
        element(w, "timestamp", data.getTimestamp() != null ? data.getTimestamp().toInstant().toString() : null);
        element(w, "keyGen", data.getKeyGen());
        element(w, "biometric", data.getBiometric());
        if (data.getDocFormFieldValues() != null) {
            w.writeStartElement(FIELDS);
            for (final Map.Entry<String, String[]> field : data.getDocFormFieldValues().entrySet()) {
                w.writeStartElement("field");
                w.writeAttribute("name", field.getKey());
                for (final String value : field.getValue()) {
                    element(w, "value", value);
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndDocument();
        w.close();
    }

    private static void element(final XMLStreamWriter w, final String name, final String value) throws XMLStreamException {
        if (value != null) {
            w.writeStartElement(name);
            w.writeCharacters(value);
            w.writeEndElement();
        }
    }
}
