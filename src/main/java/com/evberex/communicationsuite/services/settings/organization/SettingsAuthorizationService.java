/*
 * Serves the organization settings for bulk authorization rules: it lists stored rules as
 * localized response objects, reorders and deletes them, and runs the bulk authorization job.
 * Every public method reads the current user from ContextManager and loads the "messages" bundle
 * in that user's locale for labels and error text. After a run, the list of updated personnel
 * returned by BulkAuthUtility goes to addToEmailQueue. That method queues one personal mail per
 * notified person and one summary mail for the user who ran the job. The same list is then turned
 * into the response map.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.responses.BulkAuthorizationResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsAuthorizationRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsAuthorizationService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.settings.BulkAuthUtility;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

@Service
public class SettingsAuthorizationService implements ISettingsAuthorizationService {

    /**
     * The constructor at the end of the class assigns all five collaborators once, and nothing
     * reassigns them afterwards.
     */
    private ISettingsAuthorizationRepository settingsAuthorizationRepository;
    private IProfilesRepository profilesRepository;
    private BulkAuthUtility bulkAuthUtility;
    private IExportReportRepository exportReportRepository;
    private IPropertiesRepository propertiesRepository;


    @Override
    public Map<String, Object> getBulkAuths() throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, Object> response = new HashMap<>();

        // Each stored rule becomes one response entry: its username type becomes a localized
        // label, its filter parameters are cleaned up, and its profile id is resolved to a profile
        // name with one repository lookup per rule.
        List<BulkAuthorizationEntity> bulkAuthList = settingsAuthorizationRepository.getBulkAuths();
        if (!bulkAuthList.isEmpty()) {
            List<BulkAuthorizationResponse> baResponse = new ArrayList<>();
            for (BulkAuthorizationEntity entity : bulkAuthList) {


                Object parameters = getAuthParams(bundle, entity);

                BulkAuthorizationResponse br = BulkAuthorizationResponse.builder()
                        .id(entity.getId())
                        .name(entity.getName())
                        .usernameType(usernameTypeRepresentation(entity.getUsernameType(), bundle))
                        .filterParams(parameters)
                        .order(entity.getOrder())
                        .createPw(entity.getCreatePw())
                        .profile(profilesRepository.getProfileNameById(entity.getProfileId()))
                        .build();

                baResponse.add(br);
            }

            response.put("data", baResponse);
            return response;
        }
        // An empty rule list is reported as an error carrying the localized "No_data" text, not as
        // an empty data list.
        throw new UnprocessableEntityException(bundle.getString("No_data"));

    }

    @Override
    public void updateOrder(List<BulkAuthorizationEntity> bulkAuthorizationEntities) {
        settingsAuthorizationRepository.updateOrder(bulkAuthorizationEntities);
    }


    @Override
    public String deleteBulkAuth(String id) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // Only the id format is checked here. An id such as "abc" fails in parseLong and
            // becomes an UnprocessableEntityException, while any numeric id goes straight to the
            // repository.
            settingsAuthorizationRepository.deleteBulkAuths(Long.parseLong(id));
            return bundle.getString("Successfully_deleted");
        } catch (NumberFormatException e) {
            throw new UnprocessableEntityException(bundle.getString("Invalid_parameter_set"));
        }

    }


    /**
     * Turns a rule's stored filter string into cleaned JSON text for display, or returns null when
     * nothing is left to show.
     */
    private Object getAuthParams(ResourceBundle bundle, BulkAuthorizationEntity entity) {

        String params = ReportHelper.filterParameters(entity.getFilterParams());

        JSONObject jsonParam = new JSONObject(params);

        // If the cleanup throws a NumberFormatException, the rule is listed with no filter
        // parameters instead of failing the whole listing.
        try {
            ReportHelper.parameterCleanup(bundle, jsonParam);
        } catch (NumberFormatException e) {
            return null;
        }
        params = jsonParam.toString();

        Object parameters;

        // When the cleanup leaves an object with no keys, it serializes as "{}" and is reported as
        // null, so the client sees no parameters.
        if (Objects.isNull(params) || params.equals("{}")) {
            parameters = null;
        } else {
            parameters = params;
        }
        return parameters;
    }

    /**
     * Maps the stored numeric username type, 1 to 11, to a localized label; any other value, such
     * as 0 or 12, gets the "Unknown" label.
     */
    private String usernameTypeRepresentation(int usernameType, ResourceBundle bundle) {
        switch (usernameType) {
            case 1:
                return bundle.getString("firstname_dot_lastname");
            case 2:
                return bundle.getString("firstname_lastname");
            case 3:
                return bundle.getString("f_dot_lastname");
            case 4:
                return bundle.getString("f_lastname");
            case 5:
                return bundle.getString("firstname_l");
            case 6:
                return bundle.getString("Employee_Record_Number");
            case 7:
                return bundle.getString("firstname_dot_employee_no");
            case 8:
                return bundle.getString("firstname_l_dot_employee_no");
            case 9:
                return bundle.getString("firstname_employee_no");
            case 10:
                return bundle.getString("firstname_l_employee_no");
            case 11:
                return bundle.getString("Email");
            default:
                return bundle.getString("Unknown");
        }
    }


    @Override
    public Map<String, Object> runBulkAuthorization() throws BadRequestException {

        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The job runs over every stored rule. Its result drives both the mail queue and the
        // response, and the mails are queued before the response is built.
        List<BulkAuthorizationEntity> bulkList = settingsAuthorizationRepository.getBulkAuths();

        List<AuthorizationUpdateEntity> authorizedPersonnel = bulkAuthUtility.runBulkAuthorizationJob(bulkList, user.getUserId());

        addToEmailQueue(authorizedPersonnel, user);
        return bulkAuthUtility.bulkAuthResponseBuilder(authorizedPersonnel, bundle);

    }


    /**
     * Queues notification mails for the personnel updated by a run; a null or empty list returns
     * at once without loading a bundle or reading properties.
     */
    private void addToEmailQueue(List<AuthorizationUpdateEntity> authorizationUpdateEntities, User user) {
        if (CollectionUtils.isEmpty(authorizationUpdateEntities)) return;


        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // The timestamp is taken once, so every mail queued by this run shares the same queue
        // time.
        String queueTime = dtf.format(LocalDateTime.now());


        // Entries that contains() matches here are skipped, so no second personal mail is queued
        // for them within this run.
        List<AuthorizationUpdateEntity> alreadyNotified = new ArrayList<>();


        String webAddress = propertiesRepository.findByKey("NewWebIP").getValue();


        String adminSubject = bundle.getString("Auto_authorization_summary");
        String title = "Communication Suite";
        StringBuilder adminBody = bulkAuthUtility.buildTableHeadersAdminNotification(bundle);
        // The header length is recorded so that, after the loop, a longer body shows that at least
        // one row was added and the summary is worth sending.
        int initialBodyLength = adminBody.length();

        for (AuthorizationUpdateEntity personnel : authorizationUpdateEntities) {
            StringBuilder userBody = new StringBuilder();

            // Each person's mail uses their own locale, lowercased, and falls back to the "tr"
            // locale when none is stored.
            ResourceBundle userBundle = ResourceBundle.getBundle("messages",
                    new Locale(!StringUtils.isEmpty(personnel.getLocale()) ? personnel.getLocale().toLowerCase() : "tr"));
            String userSubject = userBundle.getString("Login_information_updated");
            // Only people with sendNotification 1 whose profile changed, alone or together with
            // username or password, get a row in the admin summary. A person without an email
            // still gets the row but no personal mail.
            if (personnel.getSendNotification() == 1 &&
                    (personnel.isOnlyProfileUpdated() || personnel.isProfileUsernameUpdated()
                            || personnel.isProfileUsernamePasswordUpdated())) {

                String profileName = profilesRepository.getProfileNameById(personnel.getProfileId());
                bulkAuthUtility.buildTableContentAdminNotification(personnel, adminBody, bundle, profileName);

                if (!alreadyNotified.contains(personnel) && !StringUtils.isEmpty(personnel.getEmail())) {


                    userBody.append(userBundle.getString("Dear")).append(" ")
                            .append(!StringUtils.isEmpty(personnel.getFName()) ? HtmlUtils.htmlEscape(personnel.getFName()) : "???").append("<br>");


                    // The password case is tested first. It lists profile, username and password
                    // and asks for a password change. The username case lists profile and
                    // username. A profile-only change names the running user as the one who made
                    // it and shows the profile.
                    if (personnel.isProfileUsernamePasswordUpdated()) {
                        userBody.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), "Communication Suite", webAddress)).append("<br>");
                        userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(htmlText(profileName)).append("<br>")
                                .append(userBundle.getString("Username")).append(": ").append(htmlText(personnel.getUsername())).append("<br>")
                                .append(userBundle.getString("Password")).append(": ").append(htmlText(personnel.getPassword()));
                        userBody.append("<br><br>").append(userBundle.getString("Please_change_you_password"));
                    } else if (personnel.isProfileUsernameUpdated()) {
                        userBody.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), "Communication Suite", webAddress)).append("<br>");
                        userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(htmlText(profileName)).append("<br>")
                                .append(userBundle.getString("Username")).append(": ").append(htmlText(personnel.getUsername()));
                    } else {
                        userBody.append(MessageFormat.format(userBundle.getString("Your_profile_has_been_updated_by"), !StringUtils.isEmpty(user.getName()) ? HtmlUtils.htmlEscape(user.getName()) : "???")).append("<br>");
                        userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(htmlText(profileName));
                    }


                    // The personal body is wrapped by BulkAuthUtility with the fixed title as
                    // header, then inserted into the export report queue with report type 20,
                    // addressed to the person's user id.
                    String content = bulkAuthUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(userBody.toString()).header(title).build());
                    exportReportRepository.insert(
                            EmailQueueEntity.builder()
                                    .userId((long) personnel.getUserId())
                                    .queueTime(queueTime)
                                    .subject(userSubject)
                                    .title(title)
                                    .params(content)
                                    .reportType(20)
                                    .build());
                    alreadyNotified.add(personnel);
                }
            }
        }
        // The closing table tag is appended only here, after all rows. The summary is queued under
        // the running user's id with the same report type and queue time as the personal mails.
        if (adminBody.length() > initialBodyLength) {
            adminBody.append("</table>");
            String content = bulkAuthUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(adminBody.toString()).header(title).build());
            exportReportRepository.insert(
                    EmailQueueEntity.builder()
                            .userId((long) user.getUserId())
                            .queueTime(queueTime)
                            .subject(adminSubject)
                            .title(title)
                            .params(content)
                            .reportType(20)
                            .build());
        }

    }

    /**
     * HTML-escapes the string form of any value, and turns null into the literal text "null" so
     * the mail line is never left blank.
     */
    private static String htmlText(Object value) {
        return value == null ? "null" : HtmlUtils.htmlEscape(String.valueOf(value));
    }

    /**
     * This is the only constructor, so Spring supplies all five collaborators through it when it
     * creates the service bean.
     */
    public SettingsAuthorizationService(final ISettingsAuthorizationRepository settingsAuthorizationRepository, final IProfilesRepository profilesRepository, final BulkAuthUtility bulkAuthUtility, final IExportReportRepository exportReportRepository, final IPropertiesRepository propertiesRepository) {
        this.settingsAuthorizationRepository = settingsAuthorizationRepository;
        this.profilesRepository = profilesRepository;
        this.bulkAuthUtility = bulkAuthUtility;
        this.exportReportRepository = exportReportRepository;
        this.propertiesRepository = propertiesRepository;
    }


}
