/*
 * Dev-only endpoints that run Google OAuth consent for a mailbox and then register a Gmail watch
 * for it. /authorize redirects the browser to the URL built by GmailWebhookService.authorize().
 * Google then calls /callback with an authorization code, which the service exchanges for an
 * OauthToken; registerWatch is then called with that token's access token and email. /watch
 * registers a watch directly from a token the caller already holds. In callback and watch,
 * failures are printed and answered with a fixed text message instead of an error status.
 */
package com.evberex.communicationsuite.controllers.webhooks;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.evberex.communicationsuite.models.entities.webhooks.OauthToken;
import com.evberex.communicationsuite.services.webhooks.GmailWebhookService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller is registered only when the "dev" Spring profile is active.
 */
@Profile("dev")
@RestController
@RequestMapping("/oauth2")
public class OAuth2Controller {
    private GmailWebhookService gmailWebhookService;

    @GetMapping("/authorize")
    public void authorize(HttpServletResponse response) throws IOException {
        GoogleAuthorizationCodeRequestUrl authUrl = gmailWebhookService.authorize();
        try {
            // An IOException from the redirect is rethrown unchecked.
            response.sendRedirect(authUrl.build());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @GetMapping("/callback")
    public String callback(@RequestParam("code") String code) {
        try {
            OauthToken token = gmailWebhookService.createToken(code);
            // A null token is treated as a failure, so it reaches the catch below and produces the
            // generic error text.
            if (token == null) {
                throw new RuntimeException("Token creation failed");
            }
            // Watch registration has to follow token creation because it needs the access token
            // and email that come from the exchanged token.
            gmailWebhookService.registerWatch(token.getAccessToken(), token.getEmail());
            return "OAuth success!";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error occurred. Contact your admin.";
        }
    }

    @GetMapping("/watch")
    public String watch(@RequestBody Map<String, String> body) {
        try {
            String accessToken = body.get("access_token");
            String email = body.get("email");
            gmailWebhookService.registerWatch(accessToken, email);
            return "Watch registration success!";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error occurred. Contact your admin.";
        }
    }

    public OAuth2Controller(final GmailWebhookService gmailWebhookService) {
        this.gmailWebhookService = gmailWebhookService;
    }
}
