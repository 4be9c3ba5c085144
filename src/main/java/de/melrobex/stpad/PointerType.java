/*
 * Maps each pointer kind to the integer code that matches compares against incoming events.
 */
package de.melrobex.stpad;

enum PointerType {
  CURSOR  (0),
  STYLUS   (1),
  FINGER  (2),
  ;

  private final int code;

  PointerType(final int pointerCode) {
    this.code = pointerCode;
  }

  final boolean matches(final int pointerCode) {
    return this.code == pointerCode;
  }
}
