package com.evberex.communicationsuite.export.pdf.util;

import org.springframework.util.StringUtils;

/**
 * Prepares a rich-text HTML fragment for inline embedding inside an XHTML document
 * that is parsed as XML, where named HTML entities like {@code &nbsp;} / {@code &copy;}
 * are not declared.
 *
 * <p>Strategy: substitute each known named entity with its numeric-decimal equivalent
 * ({@code &nbsp;} → {@code &#160;}), which an XML parser accepts as a character
 * reference. Standard XML entities ({@code lt/gt/amp/quot/apos}) and numeric
 * references pass through untouched. Any other ampersand, including unknown named
 * entities ({@code &foo;}), is escaped to {@code &amp;} so the raw text renders as written.
 */
public final class PdfHtmlSanitizer {

    private PdfHtmlSanitizer() {
        // utility
    }

    /**
     * Rewrites named HTML entities into their numeric-reference form and escapes
     * stray ampersands. Idempotent: running twice leaves the result unchanged.
     *
     * @param html raw HTML fragment
     * @return sanitized fragment, or {@code null} when {@code html} is {@code null} or empty
     */
    public static String sanitize(String html) {
        // Empty input returns null rather than "", the same result as null input.
        if (!StringUtils.hasLength(html)) {
            return null;
        }
        // The named replacements must run before the catch-all below. Otherwise "&nbsp;" would
        // become "&amp;nbsp;" and print literally.
        String cleaned = html;
        // Whitespace & invisible characters
        cleaned = cleaned.replace("&nbsp;", "&#160;");
        cleaned = cleaned.replace("&ensp;", "&#8194;");
        cleaned = cleaned.replace("&emsp;", "&#8195;");
        cleaned = cleaned.replace("&thinsp;", "&#8201;");
        cleaned = cleaned.replace("&zwnj;", "&#8204;");
        cleaned = cleaned.replace("&zwj;", "&#8205;");
        cleaned = cleaned.replace("&lrm;", "&#8206;");
        cleaned = cleaned.replace("&rlm;", "&#8207;");
        // Typography
        cleaned = cleaned.replace("&copy;",  "&#169;");
        cleaned = cleaned.replace("&reg;",   "&#174;");
        cleaned = cleaned.replace("&trade;", "&#8482;");
        cleaned = cleaned.replace("&mdash;", "&#8212;");
        cleaned = cleaned.replace("&ndash;", "&#8211;");
        cleaned = cleaned.replace("&hellip;","&#8230;");
        cleaned = cleaned.replace("&laquo;", "&#171;");
        cleaned = cleaned.replace("&raquo;", "&#187;");
        cleaned = cleaned.replace("&lsquo;", "&#8216;");
        cleaned = cleaned.replace("&rsquo;", "&#8217;");
        cleaned = cleaned.replace("&ldquo;", "&#8220;");
        cleaned = cleaned.replace("&rdquo;", "&#8221;");
        cleaned = cleaned.replace("&bull;",  "&#8226;");
        cleaned = cleaned.replace("&middot;","&#183;");
        // Named entities not listed above, such as "&euro;", are escaped by the catch-all and
        // appear as literal text.
        cleaned = cleaned.replace("&deg;",   "&#176;");
        // Catch-all: escape every ampersand that does not start one of the five XML
        // entities or a numeric reference (`&#NNN;` / `&#xHEX;`); those stay untouched
        // via the negative lookahead.
        cleaned = cleaned.replaceAll(
                "&(?!(?:amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)",
                "&amp;"
        );
        // The output holds only the five XML entities and numeric references, so a second pass
        // changes nothing.
        return cleaned;
    }
}
