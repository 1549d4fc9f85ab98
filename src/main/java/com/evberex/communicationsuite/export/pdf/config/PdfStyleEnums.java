/*
 * Fixed palette of six pill styles, each pairing a light background with a darker text color as
 * #RRGGBB hex strings; Lombok's @Getter exposes them as getBackground and getColor.
 */
package com.evberex.communicationsuite.export.pdf.config;

import lombok.Getter;

/**
 * Predefined background/text color pairs for PDF cell styling.
 */
@Getter
public enum PdfStyleEnums {
    GREEN("#ECFDF5", "#059669"),
    RED("#FEF2F2", "#DC2626"),
    ORANGE("#FFF7ED", "#D97706"),
    BLUE("#EFF6FF", "#2563EB"),
    GRAY("#F3F4F6", "#6B7280"),
    PURPLE("#F5F3FF", "#7C3AED");

    private final String background;
    private final String color;

    PdfStyleEnums(final String background, final String color) {
        this.background = background;
        this.color = color;
    }
}
