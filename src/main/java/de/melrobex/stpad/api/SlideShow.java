package de.melrobex.stpad.api;

import de.melrobex.stpad.enums.SlideShowStartMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A list of permanent image stores shown one after the other while the pad is in standby, for
 * SigPadApi.configSlideShow.
 */
public final class SlideShow {

    private final SlideShowStartMode startMode;

    private final List<SlideInstruction> instructions = new ArrayList<>();

    public SlideShow(final SlideShowStartMode startMode) {
        this.startMode = startMode;
    }

    /**
     * Adds a step that shows the permanent store for duration milliseconds.
     */
    public void displayImage(final ImageMemory store, final int duration) {
        this.instructions.add(new SlideInstruction(store, duration));
    }

    /**
     * Adds a step that turns the display off.
     */
    public void turnOffDisplay() {
        this.instructions.add(new SlideInstruction(null, 0));
    }

    public boolean isEmpty() {
        return this.instructions.isEmpty();
    }

    public List<SlideInstruction> getInstructions() {
        return Collections.unmodifiableList(this.instructions);
    }

    public SlideShowStartMode getStartMode() {
        return this.startMode;
    }

    /**
     * Encodes the steps for pads with extended slide shows: per step the store id (0xFF turns the
     * display off) and the duration in milliseconds as 4 bytes, little endian.
     */
    byte[] toBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(this.instructions.size() * 5);
        for (final SlideInstruction instruction : this.instructions) {
            out.write(instruction.getImage() == null ? 0xFF : instruction.getImage().getId());
            for (int i = 0; i < 4; i++) {
                out.write(instruction.getDuration() >>> (8 * i));
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns each store of the show once.
     */
    static Iterable<ImageMemory> getStoredImages(final SlideShow show) {
        return new LinkedHashSet<>(getSlides(show));
    }

    /**
     * Returns the store of every step that shows one, in order.
     */
    static List<ImageMemory> getSlides(final SlideShow show) {
        final List<ImageMemory> slides = new ArrayList<>();
        for (final SlideInstruction instruction : show.instructions) {
            if (instruction.getImage() != null) {
                slides.add(instruction.getImage());
            }
        }
        return slides;
    }
}
