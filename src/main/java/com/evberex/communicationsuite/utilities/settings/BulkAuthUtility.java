/*
 * Authorizes personnel in bulk and prepares what is reported about it. bulkAuthorize generates
 * passwords when asked and leaves the database work to the personnel repository.
 * runBulkAuthorizationJob sorts the stored tasks, turns each task's saved filter into a personnel
 * list request through mapFilter, and calls bulkAuthorize for the matching ids. The resulting rows
 * feed bulkAuthResponseBuilder for the answer and the admin table builders for the summary mail.
 * When no request is bound, mapFilter binds a request for the personnel summary page on the
 * current thread and always unbinds it afterwards.
 */
package com.evberex.communicationsuite.utilities.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.passay.CharacterData;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.EnglishSequenceData;
import org.passay.IllegalSequenceRule;
import org.passay.PasswordData;
import org.passay.PasswordGenerator;
import org.passay.PasswordValidator;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

/**
 * Bulk authorization of personnel: gives the filtered users a profile, and a username (and
 * optionally a password) when they have none; runs the stored bulk authorization tasks; and
 * builds the result and the notification mail parts.
 */
@Component
public class BulkAuthUtility implements LoggerSupport {

    /**
     * Length of a generated password. 16 meets the strictest password protection level.
     */
    private static final int GENERATED_PASSWORD_LENGTH = 16;

    /**
     * Special characters of generated passwords: plain ASCII that reads well in a mail.
     */
    private static final CharacterData PASSWORD_SPECIAL = new CharacterData() {
        // The error code passay attaches to a rule built on this character set when its count is
        // not met.
        @Override
        public String getErrorCode() {
            return "INSUFFICIENT_SPECIAL";
        }

        @Override
        public String getCharacters() {
            // None of these is <, >, & or a quote, so a password placed in HTML needs no escaping.
            return "!#$%*+-=?@_";
        }
    };

    /**
     * Page the stored task filters belong to: the personnel summary list.
     */
    private static final String PERSONNEL_SUMMARY_PATH = "/settings/personnel/summary/list";

    private final ISettingsPersonnelRepository personnelRepository;

    private final PersonnelListRequestMapper personnelListRequestMapper;

    private final MailUtility mailUtility;

    /**
     * One generator backed by SecureRandom, shared by all calls of this singleton component.
     */
    private final PasswordGenerator passwordGenerator = new PasswordGenerator(new SecureRandom());

    /**
     * Used only to read stored task filters.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public BulkAuthUtility(final ISettingsPersonnelRepository personnelRepository,
                           final PersonnelListRequestMapper personnelListRequestMapper,
                           final MailUtility mailUtility) {
        this.personnelRepository = personnelRepository;
        this.personnelListRequestMapper = personnelListRequestMapper;
        this.mailUtility = mailUtility;
    }

    /**
     * Authorizes the given users with profileId2Set. Users without a username get one of
     * usernameType (1 to 11); with createPw 1 they also get a generated password, returned in
     * plain text only in the result for the notification mail. Returns one row per existing
     * user, and an empty list for no ids.
     */
    public List<AuthorizationUpdateEntity> bulkAuthorize(final List<Integer> userIds, final Integer usernameType,
                                                         final Integer createPw, final Integer profileId2Set,
                                                         final Integer authorizingUserId) {
        // Null or empty ids return at once, without a repository call.
        if (CollectionUtils.isEmpty(userIds)) {
            return new ArrayList<>();
        }
        final List<String> passwords = new ArrayList<>();
        // With createPw null or not 1 the list stays empty; with 1 it holds exactly one password
        // per user id, in the same order as the ids.
        if (Objects.nonNull(createPw) && createPw == 1) {
            for (int i = 0; i < userIds.size(); i++) {
                passwords.add(generatePassword());
            }
        }
        // createPw is passed on as well, so the repository gets both the choice and the passwords.
        return personnelRepository.bulkAuthorize(userIds, usernameType, createPw, passwords, profileId2Set, authorizingUserId);
    }

    /**
     * Runs the stored bulk authorization tasks in their order. Each task's filter (the personnel
     * list form saved with it) selects the users, and its username type, password choice and
     * profile are applied; the rows carry the task's send_notification value (0 when unset). A
     * task that fails is logged and skipped. authorizingUserId 0 marks the organization engine.
     */
    public List<AuthorizationUpdateEntity> runBulkAuthorizationJob(final List<BulkAuthorizationEntity> bulkList,
                                                                   final Integer authorizingUserId) {
        final List<AuthorizationUpdateEntity> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(bulkList)) {
            return result;
        }
        // Sorted on a copy so the caller's list keeps its order.
        final List<BulkAuthorizationEntity> tasks = new ArrayList<>(bulkList);
        // Tasks without an order run last, and equal orders keep their input order because
        // List.sort is stable: orders 2, null, 1 run as 1, 2, null.
        tasks.sort(Comparator.comparing(BulkAuthorizationEntity::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));

        for (BulkAuthorizationEntity task : tasks) {
            // Each task has its own try, so a bad filter or a repository failure stops only that
            // task and the loop goes on with the next one.
            try {
                final PersonnelListReportRequest request = mapFilter(task.getFilterParams());
                final List<Integer> userIds = personnelRepository.getFilteredPersonnelIds(request, true);
                final List<AuthorizationUpdateEntity> authorized = bulkAuthorize(userIds, task.getUsernameType(),
                        task.getCreatePw(), task.getProfileId(), authorizingUserId);
                // send_notification is read from the mapped filter request, not from the task
                // entity.
                final Integer sendNotification = Objects.nonNull(request.getSendNotification()) ? request.getSendNotification() : 0;
                // Set on every row of this task, overwriting what the repository returned.
                authorized.forEach(personnel -> personnel.setSendNotification(sendNotification));
                result.addAll(authorized);
            } catch (Exception exception) {
                // Rows of a failed task are never added to the result; the task's id and name are
                // logged with the exception.
                getLogger().error("[BulkAuthUtility] Bulk authorization task {} ({}) failed.", task.getId(), task.getName(), exception);
            }
        }
        return result;
    }

    /**
     * Counts of the outcome and a message: "message", "updated", "not_updated",
     * "only_profile_updated", "profile_username_updated", "profile_username_password_updated" and
     * "notified" (updated users flagged for notification who have an e-mail address). No
     * passwords are returned.
     */
    public Map<String, Object> bulkAuthResponseBuilder(final List<AuthorizationUpdateEntity> authorizedPersonnel,
                                                       final ResourceBundle bundle) {
        // Each row falls into exactly one counter, checked from the widest change down.
        int onlyProfile = 0;
        int profileUsername = 0;
        int profileUsernamePassword = 0;
        int notUpdated = 0;
        int notified = 0;
        if (Objects.nonNull(authorizedPersonnel)) {
            for (AuthorizationUpdateEntity personnel : authorizedPersonnel) {
                final boolean updated = personnel.isOnlyProfileUpdated() || personnel.isProfileUsernameUpdated()
                        || personnel.isProfileUsernamePasswordUpdated();
                // A row flagged both as password-updated and as profile-only counts only as
                // password-updated; the order of precedence is password, username, profile only,
                // then none.
                if (personnel.isProfileUsernamePasswordUpdated()) {
                    profileUsernamePassword++;
                } else if (personnel.isProfileUsernameUpdated()) {
                    profileUsername++;
                } else if (personnel.isOnlyProfileUpdated()) {
                    onlyProfile++;
                } else {
                    notUpdated++;
                }
                // notified counts rows that changed, have send_notification exactly 1 and have a
                // non-blank e-mail; a flag of 0 or null never counts. This only counts; no mail is
                // sent here.
                if (updated && Objects.nonNull(personnel.getSendNotification()) && personnel.getSendNotification() == 1
                        && Objects.nonNull(personnel.getEmail()) && !personnel.getEmail().isBlank()) {
                    notified++;
                }
            }
        }
        // Example: 3 profile-only rows, 2 username rows and 1 password row give updated 6.
        final int updated = onlyProfile + profileUsername + profileUsernamePassword;

        final Map<String, Object> response = new HashMap<>();
        // MessageFormat fills {0} with updated and {1} with notUpdated, using the default locale's
        // number format.
        response.put("message", MessageFormat.format(bundle.getString("Bulk_auth_result"), updated, notUpdated));
        response.put("updated", updated);
        response.put("not_updated", notUpdated);
        response.put("only_profile_updated", onlyProfile);
        response.put("profile_username_updated", profileUsername);
        response.put("profile_username_password_updated", profileUsernamePassword);
        response.put("notified", notified);
        return response;
    }

    /**
     * Opens the admin summary: an intro line and a table with a header row. The caller adds one
     * row per person with buildTableContentAdminNotification and closes the table.
     */
    public StringBuilder buildTableHeadersAdminNotification(final ResourceBundle bundle) {
        // The intro text is appended as HTML without escaping, while headerCell escapes the header
        // labels; the table is left open for the caller.
        return new StringBuilder()
                .append(bundle.getString("Bulk_auth_admin_summary_intro")).append("<br><br>")
                .append("<table style=\"border-collapse: collapse; width: 100%;\">")
                .append("<tr>")
                .append(headerCell(bundle.getString("Name")))
                .append(headerCell(bundle.getString("Username")))
                .append(headerCell(bundle.getString("Profile")))
                .append(headerCell(bundle.getString("Bulk_auth_change")))
                .append("</tr>");
    }

    /**
     * Appends one row for the person: name, username, profile and what changed. Passwords are not
     * listed. Values are HTML-escaped; an empty value shows "-".
     */
    public void buildTableContentAdminNotification(final AuthorizationUpdateEntity personnel, final StringBuilder adminBody,
                                                   final ResourceBundle bundle, final String profileName) {
        // Any row with neither the password flag nor the username flag gets the profile-only text.
        final String change;
        if (personnel.isProfileUsernamePasswordUpdated()) {
            change = bundle.getString("Bulk_auth_profile_username_password_updated");
        } else if (personnel.isProfileUsernameUpdated()) {
            change = bundle.getString("Bulk_auth_profile_username_updated");
        } else {
            change = bundle.getString("Bulk_auth_only_profile_updated");
        }
        // The column order matches the header row: name, username, profile, change.
        adminBody.append("<tr>")
                .append(dataCell(personnel.getFName()))
                .append(dataCell(personnel.getUsername()))
                .append(dataCell(profileName))
                .append(dataCell(change))
                .append("</tr>");
    }

    /**
     * The notification mail body, as MailUtility builds it for application users.
     */
    public String buildContentForAuthorizedUser(final Mail mail) {
        // Delegates unchanged, so the footer follows the same request-context rule as MailUtility.
        return mailUtility.buildContentForAuthorizedUser(mail);
    }

    /**
     * A password with at least one lower case letter, upper case letter, digit and special
     * character, and without the four-character runs the password rules refuse.
     */
    private String generatePassword() {
        // Each rule asks for at least one character from its set.
        final List<CharacterRule> characterRules = List.of(
                new CharacterRule(EnglishCharacterData.LowerCase, 1),
                new CharacterRule(EnglishCharacterData.UpperCase, 1),
                new CharacterRule(EnglishCharacterData.Digit, 1),
                new CharacterRule(PASSWORD_SPECIAL, 1));
        // Refuses any run of four consecutive letters, digits or US keyboard keys, such as "abcd",
        // "6789" or "qwer"; false means a run does not wrap from the end of a sequence back to its
        // start.
        final PasswordValidator sequences = new PasswordValidator(
                new IllegalSequenceRule(EnglishSequenceData.Alphabetical, 4, false),
                new IllegalSequenceRule(EnglishSequenceData.Numerical, 4, false),
                new IllegalSequenceRule(EnglishSequenceData.USQwerty, 4, false));
        String password;
        // Each refused draw is thrown away and a whole new password is drawn; the loop ends with
        // the first password the sequence rules accept.
        do {
            password = passwordGenerator.generatePassword(GENERATED_PASSWORD_LENGTH, characterRules);
        } while (!sequences.validate(new PasswordData(password)).isValid());
        return password;
    }

    /**
     * Turns a stored task filter (a JSON object of form field to values) into the personnel list
     * request, with the same mapper as the personnel list screen. The mapper reads the page id
     * from the current HTTP request; a scheduled run has none, so the personnel summary page is
     * bound for the time of the mapping, and a user-less context is set aside so the mapper reads
     * its messages in English.
     */
    private PersonnelListReportRequest mapFilter(final String filterParams) throws BadRequestException, JsonProcessingException {
        // A filter such as {"search":["x"],"status":["1","2"]} becomes a form in which status
        // holds both values, in order.
        final Map<String, String[]> stored = objectMapper.readValue(filterParams, new TypeReference<Map<String, String[]>>() {
        });
        final MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        stored.forEach((key, values) -> {
            // A key stored with null values is left out of the form entirely.
            if (Objects.nonNull(values)) {
                for (String value : values) {
                    form.add(key, value);
                }
            }
        });

        // Inside a live HTTP request the mapper already has a page to read, so the real request is
        // used and nothing is rebound.
        if (Objects.nonNull(RequestContextHolder.getRequestAttributes())) {
            return personnelListRequestMapper.map(form);
        }

        final Context context = ContextManager.get();
        // Only a context without a user is cleared; a context that has a user is left in place for
        // the mapper.
        final boolean setAside = Objects.nonNull(context) && Objects.isNull(context.getUser());
        if (setAside) {
            ContextManager.clear();
        }
        // Bound only for this thread, and only because the check above found no request attributes
        // bound.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(scheduledRunRequest()));
        try {
            return personnelListRequestMapper.map(form);
        } finally {
            RequestContextHolder.resetRequestAttributes();
            if (setAside) {
                ContextManager.set(context);
            }
        }
    }

    /**
     * A read-only stand-in request for the personnel summary page: its URI and servlet path are
     * that page, it has no attributes, headers or parameters.
     */
    private static HttpServletRequest scheduledRunRequest() {
        // A JDK dynamic proxy answers each HttpServletRequest call by method name, so no servlet
        // container is needed.
        return (HttpServletRequest) Proxy.newProxyInstance(BulkAuthUtility.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI":
                        case "getServletPath":
                            return PERSONNEL_SUMMARY_PATH;
                        case "getContextPath":
                            return "";
                        case "toString":
                            return "ScheduledBulkAuthorizationRequest[" + PERSONNEL_SUMMARY_PATH + "]";
                        case "hashCode":
                            // hashCode and equals use identity, so the proxy behaves consistently
                            // in maps and comparisons.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            final Class<?> type = method.getReturnType();
                            // Primitive return types need a non-null value because a proxy handler
                            // returning null for them makes the call throw NullPointerException;
                            // every other type gets null.
                            if (type == boolean.class) {
                                return false;
                            }
                            if (type == int.class) {
                                return 0;
                            }
                            if (type == long.class) {
                                return 0L;
                            }
                            return null;
                    }
                });
    }

    private static String headerCell(final String text) {
        // Bundle labels are escaped, so a translation containing < or & cannot break the table.
        return "<th style=\"border: 1px solid #edeff2; padding: 4px; text-align: left;\">" + HtmlUtils.htmlEscape(text) + "</th>";
    }

    private static String dataCell(final String text) {
        // Null or blank values show "-"; anything else is escaped, so a name containing < or &
        // prints as text.
        final String value = Objects.isNull(text) || text.isBlank() ? "-" : HtmlUtils.htmlEscape(text);
        return "<td style=\"border: 1px solid #edeff2; padding: 4px;\">" + value + "</td>";
    }
}
