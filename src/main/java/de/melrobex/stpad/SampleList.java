/*
 * Writes every sample in list order and ends the list with a zero short; setSamples must be called
 * first.
 */
package de.melrobex.stpad;

import java.nio.ByteBuffer;
import java.security.SignatureException;
import java.util.List;

public final class SampleList
{
    private List<SamplePoint> samples;

    public final void setSamples(List<SamplePoint> samples)
    {
        this.samples = samples;
    }

    public final void write(ByteBuffer buffer) throws SignatureException
    {
        for (SamplePoint samplePoint : samples)
        {
            samplePoint.write(buffer);
        }

        // Reached only if every sample was written; a SignatureException leaves the buffer partly
        // filled.
        buffer.putShort((short)0x0000);
    }

}
