package com.evberex.communicationsuite.export.pdf.util;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Converts a rich-text HTML body into plain text: strips tags, decodes the most common
 * HTML named and numeric references, collapses runs of whitespace, and trims the result.
 */
public final class PdfHtmlToText {

    private static final Pattern TAG_PATTERN     = Pattern.compile("<[^>]*>");
    private static final Pattern DECIMAL_ENTITY  = Pattern.compile("&#(\\d+);");
    private static final Pattern HEX_ENTITY      = Pattern.compile("&#x([0-9a-fA-F]+);");
    private static final Pattern WHITESPACE_RUN  = Pattern.compile("\\s+");

    private PdfHtmlToText() {
        // utility
    }

    /**
     * Null or empty input returns null. Other input can still return "" when it holds only tags or
     * whitespace.
     */
    public static String toPlainText(String html) {
        if (!StringUtils.hasLength(html)) {
            return null;
        }
        // Tags become a space rather than nothing, so "<p>a</p><p>b</p>" yields "a b" instead of
        // "ab".
        String out = TAG_PATTERN.matcher(html).replaceAll(" ");
        out = decodeNamedEntities(out);
        out = decodeNumericEntities(out);
        // The collapse runs last so it also folds the spaces left by tags and by decoded &nbsp;
        // into one.
        out = WHITESPACE_RUN.matcher(out).replaceAll(" ").trim();
        return out;
    }

    private static String decodeNamedEntities(String input) {
        // Spaces → single space, invisible characters → removed
        String out = input;
        // Unlike PdfHtmlSanitizer, which keeps &nbsp; as a character reference, this turns it into
        // a plain space.
        out = out.replace("&nbsp;",  " ");
        out = out.replace("&ensp;",  " ");
        out = out.replace("&emsp;",  " ");
        out = out.replace("&thinsp;"," ");
        out = out.replace("&zwnj;",  "");
        out = out.replace("&zwj;",   "");
        out = out.replace("&lrm;",   "");
        out = out.replace("&rlm;",   "");
        // Common typography → the corresponding Unicode character
        out = out.replace("&copy;",  "\u00A9");
        out = out.replace("&reg;",   "\u00AE");
        out = out.replace("&trade;", "\u2122");
        out = out.replace("&mdash;", "\u2014");
        out = out.replace("&ndash;", "\u2013");
        out = out.replace("&hellip;","\u2026");
        out = out.replace("&laquo;", "\u00AB");
        out = out.replace("&raquo;", "\u00BB");
        out = out.replace("&lsquo;", "\u2018");
        out = out.replace("&rsquo;", "\u2019");
        out = out.replace("&ldquo;", "\u201C");
        out = out.replace("&rdquo;", "\u201D");
        out = out.replace("&bull;",  "\u2022");
        out = out.replace("&middot;","\u00B7");
        out = out.replace("&deg;",   "\u00B0");
        // XML escapes
        out = out.replace("&lt;",    "<");
        out = out.replace("&gt;",    ">");
        out = out.replace("&quot;",  "\"");
        out = out.replace("&apos;",  "'");
        // &amp; last so decoded entities above aren't double-unescaped.
        out = out.replace("&amp;",   "&");
        return out;
    }

    private static String decodeNumericEntities(String input) {
        String out = replaceEntity(input, DECIMAL_ENTITY, 10);
        out = replaceEntity(out, HEX_ENTITY, 16);
        return out;
    }

    private static String replaceEntity(String input, Pattern pattern, int radix) {
        Matcher matcher = pattern.matcher(input);
        if (!matcher.find()) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input.length());
        int prev = 0;
        do {
            // Text is appended directly rather than through Matcher.appendReplacement, so a
            // decoded "$" or "\" is not read as a group reference or an escape.
            sb.append(input, prev, matcher.start());
            String replacement = resolveCodepoint(matcher.group(1), radix);
            sb.append(replacement);
            prev = matcher.end();
        } while (matcher.find());
        sb.append(input, prev, input.length());
        return sb.toString();
    }

    private static String resolveCodepoint(String literal, int radix) {
        try {
            // A digit string too long for int throws NumberFormatException, a subclass of
            // IllegalArgumentException, and is dropped like an invalid code point.
            int codepoint = Integer.parseInt(literal, radix);
            // A NUL reference is dropped from the output.
            if (Objects.equals(codepoint, 0)) {
                return "";
            }
            // Whitespace code points and the no-break space 0xA0 become a plain space, so the
            // final collapse can merge them.
            if (Character.isWhitespace(codepoint) || codepoint == 0xA0) {
                return " ";
            }
            return new String(Character.toChars(codepoint));
        } catch (IllegalArgumentException ex) {
            // unparseable literal or code point outside the Unicode range
            return "";
        }
    }
}
