/*
 * Builds and queues scheduled-report e-mails. getReceivingUsers turns the recipients JSON in the
 * schedule parameters into a recipient-id map, stores it in a static field and asks the reporter
 * repository for the matching users. addToEmailQueue then creates one queue entity per active user
 * with a mail address, renders a locale-specific HTML body, marks it with status 7 when the owner
 * lacks read permission on the export page, saves it and updates the report's last runtime. Every
 * body builder fills a Mail object (header, content header, content body, footer) and hands it to
 * buildMail, which wraps the parts in one fixed HTML table layout. getMailForReportExport and
 * getMailForInstantExport reuse the same template for export mails sent outside the queue.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IReporterServiceRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 *
 * Utility class prepared for EmailQueue class in order to send scheduled reports to the specified e-mail addresses
 *
 */

@Service
public class EmailQueueUtility {

    /**
     * Supplies the recipient users, stores each queued mail and records the report's last runtime.
     */
    private IReporterServiceRepository reporterServiceRepository;
    /**
     * Used only by controlUnauthorizedRequest, to read the owner's permission on the export page.
     */
    private IPermissionsRepository permissionsRepository;
    /**
     * Supplies the NewWebIP property value that starts every report link.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Maps a report's API URL plus ".export" to the page id whose permission is checked.
     */
    private MiscService miscService;
    /**
     * Recipient id arrays keyed by recipient kind. Each getReceivingUsers call replaces it. The
     * field is static, so all instances and threads share one map, and each repository query
     * receives whatever the latest call stored.
     */
    private static Map<String, String[]> recipientIdMap;

    /**
     * Gets users who will receive the e-mails
     *
     * @param entity     Scheduled report whose recipients are queried
     * @param scheduleParams  Holds all the parameters which are needed for sending mails to the specified users
     * @return List<User>
     */
    public List<User> getReceivingUsers(ScheduledFavouriteReportEntity entity, JSONObject scheduleParams) {
        //Separate recipient ids which were sent with schedule parameters
        JSONObject recipientIdList = Formatter.getValue(scheduleParams.get("recipients").toString());
        // The whole map is replaced, so entries from the previously processed report do not carry
        // over into this query.
        setRecipientIdMap(Formatter.parseRecipientIdArray(recipientIdList));

        //Remove empty parameters from the recipientId Map
        for (Map.Entry<String, String[]> recipient : getRecipientIdMap().entrySet()) {
            // Keys whose array is null or has zero length are dropped, so only kinds with at least
            // one id reach the repository query.
            if (ArrayUtils.isEmpty(recipient.getValue())) {
                getRecipientIdMap().remove(recipient.getKey());
            }
        }

        // When every key was empty, no query runs and an immutable empty list is returned.
        if (getRecipientIdMap().isEmpty()) {
            return Collections.emptyList();
        }

        //Read profile ids from the parameter values
        String[] profileIds = Formatter.parseString(recipientIdList.get("profile").toString());

        //Prepare a List to get all receivers of the current report
        List<User> usersList = new ArrayList<>();

        // The boolean passed to the repository says whether profile ids take part in the query. It
        // is true only when the array has at least one element and that first element is
        // non-empty, so both [] and [""] give false.
        try {
            //If the profile id list is not empty, get to process
            if (!ArrayUtils.isEmpty(profileIds) && !"".equals(profileIds[0])) {
                //Query DB to get users according to parameters which are sent
                usersList.addAll(this.reporterServiceRepository.getRecipientUsers(getRecipientIdMap(),
                        profileIds, true,entity));
            }
            //If the profile id list is empty, these parameters will not be involved in the query
            else {
                //Query DB to get users according to parameters which are sent
                usersList.addAll(
                        this.reporterServiceRepository.getRecipientUsers(getRecipientIdMap(),
                                profileIds, false,entity));
            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught. It is logged at debug level and printed, and
            // then the list is returned as it stands. That list is empty, because addAll only runs
            // after the query has returned.
            LoggerSupport.getLogger("ReporterService").debug(e.getMessage());
            e.printStackTrace();
        }
        return usersList;
    }

    /**
     * Formats the e-mail content to the appropriate format to be sent by e-mail service
     *
     * @param time        Current local time
     * @param entry       Contains the favourite reports of the scheduled report
     * @param entity      Holds properties of the current report which meets the criteria for sending e-mail
     * @param sender      Holds information of the scheduled report creator
     * @param priority    Parameter which is needed to be traced in the Email Queue Entity
     * @param srSubject   Subject of the e-mail
     * @param usersList   Gets users who are receiveing mail
     * @return void
     */
    public void addToEmailQueue(LocalDateTime time, Map.Entry<Long,
            List<ScheduledFavouriteReportEntity>> entry, ScheduledFavouriteReportEntity entity,
                                User sender, int priority, String srSubject, List<User> usersList) {
        // Each user gets an independent queue row. The favourite-report lists are rebuilt for
        // every user because the bundle, greeting and permission check depend on that user.
        for (User user : usersList) {
            String email = user.getMail();
            String status = user.getStatus().toString();
            // Only users with a non-null, non-empty mail address and a status whose string form is
            // "1" are queued. All other users are skipped without any record.
            if (Objects.nonNull(email) && !"".equals(email) && status.equals("1")) {
                //Create an Email Queue Entity in order to add to the Database
                EmailQueueEntity emailQueue = new EmailQueueEntity();
                // The bundle follows the recipient's locale, so the greeting and link texts are in
                // the receiver's language, not the sender's.
                ResourceBundle bundle = ResourceBundle.getBundle("messages",
                        new Locale(user.getLocale()));

                // The user id is widened to long here. controlUnauthorizedRequest later compares
                // it with the report owner's id.
                emailQueue.setUserId(user.getUserId().longValue());
                emailQueue.setScheduledReportId(entity.getId());
                // Queue time is stored as text with zero-padded fields and millisecond precision.
                // The same time value is later written as the report's last runtime.
                emailQueue.setQueueTime(time.format(DateTimeFormatter
                        .ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
                emailQueue.setReportType(entity.getReportType());
                emailQueue.setPriority(priority);
                emailQueue.setSubject(srSubject);
                // Title is always empty for scheduled mails; only the subject carries text.
                emailQueue.setTitle("");

                // The three lists are filled in the same order, one element per favourite report.
                // Index i therefore refers to the same report in each list, and
                // getUrlMailForScheduledExport relies on that alignment.
                List<String> favouriteReportNames = new ArrayList<>();
                List<String> reportDomainUrlList = new ArrayList<>();
                List<String> favouriteReportDescriptions = new ArrayList<>();
                for (ScheduledFavouriteReportEntity e : entry.getValue()) {
                    favouriteReportNames.add(e.getFavouriteReportName());
                    // Favourite reports of type 24 get an empty URL. For them buildReportUrl is
                    // never called, so the NewWebIP property is not read.
                    reportDomainUrlList.add(e.getReportType().equals(24) ? "" : buildReportUrl(e));
                    // Descriptions that are null or only whitespace are stored as null; all others
                    // are trimmed. The body builder can then treat missing and blank descriptions
                    // alike.
                    favouriteReportDescriptions.add(Objects.nonNull(e.getFavouriteReportDescription())
                            && !"".equals(e.getFavouriteReportDescription().trim())
                            ? e.getFavouriteReportDescription().trim() : null);
                }

                // The body kind is chosen by the outer entity's report type, not by the type of
                // each favourite report in the entry.
                emailQueue.setParams(getBodyForScheduledReport(bundle, entity, user.getName(),
                        sender.getName(), favouriteReportNames, reportDomainUrlList,
                        favouriteReportDescriptions));
                // Must run after setUserId and setReportType, because it reads both values back
                // from the queue entity. The entity is saved whether or not it was marked.
                controlUnauthorizedRequest(entity, emailQueue);
                //Save the current mail to the mail queue
                this.reporterServiceRepository.saveEmail(emailQueue);
                //Update the last execution date of the relevant scheduled report.
                this.reporterServiceRepository.updateLastRuntime(entity, time);
            }
        }
    }

    /**
     * Creates a sample e-mail body for export reader to be notified that report is attached.
     *
     * @param to          Name of the user who will receive the mail
     * @param bundle      ResourceBundle which holds text resources based on the user's locale
     * @return String
     */
    public String getMailForReportExport(String to, ResourceBundle bundle) {
        // The footer follows the login type of the current context. With no context it falls back
        // to "cs", which matches no case in applicationFooter and so yields the default footer.
        String loginType = Objects.nonNull(ContextManager.get())
                ? ContextManager.get().getLoginType() : "cs";
        Mail mail = new Mail();
        mail.setHeader(bundle.getString("Export_header_message"));
        // The recipient name is HTML-escaped before it is put into the localized greeting pattern,
        // so markup in a user name shows as plain text.
        mail.setContentHeader("<strong>".concat(MessageFormat.format(bundle.getString("Dear_email_receiver"),
                StringEscapeUtils.escapeHtml4(to)))
                .concat("</strong>"));
        // The export body is a fixed bundle text; this mail has no description or link list.
        mail.setContentBody(bundle.getString("Export_report_is_attached"));
        mail.setFooter(applicationFooter(loginType));
        return buildMail(mail);
    }

    /**
     * Creates a sample e-mail body for instant export reader to be notified that report is attached.
     *
     * @param bundle      ResourceBundle which holds text resources based on the user's locale
     * @param to          Name of the user who will receive the mail
     * @param sender      Name of the sender
     * @param content     Content of the e-mail
     * @param application Application whose footer is used
     * @return String
     */
    public String getMailForInstantExport(ResourceBundle bundle, String to, String sender,
                                                 String content, String application) {
        // Unlike the scheduled builders, this one has a localized header and names the preparer,
        // with the sender's name escaped the same way as the recipient's.
        Mail mail = new Mail();
        mail.setHeader(bundle.getString("Instant_export_header_message"));
        StringBuilder contentHeader = new StringBuilder("<strong>".concat(
                MessageFormat.format(bundle.getString("Dear_email_receiver"), StringEscapeUtils.escapeHtml4(to)))
                .concat("</strong><br>"));
        contentHeader.append("<br>").append(MessageFormat.format(bundle.getString("Scheduled_report_preparer"),
                StringEscapeUtils.escapeHtml4(sender)));
        // Content is appended as given, so any markup in it is rendered. Null or empty content
        // adds nothing, not even the extra line breaks.
        if (!StringUtils.isEmpty(content)) {
            contentHeader.append("<br>").append(content).append("<br>");
        }
        contentHeader.append("<br>").append(bundle.getString("Scheduled_report_is_attached"));
        mail.setContentHeader(contentHeader.toString());
        mail.setContentBody("");
        // The footer is picked by the application code passed in by the caller, not by the login
        // context.
        mail.setFooter(applicationFooter(application));
        return buildMail(mail);
    }

    /**
     * Builds the url of the report that is sent by the scheduler role
     *
     * @param e              ScheduledFavouriteReportEntity
     * @return String
     */
    private String buildReportUrl(ScheduledFavouriteReportEntity e) {
        // The link is base/url/favouriteReportId, where base is the NewWebIP property value. For
        // example, base B, url "reports" and id 42 give B/reports/42.
        StringBuilder uri = new StringBuilder(this.propertiesRepository.findByKey("NewWebIP").getValue());
        uri.append("/").append(e.getUrl()).append("/").append(e.getFavouriteReportId().toString());
        // Only version "5" uses the report's stored parameters. Any other version, including null,
        // takes the else branch.
        if (Objects.nonNull(e.getVersion()) && e.getVersion().equals("5")) {
            // The favourite report parameters must be valid JSON text here, or the JSONObject
            // constructor throws and the whole queueing loop stops.
            JSONObject params = new JSONObject(e.getFavouriteReportParameters());
            if (params.has("query_string")) {
                // The stored query_string is appended as it is, giving for example
                // B/reports/42?x=1 when query_string holds x=1. Without that key the bare path is
                // returned.
                return uri.append("?").append(params.get("query_string").toString()).toString();
            } else {
                return uri.toString();
            }
        } else {
            // For all other versions the application code becomes the query, for example
            // B/reports/42?app=cc.
            return uri.append("?app=").append(e.getApplication()).toString();
        }
    }

    /**
     * Checks if the log in user can access to the scheduled report or not
     * If it is not allowed to access, exportStatus is updated
     *
     * @param entity              ScheduledFavouriteReportEntity
     * @param emailQueue          Email Queue Entity
     * @return void
     */
    private void controlUnauthorizedRequest(ScheduledFavouriteReportEntity entity, EmailQueueEntity emailQueue) {
        // Reports without an API URL are never checked, so their queue entity keeps whatever
        // status it had when created.
        if (Objects.isNull(entity.getApiUrl())) {
            return;
        }
        // The page id is looked up for the API URL with ".export" appended.
        String exportPermittedId = this.miscService.mapToExportPermittedPages(entity.getApiUrl().concat(".export"));
        // A leading "n." is removed before the permission lookup, so "n.123" becomes "123" while
        // "123" stays unchanged.
        if (exportPermittedId.startsWith("n.")) {
            exportPermittedId = exportPermittedId.substring(2);
        }

        /*
        * Controls if log in user is the owner of the scheduled report or not
        * and the report type is not 0
        * */
        if (emailQueue.getUserId().equals(entity.getUserId()) && emailQueue.getReportType() != 0) {
            //Gets permission object according to requested user's authorization
            PermissionEntity permissionEntity = this.permissionsRepository
                    .getUserPermissionByUserIdAndPageId(emailQueue.getUserId()
                            .intValue(), exportPermittedId);

            //Permission object is null or not readable, marks the mail with status 7
            if (Objects.isNull(permissionEntity)
                    || permissionEntity.getReadF() == 0) {
                // Status 7 is the only status this class sets. It can only be set when the
                // recipient is the report's owner and the report type is not 0, so other
                // recipients are never marked. The row is still saved afterwards.
                emailQueue.setStatus(7);
            }
        }
    }

    /**
     * Creates a sample e-mail body for users (according to their preferences)
     *
     * @param entity      ScheduledFavouriteReportEntity
     * @param bundle      ResourceBundle which holds text resources based on the user's locale
     * @param to          Name of the user who will receive the mail
     * @param sender      Name of the sender
     * @param favouriteReportNames  Name of the Favourite Reports
     * @param url         URL where the favourite report can be seen
     * @param favDesc     Favourite Report's descriptions
     * @return String
     */
    private String getBodyForScheduledReport(ResourceBundle bundle, ScheduledFavouriteReportEntity entity,
                                             String to, String sender, List<String> favouriteReportNames,
                                             List<String> url, List<String> favDesc) {
        // Report type 1 gets the link-list body. Type 24 gets the notification body, which has no
        // attachment sentence. Every other type gets the attachment body.
        if (entity.getReportType().equals(1)) {
            return getUrlMailForScheduledExport(bundle, to, sender, favouriteReportNames, url,
                    entity.getScheduledReportDescription(), favDesc, entity.getApplication());
        } else if (entity.getReportType().equals(24)) {
            return getMailForScheduledNotification(bundle, to, entity.getScheduledReportDescription(),
                    entity.getApplication());
        } else {
            return getMailForScheduledExport(bundle, to, sender, entity.getScheduledReportDescription(),
                    entity.getApplication());
        }
    }

    /**
     * Creates a sample e-mail body for scheduled report reader to be notified that url link is attached
     *
     * @param bundle      ResourceBundle which holds text resources based on the user's locale
     * @param to          Name of the user who will receive the mail
     * @param sender      Name of the sender
     * @param favouriteReportNames  List of favourite report names which will be sent to the reader
     * @param url    URL where the favourite report can be seen
     * @param description         Description of the scheduled report
     * @param favDesc         Descriptions of the favourite reports
     * @param application Application whose footer is used
     * @return String
     */
    private String getUrlMailForScheduledExport(ResourceBundle bundle, String to, String sender,
                                         List<String> favouriteReportNames, List<String> url,
                                         String description, List<String> favDesc, String application) {
        // Scheduled mails leave the header empty; the greeting in the content header comes first.
        Mail mail = new Mail();
        mail.setHeader("");
        StringBuilder contentHeader = new StringBuilder("<strong>".concat(
                MessageFormat.format(bundle.getString("Dear_email_receiver"), StringEscapeUtils.escapeHtml4(to)))
                .concat("</strong><br>"));
        // The scheduled report description is added as given (not escaped), and only when it is
        // not blank.
        if (Objects.nonNull(description) && !"".equals(description.trim())) {
            contentHeader.append(description);
            contentHeader.append("<br>");
        }
        // The link sentence gets plural words when there is more than one URL. One URL fills it
        // with Link and The_report; two or more fill it with Links and Reports.
        contentHeader.append("<br>").append(MessageFormat.format(
                bundle.getString("Click_on_links_to_see_report"), url.size() > 1
                        ? bundle.getString("Links") : bundle.getString("Link"), url.size() > 1
                        ? bundle.getString("Reports") : bundle.getString("The_report")));
        StringBuilder contentBody = new StringBuilder();
        contentBody.append("<ul>");
        // The loop runs over the names and reads url and favDesc at the same index, so both lists
        // must be at least as long as the names list.
        for (int i = 0; i < favouriteReportNames.size(); i++) {
            // The URL and the report name are HTML-escaped inside the anchor.
            contentBody.append("<li>").append("<a href=\"").append(StringEscapeUtils.escapeHtml4(url.get(i)))
                    .append("\">")
                    .append(StringEscapeUtils.escapeHtml4(favouriteReportNames.get(i))).append("</a>");
            // A favourite's description is shown only when it is non-empty and either the
            // scheduled description is empty or the two differ once tags and CR, LF and tab
            // characters are stripped. The comparison ignores case. For example, "<b>Sales</b>"
            // against "sales" counts as a match, so the favourite line is left out.
            if (!StringUtils.isEmpty(favDesc.get(i)) && (StringUtils.isEmpty(description) ||
                    !(!StringUtils.isEmpty(description)
                            && description.replaceAll("<[^>]*>","")
                            .replaceAll("(\\r|\\n|\\t)","")
                            .equalsIgnoreCase(favDesc.get(i).replaceAll("<[^>]*>", "")
                                    .replaceAll("(\\r|\\n|\\t)",""))))) {
                // The description goes in a small sup line inside the same list item. That is why
                // this branch closes the li itself, while the else branch closes only the li.
                contentBody.append("<br>" + "<sup style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                        "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', " +
                        "'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; color: #3d4852;" +
                        " font-size: 11px; line-height: 1.5em; margin-top: 0; padding-top:0px !important; " +
                        "padding-bottom:0px !important; text-indent: 40px;\">").append(favDesc.get(i))
                        .append("</sup></li>");
            } else {
                contentBody.append("</li>");
            }

        }
        contentBody.append("</ul>");
        mail.setContentHeader(contentHeader.toString());
        mail.setContentBody(contentBody.toString());
        mail.setFooter(applicationFooter(application));
        return buildMail(mail);
    }

    /**
     * Creates a sample e-mail body for scheduled report reader to be notified that report is attached.
     *
     * @param bundle      ResourceBundle which holds text resources based on the user's locale
     * @param to          Name of the user who will receive the mail
     * @param sender      Name of the sender
     * @param description         Description of the scheduled report
     * @param application Application whose footer is used
     * @return String
     */
    private String getMailForScheduledExport(ResourceBundle bundle, String to, String sender,
                                             String description, String application) {
        // Same greeting and description handling as the link mail, but instead of links it adds
        // only the attached-report sentence.
        Mail mail = new Mail();
        mail.setHeader("");
        StringBuilder contentHeader = new StringBuilder("<strong>".concat(
                MessageFormat.format(bundle.getString("Dear_email_receiver"), StringEscapeUtils.escapeHtml4(to)))
                .concat("</strong><br>"));
        if (Objects.nonNull(description) && !"".equals(description.trim())) {
            contentHeader.append(description);
            contentHeader.append("<br>");
        }
        // The fixed attached-report sentence is always added, even when there is no description.
        contentHeader.append("<br>").append(bundle.getString("Scheduled_report_is_attached"));
        mail.setContentHeader(contentHeader.toString());
        mail.setContentBody("");
        mail.setFooter(applicationFooter(application));
        return buildMail(mail);
    }

    /**
     * Creates a sample e-mail body for a scheduled notification.
     *
     * @param bundle      ResourceBundle which holds text resources based on the user's locale
     * @param to          Name of the user who will receive the mail
     * @param description         Description of the scheduled report
     * @param application Application whose footer is used
     * @return String
     */
    private String getMailForScheduledNotification(ResourceBundle bundle, String to, String description,
                                             String application) {
        // The notification body holds only the greeting and the optional description; there are no
        // links and no attachment sentence.
        Mail mail = new Mail();
        mail.setHeader("");
        StringBuilder contentHeader = new StringBuilder("<strong>".concat(
                MessageFormat.format(bundle.getString("Dear_email_receiver"), StringEscapeUtils.escapeHtml4(to)))
                .concat("</strong><br>"));
        if (Objects.nonNull(description) && !"".equals(description.trim())) {
            contentHeader.append(description);
            contentHeader.append("<br>");
        }
        mail.setContentHeader(contentHeader.toString());
        mail.setContentBody("");
        mail.setFooter(applicationFooter(application));
        return buildMail(mail);
    }

    /**
     * Creates a sample footer for company/application
     * @param application Application code
     * @return String
     */
    private String applicationFooter(String application) {
        // Footer text depends on the application code: "cc", "bill" and "vcr" each have their own
        // text, and any other code gets the default. The code must not be null, because switching
        // on a null String throws NullPointerException.
        switch (application) {
            case "cc" :
                return "EvbeRex CareCenter. All rights reserved.";
            case "bill" :
                // Non-ASCII characters are written as HTML numeric character references, so the
                // text does not depend on the file or mail encoding.
                return "EvbeRex Fatura Y&#xF6;netimi. T&#xFC;m haklar&#x0131; sakl&#x0131;d&#x0131;r.";
            case "vcr" :
                return "EvbeRex Video Meeting Reporting. All rights reserved.";
            default:
                return "EvbeRex Communication Suite. All rights reserved.";
        }
    }


    /**
     * Builds a sample e-mail template
     *
     * @param mail Mail object to build the e-mail template
     * @return String
     */
    private String buildMail(Mail mail) {
        return "<html xmlns=\"http://www.w3" +
                ".org/1999/xhtml\">\n" +
                "<head>\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <meta http-equiv=\"Content-Type\" content=\"text/html; " +
                "charset=UTF-8\">\n" +
                "</head>\n" +
                "<body style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box; background-color: #f8fafc; color: #74787e; " +
                "height: 100%; hyphens: auto; line-height: 1.4; margin: 0; -moz-hyphens: auto; " +
                "-ms-word-break: break-all; width: 100% !important; -webkit-hyphens: auto; -webkit" +
                "-text-size-adjust: none; word-break: break-word;\">\n" +
                "<style>\n" +
                "    @media  only screen and (max-width: 600px) {\n" +
                "        .inner-body {\n" +
                "            width: 100% !important;\n" +
                "        }\n" +
                "\u200B\n" +
                "        .footer {\n" +
                "            width: 100% !important;\n" +
                "        }\n" +
                "    }\n" +
                "\u200B\n" +
                "    @media  only screen and (max-width: 500px) {\n" +
                "        .button {\n" +
                "            width: 100% !important;\n" +
                "        }\n" +
                "    }\n" +
                "</style>\n" +
                "\u200B\n" +
                "<table class=\"wrapper\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" " +
                "role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box; background-color: #f8fafc; margin: 0; padding: 0; " +
                "width: 100%; -premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 100%;\">\n" +
                "    <tr>\n" +
                "        <td align=\"center\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box;\">\n" +
                "            <table class=\"content\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" " +
                "role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box; margin: 0; padding: 0; width: 100%; " +
                "-premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 100%;\">\n" +
                "                <tr>\n" +
                "                    <td class=\"header\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box; padding: 25px 0; text-align: center;\">\n" +
                "                        <a style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box; color: #bbbfc3; font-size: 19px; " +
                "font-weight: bold; text-decoration: none; text-shadow: 0 1px 0 white;\">\n" +
                "                            " + mail.getHeader() + "\n" +
                "                        </a>\n" +
                "                    </td>\n" +
                "                </tr>\n" +
                "\u200B\n" +
                "                <!-- Email Body -->\n" +
                "                <tr>\n" +
                "                    <td class=\"body\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', " +
                "'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; background-color: #ffffff; " +
                "border-bottom: 1px solid #edeff2; border-top: 1px solid #edeff2; margin: 0; padding: 0; " +
                "width: 100%; -premailer-cellpadding: 0; -premailer-cellspacing: 0; " +
                "-premailer-width: 100%;\">\n" +
                "                        <table class=\"inner-body\" align=\"center\" width=\"570\" " +
                "cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji'," +
                " 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; background-color: #ffffff;" +
                " margin: 0 auto; padding: 0; width: 570px; -premailer-cellpadding: 0; " +
                "-premailer-cellspacing: 0; -premailer-width: 570px;\">\n" +
                "                            <!-- Body content -->\n" +
                "                            <tr>\n" +
                "                                <td class=\"content-cell\" style=\"font-family: -apple-system," +
                " BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif," +
                " 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box;" +
                " padding: 35px;\">\n" +
                "                                    <p style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji'," +
                " 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; color: #3d4852;" +
                " font-size: 16px; line-height: 1.5em; margin-top: 0; text-align: left;\">" +
                mail.getContentHeader() + "</p>\n" +
                "                                    <p style=\"word-wrap: break-word; white-space:pre-wrap; " +
                "font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto," +
                " Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji'," +
                " 'Segoe UI Symbol'; box-sizing: border-box; color: #3d4852;" +
                " font-size: 16px; line-height: 1.5em; margin-top: 0; text-align: left;\">" +
                mail.getContentBody() + "</p>\n" +
                "                                </td>\n" +
                "                            </tr>\n" +
                "                        </table>\n" +
                "                    </td>\n" +
                "                </tr>\n" +
                "\u200B\n" +
                "                <tr>\n" +
                "                    <td style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', " +
                "'Segoe UI Symbol'; box-sizing: border-box;\">\n" +
                "                        <table class=\"footer\" align=\"center\" width=\"570\" cellpadding=\"0\" " +
                "cellspacing=\"0\" role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', " +
                "'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; margin: 0 auto; padding: 0;" +
                " text-align: center; width: 570px; -premailer-cellpadding: 0; -premailer-cellspacing: 0; " +
                "-premailer-width: 570px;\">\n" +
                "                            <tr>\n" +
                "                                <td class=\"content-cell\" align=\"center\" style=\"font-family: " +
                "-apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, " +
                "'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; " +
                "padding: 35px;\">\n" +
                "                                    <p style=\"font-family: -apple-system, BlinkMacSystemFont, " +
                "'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji'," +
                " 'Segoe UI Symbol'; box-sizing: border-box; line-height: 1.5em; margin-top: 0; " +
                "color: #aeaeae; font-size: 12px; text-align: center;\">\u00a9 " + LocalDate.now().getYear() + " " + mail.getFooter() +
                "</p>\n" +
                "                                </td>\n" +
                "                            </tr>\n" +
                "                        </table>\n" +
                "                    </td>\n" +
                "                </tr>\n" +
                "            </table>\n" +
                "        </td>\n" +
                "    </tr>\n" +
                "</table>\n" +
                "</body>\n" +
                "</html>\n";
    }

    /**
     * All four collaborators are passed in through this constructor.
     */
    public EmailQueueUtility(final IReporterServiceRepository reporterServiceRepository,
                             final IPermissionsRepository permissionsRepository,
                             final IPropertiesRepository propertiesRepository,
                             final MiscService miscService) {
        this.reporterServiceRepository = reporterServiceRepository;
        this.permissionsRepository = permissionsRepository;
        this.propertiesRepository = propertiesRepository;
        this.miscService = miscService;
    }

    /**
     * Returns the shared static map. It is null until getReceivingUsers has run at least once.
     */
    public static Map<String, String[]> getRecipientIdMap() {
        return recipientIdMap;
    }

    /**
     * Static setter, so setting the map on any instance changes it for every user of this class.
     */
    public static void setRecipientIdMap(final Map<String, String[]> recipientIdMap) {
        EmailQueueUtility.recipientIdMap = recipientIdMap;
    }
}
