/*
 * Holds the fields of a biometric signature record and converts it to and from XML: the static
 * getInstance methods parse strings, bytes or streams with XmlReader, and toString writes the
 * object back out with XmlWriter. Every field starts as null, or 0 for the content length, and the
 * setters store values without checks.
 */
package de.melrobex.stpad.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Represents biometric data captured with the signature tablet.
 * <p>
 * Data includes a hash of the signed document, the biometric signature and other helpful
 * information.
 */
public class XmlBiometricData {

    private String docHash = null;
    private String docAlgorithm = null;
    private String bioHash = null;
    private String bioAlgorithm = null;
    private String rsaSignature = null;
    private String hashType = null;
    private String rsaScheme = null;
    private String padSigningCert = null;
    private int contentLength = 0;
    private String macaddress = null;
    private String machine = null;
    private String padid = null;
    private String padmodel = null;
    private String padVersion = null;
    private Date timestamp = null;
    private String keyGen = null;
    private String biometric = null;
    private Map<String, String[]> docFormFieldValues = null;

    public static XmlBiometricData getInstance(String xmlBiometricData) throws IOException {
        // String.getBytes encodes with the platform default charset before parsing, and a null
        // string throws NullPointerException here.
        return getInstance(xmlBiometricData.getBytes());
    }

    public static XmlBiometricData getInstance(byte[] xmlBiometricData) throws IOException {
        // The array is parsed from a ByteArrayInputStream over its full length.
        return getInstance(new ByteArrayInputStream(xmlBiometricData));
    }

    public static XmlBiometricData getInstance(InputStream xmlBiometricData) throws IOException {
        try {
            // A new reader is made for each call, so separate parses share no reader state.
            XmlReader xmlReader = new XmlReader();
            return xmlReader.parse(xmlBiometricData);
        } catch (XMLStreamException e) {
            // Only XMLStreamException is turned into an IOException, keeping the cause; other
            // exceptions pass through unchanged.
            throw new IOException("invalid biometric xml data", e);
        }
    }

    @Override
    public String toString() {
        // XML errors do not escape: a failed write is logged at SEVERE and the empty string is
        // returned instead.
        try {
            ByteArrayOutputStream biometricData = new ByteArrayOutputStream();
            XmlWriter xmlWriter = new XmlWriter();
            xmlWriter.write(this, biometricData);

            // ByteArrayOutputStream.toString decodes with the platform default charset.
            return biometricData.toString();
        } catch (XMLStreamException e) {
            Logger.getLogger(XmlBiometricData.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Document hash.
     */
    public String getDocHash() {
        return docHash;
    }

    /**
     * @param docHash Document hash.
     * @see #getDocHash()
     */
    public void setDocHash(String docHash) {
        this.docHash = docHash;
    }

    public String getDocAlgorithm() {
        return docAlgorithm;
    }

    public void setDocAlgorithm(String docAlgorithm) {
        this.docAlgorithm = docAlgorithm;
    }

    public String getBioHash() {
        return bioHash;
    }

    public void setBioHash(String bioHash) {
        this.bioHash = bioHash;
    }

    public String getBioAlgorithm() {
        return bioAlgorithm;
    }

    public void setBioAlgorithm(String bioAlgorithm) {
        this.bioAlgorithm = bioAlgorithm;
    }

    public String getRSASignature() {
        return rsaSignature;
    }

    /**
     * @param rsaSignature The signature of the biometric data
     */
    public void setRSASignature(String rsaSignature) {
        this.rsaSignature = rsaSignature;
    }

    public String getHashType() {
        return hashType;
    }

    public void setHashType(String hashType) {
        this.hashType = hashType;
    }

    public String getRSAScheme() {
        return rsaScheme;
    }

    public void setRSAScheme(String rsaScheme) {
        this.rsaScheme = rsaScheme;
    }

    /**
     * Certificate to verify the pad.
     */
    public String getPadSigningCert() {
        return padSigningCert;
    }

    public void setPadSigningCert(String padSigningCert) {
        this.padSigningCert = padSigningCert;
    }

    /**
     * Stays 0 until it is set or parsed.
     */
    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getMacaddress() {
        return macaddress;
    }

    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public String getPadid() {
        return padid;
    }

    public void setPadid(String padid) {
        this.padid = padid;
    }

    public String getPadmodel() {
        return padmodel;
    }

    public void setPadmodel(String padmodel) {
        this.padmodel = padmodel;
    }

    public String getPadVersion() {
        return padVersion;
    }

    public void setPadVersion(String padVersion) {
        this.padVersion = padVersion;
    }

    /**
     * Timestamp of signature data.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Date is mutable and is stored as given, so later changes made by the caller show through.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getKeyGen() {
        return keyGen;
    }

    public void setKeyGen(String keyGen) {
        this.keyGen = keyGen;
    }

    /**
     * Biometric signature data.
     */
    public String getBiometric() {
        return biometric;
    }

    /**
     * @param biometric Biometric signature data.
     */
    public void setBiometric(String biometric) {
        this.biometric = biometric;
    }

    /**
     * Returns the stored map itself, null unless set, so changes to it change this object.
     */
    public Map<String, String[]> getDocFormFieldValues() {
        return docFormFieldValues;
    }

    public void setDocFormFieldValues(Map<String, String[]> docFormFieldValues) {
        // The map is kept by reference, not copied.
        this.docFormFieldValues = docFormFieldValues;
    }
}
