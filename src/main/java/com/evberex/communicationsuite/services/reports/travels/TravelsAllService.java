/*
 * Creates, lists, edits, approves and cancels travel records that are tied to GSM numbers, and
 * queues localized HTML notification emails about each change. Each write method follows the same
 * path: it reads the caller from ContextManager, loads a message bundle in the caller's locale,
 * checks the page permission, validates dates and organizational scope, writes through
 * travelsAllRepository, resets the "report/travels" dashboard cache, and then builds one email per
 * recipient. Those emails are rendered by mailUtility and inserted into the email queue through
 * exportReportRepository. Permission levels from PermissionTypeEnums are compared as integers:
 * ADMINISTRATOR skips scope checks, while lower levels are matched against company, site,
 * department or user ids.
 */
package com.evberex.communicationsuite.services.reports.travels;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsAllRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsNoTokenRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsGsmInfoRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsAllService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;
import com.evberex.communicationsuite.utilities.webhooks.GmailUtil;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;

/**
 * Spring service bean with method validation enabled. It holds no mutable state of its own beyond
 * the injected collaborators, so every call works only from its arguments, the request context and
 * the repositories.
 */
@Service
@Validated
public class TravelsAllService implements ITravelsAllService {
    /**
     * Used only by addTravels, and only for write levels between USER and ADMINISTRATOR, to load
     * the GSM lines in the request and the organizations of the caller.
     */
    private ISettingsGsmInfoRepository settingsGsmInfoRepository;
    /**
     * Main data access for this service: country lookups, number resolution, inserts, updates,
     * deletes, report queries and the recipient lists for every notification email.
     */
    private ITravelsAllRepository travelsAllRepository;

    /**
     * Used only in addTravels, to sort each number into one of three cases: a repeated request, a
     * travel that already occupies the start date, or an existing travel that can be edited.
     */
    private ITravelsNoTokenRepository travelsNoTokenRepository;
    /**
     * Supplies the report metadata (columns, fixed-left count) for getTravelsAll.
     */
    private ReportUtility reportUtility;
    /**
     * Rewrites custom column filters, applies app-level adjustments and names the three date
     * ranges shown in the grid meta.
     */
    private TravelsReportUtility travelsReportUtility;
    /**
     * Resolves read and write levels for a user and page id. The write methods treat a null result
     * as unauthorized; addTravels and getTravelsAll read it without a null check.
     */
    private IPermissionsService permissionsService;
    /**
     * Called after every successful insert, update or delete, so that dashboards built on
     * "report/travels" do not serve stale data.
     */
    private ICustomDashboardService customDashboardService;
    /**
     * Wraps a header and body into the final HTML email content that is stored in the queue
     * entry's params.
     */
    private MailUtility mailUtility;
    /**
     * Its insert is the only way mail leaves this service. Every queued entry here uses report
     * type 20.
     */
    private IExportReportRepository exportReportRepository;
    /**
     * Supplies display names for the acting user and the traveller, which are placed into email
     * templates.
     */
    private IUserRepository userRepository;
    /**
     * Used only by updateTravelRecord, to fill the organization id lists on the request before the
     * scope check.
     */
    private OrgRequestEditorService orgRequestEditorService;

    /**
     * Registers new travels for one or more numbers and returns a map with "travel_list" (ids from
     * the repository inserts) and a localized "message". The order of steps matters: resolve the
     * country, then resolve and validate the numbers, check the dates, authorize by write level,
     * and reject unknown or already travelling numbers. Only then are the numbers split into new
     * inserts, edits of existing travels, and travels deferred by one day. Inserts run before
     * notify, so each email reflects what was stored.
     */
    @Override
    public Map<String, Object> addTravels(OrganizationGsm request) throws BadRequestException {
        User user = ContextManager.get().getUser();
        Integer userId = user.getUserId();
        // Every error message in this method comes from this bundle, so the caller's locale
        // decides the language of the exceptions.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The page id is fixed here rather than passed in. The write level read from it drives the
        // authorization branch and is also handed to the repository insert.
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(userId, "report.travels.all");
        Integer write = permission.getWrite();
        Map<String, Object> response = new HashMap<>();

        // At least one way to identify lines must be present. After this check,
        // request.getNumbers() is non-null unless an employee record number is given, in which
        // case the numbers are replaced further down.
        if (Objects.isNull(request.getEmployeeRecordNumber()) && Objects.isNull(request.getNumbers()))
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));

        // A country code takes precedence over a country name. A name is validated into a map
        // holding "countryName" and "countryCode", and the parsed code is written back onto the
        // request so later inserts use the code.
        String countryName = null;
        if (Objects.nonNull(request.getCountryCode())) {
            countryName = travelsAllRepository.getCountryName(request.getCountryCode());
        } else if (Objects.nonNull(request.getCountryName())) {
            Map<String, String> countryInfo = travelsAllRepository.validateCountryName(request.getCountryName());
            if (Objects.isNull(countryInfo)) {
                throw new BadRequestException(bundle.getString("invalid_country"));
            }
            countryName = countryInfo.get("countryName");
            request.setCountryCode(Integer.valueOf(countryInfo.get("countryCode")));
        }

        // Catches a country code for which the repository found no name, and only when no name was
        // supplied either.
        if (Objects.nonNull(request.getCountryCode()) && Objects.isNull(countryName) && Objects.isNull(request.getCountryName())) {
            throw new BadRequestException(bundle.getString("not_exist_company_list"));
        }

        // A supplied name that did not resolve to a canonical name is rejected here. This covers a
        // validation map that lacks "countryName".
        if (Objects.nonNull(request.getCountryName()) && Objects.isNull(countryName)) {
            throw new BadRequestException(bundle.getString("invalid_country"));
        }

        // Overwrites the caller's name with the resolved one. When neither a code nor a name was
        // given, this sets it to null.
        request.setCountryName(countryName);

        // Without explicit numbers, every number registered to the employee record is loaded. With
        // explicit numbers, only the first number is checked against the record, and a mismatch
        // error shows both values in angle brackets.
        if (Objects.nonNull(request.getEmployeeRecordNumber())) {
            List<String> numbers;
            if (Objects.isNull(request.getNumbers())) {
                numbers = travelsAllRepository.getNumberFromEmployeeRecordNumber(request.getEmployeeRecordNumber());

                if (Objects.isNull(numbers) || numbers.isEmpty()) {
                    throw new BadRequestException(bundle.getString("invalid_employee_record_number") + " <" + request.getEmployeeRecordNumber() + ">");
                }
            } else {
                // Only element 0 of the supplied list is looked up. Any further numbers the caller
                // sent are not checked against the record here.
                numbers = travelsAllRepository.getNumberFromEmployeeRecordNumberWithNumber(request.getEmployeeRecordNumber(), request.getNumbers().get(0));
                if (Objects.isNull(numbers) || numbers.isEmpty()) {
                    throw new BadRequestException(bundle.getString("number_employee_record_number_mismatch") + " <" + request.getEmployeeRecordNumber() + "><" + request.getNumbers().get(0) + ">");
                }
            }

            // An employee record with several numbers is ambiguous when the caller named none. For
            // example, 5 numbers give "n1, n2, n3..." in the error, while 2 numbers give "n1, n2"
            // with no ellipsis.
            if (numbers.size() > 1 && Objects.isNull(request.getNumbers())) {
                String displayedNumbers = numbers.stream()
                        .limit(3)
                        .collect(Collectors.joining(", "));

                if (numbers.size() > 3) {
                    displayedNumbers += "...";
                }

                throw new BadRequestException(bundle.getString("error_multiple_gsm_numbers") + " <" + displayedNumbers + ">");
            }

            // The request's numbers become the repository's list, so in the explicit-number branch
            // any numbers after the first that the caller sent are replaced here.
            request.setNumbers(numbers);
        }

        // Collects every invalid number before failing, so one error lists them all, joined by ",
        // ".
        List<String> invalidTelNumber = new ArrayList<>();
        for (String telNumber : request.getNumbers()) {
            if (!isValidTelNumber(telNumber)) {
                invalidTelNumber.add(telNumber);
            }
        }
        if (!invalidTelNumber.isEmpty()) {
            throw new BadRequestException(bundle.getString("invalid_tel_number") + ":" + String.join(", ", invalidTelNumber));
        }
        // Both dates must be in yyyy-MM-dd form; any other format makes LocalDate.parse throw. A
        // start of today passes because isBefore is strict, and an end equal to the start is
        // allowed.
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate startDate = LocalDate.parse(request.getStart(), formatter);
        LocalDate endDate = LocalDate.parse(request.getEnd(), formatter);

        if (startDate.isBefore(currentDate)) {
            throw new BadRequestException(bundle.getString("error_start_date_past"));
        }
        if (endDate.isBefore(startDate)) {
            throw new BadRequestException(bundle.getString("error_end_date_before_start"));
        }

        // At USER level, a single requested number that belongs to the caller is enough: the loop
        // stops at the first match and does not check the remaining numbers.
        if (PermissionTypeEnums.USER.getValue() == write) {
            boolean isAuthorized = false;

            for (OrganizationGsm gsmInfo : travelsAllRepository.getNumberByUser(request)) {
                if (request.getNumbers().contains(gsmInfo.getTelNumber())) {
                    isAuthorized = true;
                    break;
                }
            }

            if (!isAuthorized) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }
        } else if (write < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            // Between USER and ADMINISTRATOR, the GSM rows of the request are matched against the
            // caller's organizations. When either list is empty, no check runs.
            List<OrganizationGsm> gsmInfoList = settingsGsmInfoRepository.getGsmInfo(request, write);
            List<OrganizationGsm> userOrganizationList = settingsGsmInfoRepository.getOrganizationByUser(request);

            if (!gsmInfoList.isEmpty() && !userOrganizationList.isEmpty()) {
                for (OrganizationGsm gsmInfo : gsmInfoList) {
                    // Levels not named in the switch fall through without a check. A row whose
                    // description equals the localized incorrect_number_format text is never
                    // rejected by any case.
                    switch (PermissionTypeEnums.valueOf(write)) {
                        case COMPANY:
                            if (Objects.nonNull(gsmInfo.getCompanyId())) {
                                if (userOrganizationList.stream().noneMatch(org -> org.getCompanyId().equals(gsmInfo.getCompanyId())) &&
                                        !gsmInfo.getDescription().equals(bundle.getString("incorrect_number_format"))) {
                                    throw new AuthorizedException(bundle.getString("Unauthorized"));
                                }
                            }
                            break;
                        case SITE:
                            if (Objects.nonNull(gsmInfo.getSiteId())) {
                                if (userOrganizationList.stream().noneMatch(org -> org.getSiteId().equals(gsmInfo.getSiteId())) &&
                                        !gsmInfo.getDescription().equals(bundle.getString("incorrect_number_format"))) {
                                    throw new AuthorizedException(bundle.getString("Unauthorized"));
                                }
                            }
                            break;
                        case DEPARTMENT:
                            if (Objects.nonNull(gsmInfo.getDepartmentId())) {
                                if (userOrganizationList.stream().noneMatch(org -> org.getDepartmentId().equals(gsmInfo.getDepartmentId())) &&
                                        !gsmInfo.getDescription().equals(bundle.getString("incorrect_number_format"))) {
                                    throw new AuthorizedException(bundle.getString("Unauthorized"));
                                }
                            }
                            break;
                        case UNIT:
                            // UNIT requires both the department and the site to match when each is
                            // present. A miss on either one rejects the request.
                            if ((Objects.nonNull(gsmInfo.getDepartmentId()) && userOrganizationList.stream().noneMatch(org -> org.getDepartmentId().equals(gsmInfo.getDepartmentId())))
                                    || (Objects.nonNull(gsmInfo.getSiteId()) && userOrganizationList.stream().noneMatch(org -> org.getSiteId().equals(gsmInfo.getSiteId())))) {
                                if (!gsmInfo.getDescription().equals(bundle.getString("incorrect_number_format"))) {
                                    throw new AuthorizedException(bundle.getString("Unauthorized"));
                                }
                            }
                            break;
                    }
                }
            }
        }
        // The repository reports problems through description text, so matching is done with
        // contains on localized strings. An unknown number, or a number already travelling on
        // these dates, rejects the whole request.
        for (OrganizationGsm gsmInfo : travelsAllRepository.getDescription(request)) {
            if (Objects.nonNull(gsmInfo.getDescription()) && gsmInfo.getDescription().contains(bundle.getString("unknown_GSM_number"))) {
                throw new BadRequestException(bundle.getString("unknown_GSM_number"));
            } else if (Objects.nonNull(gsmInfo.getDescription()) && gsmInfo.getDescription().contains(bundle.getString("travelling_this_date"))) {
                throw new BadRequestException(bundle.getString("travelling_this_date"));
            }
        }

        // Edits gathers existing travels that will be updated instead of inserted. nextDateNumbers
        // gathers numbers whose travel must start one day later.
        List<TravelsNoTokenEntity> edits = new ArrayList<>();
        List<String> nextDateNumbers = new ArrayList<>();
        // The map uses "" as a marker for numbers that must not be inserted now. These blanks are
        // filtered out below with hasLength.
        List<String> updatedNumbers = request.getNumbers().stream().map(number -> {
            TravelsNoTokenEntity entity = TravelsNoTokenEntity.builder()
                    .gsm(number)
                    .startDate(request.getStart())
                    .endDate(request.getEnd())
                    .countryCode(request.getCountryCode())
                    .build();
            // All three checks need a country code; without one, every number is kept for insert.
            // Example: with [A, B, C], where A repeats an identical request, A is dropped entirely
            // and no email mentions it.
            if (Objects.nonNull(entity.getCountryCode()) && travelsNoTokenRepository.isRepeatedTravelRequest(entity)) {
                return "";
            } else if (Objects.nonNull(entity.getCountryCode()) && startDate.isBefore(endDate) && travelsNoTokenRepository.hasTravelOnTheStartDate(entity)) {
                // this number's travel starts on the next date; it is added after the others
                nextDateNumbers.add(number);
                // Deferral only happens when the range spans more than one day (start before end),
                // so start plus one day never passes the end.
                return "";
            } else if (Objects.nonNull(entity.getCountryCode()) && Objects.nonNull(travelsNoTokenRepository.hasEditableTravel(entity))) {
                // The editable travel is looked up a second time to get the entity itself. Its
                // number still returns below, so it can be reported as updated.
                TravelsNoTokenEntity toBeEdited = travelsNoTokenRepository.hasEditableTravel(entity);
                edits.add(toBeEdited);
            }
            return number;
        }).toList();

        // The collected edits travel to the repository insert on the request itself.
        request.setEditEntities(edits);
        // The insert list drops the blank markers and any number that has an edit. Continuing the
        // example with B deferred and C editable, the list is empty, edits hold C, and the
        // next-date list holds B. A mutable ArrayList is needed because edited numbers are
        // appended after the insert.
        request.setNumbers(updatedNumbers.stream()
                .filter(number -> StringUtils.hasLength(number) && edits.stream().noneMatch(e -> e.getGsm().equals(number)))
                .collect(Collectors.toCollection(ArrayList::new)));

        // The returned id list is extended by the second insert below, so it has to accept
        // additions.
        List<Integer> addedTravels = travelsAllRepository.addTravels(request, write);
        customDashboardService.resetCacheByUrl("report/travels");

        // to let users know it is updated
        request.getNumbers().addAll(edits.stream()
                .map(TravelsNoTokenEntity::getGsm)
                .collect(Collectors.toCollection(ArrayList::new)));

        // Called with no exclusions and no forwarded message. When every remaining number is an
        // edit, notify switches to the edit template.
        this.notify(request, user, null, null, null, null, null);

        // Second pass for deferred numbers: the start moves to the next day and the end stays the
        // same. Clearing editEntities and editEntity makes the second notify treat this as a new
        // plan, not an edit.
        if (!nextDateNumbers.isEmpty()) {
            request.setStart(formatter.format(startDate.plusDays(1)));
            request.setNumbers(nextDateNumbers);
            request.setEditEntities(new ArrayList<>());
            request.setEditEntity(null);
            addedTravels.addAll(travelsAllRepository.addTravels(request, write));
            this.notify(request, user, null, null, null, null, null);
        }

        // The list holds ids from both passes, in insert order.
        response.put("travel_list", addedTravels);
        response.put("message", bundle.getString("Travels_record_insert"));
        return response;
    }

    /**
     * Queues one failure email per user holding travel report rights, each localized to that user.
     * It never throws on missing request fields: null dates, numbers or country name become empty
     * text.
     */
    @Override
    public void sendTravelsErrorMail(String message, OrganizationGsm request) {

        List<TravelsReportResponse> userIdsForSend = travelsAllRepository.getUsersWithTravelReportRights();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());
        // Missing halves stay visible as blanks. For example, only a start S gives "S - ", and
        // neither date gives " - ".
        String dateStr = (Objects.nonNull(request.getStart()) ? request.getStart() : "") + " - " +
                (Objects.nonNull(request.getEnd()) ? request.getEnd() : "");
        // Only the first number appears in the email, even if the request carried several.
        String gsmNumber = !Objects.isNull(request.getNumbers()) && !request.getNumbers().isEmpty() ? request.getNumbers().get(0) : "";

        String countryName = !Objects.isNull(request.getCountryName()) && !request.getCountryName().isEmpty() ? request.getCountryName() : "";

        for (TravelsReportResponse entity : userIdsForSend) {
            ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));

            String bodyBuilder = bundleForSend.getString("error_automation_travel_creation_failed") + "<br>" +
                    bundleForSend.getString("travel_details") + "<br>" +
                    bundleForSend.getString("travel_dates") + ": " + dateStr + "<br>" +
                    bundleForSend.getString("gsm_number") + ": " + gsmNumber + "<br>" +
                    bundleForSend.getString("travel_country") + ": " + countryName + "<br><br>" +
                    bundleForSend.getString("error_reason") + ": <br> " + message + "<br>";

            // The header and the queue subject and title use the same composed string, so
            // recipients see one consistent label.
            String content = mailUtility.buildContent(Mail.builder()
                    .header(bundleForSend.getString("travel_registration_failed_title") + "  (" + bundleForSend.getString("automation_error") + ")")
                    .contentHeader("")
                    .contentBody(bodyBuilder)
                    .build());

            // Every recipient's entry shares one queueTime, taken once before the loop.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(Long.valueOf(entity.getUserId()))
                    .queueTime(queueTime)
                    .subject(bundleForSend.getString("travel_registration_failed_title") + "  (" + bundleForSend.getString("automation_error") + ")")
                    .title(bundleForSend.getString("travel_registration_failed_title") + "  (" + bundleForSend.getString("automation_error") + ")")
                    .params(content)
                    .reportType(20)
                    .build());
        }

    }

    /**
     * Queues a new-plan or changed-plan email to each recipient returned for the request. A
     * forwarded original message is appended when one is given. It reads the request's numbers,
     * country and edit entities, and can modify the request: it may set editEntity and the country
     * code.
     */
    @Override
    public void notify(OrganizationGsm request, User user,
                       Set<Integer> excludedUserIds, String dateHeader,
                       String senderEmail, String subject, String originalHtmlMessage) {
        // With no numbers left after addTravels filtering, nothing was inserted or edited, so no
        // email is sent.
        if (CollectionUtils.isEmpty(request.getNumbers())) {
            return;
        }
        // The sizes are compared only when no editEntity is set yet. For example, 2 numbers and 2
        // edits select the edit template with the first edit's old dates, while 3 numbers and 2
        // edits keep the new-plan template.
        if (Objects.isNull(request.getEditEntity()) && !CollectionUtils.isEmpty(request.getEditEntities())
                && request.getEditEntities().size() == request.getNumbers().size()) {
            /* If all records will be updated on the same travel plan name, it sets the edit entity to show
               old start and end date in the email. */
            request.setEditEntity(request.getEditEntities().get(0));
        }

        // The date pattern reparses the request's start and end for localized display. queueTime
        // is shared by every entry queued in this call.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());
        // Recipients depend on the request and exclude decisions made in the repository from the
        // acting user's id.
        List<TravelsReportResponse> userIdsForSend = travelsAllRepository.getUserByPageIdAndWriteForPost(request, user.getUserId());
        // Country resolution repeats the addTravels logic. Here the validation map from a name
        // lookup is used without a null check, so the caller is expected to send a name that
        // addTravels has already validated.
        String countryName = null;
        if (Objects.nonNull(request.getCountryCode())) {
            countryName = travelsAllRepository.getCountryName(request.getCountryCode());
        } else if (Objects.nonNull(request.getCountryName())) {
            Map<String, String> countryInfo = travelsAllRepository.validateCountryName(request.getCountryName());
            countryName = countryInfo.get("countryName");
            request.setCountryCode(Integer.valueOf(countryInfo.get("countryCode")));
        }
        for (TravelsReportResponse entity : userIdsForSend) {
            // Excluded ids, when given, are skipped per recipient. A null set means no one is
            // skipped.
            if (excludedUserIds != null && excludedUserIds.contains(entity.getUserId())) {
                continue;
            }
            // Each recipient gets text in their own locale, independent of the acting user's
            // locale.
            ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
            String unit = "";
            // The suffix names the recipient's scope. SITE, DEPARTMENT and UNIT add a localized
            // phrase; all other levels leave it empty.
            switch (PermissionTypeEnums.valueOf(entity.getWriteF())) {
                case SITE:
                    unit = " " + bundleForSend.getString("from_site");
                    break;
                case DEPARTMENT:
                    unit = " " + bundleForSend.getString("from_department");
                    break;
                case UNIT:
                    unit = " " + bundleForSend.getString("from_unit");
                    break;
            }
            // The traveller list is fetched per recipient at their write level, so recipients with
            // narrower scopes may see fewer lines.
            List<TravelsReportResponse> gsmInfoList = travelsAllRepository.getNotifyBodyForAddTravel(request, entity.getWriteF());
            StringBuilder bodyBuilder = new StringBuilder();
            // The new-plan template receives the acting user's name, localized start and end,
            // country and scope suffix as arguments 0 to 4.
            if (Objects.isNull(request.getEditEntity())) {
                bodyBuilder
                        .append(bundleForSend.getString("Dear")).append(" ").append(entity.getFirstName())
                        .append("<br><br>")
                        .append(MessageFormat.format(bundleForSend.getString("new_travel_plan_body"), userRepository.getUserNameById(user.getUserId()),
                                ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(request.getStart(), formatter)), new Locale(entity.getLocale())),
                                ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(request.getEnd(), formatter)), new Locale(entity.getLocale())), countryName, unit));
            } else {
                // The edit template takes the same five arguments plus the old start and end dates
                // from editEntity as arguments 5 and 6.
                bodyBuilder
                        .append(bundleForSend.getString("Dear")).append(" ").append(entity.getFirstName())
                        .append("<br><br>")
                        .append(MessageFormat.format(bundleForSend.getString("new_travel_plan_body_6"), userRepository.getUserNameById(user.getUserId()),
                                ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(request.getStart(), formatter)), new Locale(entity.getLocale())),
                                ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(request.getEnd(), formatter)), new Locale(entity.getLocale())), countryName, unit,
                                ReportHelper.getLocalizedDate(request.getEditEntity().getStartDate(), new Locale(entity.getLocale())),
                                ReportHelper.getLocalizedDate(request.getEditEntity().getEndDate(), new Locale(entity.getLocale()))));
            }
            // Site or department id 0 means the value is undefined, and such parts are left out of
            // the organization text.
            for (TravelsReportResponse gsm : gsmInfoList) {

                final boolean undefinedSite = gsm.getSiteId().equals(0);
                final boolean undefinedDepartment = gsm.getDepartmentId().equals(0);

                String organization;

                // Administrators see the company as well. With company Co, site S and department
                // D: both defined gives "Co, S/D", only D gives "Co/D", neither gives "Co " with a
                // trailing space, and company id 0 gives "".
                if (entity.getWriteF() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    organization = gsm.getCompanyId().equals(0) ? "" : gsm.getCompanyName().concat(!undefinedSite && !undefinedDepartment ? ", " : "").concat(undefinedSite ? "" : gsm.getSiteName()).concat(undefinedDepartment && undefinedSite ? "" : "/").concat(undefinedDepartment ? " " : gsm.getDepartmentName().toString());
                } else {
                    // Other levels omit the company. With site S and department D: both gives
                    // "S/D", only D gives "D", only S gives "S/", and neither gives "".
                    organization = undefinedSite ? (undefinedDepartment ? "" : gsm.getDepartmentName().toString()) : gsm.getSiteName().concat("/").concat(undefinedDepartment ? "" : gsm.getDepartmentName().toString());
                }

                // A first name equal to the fixed literal is replaced by the localized
                // undefined_user label. The " - " separator before organization is added only when
                // organization is non-empty.
                bodyBuilder.append("<span style=\"font-size: 13px !important\">").append(gsm.getFirstName().equals("Tanımsız") ? bundleForSend.getString("undefined_user") : gsm.getFirstName())
                        .append(" (").append(gsm.getTelNumber()).append(Objects.isNull(gsm.getTitle()) || gsm.getTitle().isEmpty() ? "" : " - ").append(gsm.getTitle()).append(organization.equals("") ? "" : " - ")
                        .append(organization)
                        .append(") </span><br>");
            }

            // Append original email info if re-forwarded email
            if (originalHtmlMessage != null) {
                // The forwarded block is rendered in the recipient's locale, and the final
                // argument passed to GmailUtil is false.
                Locale adminLocale = new Locale(entity.getLocale());
                String originalBlock = GmailUtil.buildOriginalMessageBlock(
                        dateHeader, senderEmail, originalHtmlMessage, adminLocale, false);
                bodyBuilder.append("<br><br>")
                        .append(bundleForSend.getString("this_travel_plan_made_by_email"))
                        .append("<br><br>")
                        .append(bundleForSend.getString("original_message")).append("<br>")
                        .append(bundleForSend.getString("Subject")).append(": ").append(subject).append("<br>")
                        .append(originalBlock);
            }

            // The header and title pick the edit variant "_1" whenever editEntity is set, with the
            // country name as argument 0.
            String content = mailUtility.buildContent(Mail.builder()
                    .header(MessageFormat
                            .format((Objects.isNull(request.getEditEntity()) ? bundleForSend.getString("new_travel_plan_title") : bundleForSend.getString("new_travel_plan_title_1")), countryName))
                    .contentHeader("")
                    .contentBody(bodyBuilder.toString())
                    .build());
            // The subject also switches between new_travel_plan and new_travel_plan_1 on the same
            // editEntity condition as the header.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(Long.valueOf(entity.getUserId()))
                    .queueTime(queueTime)
                    .subject((Objects.isNull(request.getEditEntity()) ? bundleForSend.getString("new_travel_plan") : bundleForSend.getString("new_travel_plan_1")))
                    .title(MessageFormat
                            .format((Objects.isNull(request.getEditEntity()) ? bundleForSend.getString("new_travel_plan_title") : bundleForSend.getString("new_travel_plan_title_1")), countryName))
                    .params(content)
                    .reportType(20)
                    .build());
        }
    }

    /**
     * Builds the grid response for the travels report: a read level of at least USER is required,
     * then the request is adjusted, the rows are queried, and the meta, headers and optionally the
     * data are assembled.
     */
    @Override
    public GridResponse<ReportModel> getTravelsAll(OrganizationGsm request, User user, String pageId) throws UnprocessableEntityException {

        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // The request is adjusted before metadata and filters are derived, so the query and the
        // total count see the same top and length settings.
        ReportHelper.setLengthWithTopParameter(request);
        Integer showDetail = request.getShowDetail();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Custom column filters are rewritten before the query, and the app-level adjustments run
        // before getTravelsAll reads the request.
        travelsReportUtility.transmuteCustomColumnFilters(request, true);
        travelsReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request, showDetail);
        List<TravelsReportResponse> travelsData = travelsAllRepository.getTravelsAll(request, showDetail);
        // The total comes from the first row's rCount rather than the list size, so it reflects
        // all matching rows, not just one page. An empty result gives 0 before the top limit is
        // applied.
        Long count = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(travelsData) ? 0L : travelsData.get(0).getRCount().longValue(), request.getTop());
        // Internet usage formatting for the four named fields is applied only when a row limit is
        // set.
        if (Objects.nonNull(request.getRowLimit())) {
            for (TravelsReportResponse tr : travelsData) {
                ReportUtility.setInternetFormatEmbeddedMail(request, tr, TravelsReportResponse.class,
                        List.of("dailyInternetUsage", "roamingInternetUsage", "deltaRoamingInternetUsage", "leftInternetUsage"));
            }
        }

        // fixLeft is kept only when it is smaller than the number of columns; otherwise it is
        // null. For example, fixLeft 3 with 10 attributes stays 3, and fixLeft 10 with 10
        // attributes becomes null.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(TravelsReportResponse.class)
                        .name(bundle.getString("All_travels_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange3(travelsReportUtility.dateRangeName(request, "start", bundle, user))
                        .dateRange2(travelsReportUtility.dateRangeName(request, "registration", bundle, user))
                        .dateRange1(travelsReportUtility.dateRangeName(request, "return", bundle, user))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .styleMap(TravelsReportUtility.TRAVELS_EXPORT_STYLE_MAP)
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .warnings(null)
                .build();

        // A counts-only request returns the meta and headers without data.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
            return gridResponse;

        gridResponse.setData(new ArrayList<>(travelsData));
        return gridResponse;
    }

    /**
     * Edits one travel by id. It checks permission, validates dates unless only notes or a status
     * change, checks scope below ADMINISTRATOR, updates the record, and then mails either the
     * traveller about approval or denial, or the scoped users about the change.
     */
    @Override
    public void updateTravelRecord(OrganizationGsm request, Integer id, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A null permission or a write level below USER rejects the call before any lookup.
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (Objects.isNull(permission) || permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // The stored record is read before the update, so every email below shows the old start
        // and end dates.
        List<TravelsReportResponse> travelsRecord = travelsAllRepository.getTravelRecordInfo(id);
        if (travelsRecord.isEmpty()) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        // The lookup also runs when the code is null. Only a given code that has no name is an
        // error.
        String countryName = travelsAllRepository.getCountryName(request.getCountryCode());
        if (Objects.nonNull(request.getCountryCode()) && !StringUtils.hasLength(countryName)) {
            throw new BadRequestException(bundle.getString("not_exist_company_list"));
        }

        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter formatterInput = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

        // Stored dates must match "yyyy-MM-dd HH:mm:ss.S", which allows exactly one fractional
        // digit. They are cut down to yyyy-MM-dd for comparison and display.
        LocalDateTime dateTimeStart = LocalDateTime.parse(travelsRecord.get(0).getStartDate(), formatterInput);
        String formattedDateStart = dateTimeStart.format(formatter);

        LocalDateTime dateTimeEnd = LocalDateTime.parse(travelsRecord.get(0).getEndDate(), formatterInput);
        String formattedDateEnd = dateTimeEnd.format(formatter);

        // The effective dates take the request value when present and the stored value otherwise.
        // This lets a change of end alone be checked against the stored start.
        LocalDate startDate = Objects.nonNull(request.getStart()) ? LocalDate.parse(request.getStart(), formatter) : LocalDate.parse(formattedDateStart, formatter);
        LocalDate endDate = Objects.nonNull(request.getEnd()) ? LocalDate.parse(request.getEnd(), formatter) : LocalDate.parse(formattedDateEnd, formatter);
        // Eğer sadece not bilgisi değişiyorsa, tarih denetimleri atlanır
        if (Objects.isNull(request.getTravelStatus()) && Objects.isNull(request.getJobNote())
                && (Objects.isNull(request.getAddNote()) || Objects.nonNull(request.getStart()) || Objects.nonNull(request.getEnd()) || Objects.nonNull(request.getCountryCode()))) {
            // A travel that has already started can still be moved, as long as the new end is not
            // in the past. For example, a stored start yesterday with a new end yesterday is
            // rejected, while a new end of today is accepted.
            if (travelsRecord.get(0).getStartDate() != null) {
                LocalDate travelStartDate = LocalDate.parse(formattedDateStart, formatter);
                if (travelStartDate.isBefore(currentDate)) {
                    if (Objects.nonNull(request.getEnd()) && LocalDate.parse(request.getEnd(), formatter).isBefore(currentDate)) {
                        throw new BadRequestException(bundle.getString("error_trip_already_started"));
                    }
                }
            }
            // Only a newly supplied start is checked against today. A stored start in the past
            // does not trigger this error.
            if (Objects.nonNull(request.getStart()) && LocalDate.parse(request.getStart(), formatter).isBefore(currentDate)) {
                throw new BadRequestException(bundle.getString("error_start_date_past"));
            }
            // Equal start and end are allowed; only an end before the start fails.
            if (startDate.isAfter(endDate)) {
                throw new BadRequestException(bundle.getString("error_end_date_before_start"));
            }
        }

        // Below ADMINISTRATOR, the organization id lists must be filled before the scope check. If
        // any of the four is empty, the editor service fills them for this page.
        if (permission.getWrite() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {

            if (CollectionUtils.isEmpty(request.getCompanyIds()) || CollectionUtils.isEmpty(request.getSiteIds())
                    || CollectionUtils.isEmpty(request.getDepartmentIds()) || CollectionUtils.isEmpty(request.getUserIds())) {
                orgRequestEditorService.organizationFilterByPermission(request, pageId, true);
            }

            // The scope check runs against the single stored record.
            controlWriteAuthorizationBulk(request, bundle, permission, travelsRecord.get(0));
        }
        // The update runs before recipients are fetched, and the cache is reset right after the
        // write.
        travelsAllRepository.updateTravelRecord(id, request);
        customDashboardService.resetCacheByUrl("report/travels");

        // queueTime is shared by every email from this update. The onlyNote flag below is true
        // only when start, end and country are all absent and an add note or job note is present.
        List<TravelsReportResponse> userIdsForSend = travelsAllRepository.getUserByPageIdAndWriteF(id, user.getUserId());
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());

        // Sadece not bilgisi değiştirilecekse başlangıç - bitiş - destination bilgileri null olmak zorundadır
        boolean onlyNote = Objects.isNull(request.getStart()) && Objects.isNull(request.getEnd())
                && Objects.isNull(request.getCountryCode()) &&
                (Objects.nonNull(request.getAddNote()) || Objects.nonNull(request.getJobNote()));

        // If the request has a travel status (approve or deny), only the traveller is notified
        if (Objects.nonNull(request.getTravelStatus()) &&
                ("approved".equalsIgnoreCase(request.getTravelStatus()) || "denied".equalsIgnoreCase(request.getTravelStatus()))) {

            // An approval or denial, in any letter case, goes only to the traveller. It needs a
            // defined traveller id (not 0) and an email address; otherwise nothing is sent. Other
            // status values fall through to the general change emails.
            TravelsReportResponse travelRecord = travelsRecord.get(0);
            // The dates and names are rendered in the traveller's locale, not the acting user's.
            if (travelRecord.getTuserId() != 0 && travelRecord.getEmail() != null) {
                // send email
                String startDateStr = ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(travelRecord.getLocale()));
                String endDateStr = ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(travelRecord.getLocale()));
                String userName = userRepository.getUserNameById(travelRecord.getTuserId());
                String approverOrRejector = userRepository.getUserNameById(user.getUserId());

                ResourceBundle emailBundle = ResourceBundle.getBundle("messages", new Locale(travelRecord.getLocale()));

                String subject;
                String title;
                String content;

                // The approved and denied templates receive the same five arguments: traveller
                // name, start, end, destination and the acting user's name.
                if ("approved".equalsIgnoreCase(request.getTravelStatus())) {
                    subject = emailBundle.getString("approved_your_travel");
                    title = MessageFormat.format(emailBundle.getString("travel_approved_title"), travelRecord.getDestination());
                    String body = MessageFormat.format(emailBundle.getString("travel_approved_body"),
                            userName, startDateStr, endDateStr, travelRecord.getDestination(), approverOrRejector);
                    content = mailUtility.buildContent(Mail.builder()
                            .header(title)
                            .contentHeader("")
                            .contentBody(body)
                            .build());
                } else {
                    subject = emailBundle.getString("denied_your_travel");
                    title = MessageFormat.format(emailBundle.getString("travel_denied_title"), travelRecord.getDestination());
                    String body = MessageFormat.format(emailBundle.getString("travel_denied_body"),
                            userName, startDateStr, endDateStr, travelRecord.getDestination(), approverOrRejector);
                    content = mailUtility.buildContent(Mail.builder()
                            .header(title)
                            .contentHeader("")
                            .contentBody(body)
                            .build());
                }

                // The queued entry is addressed to the traveller's user id.
                exportReportRepository.insert(EmailQueueEntity.builder()
                            .userId(Long.valueOf(travelRecord.getTuserId()))
                            .queueTime(queueTime)
                            .subject(subject)
                            .title(title)
                            .params(content)
                            .reportType(20)
                            .build());
            }
        } else if (!request.isSkipJobNote()) {
            // Change emails are skipped when the request sets skipJobNote.
            for (TravelsReportResponse entity : userIdsForSend) {
                ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
                // A job note takes precedence over an add note. The text is HTML-escaped because
                // it is inserted into HTML mail; with neither note present, the result is null.
                String note = StringEscapeUtils.escapeHtml4(Objects.nonNull(request.getJobNote()) ? request.getJobNote() : request.getAddNote());
                // The quoted italic note is shown only in note-only emails; changedFields is used
                // otherwise.
                String addNote = Objects.nonNull(note) ? "<i>“" + note + "”</i>" : "";
                String changedFields = "";

                // Only the supplied fields are listed, each followed by <br>. For example, a new
                // end plus a note gives two lines, and the destination is looked up again for each
                // recipient.
                if (Objects.nonNull(request.getStart())) {
                    changedFields += bundleForSend.getString("new_start_date") + ": " + request.getStart() + "<br>";
                }
                if (Objects.nonNull(request.getEnd())) {
                    changedFields += bundleForSend.getString("new_end_date") + ": " + request.getEnd() + "<br>";
                }
                if (Objects.nonNull(request.getCountryCode())) {
                    changedFields += bundleForSend.getString("new_destination") + ": " + travelsAllRepository.getCountryName(request.getCountryCode()) + "<br>";
                }
                if (Objects.nonNull(note)) {
                    changedFields += bundleForSend.getString("new_note") + ": " + note + "<br>";
                }
                // Label for a defined traveller: first name, optional "title," then organization
                // in parentheses, destination and GSM number.
                String organization = travelsRecord.get(0).getFirstName() + " (" +
                        (Objects.isNull(travelsRecord.get(0).getTitle()) || travelsRecord.get(0).getTitle().isEmpty() ? ""
                                : travelsRecord.get(0).getTitle() + ",") +
                        travelsRecord.get(0).getOrganization() + ") " + travelsRecord.get(0).getDestination() +
                        " (Gsm No: " + travelsRecord.get(0).getTelNumber() + ") ";

                // A traveller id of 0 means no owner: the header uses the GSM number instead of
                // the name, and the body uses the "undefined" template with the company name and
                // number.
                String content = mailUtility.buildContent(Mail.builder()
                        .header(MessageFormat.format(onlyNote ? bundleForSend.getString("add_note_for_travel_title") : bundleForSend.getString("trip_has_been_changed"), travelsRecord.get(0).getTuserId().equals(0) ? travelsRecord.get(0).getTelNumber() : travelsRecord.get(0).getFirstName(),
                                travelsRecord.get(0).getDestination()))
                        .contentHeader("")
                        .contentBody(travelsRecord.get(0).getTuserId().equals(0) ?
                                MessageFormat.format(onlyNote ? bundleForSend.getString("change_travel_information_for_undefined_note") : bundleForSend.getString("change_travel_information_for_undefined"),
                                        travelsRecord.get(0).getCompanyName(), travelsRecord.get(0).getTelNumber(),
                                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(entity.getLocale())),
                                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(entity.getLocale())),
                                        travelsRecord.get(0).getDestination(),
                                        userRepository.getUserNameById(user.getUserId())) + "<br><br>" + (onlyNote ? addNote : changedFields) :
                                MessageFormat.format(onlyNote ? bundleForSend.getString("changed_note_trip_information") : bundleForSend.getString("changed_trip_information"),
                                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(entity.getLocale())),
                                        ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(entity.getLocale())),
                                        organization,
                                        userRepository.getUserNameById(user.getUserId())) + "<br><br>" + (onlyNote ? addNote : changedFields))
                        .build());


                // Unlike the header, the queued title always formats with the first name, even for
                // an undefined owner.
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(Long.valueOf(entity.getUserId()))
                        .queueTime(queueTime)
                        .subject(onlyNote ? bundleForSend.getString("add_note_for_travel")
                                : bundleForSend.getString("travel_plan_changed"))
                        .title(MessageFormat.format(onlyNote ? bundleForSend.getString("add_note_for_travel_title")
                                        : bundleForSend.getString("trip_has_been_changed"), travelsRecord.get(0).getFirstName(),
                                travelsRecord.get(0).getDestination()))
                        .params(content)
                        .reportType(20)
                        .build());
            }
        }
    }

    /**
     * Applies one change to several travels selected by the request. The selected travels must
     * share the same start, end and destination, and each must lie within the caller's scope. It
     * then updates each id and mails each recipient a list of the travellers affected.
     */
    @Override
    public void updateTravelRecords(OrganizationGsm request, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The date pattern reads stored values with one fractional digit. Permission is checked
        // before any record lookup.
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        DateTimeFormatter formatterInput = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

        if (Objects.isNull(permission) || permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // As in the single update, a country code without a name is rejected, while a null code is
        // accepted.
        String countryName = travelsAllRepository.getCountryName(request.getCountryCode());
        if (Objects.nonNull(request.getCountryCode()) && !StringUtils.hasLength(countryName)) {
            throw new BadRequestException(bundle.getString("not_exist_company_list"));
        }

        // The first record serves as the reference for dates and destination; the uniqueness loop
        // below ensures the others match it.
        List<TravelsReportResponse> travelsRecord = travelsAllRepository.getTravelBulkEditInfo(request);
        if (travelsRecord.isEmpty()) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        LocalDateTime dateTimeStart = LocalDateTime.parse(travelsRecord.get(0).getStartDate(), formatterInput);
        String formattedDateStart = dateTimeStart.format(formatter);

        LocalDateTime dateTimeEnd = LocalDateTime.parse(travelsRecord.get(0).getEndDate(), formatterInput);
        String formattedDateEnd = dateTimeEnd.format(formatter);

        // The effective start and end fall back to the reference record's stored dates when the
        // request omits them.
        LocalDate startDate = Objects.nonNull(request.getStart()) ? LocalDate.parse(request.getStart(), formatter) : LocalDate.parse(formattedDateStart, formatter);
        LocalDate endDate = Objects.nonNull(request.getEnd()) ? LocalDate.parse(request.getEnd(), formatter) : LocalDate.parse(formattedDateEnd, formatter);
        // Unlike the single-record update, a bulk change is refused outright once the reference
        // trip has started, even when only the end moves.
        LocalDate travelStartDate = LocalDate.parse(formattedDateStart, formatter);
        // Eğer sadece not bilgisi değişiyorsa, tarih denetimleri atlanır
        if (Objects.isNull(request.getAddNote()) || Objects.nonNull(request.getStart()) || Objects.nonNull(request.getEnd()) || Objects.nonNull(request.getCountryCode())) {
            // Only a pure add-note request, with no start, end or country, skips these date
            // checks.
            if (travelStartDate.isBefore(currentDate)) {
                throw new BadRequestException(bundle.getString("trip_has_started_itinerary_cannot_be_changed"));
            }

            if (startDate.isBefore(currentDate)) {
                throw new BadRequestException(bundle.getString("error_start_date_past"));
            }
            // The end may equal the start but not precede it.
            if (startDate.isAfter(endDate)) {
                throw new BadRequestException(bundle.getString("error_end_date_before_start"));
            }
        }

        // The key concatenates the raw start, end and destination strings. For example, three
        // records where the third has another destination fail on the third, after the first two
        // were already scope-checked.
        Set<String> uniqueKeySet = new HashSet<>();

        for (TravelsReportResponse record : travelsRecord) {

            String uniqueKey = record.getStartDate() + record.getEndDate() + record.getDestination();

            uniqueKeySet.add(uniqueKey);

            if (uniqueKeySet.size() > 1) {
                throw new BadRequestException(bundle.getString("Invalid_Request"));
            }

            // Scope is checked per record, using the request's id lists as the caller sent them.
            if (permission.getWrite() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                controlWriteAuthorizationBulk(request, bundle, permission, record);
            }
        }

        // Each id gets its own update call, in list order.
        List<Integer> travelIds = request.getTravelIds();
        for (Integer id : travelIds) {
            travelsAllRepository.updateTravelRecord(id, request);
        }
        // The cache is reset only when at least one id was updated.
        if (!CollectionUtils.isEmpty(travelIds)) {
            customDashboardService.resetCacheByUrl("report/travels");
        }

        // Recipients are fetched after the updates. The onlyNote flag below considers only the add
        // note: a job note does not make a bulk change note-only.
        List<TravelsReportResponse> userIdsForSend = travelsAllRepository.getUserByPageIdAndWriteForBulk(request, user.getUserId());

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());

        // Sadece not bilgisi değiştirilecekse başlangıç - bitiş - destination bilgileri null olmak zorundadır
        boolean onlyNote = Objects.isNull(request.getStart()) && Objects.isNull(request.getEnd())
                && Objects.isNull(request.getCountryCode()) &&
                Objects.nonNull(request.getAddNote());

        for (TravelsReportResponse entity : userIdsForSend) {
            ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
            // Built for every recipient but used only when onlyNote holds, which requires the add
            // note to be present.
            String addNote = "<i>“" + StringEscapeUtils.escapeHtml4(request.getAddNote()) + "”</i><br>";
            String changedFields = "";

            if (Objects.nonNull(request.getStart())) {
                changedFields += bundleForSend.getString("new_start_date") + ": " + request.getStart() + "<br>";
            }
            if (Objects.nonNull(request.getEnd())) {
                changedFields += bundleForSend.getString("new_end_date") + ": " + request.getEnd() + "<br>";
            }
            if (Objects.nonNull(request.getCountryCode())) {
                changedFields += bundleForSend.getString("new_destination") + ": " + travelsAllRepository.getCountryName(request.getCountryCode()) + "<br>";
            }
            // The note is HTML-escaped before it enters the change list, matching how addNote is
            // built.
            if (Objects.nonNull(request.getAddNote())) {
                changedFields += bundleForSend.getString("new_note") + ": " + StringEscapeUtils.escapeHtml4(request.getAddNote()) + "<br>";
            }
            StringBuilder bodyBuilder = new StringBuilder();

            // The affected travellers are listed per recipient at the recipient's write level.
            List<TravelsReportResponse> travelsRecords = travelsAllRepository.getTravelBulkEditNotify(request, entity.getWriteF());
            for (TravelsReportResponse record : travelsRecords) {
                final boolean undefinedSite = record.getSiteId().equals(0);
                final boolean undefinedDepartment = record.getDepartmentId().equals(0);

                String organizationName;

                // The administrator format here does not blank the text for company id 0.
                // Otherwise it follows notify: "Co, S/D", "Co/D", or "Co " when both are
                // undefined.
                if (entity.getWriteF() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    organizationName = record.getCompanyName().concat(!undefinedSite && !undefinedDepartment ? ", " : "").concat(undefinedSite ? "" : record.getSiteName()).concat(undefinedDepartment && undefinedSite ? "" : "/")
                            .concat(undefinedDepartment ? " " : record.getDepartmentName().toString());
                } else {
                    organizationName = undefinedSite ? (undefinedDepartment ? "" : record.getDepartmentName().toString()) : record.getSiteName().concat("/").concat(undefinedDepartment ? "" : record.getDepartmentName().toString());
                }

                // A user id of 0 shows the localized undefined_user label; the title and
                // organization each get a " - " prefix only when non-empty.
                bodyBuilder.append("<span style=\"font-size: 14px !important\">")
                        .append(record.getUserId().equals(0) ? bundleForSend.getString("undefined_user") : record.getFirstName())
                        .append(" (").append(record.getTelNumber())
                        .append(Objects.isNull(record.getTitle()) || record.getTitle().isEmpty() ? "" : " - ".concat(record.getTitle()))
                        .append(Objects.isNull(organizationName) || organizationName.isEmpty() ? "" : " - ".concat(organizationName))
                        .append(") </span><br>");
            }

            // The body is the template, then the note or changed fields, then the localized
            // who_will_travel heading, then the traveller list.
            String content = mailUtility.buildContent(Mail.builder()
                    .header(MessageFormat.format(onlyNote ? bundleForSend.getString("add_note_for_travel_title_bulk")
                            : bundleForSend.getString("trip_has_been_changed_only_destination"), travelsRecord.get(0).getDestination()))
                    .contentHeader("")
                    .contentBody(MessageFormat.format(onlyNote ? bundleForSend.getString("changed_note_trip_information")
                                    : bundleForSend.getString("changed_trip_information"),
                            ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(entity.getLocale())),
                            ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(entity.getLocale())),
                            travelsRecord.get(0).getDestination(),
                            userRepository.getUserNameById(user.getUserId())) + "<br><br>" + (onlyNote ? addNote : changedFields) + "<br>" + bundleForSend.getString("who_will_travel") + "<br>" + bodyBuilder)
                    .build());


            // The subject and title switch on onlyNote in the same way as the header.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(Long.valueOf(entity.getUserId()))
                    .queueTime(queueTime)
                    .subject(onlyNote ? bundleForSend.getString("add_note_for_travel")
                            : bundleForSend.getString("travel_plan_changed"))
                    .title(MessageFormat.format(onlyNote ? bundleForSend.getString("add_note_for_travel_title_bulk")
                            : bundleForSend.getString("trip_has_been_changed_only_destination"), travelsRecord.get(0).getDestination()))
                    .params(content)
                    .reportType(20)
                    .build());
        }
    }

    /**
     * Cancels one travel by id: it checks permission and the stored record, refuses trips that
     * have already started, checks scope below ADMINISTRATOR, then deletes the record and mails
     * the scoped users.
     */
    @Override
    public void deleteTravelRecord(OrganizationGsm request, Integer id, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A null permission or a write level below USER is unauthorized, just as in the update
        // paths.
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (Objects.isNull(permission) || permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // An unknown id fails with Invalid_Request before any date parsing.
        List<TravelsReportResponse> travelsRecord = travelsAllRepository.getTravelRecordInfo(id);
        if (travelsRecord.isEmpty()) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // Stored dates are cut to yyyy-MM-dd for the comparison and for the email text.
        DateTimeFormatter formatterInput = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
        LocalDateTime dateTimeStart = LocalDateTime.parse(travelsRecord.get(0).getStartDate(), formatterInput);
        String formattedDateStart = dateTimeStart.format(formatter);

        LocalDateTime dateTimeEnd = LocalDateTime.parse(travelsRecord.get(0).getEndDate(), formatterInput);
        String formattedDateEnd = dateTimeEnd.format(formatter);

        // A trip that starts today can still be cancelled; only a start before today blocks
        // cancellation.
        if (travelsRecord.get(0).getStartDate() != null) {
            LocalDate travelStartDate = LocalDate.parse(formattedDateStart, formatter);
            if (travelStartDate.isBefore(currentDate)) {
                throw new BadRequestException(bundle.getString("not_canceled_started_trip"));
            }
        }

        // The scope check uses the request's id lists without filling them first, so the caller
        // must send them.
        if (permission.getWrite() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            controlWriteAuthorizationBulk(request, bundle, permission, travelsRecord.get(0));

        }

        // Recipients are fetched by this record's id, so the lookup runs before the delete, while
        // the record still exists.
        List<TravelsReportResponse> userIdsForSend = travelsAllRepository.getUserByPageIdAndWriteF(id, user.getUserId());

        // The cache is reset right after the delete, before any email is built.
        travelsAllRepository.deleteTravelRecord(id);
        customDashboardService.resetCacheByUrl("report/travels");

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());

        // Each recipient gets a greeting, then one of two templates, chosen by whether the
        // traveller has an owner id.
        for (TravelsReportResponse entity : userIdsForSend) {
            ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
            String bodyBuilder = bundleForSend.getString("Dear") + " " + entity.getFirstName() + "<br><br>";
            String organization = travelsRecord.get(0).getFirstName() + " (" +
                    (Objects.isNull(travelsRecord.get(0).getTitle()) || travelsRecord.get(0).getTitle().isEmpty() ? ""
                            : travelsRecord.get(0).getTitle() + ",") +
                    travelsRecord.get(0).getOrganization() + " Gsm No: " + travelsRecord.get(0).getTelNumber() + ") ";

            // Only administrator recipients see the company name, in parentheses. Other recipients
            // get an empty string for that argument.
            String unDefinedUser = MessageFormat.format(bundleForSend.getString("canceled_travel_information_for_undefined"),
                    ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(entity.getLocale())),
                    ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(entity.getLocale())),
                    travelsRecord.get(0).getTelNumber(),
                    entity.getWriteF() == PermissionTypeEnums.ADMINISTRATOR.getValue() ? ("(" + travelsRecord.get(0).getCompanyName() + ")")
                            : "", travelsRecord.get(0).getDestination(), userRepository.getUserNameById(user.getUserId()));
            // A defined traveller is shown with name, optional title, organization and GSM number.
            String notUndefinedUser = MessageFormat.format(bundleForSend.getString("canceled_travel_information"),
                    ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(entity.getLocale())),
                    ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(entity.getLocale())),
                    organization, travelsRecord.get(0).getDestination(), userRepository.getUserNameById(user.getUserId()));

            // A traveller id of 0 selects the undefined-owner text. The header always formats with
            // the stored first name and destination.
            String content = mailUtility.buildContent(Mail.builder()
                    .header(MessageFormat.format(bundleForSend.getString("trip_has_been_canceled_single"), travelsRecord.get(0).getFirstName(), travelsRecord.get(0).getDestination()))
                    .contentHeader("")
                    .contentBody(bodyBuilder + (travelsRecord.get(0).getTuserId().equals(0) ? unDefinedUser : notUndefinedUser))
                    .build());


            // The subject is the same for all single cancellations; the title repeats the header.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(Long.valueOf(entity.getUserId()))
                    .queueTime(queueTime)
                    .subject(bundleForSend.getString("travel_plan_canceled"))
                    .title(MessageFormat.format(bundleForSend.getString("trip_has_been_canceled_single"), travelsRecord.get(0).getFirstName(), travelsRecord.get(0).getDestination()))
                    .params(content)
                    .reportType(20)
                    .build());
        }
    }

    /**
     * Cancels several travels selected by the request. The checks match the bulk update: a trip
     * must not have started, and the selected travels must share the same start, end and
     * destination. Emails are queued before the rows are deleted.
     */
    @Override
    public void deleteTravelRecords(OrganizationGsm request, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        DateTimeFormatter formatterInput = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
        // Write level USER is the minimum; a null permission is treated as unauthorized.
        if (Objects.isNull(permission) || permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // The same bulk lookup as in updateTravelRecords; the first row is the reference.
        List<TravelsReportResponse> travelsRecord = travelsAllRepository.getTravelBulkEditInfo(request);
        if (travelsRecord.isEmpty()) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        LocalDateTime dateTimeStart = LocalDateTime.parse(travelsRecord.get(0).getStartDate(), formatterInput);
        String formattedDateStart = dateTimeStart.format(formatter);

        LocalDateTime dateTimeEnd = LocalDateTime.parse(travelsRecord.get(0).getEndDate(), formatterInput);
        String formattedDateEnd = dateTimeEnd.format(formatter);

        // Only the reference record's start is compared with today. Other records are forced to
        // match it by the key check below.
        LocalDate travelStartDate = LocalDate.parse(formattedDateStart, formatter);
        if (travelStartDate.isBefore(currentDate)) {
            throw new BadRequestException(bundle.getString("not_canceled_started_trip"));
        }

        // The key is the concatenation of start, end and destination. A second distinct key
        // rejects the whole batch before anything is mailed or deleted.
        Set<String> uniqueKeySet = new HashSet<>();

        for (TravelsReportResponse record : travelsRecord) {

            String uniqueKey = record.getStartDate() + record.getEndDate() + record.getDestination();

            uniqueKeySet.add(uniqueKey);

            if (uniqueKeySet.size() > 1) {
                throw new BadRequestException(bundle.getString("Invalid_Request"));
            }

            if (permission.getWrite() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                controlWriteAuthorizationBulk(request, bundle, permission, record);
            }
        }

        // Recipients and traveller lists are read while the rows still exist, because the deletes
        // run after all emails are queued.
        List<TravelsReportResponse> userIdsForSend = travelsAllRepository.getUserByPageIdAndWriteForBulk(request, user.getUserId());

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());

        // Each recipient's text uses their own locale; whoCanceled collects one line per affected
        // traveller.
        for (TravelsReportResponse entity : userIdsForSend) {
            ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
            StringBuilder whoCanceled = new StringBuilder();
            // The template receives localized start, end, destination and the acting user's name.
            String bodyBuilder = bundleForSend.getString("Dear") + " " + entity.getFirstName() + "<br><br>" +
                    MessageFormat.format(bundleForSend.getString("canceled_bulk_travel_information"),
                            ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateStart, formatter)), new Locale(entity.getLocale())),
                            ReportHelper.getLocalizedDateTime(String.valueOf(LocalDate.parse(formattedDateEnd, formatter)), new Locale(entity.getLocale())),
                            travelsRecord.get(0).getDestination(),
                            userRepository.getUserNameById(user.getUserId()));
            // The affected travellers are listed at the recipient's write level.
            List<TravelsReportResponse> travelsRecords = travelsAllRepository.getTravelBulkEditNotify(request, entity.getWriteF());
            for (TravelsReportResponse record : travelsRecords) {

                final boolean undefinedSite = record.getSiteId().equals(0);
                final boolean undefinedDepartment = record.getDepartmentId().equals(0);

                String organizationName;

                // Unlike the other builders, an undefined department adds "" rather than " ", so
                // both undefined gives just "Co".
                if (entity.getWriteF() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    organizationName = record.getCompanyName().concat(!undefinedSite && !undefinedDepartment ? ", " : "").concat(undefinedSite ? "" : record.getSiteName())
                            .concat(undefinedDepartment && undefinedSite ? "" : "/")
                            .concat(undefinedDepartment ? "" : record.getDepartmentName().toString());
                } else {
                    organizationName = undefinedSite ? (undefinedDepartment ? "" : record.getDepartmentName().toString())
                            : record.getSiteName().concat("/").concat(undefinedDepartment ? "" : record.getDepartmentName().toString());
                }
                whoCanceled.append("<span style=\"font-size: 14px !important\">");
                // A line without an owner shows the GSM number, "-", the localized
                // owner_not_defined text and the organization in parentheses when non-empty.
                if (record.getUserId().equals(0)) {
                    whoCanceled.append(record.getTelNumber()).append("-").append(bundleForSend.getString("owner_not_defined"))
                            .append(Objects.isNull(organizationName) || organizationName.isEmpty() ? "" : " (".concat(organizationName).concat(")"))
                            .append(" <br>");
                } else {
                    // An owned line shows name, number, optional title and organization; the
                    // organization is added even when empty.
                    whoCanceled.append(record.getFirstName()).append(" (").append(record.getTelNumber())
                            .append(Objects.isNull(record.getTitle()) || record.getTitle().isEmpty() ? "" : " - ".concat(record.getTitle()))
                            .append(" - ").append(organizationName)

                            .append(") </span><br>");
                }
            }

            // The header and title use the bulk cancellation template with the destination only.
            String content = mailUtility.buildContent(Mail.builder()
                    .header(MessageFormat.format(bundleForSend.getString("trip_has_been_canceled"), travelsRecord.get(0).getDestination()))
                    .contentHeader("")
                    .contentBody(bodyBuilder + "<br><br>" + whoCanceled)
                    .build());


            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(Long.valueOf(entity.getUserId()))
                    .queueTime(queueTime)
                    .subject(bundleForSend.getString("travel_plan_canceled"))
                    .title(MessageFormat.format(bundleForSend.getString("trip_has_been_canceled"), travelsRecord.get(0).getDestination()))
                    .params(content)
                    .reportType(20)
                    .build());
        }

        // The deletes run one id at a time, after all emails are queued.
        List<Integer> travelIds = request.getTravelIds();
        for (int i = 0; i < travelIds.size(); i++) {
            Integer id = travelIds.get(i);
            travelsAllRepository.deleteTravelRecord(id);
        }
        // The cache is reset only when ids were given.
        if (!CollectionUtils.isEmpty(travelIds)) {
            customDashboardService.resetCacheByUrl("report/travels");
        }
    }

    /**
     * Returns details for a travel: its numbers with ids and descriptions ("data"), "travelCount",
     * and "editable" set to 1 when the caller may edit every line of it. The read level is checked
     * against the stored record's organization first.
     */
    @Override
    public Map<String, Object> getTravelsInfo(OrganizationGsm request, User user, String pageId) throws BadRequestException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> responseTravel = new ArrayList<>();
        List<Map<String, Object>> responseTravelEdit = new ArrayList<>();
        // Read level USER is the minimum. The write level is used further down, only for the
        // editable flag.
        if (Objects.isNull(permission) || permission.getRead() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // The travel is identified by request.getTravelId(); no match gives Invalid_Request.
        List<TravelsReportResponse> travelsRecord = travelsAllRepository.getTravelRecordInfo(request.getTravelId());
        if (travelsRecord.isEmpty()) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        // Below ADMINISTRATOR, the record's ids must appear in the matching request lists. A null
        // id on the record skips that part of the check.
        if (permission.getRead() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            switch (PermissionTypeEnums.valueOf(permission.getRead())) {
                case COMPANY:
                    if (Objects.nonNull(travelsRecord.get(0).getCompanyId()) && !request.getCompanyIds().contains(travelsRecord.get(0).getCompanyId())) {
                        throw new AuthorizedException(bundle.getString("not_authorized_view_details_trip"));
                    }
                    break;
                case SITE:
                    if (Objects.nonNull(travelsRecord.get(0).getSiteId()) && !request.getSiteIds().contains(travelsRecord.get(0).getSiteId())) {
                        throw new AuthorizedException(bundle.getString("not_authorized_view_details_trip"));
                    }
                    break;
                case DEPARTMENT:
                    if (Objects.nonNull(travelsRecord.get(0).getDepartmentId()) && !request.getDepartmentIds().contains(travelsRecord.get(0).getDepartmentId())) {
                        throw new AuthorizedException(bundle.getString("not_authorized_view_details_trip"));
                    }
                    break;
                case UNIT:
                    if ((Objects.nonNull(travelsRecord.get(0).getDepartmentId()) && !request.getDepartmentIds().contains(travelsRecord.get(0).getDepartmentId()))
                            || (Objects.nonNull(travelsRecord.get(0).getSiteId()) && !request.getSiteIds().contains(travelsRecord.get(0).getSiteId()))) {
                        throw new AuthorizedException(bundle.getString("not_authorized_view_details_trip"));
                    }
                    break;
                case USER:
                    if (Objects.nonNull(travelsRecord.get(0).getUserId()) && !request.getUserIds().contains(travelsRecord.get(0).getUserId())) {
                        throw new AuthorizedException(bundle.getString("not_authorized_view_details_trip"));
                    }
                    break;
                // Any read level that has no case of its own is refused.
                default:
                    throw new AuthorizedException(bundle.getString("not_authorized_view_details_trip"));
            }
        }
        List<TravelsReportResponse> travelInfo;

        // Administrators get the full list; others get the list filtered at their read level, with
        // the edit flag false.
        if (permission.getRead() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            travelInfo = travelsAllRepository.getTravelInfoList(request);
        } else {
            travelInfo = travelsAllRepository.getTravelInfo(request, permission.getRead(), false);
        }
        // Each map carries only telNumber, id and description.
        for (TravelsReportResponse report : travelInfo) {
            Map<String, Object> travelData = new HashMap<>();
            travelData.put("telNumber", report.getTelNumber());
            travelData.put("id", report.getId());
            travelData.put("description", report.getDescription());
            responseTravel.add(travelData);
        }
        // For write levels other than ADMINISTRATOR and COMPANY, the caller may edit only when the
        // editable list equals the visible list in order and its size matches the first row's
        // travelCount. Example: 3 visible lines, 3 editable, travelCount 3 gives editable 1; 2
        // editable leaves the key absent.
        if (permission.getWrite() != PermissionTypeEnums.ADMINISTRATOR.getValue()
                && permission.getWrite() != PermissionTypeEnums.COMPANY.getValue()) {
            List<TravelsReportResponse> travelInfoEdit = travelsAllRepository.getTravelInfo(request, permission.getWrite(), true);
            for (TravelsReportResponse report : travelInfoEdit) {
                Map<String, Object> travelData = new HashMap<>();
                travelData.put("telNumber", report.getTelNumber());
                travelData.put("id", report.getId());
                travelData.put("description", report.getDescription());
                responseTravelEdit.add(travelData);
            }
            if (!travelInfo.isEmpty() && responseTravel.equals(responseTravelEdit)
                    && responseTravelEdit.size() == travelInfo.get(0).getTravelCount()) {
                response.put("editable", 1);
            }
        } else {
            // ADMINISTRATOR and COMPANY write levels always mark the travel as editable.
            response.put("editable", 1);
        }
        // An empty result reports a count of 0.
        response.put("travelCount", !travelInfo.isEmpty() ? travelInfo.get(0).getTravelCount() : 0);
        response.put("data", responseTravel);
        return response;
    }


    /**
     * Accepts exactly ten digits 0-9 and nothing else. For example, ten digits pass, while eleven
     * digits, spaces or a leading "+" fail. The pattern is compiled on every call.
     */
    private boolean isValidTelNumber(String telNumber) {
        String telNumberRegex = "^[0-9]{10}$";

        return Pattern.matches(telNumberRegex, telNumber);
    }

    /**
     * Checks that one stored record lies within the caller's write scope, using the request's id
     * lists. COMPANY, SITE and DEPARTMENT each compare one id, UNIT compares both department and
     * site, and USER compares the user id. A null id on the record skips that comparison.
     */
    private static void controlWriteAuthorizationBulk(OrganizationGsm request, ResourceBundle bundle, Permission permission, TravelsReportResponse record) {
        switch (PermissionTypeEnums.valueOf(permission.getWrite())) {
            case COMPANY:
                if (Objects.nonNull(record.getCompanyId()) && !request.getCompanyIds().contains(record.getCompanyId())) {
                    throw new AuthorizedException(bundle.getString("not_authorized_change_to_trip"));
                }
                break;
            case SITE:
                if (Objects.nonNull(record.getSiteId()) && !request.getSiteIds().contains(record.getSiteId())) {
                    throw new AuthorizedException(bundle.getString("not_authorized_change_to_trip"));
                }
                break;
            case DEPARTMENT:
                if (Objects.nonNull(record.getDepartmentId()) && !request.getDepartmentIds().contains(record.getDepartmentId())) {
                    throw new AuthorizedException(bundle.getString("not_authorized_change_to_trip"));
                }
                break;
            case UNIT:
                if ((Objects.nonNull(record.getDepartmentId()) && !request.getDepartmentIds().contains(record.getDepartmentId()))
                        || (Objects.nonNull(record.getSiteId()) && !request.getSiteIds().contains(record.getSiteId()))) {
                    throw new AuthorizedException(bundle.getString("not_authorized_change_to_trip"));
                }
                break;
            case USER:
                if (Objects.nonNull(record.getUserId()) && !request.getUserIds().contains(record.getUserId())) {
                    throw new AuthorizedException(bundle.getString("not_authorized_change_to_trip"));
                }
                break;
            // Any other level, including ADMINISTRATOR, is refused, so callers invoke this only
            // below ADMINISTRATOR.
            default:
                throw new AuthorizedException(bundle.getString("not_authorized_change_to_trip"));
        }
    }

    /**
     * Constructor injection: Spring supplies all eleven collaborators, each stored in the field of
     * the same name and never reassigned afterwards.
     */
    public TravelsAllService(final ISettingsGsmInfoRepository settingsGsmInfoRepository,
                             final ITravelsAllRepository travelsAllRepository,
                             final ITravelsNoTokenRepository travelsNoTokenRepository,
                             final ReportUtility reportUtility,
                             final TravelsReportUtility travelsReportUtility,
                             final IPermissionsService permissionsService,
                             final ICustomDashboardService customDashboardService,
                             final MailUtility mailUtility,
                             final IExportReportRepository exportReportRepository,
                             final IUserRepository userRepository,
                             final OrgRequestEditorService orgRequestEditorService) {
        this.settingsGsmInfoRepository = settingsGsmInfoRepository;
        this.travelsAllRepository = travelsAllRepository;
        this.travelsNoTokenRepository = travelsNoTokenRepository;
        this.reportUtility = reportUtility;
        this.travelsReportUtility = travelsReportUtility;
        this.permissionsService = permissionsService;
        this.customDashboardService = customDashboardService;
        this.mailUtility = mailUtility;
        this.exportReportRepository = exportReportRepository;
        this.userRepository = userRepository;
        this.orgRequestEditorService = orgRequestEditorService;

    }

}
