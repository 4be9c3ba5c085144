/*
 * Keeps buttons keyed by id, with each id at most once, and returns them in the order they were
 * added.
 */
package de.melrobex.stpad;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ButtonRegistry {

  /**
   * LinkedHashMap keeps insertion order, which sets the order of every snapshot array and of hit
   * tests.
   */
  private final Map<Integer, Button> buttons = new LinkedHashMap<>();

  public final int getButtonCount() {
    return buttons.size();
  }

  public final void addButton(final Button button) {
    if (buttons.containsKey(button.getId())) {
      throw new IllegalArgumentException("button with id " + button.getId() + " already exists");
    }
    buttons.put(button.getId(), button);
  }

  public final Button getButton(final int id) {
    return buttons.get(id);
  }

  public final Button removeButton(final int id) {
    return buttons.remove(id);
  }

  public final void clearButtons() {
    buttons.clear();
  }

  public final Collection<Button> getButtons() {
    // The result is a live view, so later adds and removes show through it.
    return buttons.values();
  }
}
