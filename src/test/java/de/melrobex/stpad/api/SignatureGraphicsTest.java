package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SignatureGraphicsTest {

    @Test
    void storedSignatureIsDrawnFittedWithoutWatermark() throws Exception {
        // an L along the top and down the right side
        SignaturePoint[] points = {
            new SignaturePoint(0, 0, 800, 0), new SignaturePoint(1000, 0, 800, 4), new SignaturePoint(1000, 1000, 800, 8)
        };
        byte[] bytes = new SignatureData((short) 0x0321, (short) 1, (short) 1, 216960, 135600, (short) 2000, (short) 1, points)
            .toBytes(SignatureData.FLAG_PLAIN, null);

        SignatureGraphics graphics = new SignatureGraphics();
        graphics.setMinPenWidth(3);
        graphics.setMaxPenWidth(3);
        graphics.setOffsetX(10);
        graphics.setOffsetY(10);
        graphics.setSignatureData(bytes);

        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        graphics.drawSignature(g, 100, 100);
        g.dispose();

        int white = Color.WHITE.getRGB();
        // fitted into 100 x 100 from the offset 10, 10
        assertNotEquals(white, image.getRGB(60, 10));
        assertNotEquals(white, image.getRGB(110, 60));
        assertEquals(white, image.getRGB(60, 5));
        assertEquals(white, image.getRGB(115, 60));
        // the centre stays blank: no watermark for stored signatures
        for (int x = 20; x < 100; x++) {
            assertEquals(white, image.getRGB(x, 60));
        }
    }
}
