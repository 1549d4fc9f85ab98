/*
 * Decides whether a chart-token header value is accepted. Blank tokens are refused, the rest are
 * decoded with JWTUtil, and the username claim is then compared with the user in the request
 * context. Every refusal is logged at info level and returned as false; nothing is thrown.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.JWTUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Objects;

import io.jsonwebtoken.Claims;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Checks the chart-token header that the dashboard chart endpoints require on top of the
 * Authorization header. A chart token is a token issued by the sign-in service, verified with
 * the same signing key as the bearer token (JWTUtil).
 */
@Component
public class ChartReportsUtil implements LoggerSupport {

    /**
     * True when the token is present, carries a valid signature, has not expired and names a
     * user. When the request context holds a signed-in user, the token must belong to that user
     * (user names compared ignoring case). A missing, malformed, expired or foreign token gives
     * false.
     */
    public boolean hasAuthenticated(String token) {
        if (StringUtils.isBlank(token)) {
            getLogger().info("[ChartReportsUtil] chart-token is missing");
            return false;
        }

        Claims claims;
        // Any exception from decoding is caught, so a malformed or rejected token only yields
        // false.
        try {
            // Accepted with or without the "Bearer " prefix.
            claims = JWTUtil.decodeJW(token);
        } catch (Exception e) {
            getLogger().info("[ChartReportsUtil] chart-token not valid: {}", e.getMessage());
            return false;
        }

        // A token that decodes but has no username claim is refused as well.
        if (Objects.isNull(claims) || Objects.isNull(claims.get("username"))) {
            getLogger().info("[ChartReportsUtil] chart-token carries no user");
            return false;
        }

        String tokenUserName = claims.get("username").toString();
        Context context = ContextManager.get();
        User user = Objects.nonNull(context) ? context.getUser() : null;
        // Without a context or a signed-in user name the comparison is skipped, so a valid token
        // alone is enough; "ADMIN" and "admin" count as the same user.
        if (Objects.nonNull(user) && Objects.nonNull(user.getUserName())
                && !user.getUserName().equalsIgnoreCase(tokenUserName)) {
            getLogger().info("[ChartReportsUtil] chart-token belongs to another user");
            return false;
        }
        return true;
    }
}
