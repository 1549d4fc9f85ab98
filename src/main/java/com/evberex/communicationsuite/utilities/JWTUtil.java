/*
 * Verifies bearer tokens and returns their claims through the static decodeJW. Its key is put into
 * a static field by an instance setter that Spring calls. The bean must therefore be created
 * before any decode, and until then, or with an empty property, every call throws.
 */
package com.evberex.communicationsuite.utilities;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the bearer tokens that the sign-in service issues. This service makes no tokens: it only
 * checks the signature and expiry of a token with the shared signing key and returns its claims
 * (username, app_type, expiryDate, iat).
 */
@Component
public class JWTUtil {

    /**
     * Matched case-sensitively together with its space, so "bearer x" is passed on whole.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * Base64 text of the HMAC signing key, the form jjwt 0.9.1 takes in setSigningKey(String).
     * Static, because callers use the static decodeJW; Spring fills it when the bean is created.
     */
    private static String signingKey;

    /**
     * The empty default lets the context start without the property, and decoding then refuses
     * every token.
     */
    @Value("${jwt.signing-key:}")
    public void setSigningKey(final String key) {
        JWTUtil.signingKey = key;
    }

    /**
     * Takes the Authorization header value, with or without the "Bearer " prefix. Throws a
     * JwtException for a bad signature, an expired or malformed token, and
     * IllegalArgumentException for an empty token or while no signing key is set, so every
     * token is refused until the key is configured.
     */
    public static Claims decodeJW(final String authorization) {
        if (signingKey == null || signingKey.isBlank()) {
            throw new IllegalArgumentException("No JWT signing key is configured.");
        }
        // A null header becomes an empty token, which the parser refuses.
        String token = authorization == null ? "" : authorization.trim();
        if (token.startsWith(BEARER_PREFIX)) {
            token = token.substring(BEARER_PREFIX.length()).trim();
        }
        // parseClaimsJws requires a signed token, so an unsigned one is rejected. Expiry is
        // checked against the current clock.
        return Jwts.parser()
                .setSigningKey(signingKey)
                .parseClaimsJws(token)
                .getBody();
    }
}
