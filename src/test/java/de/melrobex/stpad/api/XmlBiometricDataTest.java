package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XmlBiometricDataTest {

    @Test
    void recordSurvivesWritingAndReading() throws IOException {
        XmlBiometricData data = new XmlBiometricData();
        data.setDocHash("0A1B");
        data.setHashType("COMBINATION");
        data.setRSAScheme("PSS");
        data.setContentLength(42);
        data.setPadid("4711");
        data.setTimestamp(new Date(1700000000250L));
        data.setBiometric("CwA=");
        Map<String, String[]> fields = new LinkedHashMap<>();
        fields.put("name", new String[] {"A & B", "<c>"});
        data.setDocFormFieldValues(fields);

        XmlBiometricData read = XmlBiometricData.getInstance(data.toString());
        assertEquals("0A1B", read.getDocHash());
        assertEquals("COMBINATION", read.getHashType());
        assertEquals("PSS", read.getRSAScheme());
        assertEquals(42, read.getContentLength());
        assertEquals("4711", read.getPadid());
        assertEquals(new Date(1700000000250L), read.getTimestamp());
        assertEquals("CwA=", read.getBiometric());
        assertNull(read.getMachine());
        assertArrayEquals(new String[] {"A & B", "<c>"}, read.getDocFormFieldValues().get("name"));

        assertThrows(IOException.class, () -> XmlBiometricData.getInstance("<other/>"));
        assertThrows(IOException.class, () -> XmlBiometricData.getInstance("<biometricData><timestamp>x</timestamp></biometricData>"));
    }
}
