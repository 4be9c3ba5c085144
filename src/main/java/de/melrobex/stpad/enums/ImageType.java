package de.melrobex.stpad.enums;

/**
 * Image file formats. The name is the ImageIO format name, lower-cased it is the file extension.
 */
public enum ImageType {
    BMP, GIF, JPEG, PNG, TIFF
}
