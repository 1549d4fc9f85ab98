package com.evberex.communicationsuite.export.pdf.util;

import java.util.Objects;

/**
 * Transliterates Turkish-specific letters into their closest ASCII base letter:
 *
 * <pre>
 * Ğ → G     ğ → g
 * İ → I     ı → i
 * Ö → O     ö → o
 * Ü → U     ü → u
 * Ç → C     ç → c
 * Ş → S     ş → s
 * </pre>
 *
 * All other characters are left unchanged.
 */
public final class TurkishAsciiTransliterator {

    private TurkishAsciiTransliterator() {}

    /**
     * Null and empty input are returned as given.
     */
    public static String transliterate(String input) {
        if (Objects.isNull(input) || input.isEmpty()) {
            return input;
        }
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            // Each char maps to exactly one char, so the output length equals the input length and
            // positions line up.
            out.append(translate(input.charAt(i)));
        }
        return out.toString();
    }

    private static char translate(char c) {
        switch (c) {
            case '\u011E': return 'G';  // Ğ
            case '\u011F': return 'g';  // ğ
            case '\u0130': return 'I';  // İ
            // Dotless ı maps to i and dotted İ maps to I, so the distinction between the dotted
            // and dotless letters is lost.
            case '\u0131': return 'i';  // ı
            case '\u00D6': return 'O';  // Ö
            case '\u00F6': return 'o';  // ö
            case '\u00DC': return 'U';  // Ü
            case '\u00FC': return 'u';  // ü
            case '\u00C7': return 'C';  // Ç
            case '\u00E7': return 'c';  // ç
            case '\u015E': return 'S';  // Ş
            case '\u015F': return 's';  // ş
            default:        return c;
        }
    }
}
