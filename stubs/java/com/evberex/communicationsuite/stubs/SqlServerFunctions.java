/*
 * SQL Server stand-in (stubs/): Java bodies of the T-SQL functions that H2 lacks, registered as H2
 * aliases by stubs/sqlserver/mssql-functions.sql.
 */
package com.evberex.communicationsuite.stubs;

import java.util.regex.Pattern;

public final class SqlServerFunctions {

    private SqlServerFunctions() {
    }

    /**
     * PATINDEX(pattern, text): the 1-based position of the first match of a LIKE pattern of the
     * form '%...%', 0 when there is none.
     */
    public static Integer patindex(String pattern, String text) {
        if (pattern == null || text == null) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int close = c == '[' ? pattern.indexOf(']', i + 1) : -1;
            if (c == '%') {
                regex.append(".*?");
            } else if (c == '_') {
                regex.append('.');
            } else if (close > i + 1) {
                regex.append(characterClass(pattern.substring(i + 1, close)));
                i = close;
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        String body = regex.toString();
        String leading = body.startsWith(".*?") ? body.substring(3) : body;
        java.util.regex.Matcher matcher = Pattern.compile(leading, Pattern.DOTALL).matcher(text);
        // With no trailing %, this still matches anywhere after the start, so PATINDEX('%abc',
        // 'xabcy') gives 2 here, while SQL Server, which applies LIKE to the whole text, gives 0.
        if (body.startsWith(".*?") ? matcher.find() : matcher.lookingAt()) {
            return matcher.start() + 1;
        }
        return 0;
    }

    /** A LIKE class such as [abc], [0-9] or [^a-z] as a regex class; other characters in it stand for themselves. */
    private static String characterClass(String body) {
        int first = body.startsWith("^") && body.length() > 1 ? 1 : 0;
        StringBuilder regex = new StringBuilder(first == 1 ? "[^" : "[");
        for (int i = first; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '-' && i > first && i < body.length() - 1) {
                regex.append('-');
            } else {
                regex.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
            }
        }
        return regex.append(']').toString();
    }

    /**
     * The version argument is never read, so every hash is taken as a PWDENCRYPT hash; SQL Server
     * uses a version of 1 to mark hashes from logins older than SQL Server 2000.
     */
    public static Integer pwdcompare(String clearText, byte[] hash, Integer version) throws java.security.NoSuchAlgorithmException {
            // SQL Server's PWDCOMPARE: the hash of PWDENCRYPT is 0x0200 (SHA2_512) or 0x0100 (SHA1),
            // a 4-byte salt and the digest of the UTF-16LE text followed by the salt. NULL in, NULL out.
            if (clearText == null || hash == null || hash.length < 6) {
                return null;
            }
            String algorithm = hash[0] == 2 ? "SHA-512" : hash[0] == 1 ? "SHA-1" : null;
            if (algorithm == null || hash[1] != 0) {
                return 0;
            }
            byte[] salt = java.util.Arrays.copyOfRange(hash, 2, 6);
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
            digest.update(clearText.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
            digest.update(salt);
            byte[] expected = java.util.Arrays.copyOfRange(hash, 6, hash.length);
            return java.security.MessageDigest.isEqual(digest.digest(), expected) ? 1 : 0;
        }

    /** ISNUMERIC(text): 1 when the text reads as a decimal number, else 0 (SQL Server also takes currency signs). */
    public static Integer isnumeric(String value) {
        try {
            new java.math.BigDecimal(value.trim());
            return 1;
        } catch (RuntimeException notNumeric) {
            return 0;
        }
    }

    /** DATALENGTH(text): bytes of an nvarchar value (two a character), null for null. */
        public static Integer datalength(String value) {
            return value == null ? null : value.length() * 2;
        }

    public static String format(Object value, String pattern) {
            // T-SQL FORMAT(value, pattern): date patterns as in .NET (dd, MM, yyyy, HH, mm, ss), numbers
            // with the standard N<digits> pattern.
            if (value == null || pattern == null) {
                return null;
            }
            if (value instanceof java.util.Date) {
                return new java.text.SimpleDateFormat(pattern).format((java.util.Date) value);
            }
            if (value instanceof java.time.LocalDateTime) {
                return java.time.format.DateTimeFormatter.ofPattern(pattern).format((java.time.LocalDateTime) value);
            }
            if (value instanceof java.time.LocalDate) {
                return java.time.format.DateTimeFormatter.ofPattern(pattern).format(((java.time.LocalDate) value).atStartOfDay());
            }
            if (value instanceof java.time.OffsetDateTime) {
                return java.time.format.DateTimeFormatter.ofPattern(pattern).format((java.time.OffsetDateTime) value);
            }
            if (value instanceof Number && pattern.matches("[Nn]\\d*")) {
                int digits = pattern.length() > 1 ? Integer.parseInt(pattern.substring(1)) : 2;
                return String.format(java.util.Locale.US, "%,." + digits + "f", ((Number) value).doubleValue());
            }
            return String.valueOf(value);
        }

    /** IIF(condition, whenTrue, whenFalse) as text (H2 aliases have one declared type; numeric uses such as SUM(IIF(...)) still need SQL Server). */
        public static String iif(Boolean condition, String whenTrue, String whenFalse) {
            return Boolean.TRUE.equals(condition) ? whenTrue : whenFalse;
        }
}
