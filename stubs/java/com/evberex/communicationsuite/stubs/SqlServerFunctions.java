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
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*?");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        String body = regex.toString();
        String leading = body.startsWith(".*?") ? body.substring(3) : body;
        java.util.regex.Matcher matcher = Pattern.compile(leading, Pattern.DOTALL).matcher(text);
        if (body.startsWith(".*?") ? matcher.find() : matcher.lookingAt()) {
            return matcher.start() + 1;
        }
        return 0;
    }
}
