/*
 * Turns a travel plan sent in with an e-mail address and a GSM number into a stored travel record
 * and the localized HTML e-mail that reports it. validateParams checks and normalizes the request
 * into a fresh TravelsNoTokenEntity and returns it with separate error and warning maps. Both
 * addTravels overloads call it first and throw on errors. The seven-argument addTravels, which
 * also receives the incoming message's body, date header, sender and subject, stores the travel at
 * once, notifies through travelsAllService and returns the rendered content in a
 * TravelEmailResult. The one-argument overload stores no travel; it queues a confirmation mail and
 * a token-keyed link record, and confirm later reads that record back, checks expiry and status,
 * inserts the travel and moves the link status to "0".
 */
package com.evberex.communicationsuite.services.reports.travels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.CreatedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.reports.LinkConfirmationEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.ILinkConfirmationRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsAllRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsNoTokenRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.ITravelsNoTokenService;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsAllService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.encryption.Symmetric;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.webhooks.GmailUtil;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose dependencies all come through the Lombok-generated constructor, one
 * argument per instance field in declaration order; the class holds no other instance state.
 */
@Service
@AllArgsConstructor
public class TravelsNoTokenService implements ITravelsNoTokenService {

    private ICustomDashboardService customDashboardService;
    private IPermissionsService permissionsService;
    private ITravelsAllService travelsAllService;
    private MailUtility mailUtility;
    /**
     * Used only for the permission level one user holds over another, when the request user and
     * the GSM owner differ.
     */
    private IUserRepository userRepository;
    /**
     * Looks users up by e-mail address and by id; it is a separate repository from userRepository
     * above.
     */
    private IUsersRepository usersRepository;
    private ISettingsCompanyRepository companyRepository;
    private IPropertiesRepository propertiesRepository;
    private ITravelsAllRepository travelsAllRepository;
    private IExportReportRepository exportReportRepository;
    private ITravelsNoTokenRepository travelsNoTokenRepository;
    private ILinkConfirmationRepository linkConfirmationRepository;

    // Confirmation link lifetime in minutes
    private static final int EXPIRY_PERIOD = 240;

    /**
     * Carries what the seven-argument addTravels renders for its caller: two variants of the HTML
     * body, the quoted original message on its own, subject and title, and one way of addressing
     * the reply.
     */
    @Getter
    @Setter
    @Builder
    public static class TravelEmailResult {
        /**
         * Full HTML body with the subject line and the flat original-message block appended after
         * the generated text.
         */
        private String contentWithOriginal;
        /**
         * Same generated HTML, but without any part of the incoming message.
         */
        private String contentWithoutOriginal;
        private String originalMessageBlockquote;
        private String emailSubject;
        private String emailTitle;
        /**
         * Request user's id for a known sender, otherwise 0; it is set together with emailAddress
         * so that exactly one of the two is usable.
         */
        private Long userId;
        /**
         * Submitted address only when the sender is not a known user (null or id 0); null
         * otherwise.
         */
        private String emailAddress;
    }

    /**
     * Validates the request, then takes one of three paths. With warnings (a repeated request) it
     * stores nothing and returns a warning mail. Otherwise it inserts the travel, notifies through
     * travelsAllService, and returns either a generic mail for no-reply senders or a personalized
     * one. Each path builds the content once without and once with the original message.
     */
    @Override
    public TravelEmailResult addTravels(TravelsNoTokenEntity request, String messageBody, boolean isNoReply, Set<Integer> excludedUserIds, String dateHeader, String senderEmail, String subject) throws RequestErrorResponse {
        // The locale tag from the raw request picks the message bundle; every user-facing text
        // below, including the validation messages, comes from it.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(request.getLocale()));
        Map<String, Object> v = this.validateParams(request);
        // Any validation error aborts before anything is written; the error map is passed on so
        // callers can show per-field messages.
        if (!CollectionUtils.isEmpty((Map<?, ?>) v.get("errors"))) {
            throw new RequestErrorResponse((Map) v.get("errors"), bundle.getString("travels_failed"), true);
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        dtf.format(LocalDateTime.now());
        // The entity produced by validateParams, not the raw request, carries the normalized GSM,
        // the country name, a possibly shifted start date and the edit target used below.
        TravelsNoTokenEntity travelsNoTokenEntity = (TravelsNoTokenEntity) v.get("entity");
        User requestUser = travelsNoTokenEntity.getRequestUser();
        User resolvedUserFromGsm = null;
        // The warning path returns before the insert and the notify call, so a repeated request
        // leaves the database untouched.
        if (!CollectionUtils.isEmpty((Map<?, ?>) v.get("warnings"))) {
            // No-reply senders and unknown senders get the plain greeting; only a known user
            // (non-null, id not 0) is greeted by escaped name.
            final String greeting = isNoReply ? bundle.getString("hello") : (Objects.nonNull(requestUser) &&
                    !requestUser.getUserId().equals(0)) ? bundle.getString("Dear").concat(" ").concat(escapeHtml(requestUser.getName())) :
                    bundle.getString("hello");
            // Dates are parsed with the yyyy-MM-dd formatter and re-rendered through ReportHelper
            // for the request locale; a start or end in another shape throws
            // DateTimeParseException here.
            StringBuilder bodyBuilder = new StringBuilder().append(greeting).append("<br>").append("<br>")
                    .append(MessageFormat.format(bundle.getString("new_travel_plan_body_1"),
                            travelsNoTokenEntity.getGsm(),
                            ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                            ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                            travelsNoTokenEntity.getCountryName()));
            // Built before anything more is appended to the builder, so this variant holds only
            // the greeting and the travel text.
            final String warningContentWithoutOriginal = this.mailUtility.buildContent(Mail.builder()
                    .header(bundle.getString("gsm_already_made_this_travel_request"))
                    .contentHeader("")
                    .contentBody(bodyBuilder.toString())
                    .build());
            final Locale warningLocale = new Locale(request.getLocale());
            final String warningOriginalBlockFlat = GmailUtil.buildOriginalMessageBlock(dateHeader, senderEmail, messageBody, warningLocale, false);
            String warningContentWithOriginal = this.mailUtility.buildContent(Mail.builder()
                    .header(bundle.getString("gsm_already_made_this_travel_request"))
                    .contentHeader("")
                    .contentBody(bodyBuilder
                            .append("<br>").append("<br>").append(bundle.getString("sent_from_message")).append("<br>").append(bundle.getString("Subject")).append(": ").append(escapeHtml(subject)).append("<br>").append(warningOriginalBlockFlat)
                            .toString())
                    .build());

            // Same original message as the flat block above, but built with the true flag and
            // returned separately for the caller.
            final String warningOriginalMessageBlockquote = GmailUtil.buildOriginalMessageBlock(dateHeader, senderEmail, messageBody, warningLocale, true);
            return TravelEmailResult.builder()
                    .contentWithOriginal(warningContentWithOriginal)
                    .contentWithoutOriginal(warningContentWithoutOriginal)
                    .originalMessageBlockquote(warningOriginalMessageBlockquote)
                    .emailSubject(bundle.getString("gsm_already_made_this_travel_request"))
                    .emailTitle(bundle.getString("gsm_already_made_this_travel_request"))
                    .userId(Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0) ? requestUser.getUserId().longValue() : 0L)
                    .emailAddress(Objects.isNull(requestUser) || requestUser.getUserId().equals(0) ? travelsNoTokenEntity.getEmail() : null)
                    .build();
        }
        // Chooses the second insertTravels argument. Anonymous requests always pass "1". For a
        // known user, "4" is passed when a profile-0 user reports a GSM resolved to themselves.
        // When the GSM owner has id 0 or was not resolved, "4" is passed only if createUserId is
        // set. Otherwise the user's write level over the owner decides.
        if (Objects.nonNull(requestUser) && requestUser.getUserId() != 0) {
            resolvedUserFromGsm = travelsNoTokenEntity.getResolvedUserFromGsm();
            if (Objects.nonNull(resolvedUserFromGsm)) {
                if (requestUser.getProfileId().equals(0) &&
                        requestUser.getUserId().equals(resolvedUserFromGsm.getUserId())) {
                    this.travelsNoTokenRepository.insertTravels(travelsNoTokenEntity, "4");
                } else if (resolvedUserFromGsm.getUserId() == 0) {
                    this.travelsNoTokenRepository.insertTravels(travelsNoTokenEntity, StringUtils.hasLength(travelsNoTokenEntity.getCreateUserId()) ? "4" : "1");
                } else {
                    // Permission level the request user holds over the GSM owner on page
                    // report.travels.all; any level above UNAUTHORIZED yields "4".
                    Integer write = userRepository.getPermissionLevelToExecuteOverUser("report.travels.all",
                            requestUser.getUserId(),
                            resolvedUserFromGsm.getUserId(),
                            true);
                    if (write > PermissionTypeEnums.UNAUTHORIZED.getValue()) {
                        this.travelsNoTokenRepository.insertTravels(travelsNoTokenEntity, "4");
                    } else {
                        this.travelsNoTokenRepository.insertTravels(travelsNoTokenEntity, "1");
                    }
                }
            } else {
                this.travelsNoTokenRepository.insertTravels(travelsNoTokenEntity, StringUtils.hasLength(travelsNoTokenEntity.getCreateUserId()) ? "4" : "1");
            }
        } else {
            this.travelsNoTokenRepository.insertTravels(travelsNoTokenEntity, "1");
        }

        // Notification payload for this single GSM and date range; editEntity is passed only in
        // edit mode and is null otherwise.
        final OrganizationGsm organizationGsm = OrganizationGsm
                .builder()
                .numbers(Collections.singletonList(travelsNoTokenEntity.getGsm()))
                .countryCode(travelsNoTokenEntity.getCountryCode())
                .start(travelsNoTokenEntity.getStartDate())
                .end(travelsNoTokenEntity.getEndDate())
                .editEntity(travelsNoTokenEntity.isEdit() ? travelsNoTokenEntity.getEditEntity() : null)
                .build();
        // Unknown senders are represented by a User built with only userId 0, so notify never
        // receives null; excludedUserIds and the incoming mail's headers are passed straight
        // through.
        travelsAllService.notify(organizationGsm, Objects.nonNull(requestUser)
                ? requestUser
                : User.builder()
                .userId(0).build(), excludedUserIds, dateHeader, senderEmail, subject, messageBody);
        // No-reply senders get a generic body keyed on the GSM rather than on the user, with no
        // permission lookup and no organization details.
        if (isNoReply) {
            String body;
            // Edit mode uses the template that also shows the replaced plan's dates, taken from
            // editEntity.
            if (travelsNoTokenEntity.isEdit()) {
                body = MessageFormat.format(bundle.getString("new_travel_plan_body_8"),
                        travelsNoTokenEntity.getGsm(),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                        travelsNoTokenEntity.getCountryName(),
                        ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getStartDate(), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getEndDate(), new Locale(request.getLocale())));
            } else {
                body = MessageFormat.format(bundle.getString("new_travel_plan_body_3"),
                        travelsNoTokenEntity.getGsm(),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                        travelsNoTokenEntity.getCountryName());
            }
            // Plain greeting, whoever the sender is.
            final String noReplyBodyContent = bundle.getString("hello")
                    + "<br>"
                    + "<br>" + body;

            // The title template is chosen by edit mode and formatted with the country name; the
            // same expression is repeated for emailTitle below, so both must change together.
            final String contentWithoutOriginal = this.mailUtility.buildContent(Mail.builder()
                    .header(MessageFormat.format(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan_title") : bundle.getString("new_travel_plan_title_1"),
                            travelsNoTokenEntity.getCountryName()))
                    .contentHeader("")
                    .contentBody(noReplyBodyContent)
                    .build());

            final Locale locale = new Locale(request.getLocale());
            String originalBlockFlat = GmailUtil.buildOriginalMessageBlock(dateHeader, senderEmail, messageBody, locale, false);
            // String concatenation here builds a new string, so noReplyBodyContent stays unchanged
            // for the variant above.
            String contentWithOriginal = this.mailUtility.buildContent(Mail.builder()
                    .header(MessageFormat.format(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan_title") : bundle.getString("new_travel_plan_title_1"),
                            travelsNoTokenEntity.getCountryName()))
                    .contentHeader("")
                    .contentBody(noReplyBodyContent
                            + "<br>" + "<br>" + bundle.getString("sent_from_message") + "<br>" + bundle.getString("Subject") + ": " + escapeHtml(subject) + "<br>"
                            + originalBlockFlat)
                    .build());

            String originalMessageBlockquote = GmailUtil.buildOriginalMessageBlock(dateHeader, senderEmail, messageBody, locale, true);
            return TravelEmailResult.builder()
                    .contentWithOriginal(contentWithOriginal)
                    .contentWithoutOriginal(contentWithoutOriginal)
                    .originalMessageBlockquote(originalMessageBlockquote)
                    .emailSubject(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan") : bundle.getString("new_travel_plan_1"))
                    .emailTitle(MessageFormat.format(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan_title") : bundle.getString("new_travel_plan_title_1"),
                            travelsNoTokenEntity.getCountryName()))
                    .userId(Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0) ? requestUser.getUserId().longValue() : 0L)
                    .emailAddress(Objects.isNull(requestUser) || requestUser.getUserId().equals(0) ? travelsNoTokenEntity.getEmail() : null)
                    .build();
        }

        // The page permission is fetched only for known users; null for anonymous senders sends
        // the later read check to the new_travel_plan_body_5 text.
        Permission permission = Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0)
                ? this.permissionsService.userPermissionByUserIdAndPageId(requestUser.getUserId(), "report.travels.all")
                : null;
        StringBuilder bodyBuilder = new StringBuilder();
        String body;
        if (Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0)) {
            if (travelsNoTokenEntity.isEdit()) {
                // English passes "You have" as the first placeholder and other locales pass an
                // empty string; placeholder 4 is always empty.
                body = MessageFormat.format(bundle.getString("new_travel_plan_body_7"),
                        request.getLocale().equals("en") ? "You have" : "",
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                        travelsNoTokenEntity.getCountryName(),
                        "",
                        ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getStartDate(), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getEndDate(), new Locale(request.getLocale())));
            } else {
                // Non-edit variant for a known user; the trailing empty argument fills the
                // template's last placeholder.
                body = MessageFormat.format(bundle.getString("new_travel_plan_body_2"),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                        travelsNoTokenEntity.getCountryName(),
                        "");
            }
        } else {
            // Anonymous senders get the same GSM-based templates as the no-reply path.
            if (travelsNoTokenEntity.isEdit()) {
                body = MessageFormat.format(bundle.getString("new_travel_plan_body_8"),
                        travelsNoTokenEntity.getGsm(),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                        travelsNoTokenEntity.getCountryName(),
                        ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getStartDate(), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getEndDate(), new Locale(request.getLocale())));
            } else {
                body = MessageFormat.format(bundle.getString("new_travel_plan_body_3"),
                        travelsNoTokenEntity.getGsm(),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getStartDate(), formatter)), new Locale(request.getLocale())),
                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(travelsNoTokenEntity.getEndDate(), formatter)), new Locale(request.getLocale())),
                        travelsNoTokenEntity.getCountryName());
            }
        }
        // The greeting follows the same rule as the warning path: escaped name for a known user,
        // plain hello otherwise.
        bodyBuilder.append(Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0) ? bundle.getString("Dear").concat(" ").concat(escapeHtml(requestUser.getName())) : bundle.getString("hello"))
                .append("<br>")
                .append("<br>" + body);
        // For known users a small summary line names the GSM owner; an unresolved owner counts as
        // having neither a site nor a department.
        if (Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0)) {
            boolean undefinedSite = Objects.isNull(resolvedUserFromGsm) || resolvedUserFromGsm.getSiteId().equals(0);
            boolean undefinedDepartment = Objects.isNull(resolvedUserFromGsm) || resolvedUserFromGsm.getDepartmentId().equals(0);
            String organization = "";
            // Administrators see the company name in front, and only when the owner has a non-zero
            // company. For example, a defined site and department give "Company, Site/Department",
            // and an undefined site with a defined department gives "Company/Department".
            if (Objects.nonNull(permission) && permission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                if (!Objects.isNull(resolvedUserFromGsm) && !resolvedUserFromGsm.getCompanyId().equals(0)) {
                    organization = resolvedUserFromGsm.getCompanyName().concat(!undefinedSite && !undefinedDepartment ? ", " : "")
                            .concat(undefinedSite ? "" : resolvedUserFromGsm.getSiteName())
                            .concat(undefinedDepartment && undefinedSite ? "" : "/")
                            .concat(undefinedDepartment ? " " : resolvedUserFromGsm.getDepartmentName());
                }
            } else {
                // Others see no company. Neither site nor department gives an empty string; only a
                // department gives the department name; a defined site gives "Site/" followed by
                // the department when it is defined.
                organization = undefinedSite ? (undefinedDepartment) ? "" : resolvedUserFromGsm.getDepartmentName() : resolvedUserFromGsm.getSiteName().concat("/")
                        .concat(undefinedDepartment ? "" : resolvedUserFromGsm.getDepartmentName());
            }
            // Example output is "Name (gsm - Title - Site/Dept)". An unresolved or id-0 owner
            // shows the undefined_user text, and the title and organization segments are left out
            // when empty; names, title and organization are HTML-escaped.
            bodyBuilder.append("<span style=\"font-size: 13px !important\">")
                    .append(!Objects.isNull(resolvedUserFromGsm)
                            && !resolvedUserFromGsm.getUserId().equals(0) ? escapeHtml(resolvedUserFromGsm.getName()) : bundle.getString("undefined_user"))
                    .append(" (").append(travelsNoTokenEntity.getGsm())
                    .append(!Objects.isNull(resolvedUserFromGsm) && !resolvedUserFromGsm.getUserId().equals(0)
                            && !Objects.isNull(resolvedUserFromGsm.getTitle()) && !resolvedUserFromGsm.getTitle().isEmpty() ? " - ".concat(escapeHtml(resolvedUserFromGsm.getTitle())) : "")
                    .append(organization.isEmpty() ? "" : " - ".concat(escapeHtml(organization)))
                    .append(") </span><br>");
        }

        // Users who can read the travels page get a link to its list view built from the NewWebIP
        // property; everyone else gets the new_travel_plan_body_5 text formatted with a fixed
        // argument.
        if (Objects.nonNull(permission) && permission.getRead() > PermissionTypeEnums.UNAUTHORIZED.getValue()) {
            bodyBuilder.append("<br>")
                    .append(bundle.getString("new_travel_plan_body_4"))
                    .append(this.propertiesRepository.findByKey("NewWebIP").getValue())
                    .append("/report/travels/list/all");
        } else {
            bodyBuilder.append("<br>")
                    .append(MessageFormat.format(bundle.getString("new_travel_plan_body_5"), "gsm@mail.example"));
        }
        // Rendered before the original message is appended to bodyBuilder below, for the same
        // reason as in the warning path.
        final String contentWithoutOriginal = this.mailUtility.buildContent(Mail.builder()
                .header(MessageFormat.format(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan_title") : bundle.getString("new_travel_plan_title_1"),
                        travelsNoTokenEntity.getCountryName()))
                .contentHeader("")
                .contentBody(bodyBuilder.toString())
                .build());

        final Locale locale = new Locale(request.getLocale());
        String originalBlockFlat = GmailUtil.buildOriginalMessageBlock(dateHeader, senderEmail, messageBody, locale, false);
        String contentWithOriginal = this.mailUtility.buildContent(Mail.builder()
                .header(MessageFormat.format(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan_title") : bundle.getString("new_travel_plan_title_1"),
                        travelsNoTokenEntity.getCountryName()))
                .contentHeader("")
                .contentBody(bodyBuilder
                        .append("<br>").append("<br>" + bundle.getString("sent_from_message") + "<br>").append(bundle.getString("Subject") + ": " + escapeHtml(subject)).append("<br>")
                        .append(originalBlockFlat)
                        .toString())
                .build());

        // The returned result addresses the reply the same way as the other two paths: user id for
        // a known sender, submitted address otherwise.
        final String originalMessageBlockquote = GmailUtil.buildOriginalMessageBlock(dateHeader, senderEmail, messageBody, locale, true);
        return TravelEmailResult.builder()
                .contentWithOriginal(contentWithOriginal)
                .contentWithoutOriginal(contentWithoutOriginal)
                .originalMessageBlockquote(originalMessageBlockquote)
                .emailSubject(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan") : bundle.getString("new_travel_plan_1"))
                .emailTitle(MessageFormat.format(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan_title") : bundle.getString("new_travel_plan_title_1"),
                        travelsNoTokenEntity.getCountryName()))
                .userId(Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0) ? requestUser.getUserId().longValue() : 0L)
                .emailAddress(Objects.isNull(requestUser) || requestUser.getUserId().equals(0) ? travelsNoTokenEntity.getEmail() : null)
                .build();
    }

    /**
     * Confirmation-by-mail variant. For a repeated request it returns the warning map itself, with
     * keys text and type. Otherwise it writes no travel; it queues a mail carrying a confirmation
     * link and stores the pending link record that confirm consumes.
     */
    @Override
    public Object addTravels(TravelsNoTokenEntity request) throws RequestErrorResponse {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(request.getLocale()));
        Map<String, Object> v = validateParams(request);
        if (!CollectionUtils.isEmpty((Map<?, ?>) v.get("errors"))) {
            throw new RequestErrorResponse((Map) v.get("errors"), bundle.getString("travels_failed"), true);
        }
        if (!CollectionUtils.isEmpty((Map<?, ?>) v.get("warnings"))) {
            // The caller receives the Map rather than a message string, hence the Object return
            // type.
            return v.get("warnings");
        }
        TravelsNoTokenEntity travelsNoTokenEntity = (TravelsNoTokenEntity) v.get("entity");
        final User requestUser = travelsNoTokenEntity.getRequestUser();
        // Fresh random key bytes from Symmetric, Base64-encoded, serve as the lookup token; the
        // raw value is stored, and the link carries the ReportUtility.encode form.
        final String token = Base64.encodeBase64String(new Symmetric().generateAESKey());
        // The greeting follows the same known-user rule as the other addTravels. The edit template
        // also lists the replaced plan's dates from editEntity, and the link points at NewWebIP
        // plus /seyahatformu with the encoded token.
        final String body = (Objects.nonNull(travelsNoTokenEntity.getRequestUser()) && !travelsNoTokenEntity.getRequestUser().getUserId().equals(0) ?
                bundle.getString("Dear") + " "
                        .concat(escapeHtml(requestUser.getName())) :
                bundle.getString("hello"))
                + "<br>"
                + "<br>" + (!travelsNoTokenEntity.isEdit() ? MessageFormat.format(bundle.getString("travel_no_token_message_body"),
                ReportHelper.getLocalizedDate(travelsNoTokenEntity.getStartDate(), new Locale("tr")),
                ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEndDate(), new Locale("tr")),
                travelsNoTokenEntity.getCountryName()) : MessageFormat.format(bundle.getString("travel_no_token_message_body_1"),
                ReportHelper.getLocalizedDate(travelsNoTokenEntity.getStartDate(), new Locale("tr")),
                ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEndDate(), new Locale("tr")),
                travelsNoTokenEntity.getCountryName(),
                ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getStartDate(), new Locale("tr")),
                ReportHelper.getLocalizedDate(travelsNoTokenEntity.getEditEntity().getEndDate(), new Locale("tr"))))
                + "<br>" + "<br>" + "<a href=\"" + this.propertiesRepository.findByKey("NewWebIP").getValue()
                + "/seyahatformu?token=" + ReportUtility.encode(token) + "\">" + bundle.getString("click_here_to_confirm") + "</a>"
                + "<br>"
                + "<br>" + "<span style=\"font-size: 11px !important\">" + bundle.getString("travel_no_token_ignore") + "</span>"
                + "<br>";
        final String content = this.mailUtility.buildContent(Mail.builder()
                .header(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan") : bundle.getString("new_travel_plan_1"))
                .contentHeader("")
                .contentBody(body)
                .build());

        // Seconds-only pattern for queue time, creation and expiration; confirm parses the
        // expiration back with the same pattern.
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        final LocalDateTime now = LocalDateTime.now();
        // With EXPIRY_PERIOD at 240 the stored expiration is four hours after creation; for
        // example, a link created at 10:00:00 gets 14:00:00.
        final LocalDateTime expiryDate = now.plusMinutes(EXPIRY_PERIOD);
        // The mail is queued rather than sent here. Known users are addressed by id with a null
        // email; anonymous senders are addressed by the submitted address with userId 0.
        this.exportReportRepository.insert(EmailQueueEntity.builder()
                .userId(Objects.nonNull(travelsNoTokenEntity.getRequestUser()) && !travelsNoTokenEntity.getRequestUser().getUserId().equals(0) ?
                        requestUser.getUserId() : 0L)
                .queueTime(dtf.format(now))
                .subject(bundle.getString("travel_plan_await_approval"))
                .title(!travelsNoTokenEntity.isEdit() ? bundle.getString("new_travel_plan") : bundle.getString("new_travel_plan_1"))
                .params(content)
                .reportType(20)
                .email(Objects.isNull(travelsNoTokenEntity.getRequestUser()) || travelsNoTokenEntity.getRequestUser().getUserId().equals(0) ? travelsNoTokenEntity.getEmail() : null)
                .build());

        // Status "1" is one of the two values confirm accepts for a first confirmation. The
        // parameters field holds the entity's toString output, which confirm reads back with
        // Jackson, so that output must stay JSON that maps onto TravelsNoTokenEntity; the checksum
        // also comes from the entity.
        this.linkConfirmationRepository.insertLinkConfirmation(LinkConfirmationEntity.builder()
                .url("form/travels")
                .status("1")
                .expirationDate(dtf.format(expiryDate))
                .creationDate(dtf.format(now))
                .parameters(travelsNoTokenEntity.toString())
                .checksum(travelsNoTokenEntity.generateChecksum())
                .token(token)
                .build());
        // Only a localized notice is returned; the travel exists only after confirm has run.
        return bundle.getString("travels_confirm_via_email");
    }

    /**
     * Finishes the mail confirmation: loads the link by token, rebuilds the entity from its stored
     * JSON, checks expiry and status, re-checks conflicts, inserts the travel and notifies.
     * Outcomes are reported mostly through exceptions, and several failure paths update the link
     * status so that later calls see it.
     */
    @Override
    public String confirm(final String token) throws BadRequestException, CreatedException {
        // The Turkish bundle is used until the entity, and with it the user's locale, is known,
        // and again for the null-pointer fallback.
        final ResourceBundle defaultBundle = ResourceBundle.getBundle("messages", new Locale("tr"));
        LinkConfirmationEntity linkEntity = this.linkConfirmationRepository.fetchByToken(token);
        // An unknown token is reported with the expired-link text; nothing is updated because
        // there is no record.
        if (Objects.isNull(linkEntity)) {
            throw new BadRequestException(defaultBundle.getString("expired_link"));
        }
        ObjectMapper objectMapper = new ObjectMapper();
        TravelsNoTokenEntity entity;
        try {
            // The stored parameters are parsed back into a full entity; unreadable content sets
            // status "3" and is reported as an expired link.
            entity = objectMapper.readValue(linkEntity.getParameters(), new TypeReference<TravelsNoTokenEntity>() {
            });
        } catch (final JsonProcessingException e) {
            this.linkConfirmationRepository.updateStatusByToken(token, "3");
            throw new BadRequestException(defaultBundle.getString("expired_link"));
        }
        try {
            final ResourceBundle userBundle = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            // The expiration is passed through ReportHelper.removeMillis so that it fits the
            // seconds-only pattern it was written with.
            LocalDateTime expiryDate = LocalDateTime.parse(ReportHelper.removeMillis(linkEntity.getExpirationDate()), dtf);
            if (now.minusMinutes(EXPIRY_PERIOD).isAfter(expiryDate)) {
                // The expiry branch sets status "2" before throwing; a later call with that status
                // lands in the final else branch.
                this.linkConfirmationRepository.updateStatusByToken(token, "2");
                throw new BadRequestException(userBundle.getString("expired_link"));
            }
            // Already-confirmed links ("0") report success through CreatedException, so a second
            // click never inserts a second travel.
            if (linkEntity.getStatus().equals("0")) {
                throw new CreatedException(userBundle.getString("travels_success"));
            } else if (linkEntity.getStatus().equals("1") || linkEntity.getStatus().equals("11")) {
                // A repeated request found at confirm time also ends in CreatedException with the
                // duplicate text, leaving the status unchanged.
                if (this.travelsNoTokenRepository.isRepeatedTravelRequest(entity)) {
                    throw new CreatedException(userBundle.getString("gsm_already_made_this_travel_request"));
                }
                // The request is rejected only when there is no travel on the start date, no
                // editable travel, and hasNoTravel is false; rejection sets status "3".
                if (!this.travelsNoTokenRepository.hasTravelOnTheStartDate(entity) &&
                        Objects.isNull(this.travelsNoTokenRepository.hasEditableTravel(entity)) && !this.travelsNoTokenRepository.hasNoTravel(entity)) {
                    this.linkConfirmationRepository.updateStatusByToken(token, "3");
                    throw new BadRequestException(userBundle.getString("gsm_has_other_travel_plan_on_this_date"));
                }
                // Uses the single-argument insertTravels, so no second argument is chosen here as
                // in addTravels.
                this.travelsNoTokenRepository.insertTravels(entity);
                this.linkConfirmationRepository.updateSubjectConfirmed(linkEntity, entity);
                // Cached dashboard data for report/travels is reset so the new travel is
                // reflected.
                this.customDashboardService.resetCacheByUrl("report/travels");
            } else {
                throw new BadRequestException(userBundle.getString("expired_link"));
            }
            // Reached only after a successful insert; status "0" sends later calls to the
            // already-confirmed branch.
            this.linkConfirmationRepository.updateStatusByToken(token, "0");
            // No editEntity is set here, unlike the notification in addTravels.
            OrganizationGsm organizationGsm = OrganizationGsm.builder()
                    .numbers(Collections.singletonList(entity.getGsm()))
                    .countryCode(entity.getCountryCode())
                    .start(entity.getStartDate())
                    .end(entity.getEndDate())
                    .build();
            // The notify target is the user owning the entity's e-mail. Failing that, it is a User
            // whose id is createUserId parsed as an int, or 0 when createUserId is empty. A
            // non-numeric createUserId throws NumberFormatException, which the catch below does
            // not cover.
            User user = this.usersRepository.getUserByEmailAddress(entity.getEmail());
            if (Objects.isNull(user)) {
                user = User.builder()
                        .userId(StringUtils.hasLength(entity.getCreateUserId()) ? Integer.parseInt(entity.getCreateUserId()) : 0)
                        .build();
            }
            // All mail-related arguments are null because no incoming message exists at this
            // point.
            this.travelsAllService.notify(organizationGsm, user, null, null, null, null, null);
            return userBundle.getString("travels_success");
        } catch (final NullPointerException e) {
            this.linkConfirmationRepository.updateStatusByToken(token, "4");
            throw new BadRequestException(defaultBundle.getString("Unexpected_error_has_occurred"));
        }
    }

    /**
     * Builds a new entity holding the locale, the note and only those fields that passed their
     * checks. It returns a map with "entity", "errors" (field key to message) and "warnings"
     * ("text" and "type"); callers treat any error as fatal and any warning as a repeated request.
     */
    private Map<String, Object> validateParams(TravelsNoTokenEntity request) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(request.getLocale()));
        TravelsNoTokenEntity travelsNoTokenEntity = TravelsNoTokenEntity.builder()
                .locale(request.getLocale())
                .build();
        Map<String, Object> res = new HashMap<>();
        Map<String, String> errors = new HashMap<>();
        Map<String, String> warnings = new HashMap<>();
        User requestUser = null;
        // Companies the sender may report GSMs for, collected from the e-mail domain and, for
        // known users, their authorized companies; the list is passed to controlGsmOnUser.
        List<Integer> companyList = new ArrayList<>();
        if (StringUtils.hasLength(request.getEmail())) {
            // Loose name@host shape check; the stricter extractDomain pattern is applied
            // afterwards for the domain lookup.
            final Pattern extract = Pattern.compile("^(.+)@(.+)$");
            Matcher matcher = extract.matcher(request.getEmail());
            if (matcher.find()) {
                requestUser = this.usersRepository.getUserByEmailAddress(request.getEmail());
                companyList = this.travelsNoTokenRepository.getCompanyIdsByEmailDomain(extractDomain(request.getEmail()));
                // The address is refused only when it belongs to no user and its domain maps to no
                // company; either one is enough to accept it.
                if (!Objects.nonNull(requestUser) && companyList.isEmpty()) {
                    errors.put("email", bundle.getString("input_valid_email"));

                } else {
                    if (Objects.nonNull(requestUser)) {
                        companyList.addAll(this.companyRepository.getUserAuthorizedCompanies(requestUser.getUserId()));
                        travelsNoTokenEntity.setRequestUser(requestUser);
                    }
                    // Set only when the address was accepted, stripped of surrounding whitespace.
                    travelsNoTokenEntity.setEmail(request.getEmail().strip());
                }
            } else {
                errors.put("email", bundle.getString("invalid_email"));
            }
        } else {
            errors.put("email", bundle.getString("invalid_email"));
        }
        if (StringUtils.hasLength(request.getStartDate())) {
            // With \b anchors and find(), the value only needs to contain a yyyy-MM-dd date.
            // LocalDate.parse then requires the whole stripped string to be exactly that date and
            // throws DateTimeParseException otherwise.
            final Pattern extract = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b");
            Matcher matcher = extract.matcher(request.getStartDate().strip());
            if (matcher.find()) {
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate startDate = LocalDate.parse(request.getStartDate().strip(), df);
                // The start must be later than one month before today: a start exactly one month
                // back fails, and one day later passes.
                if (LocalDate.now().minusMonths(1).isBefore(startDate)) {
                    travelsNoTokenEntity.setStartDate(request.getStartDate().strip());
                } else {
                    errors.put("start", bundle.getString("invalid_start_date"));
                }
            } else {
                errors.put("start", bundle.getString("invalid_start_date"));
            }
        } else {
            errors.put("start", bundle.getString("invalid_start_date"));
        }
        // The end is checked only when the start was accepted, so a bad start produces no end
        // error.
        if (travelsNoTokenEntity.getStartDate() != null) {
            if (StringUtils.hasLength(request.getEndDate())) {
                final Pattern extract = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b");
                Matcher matcher = extract.matcher(request.getEndDate().strip());
                if (matcher.find()) {
                    DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    LocalDate startDate = LocalDate.parse(request.getStartDate(), df);
                    LocalDate endDate = LocalDate.parse(request.getEndDate().strip(), df);
                    // Accepted when the start is not after the end and the end is today or later.
                    // An end before today gets can_not_plan_past_travels; the remaining case, an
                    // end before the start, gets invalid_end_date. For example, a future start on
                    // the 10th with an end on the 8th gives invalid_end_date.
                    if ((startDate.isBefore(endDate) || startDate.isEqual(endDate)) &&
                            (LocalDate.now().isBefore(endDate) || LocalDate.now().isEqual(endDate))) {
                        travelsNoTokenEntity.setEndDate(request.getEndDate().strip());
                    } else if (LocalDate.now().isAfter(endDate)) {
                        errors.put("end", bundle.getString("can_not_plan_past_travels"));
                    } else {
                        errors.put("end", bundle.getString("invalid_end_date"));
                    }
                } else {
                    errors.put("end", bundle.getString("invalid_end_date"));
                }
            } else {
                errors.put("end", bundle.getString("invalid_end_date"));
            }
        }
        // The country code must resolve to a non-empty name through travelsAllRepository; the name
        // is kept for the mail templates.
        if (Objects.nonNull(request.getCountryCode())) {
            String countryName = this.travelsAllRepository.getCountryName(request.getCountryCode());
            if (StringUtils.hasLength(countryName)) {
                travelsNoTokenEntity.setCountryName(countryName);
                travelsNoTokenEntity.setCountryCode(request.getCountryCode());
            } else {
                errors.put("countryCode", bundle.getString("invalid_country_code"));
            }
        } else {
            errors.put("country", bundle.getString("invalid_country_code"));
        }
        // GSM checks run only when every earlier check passed, so the repository lookups below
        // always see an accepted email, dates and country.
        if (errors.isEmpty()) {
            if (StringUtils.hasLength(request.getGsm().strip())) {
                // Turkish mobile numbers, with or without +90 / 0 prefix and separators
                final Pattern gsmExtract = Pattern.compile("(?:\\+90[\\s-]?)?(?:\\((5\\d{2})\\)|5\\d{2})[\\s-]?\\d{3}[\\s-]?\\d{2}[\\s-]?\\d{2}|(?:0?5\\d{2})[\\s-]?\\d{3}[\\s-]?\\d{2}[\\s-]?\\d{2}|\\b(?:0?5\\d{2})\\d{7}");
                Matcher matcher = gsmExtract.matcher(request.getGsm().strip());
                if (matcher.find()) {
                    // The regex above only screens the input; ReportHelper.gsmValidator produces
                    // the value that is stored, and a null result from it counts as invalid.
                    final String validGsm = ReportHelper.gsmValidator(request.getGsm().strip());
                    if (validGsm != null) {
                        // Null means the sender may not act on this GSM. Otherwise the line
                        // record, and its owner when it has a user id, are attached to the entity.
                        AllGsmLines allGsmLines = this.travelsNoTokenRepository.controlGsmOnUser(requestUser, validGsm, companyList, travelsNoTokenEntity);
                        if (Objects.nonNull(allGsmLines)) {
                            User resolvedUserFromGsm = Objects.nonNull(allGsmLines.getUserId()) ? this.usersRepository.getUserById(allGsmLines.getUserId().toString()) : null;
                            travelsNoTokenEntity.setGsm(validGsm);
                            travelsNoTokenEntity.setAllGsmLines(allGsmLines);
                            travelsNoTokenEntity.setResolvedUserFromGsm(resolvedUserFromGsm);
                            // The first matching case wins. A repeated request becomes a warning.
                            // A multi-day plan colliding with an existing travel on its start day
                            // starts one day later. An editable travel switches to edit mode with
                            // its id. Otherwise hasNoTravel decides whether the dates conflict.
                            if (Objects.nonNull(travelsNoTokenEntity.getCountryCode()) && this.travelsNoTokenRepository.isRepeatedTravelRequest(request)) {
                                warnings.put("text", bundle.getString("gsm_already_made_this_travel_request"));
                                warnings.put("type", "warning");
                            } else if (Objects.nonNull(travelsNoTokenEntity.getCountryCode()) && LocalDate.parse(travelsNoTokenEntity.getStartDate()).isBefore(LocalDate.parse(travelsNoTokenEntity.getEndDate()))
                                    && this.travelsNoTokenRepository.hasTravelOnTheStartDate(request)) {
                                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                LocalDate startDate = LocalDate.parse(request.getStartDate().strip(), df);
                                travelsNoTokenEntity.setStartDate(df.format(startDate.plusDays(1)));
                            } else if (Objects.nonNull(travelsNoTokenEntity.getCountryCode()) && Objects.nonNull(this.travelsNoTokenRepository.hasEditableTravel(request))) {
                                TravelsNoTokenEntity toBeEdited = this.travelsNoTokenRepository.hasEditableTravel(request);
                                travelsNoTokenEntity.setEdit(true);
                                travelsNoTokenEntity.setId(toBeEdited.getId());
                                travelsNoTokenEntity.setEditEntity(toBeEdited);
                            } else if (!this.travelsNoTokenRepository.hasNoTravel(travelsNoTokenEntity)) {
                                // A conflict marks both date fields; the empty end message still
                                // puts an end key in the map.
                                errors.put("start", bundle.getString("gsm_has_other_travel_plan_on_this_date"));
                                errors.put("end", "");
                            }
                        } else {
                            errors.put("gsm", bundle.getString("can_not_operate_gsm"));
                        }
                    } else {
                        errors.put("gsm", bundle.getString("invalid_gsm"));
                    }
                } else {
                    errors.put("gsm", bundle.getString("invalid_gsm"));
                }
            } else {
                errors.put("gsm", bundle.getString("invalid_gsm"));
            }
        }
        StringBuilder note = new StringBuilder();
        // The sender's address is put in front of the note for anonymous senders and for users
        // with id 0 or profile 0, provided the address was accepted. For example, a note "trip"
        // becomes "<address>: trip", and an empty note becomes just the address.
        if ((Objects.nonNull(requestUser) && (requestUser.getUserId().equals(0) || requestUser.getProfileId().equals(0)) ||
                Objects.isNull(requestUser)) && Objects.nonNull(travelsNoTokenEntity.getEmail())) {
            note.append(travelsNoTokenEntity.getEmail());
        }
        if (StringUtils.hasLength(request.getNote())) {
            travelsNoTokenEntity.setNote(StringUtils.hasLength(note) ? note + ": " + request.getNote() : request.getNote());
        } else {
            travelsNoTokenEntity.setNote(note.toString());
        }
        res.put("entity", travelsNoTokenEntity);
        res.put("errors", errors);
        res.put("warnings", warnings);
        return res;
    }


    /**
     * Replaces the five HTML-special characters with entities; for example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;. Null is returned as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the part after the single @ when it consists only of letters, digits, dots and
     * hyphens, and null otherwise; a second @, an underscore or a plus in the host part gives
     * null.
     */
    public String extractDomain(String email) {
        String regex = "^[^@]+@([a-zA-Z0-9.-]+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);

        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }
}
