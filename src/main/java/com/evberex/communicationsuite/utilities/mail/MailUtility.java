package com.evberex.communicationsuite.utilities.mail;

import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.stereotype.Component;

/**
 * Builds the HTML body of the notification mails that go to the e-mail queue, in the same layout
 * as the report mails: a title line, a white content box and a copyright footer. Header, content
 * header and content body are put in as HTML, so callers escape any user text themselves.
 */
@Component
public class MailUtility {

    /**
     * Font stack plus box-sizing, appended to the inline style of every styled element; the head
     * holds no style block, so each element carries its own font.
     */
    private static final String FONT = "font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, "
            + "sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box;";

    private static final String DEFAULT_FOOTER = "EvbeRex Communication Suite. All rights reserved.";

    /**
     * Body with header, content header and content body. A null part is left out; a missing
     * footer gives the Communication Suite footer.
     */
    public String buildContent(final Mail mail) {
        // StringUtils.isEmpty treats null and "" alike, so both fall back to the default; a footer
        // made only of spaces is kept as it is.
        return buildMail(mail.getHeader(), mail.getContentHeader(), mail.getContentBody(),
                StringUtils.isEmpty(mail.getFooter()) ? DEFAULT_FOOTER : mail.getFooter());
    }

    /**
     * Body for a mail to a user of the application, signed with the footer of the application the
     * current request came from (the login type in the request context). Outside a request, or
     * for an unknown application, the Communication Suite footer is used. A footer set on the
     * mail wins.
     */
    public String buildContentForAuthorizedUser(final Mail mail) {
        String footer = mail.getFooter();
        if (StringUtils.isEmpty(footer)) {
            // With no context the login type stays null, which applicationFooter maps to the
            // default footer.
            final String loginType = Objects.nonNull(ContextManager.get()) ? ContextManager.get().getLoginType() : null;
            footer = applicationFooter(loginType);
        }
        return buildMail(mail.getHeader(), mail.getContentHeader(), mail.getContentBody(), footer);
    }

    /**
     * Trims the address and lower-cases it with English rules (so "I" stays "i"), then checks it.
     * Returns the formatted address when it is valid and "" otherwise. Example: " Ali.Veli@Firma.COM "
     * gives "ali.veli@firma.com", "ali@" gives "".
     */
    public static String getFormattedEmailIfIsValidMail(final String email) {
        // Null, empty and whitespace-only input all return "" before trimming, so trim is never
        // called on null.
        if (StringUtils.isBlank(email)) {
            return "";
        }
        final String formatted = email.trim().toLowerCase(Locale.ENGLISH);
        // The formatted address, not the input, is both validated and returned.
        return EmailValidator.getInstance().isValid(formatted) ? formatted : "";
    }

    private static String applicationFooter(final String application) {
        // This check is needed because a switch on a null String throws NullPointerException.
        if (application == null) {
            return DEFAULT_FOOTER;
        }
        // Login type codes are matched exactly, so "CC" gets the default footer.
        switch (application) {
            case "cc":
                return "EvbeRex CareCenter. All rights reserved.";
            case "bill":
                // Non-ASCII letters are written as HTML character references because the footer
                // goes into the page without escaping.
                return "EvbeRex Fatura Y&#xF6;netimi. T&#xFC;m haklar&#x0131; sakl&#x0131;d&#x0131;r.";
            case "vcr":
                return "EvbeRex Video Meeting Reporting. All rights reserved.";
            default:
                return DEFAULT_FOOTER;
        }
    }

    /**
     * Appends the fixed page frame, then each part that is not null, then the footer, all in
     * document order, so every tag opens and closes in one pass; no part is escaped here.
     */
    private static String buildMail(final String header, final String contentHeader, final String contentBody, final String footer) {
        final StringBuilder html = new StringBuilder();
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n")
                .append("<head>\n")
                .append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n")
                .append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n")
                .append("</head>\n")
                .append("<body style=\"").append(FONT).append(" background-color: #f8fafc; color: #74787e; height: 100%; ")
                .append("line-height: 1.4; margin: 0; width: 100% !important; -webkit-text-size-adjust: none; word-break: break-word;\">\n")
                .append("<table class=\"wrapper\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"")
                .append(FONT).append(" background-color: #f8fafc; margin: 0; padding: 0; width: 100%;\">\n")
                .append("    <tr>\n")
                .append("        <td align=\"center\" style=\"").append(FONT).append("\">\n")
                .append("            <table class=\"content\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"")
                .append(FONT).append(" margin: 0; padding: 0; width: 100%;\">\n");

        // Only null drops the title row; an empty string still gives an empty row with its
        // padding.
        if (Objects.nonNull(header)) {
            html.append("                <tr>\n")
                    .append("                    <td class=\"header\" style=\"").append(FONT).append(" padding: 25px 0; text-align: center;\">\n")
                    .append("                        <a style=\"").append(FONT)
                    .append(" color: #bbbfc3; font-size: 19px; font-weight: bold; text-decoration: none; text-shadow: 0 1px 0 white;\">")
                    .append(header).append("</a>\n")
                    .append("                    </td>\n")
                    .append("                </tr>\n");
        }

        // The white content box is always written, even when both content parts are null, so the
        // layout keeps its shape.
        html.append("                <tr>\n")
                .append("                    <td class=\"body\" width=\"100%\" style=\"").append(FONT)
                .append(" background-color: #ffffff; border-bottom: 1px solid #edeff2; border-top: 1px solid #edeff2; margin: 0; padding: 0; width: 100%;\">\n")
                .append("                        <table class=\"inner-body\" align=\"center\" width=\"570\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"")
                .append(FONT).append(" background-color: #ffffff; margin: 0 auto; padding: 0; width: 570px;\">\n")
                .append("                            <tr>\n")
                .append("                                <td class=\"content-cell\" style=\"").append(FONT).append(" padding: 35px;\">\n");
        if (Objects.nonNull(contentHeader)) {
            html.append("                                    <p style=\"").append(FONT)
                    .append(" color: #3d4852; font-size: 16px; line-height: 1.5em; margin-top: 0; text-align: left;\">")
                    .append(contentHeader).append("</p>\n");
        }
        // pre-wrap keeps the line breaks and spaces of plain-text bodies, so callers need not turn
        // newlines into br tags.
        if (Objects.nonNull(contentBody)) {
            html.append("                                    <p style=\"word-wrap: break-word; white-space: pre-wrap; ").append(FONT)
                    .append(" color: #3d4852; font-size: 16px; line-height: 1.5em; margin-top: 0; text-align: left;\">")
                    .append(contentBody).append("</p>\n");
        }
        // The year comes from LocalDate.now() in the default time zone at build time, so a body
        // built before New Year and sent after it shows the earlier year.
        html.append("                                </td>\n")
                .append("                            </tr>\n")
                .append("                        </table>\n")
                .append("                    </td>\n")
                .append("                </tr>\n")
                .append("                <tr>\n")
                .append("                    <td style=\"").append(FONT).append("\">\n")
                .append("                        <table class=\"footer\" align=\"center\" width=\"570\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"")
                .append(FONT).append(" margin: 0 auto; padding: 0; text-align: center; width: 570px;\">\n")
                .append("                            <tr>\n")
                .append("                                <td class=\"content-cell\" align=\"center\" style=\"").append(FONT).append(" padding: 35px;\">\n")
                .append("                                    <p style=\"").append(FONT)
                .append(" line-height: 1.5em; margin-top: 0; color: #aeaeae; font-size: 12px; text-align: center;\">\u00a9 ")
                .append(LocalDate.now().getYear()).append(' ').append(footer).append("</p>\n")
                .append("                                </td>\n")
                .append("                            </tr>\n")
                .append("                        </table>\n")
                .append("                    </td>\n")
                .append("                </tr>\n")
                .append("            </table>\n")
                .append("        </td>\n")
                .append("    </tr>\n")
                .append("</table>\n")
                .append("</body>\n")
                .append("</html>\n");
        return html.toString();
    }
}
