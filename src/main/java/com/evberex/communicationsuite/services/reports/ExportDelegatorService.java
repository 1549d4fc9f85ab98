/*
 * Decides how a report export is delivered: built at once as a file, queued for later generation
 * and email, or refused with a localized message. The isExportable methods return true only when
 * the file may be built immediately; every other outcome, including successful mailing or
 * queueing, ends in an exception that carries the user-facing text. getExportResponse and
 * getExecutiveExportResponse build the byte stream through ExportFactory. Requests from the
 * email-sender service skip mailing, limits and queueing and only need non-empty data. Queued work
 * is stored as ReportExport rows, and a per-user, per-page queue check blocks a new export while
 * an earlier one is pending.
 */
package com.evberex.communicationsuite.services.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.controllers.reports.summary.ExecutiveSummaryController;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.AcceptedRequestException;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.ReportExport;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponseNuxt;
import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.factory.ExportFactory;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators are all supplied through the constructor; it holds no
 * per-request state, so every method depends only on its arguments, the ContextManager user and
 * the repositories.
 */
@Service
public class ExportDelegatorService implements LoggerSupport {
    /**
     * Resolves the page id of the incoming HTTP request; that id names the report in queue checks
     * and stored export URLs.
     */
    private MiscService miscService;
    private IUserRepository userRepository;
    private IPermissionsService permissionService;
    private IPropertiesRepository propertiesRepository;
    /**
     * Persists queued and mailed exports and reports whether an export for a user and page is
     * already waiting.
     */
    private IExportReportRepository exportReportRepository;


    /**
     * The Authorization header must start with "service_uuid", and the rest, stripped of
     * surrounding whitespace, must equal the fixed identifier. For example, "service_uuid   X" is
     * compared as "X". A true result lets the calling export method skip recipient mailing, limit
     * checks and queueing.
     */
    public boolean isEmailSender(final HttpServletRequest request) {
        final var authorizationHeaderValue = request.getHeader("Authorization");

        return Objects.nonNull(authorizationHeaderValue) && !StringUtils.isBlank(authorizationHeaderValue) && StringUtils.startsWith(authorizationHeaderValue, "service_uuid") && authorizationHeaderValue.substring("service_uuid".length()).strip().equals("<EMAIL_SENDER_SERVICE_UUID>");
    }

    /**
     * Needs a positive total, a requested page that starts before that total, and at least one
     * returned row. Example: total 120 with perPage 50 passes for page 3 (120 > 100) but fails for
     * page 4 (120 > 150 is false).
     */
    private boolean isDataExportable(final BaseReportRequest request, final GridResponse<ReportModel> response) {
        return Objects.nonNull(response.getMeta().getTotal()) && response.getMeta().getTotal() > 0 &&
                response.getMeta().getTotal() > (long) (request.getPage() - 1) * request.getPerPage() &&
                !CollectionUtils.isEmpty(response.getData());
    }

    /**
     * Runs only when the export definition lists recipients, and the caller needs read permission
     * at USER level or above on "report.scheduled". Each listed recipient either is mailed,
     * counted as failed, or raises an error, so a non-empty list always ends in one of the three
     * exceptions here. Success is therefore signalled through AcceptedRequestException, and the
     * caller continues only when no recipients were given.
     */
    private void instantMailResolver(final BaseReportRequest request, final ExportResponse exportResponse, final String pageId, final User user) throws BadRequestException {
        final var resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Objects.nonNull(request.getExportDefinition()) && !CollectionUtils.isEmpty(request.getExportDefinition().getUsersToSend())) {
            final var userPermission = permissionService.userPermissionByUserIdAndPageId(user.getUserId(), "report.scheduled");
            if (Objects.isNull(userPermission) || userPermission.getRead() < PermissionTypeEnums.USER.getValue()) {
                throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
            }
            // Index 0 holds the recipients who were queued and index 1 those who had no usable
            // email address.
            List<List<Integer>> result = addReportExport(request, exportResponse, user, pageId);
            final var success2sendUsers = result.get(0);
            final var failed2sendUsers = result.get(1);
            // Mixed outcomes are still reported as accepted, with both counts in the message.
            if (!CollectionUtils.isEmpty(failed2sendUsers) && !CollectionUtils.isEmpty(success2sendUsers)) {
                throw new AcceptedRequestException(MessageFormat.format(resourceBundle.getString("Sent_to_x_users_failed_to_send_to_x_users"), success2sendUsers.size(), failed2sendUsers.size()));
            } else if (!CollectionUtils.isEmpty(success2sendUsers)) {
                throw new AcceptedRequestException(MessageFormat.format(resourceBundle.getString("Sent_to_x_users"), success2sendUsers.size()));
            } else if (!CollectionUtils.isEmpty(failed2sendUsers)) {
                throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Failed_to_send_to_x_users"), failed2sendUsers.size()));
            }
        }
    }

    /**
     * Inserts one mailed export per listed recipient and splits the ids into success and failure
     * lists. An unknown recipient id stops the loop with an "Invalid_user" error in the sender's
     * locale, while a missing or blank email address only marks that id as failed.
     */
    private List<List<Integer>> addReportExport(final BaseReportRequest request, final ExportResponse exportResponse, final User user, final String pageId) throws BadRequestException {
     
        final List<Integer> failedUsersList = new ArrayList<>();
        final List<Integer> successUsersList = new ArrayList<>();
        List<List<Integer>> resultList = new ArrayList<>();

        final ResourceBundle bundleUser = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        for (final var userId : request.getExportDefinition().getUsersToSend()) {
            final var receiver = userRepository.getUserInfoById(userId.toString());
            if (Objects.isNull(receiver)) {
                throw new BadRequestException(bundleUser.getString("Invalid_user"));
            }

            // Default subjects are resolved in the receiver's locale, so each recipient can get a
            // differently worded subject.
            final var bundle = ResourceBundle.getBundle("messages", new Locale(receiver.getLocale()));

            final var email = receiver.getMail();
            if (Objects.nonNull(email) && !"".equals(email.trim())) {

                // Query and subject are rebuilt for every recipient because
                // adjustExportParametersFactory appends to both; reusing them would pile up
                // repeated visibility parameters.
                var queryParams = new StringBuilder(request.getRequestQuery());
                var requestSubject = new StringBuilder();
                var requestContent = "";

                if (Objects.nonNull(request.getExportDefinition()) && !StringUtils.isEmpty(request.getExportDefinition().getSubject())) {
                    requestSubject.append(request.getExportDefinition().getSubject());
                }

                // A body equal to the literal text "null" is treated the same as an empty body.
                if (Objects.nonNull(request.getExportDefinition()) && !StringUtils.isEmpty(request.getExportDefinition().getBody()) && !request.getExportDefinition().getBody().equals("null")) {
                    requestContent = request.getExportDefinition().getBody();
                }

                adjustExportParametersFactory(exportResponse, requestSubject, bundle, queryParams);

                final ReportExport reportExport = ReportExport.builder()
                                .exportUserId(userId.longValue())
                                .url(Objects.nonNull(ContextManager.get().getRequestVersion()) ? "n/" + pageId.replace(".", "/") : pageId.replace(".", "/"))
                                .parameters(queryParams.toString())
                                .reportType(request.getExportDefinition().getExportTypeValue())
                                .application(ContextManager.get().getLoginType())
                                .build();

                exportReportRepository.insert(reportExport, requestSubject.toString(), requestContent, receiver, user.getName());
                successUsersList.add(userId);
            } else {
                failedUsersList.add(userId);
            }
        }
        resultList.add(successUsersList);
        resultList.add(failedUsersList);
        return resultList;
    }

    /**
     * Chooses the subject and parameter rules by the runtime type of the response. Grid reports
     * also add column visibility to the query. Chart reports may replace the subject with a
     * favourite name. Executive summaries fall back to their report title only when no subject was
     * given.
     */
    private void adjustExportParametersFactory(final ExportResponse exportResponse, final StringBuilder requestSubject, final ResourceBundle bundle, final StringBuilder queryParams) {
        if (exportResponse instanceof GridResponse) {
            adjustExportParameters((GridResponse<ReportModel>) exportResponse, requestSubject, queryParams);
        } else if (exportResponse instanceof ChartReportResponse) {
            adjustExportParameters((ChartReportResponse) exportResponse, requestSubject, bundle);
        } else if (exportResponse instanceof ExecutiveSummaryResponse executiveSummaryResponse) {
            requestSubject.append(StringUtils.isEmpty(requestSubject) && !StringUtils.isEmpty(executiveSummaryResponse.getReportTitle()) ? executiveSummaryResponse.getReportTitle() : "");
        }
    }

    /**
     * A favourite report name always replaces any user subject. Otherwise an empty subject falls
     * back to the outgoing-call wording when direction is 1, and to the incoming-call wording for
     * any other direction.
     */
    private void adjustExportParameters(final ChartReportResponse chartReportResponse, final StringBuilder requestSubject, final ResourceBundle bundle) {
        if (Objects.nonNull(chartReportResponse.getFavReportName())) {
            requestSubject.delete(0, requestSubject.length());
            requestSubject.append(chartReportResponse.getFavReportName());
        } else if (chartReportResponse.getDirection() == 1) {
            requestSubject.append(!StringUtils.isEmpty(requestSubject) ? "" : bundle.getString("Outgoing_call_analysis"));
        } else {
            requestSubject.append(!StringUtils.isEmpty(requestSubject) ? "" : bundle.getString("Incoming_call_analysis"));
        }
    }

    /**
     * Records each attribute's value and visible flag so the emailed export can restore the same
     * columns. The result looks like &visibility=[{"value":"duration","visible":1}], and the
     * LinkedHashMap keeps "value" before "visible".
     */
    private void adjustExportParameters(final GridResponse<ReportModel> gridResponse, final StringBuilder requestSubject, final StringBuilder queryParams) {
        List<LinkedHashMap<String, Object>> visibility = gridResponse.getMeta().getReportMetaDataEntity().getAttributes().stream().map(attribute -> {
            final var map = new LinkedHashMap<String,Object>();
            map.put("value",attribute.getValue());
            map.put("visible",attribute.getVisible());
            return map;
        }).toList();

        final var objectMapper = new ObjectMapper();
        try {
            queryParams.append("&visibility=").append(objectMapper.writeValueAsString(visibility));
        } catch (JsonProcessingException e) {
            getLogger().debug("Error while parsing visibility.");
        }

        // The grid's meta name becomes the subject only when the user supplied none.
        requestSubject.append(StringUtils.isEmpty(requestSubject) && !StringUtils.isEmpty(gridResponse.getMeta().getName()) ? gridResponse.getMeta().getName() : "");
    }

    /**
     * Checks run in a fixed order: the email-sender shortcut, then recipient mailing, which always
     * throws when recipients are listed, then the export limit. Over the limit, the export is
     * queued for the requesting user and a PayloadTooLargeException tells them which address will
     * receive it, with a separate wording for pdf. A user without an email address gets the limit
     * message instead.
     */
    public boolean isExportable(final BaseReportRequest request, final GridResponse<ReportModel> response, final HttpServletRequest httpServletRequest) throws BadRequestException, PayloadTooLargeException {
        
        final var user = ContextManager.get().getUser();
        final var resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Read before the branches because it is also needed for the final limit message.
        final var exportLimit = getExportLimit();

        final var pageId = miscService.getPageId(httpServletRequest);

        if (isEmailSender(httpServletRequest)) {
            if (isDataExportable(request, response)) return true;
            else throw new BadRequestException(resourceBundle.getString("Export_Empty"));
        }

        instantMailResolver(request, response, pageId, user);

        if (isUnderLimit(response)) {
            if (isDataExportable(request, response)) return true;
            else throw new BadRequestException(resourceBundle.getString("Export_Empty"));
        }

        // The grid overload of addReportExport returns the queued address, or null when the user
        // has no usable email.
        final var email = addReportExport(request, response, user, pageId);
        if (Objects.nonNull(email)) {
            if ("pdf".equals(request.getExportDefinition().getExportType())) {
                throw new PayloadTooLargeException(MessageFormat.format(resourceBundle.getString("Processing_pdf_Message"), email));
            }
            throw new PayloadTooLargeException(MessageFormat.format(resourceBundle.getString("Processing_Message"), email));
        } else
            throw new BadRequestException(MessageFormat.format(resourceBundle.getString("ExportLimit_Message"), exportLimit));

    }


    /**
     * Chart variant with no size limit or queueing: after the sender shortcut and recipient
     * mailing, only the first pie chart's table data decides whether the export is empty.
     */
    public boolean isExportable(final CallListReportNuxtRequest request, final ChartReportResponse response, final HttpServletRequest httpServletRequest) throws BadRequestException {
        final var user = ContextManager.get().getUser();
        final var resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final var pageId = miscService.getPageId(httpServletRequest);

        if (isEmailSender(httpServletRequest)){
            if(response.getPieChartReports().get(0).getTableData() == null || response.getPieChartReports().get(0).getTableData().isEmpty()){
                throw new BadRequestException(resourceBundle.getString("Export_Empty"));
            }else return true;
        };

        instantMailResolver(request, response, pageId, user);

        if(response.getPieChartReports().get(0).getTableData() == null || response.getPieChartReports().get(0).getTableData().isEmpty()){
            throw new BadRequestException(resourceBundle.getString("Export_Empty"));
        }else{
            return true;
        }
    }

    /**
     * The stored "ExportLimit" property is raised to at least 5000; a value of 2000 gives 5000 and
     * 8000 stays 8000. A non-numeric value makes parseInt throw NumberFormatException.
     */
    private Integer getExportLimit() {
        final var exportLimit = Integer.parseInt(propertiesRepository.findByKey("ExportLimit").getValue());
        return Math.max(exportLimit, 5000);
    }

    private boolean isUnderLimit(final GridResponse<ReportModel> response) {
        // A missing meta or total counts as over the limit, which sends the request to the
        // queueing path.
        return Objects.nonNull(response.getMeta()) && Objects.nonNull(response.getMeta().getTotal()) && response.getMeta().getTotal() <= getExportLimit();
    }

    /**
     * Queues one export for the requesting user, first refusing if an export for the same user and
     * slash-form page id is still pending. The subject is the grid's meta name or empty. The
     * stored parameters are the raw request query, without the visibility JSON that mailed exports
     * add.
     */
    private String addReportExport(final BaseReportRequest request, final GridResponse<ReportModel> response, final User user, final String pageId) throws BadRequestException {
        throwExcWhenAlreadyQueuedExportIsPresent(user, pageId.replace(".", "/"));
        final var email = userRepository.getUserEmail(user.getUserId());

        if (Objects.nonNull(email) && !"".equals(email.trim())) {
            final var subject = Objects.nonNull(response.getMeta()) && Objects.nonNull(response.getMeta().getName()) ? response.getMeta().getName() : "";

            final var reportExport = ReportExport.builder()
                            .exportUserId(user.getUserId().longValue())
                            .url(Objects.nonNull(ContextManager.get().getRequestVersion()) ? "n/" + pageId.replace(".", "/") : pageId.replace(".", "/"))
                            .parameters(request.getRequestQuery())
                            .reportType(request.getExportDefinition().getExportTypeValue())
                            .application(ContextManager.get().getLoginType())
                            .build();

            exportReportRepository.insert(reportExport, subject);
            return email;
        }
        return null;
    }

    /**
     * Visibility and name overrides are applied to the response before counting headers, so the
     * exporter is sized for the columns that will actually be written.
     */
    public ByteArrayOutputStream getExportResponse(final BaseReportRequest request, final GridResponse<ReportModel> response, final ResourceBundle resourceBundle, final Class<?> clazz) {
        adjustResponseFields(request, response);

        try {
            final var headerSize = getVisibleHeaderSize(response);
            // The visible header count is narrowed from long to int for the exporter factory.
            return ExportFactory.getExporter(request.getExportDefinition().getExportType(), clazz, (int) headerSize).export(response, resourceBundle);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    public ByteArrayOutputStream getExportResponse(final BaseReportRequest request, final ChartReportResponse response, final ResourceBundle resourceBundle, final Class<?> clazz) {

        try {
            // The header count comes from the first pie chart's table headers only.
            return ExportFactory.getExporter(request.getExportDefinition().getExportType(), clazz, response.getPieChartReports().get(0).getTableHeaders().size()).export(response, resourceBundle);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * Sender-service requests export directly unless the summary reports no data. Other requests
     * are queued when details are requested or the row count exceeds the limit. Queueing then
     * throws a processing message naming the address, or, without an address, the limit message
     * when over the limit and "File_too_big" when only details caused it. Otherwise the file is
     * built directly, sized by the row count.
     */
    public ByteArrayOutputStream getExecutiveExportResponse(String id, String exportType, HttpServletRequest httpRequest, final ExecutiveSummaryResponseNuxt summaryResponse) throws BadRequestException, IOException {
        final var user = ContextManager.get().getUser();
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final var isEmailSender = isEmailSender(httpRequest);
        if (isEmailSender) {
            if (summaryResponse.getIsDataEmpty()) {
                throw new BadRequestException(bundle.getString("Export_Empty"));
            } else {
                return ExportFactory.getExporter(exportType, ExecutiveSummaryController.class, summaryResponse.getData().size()).export(summaryResponse, bundle);
            }
        }


        final var exportLimit = getExportLimit();
        // A null showDetails is treated as false.
        final boolean showDetails = Objects.nonNull(summaryResponse.getShowDetails()) && summaryResponse.getShowDetails();
        if (showDetails || summaryResponse.getData().size() > exportLimit) {
            throwExcWhenAlreadyQueuedExportIsPresent(user, "report/executive");
            final var email = userRepository.getUserEmail(user.getUserId());
            if (Objects.nonNull(email) && !"".equals(email.trim())) {
                final var subject = Objects.nonNull(summaryResponse.getReportTitle()) ? summaryResponse.getReportTitle() : "";
                final var reportExport = ReportExport.builder()
                                .exportUserId(user.getUserId().longValue())
                                .url("report/executive")
                                .parameters("id=" + id)
                                .reportType(showDetails ? 4 : 2)
                                .application(ContextManager.get().getLoginType())
                                .build();

                exportReportRepository.insert(reportExport, subject);
                // The export type is trimmed before this comparison, so " pdf" still selects the
                // pdf wording.
                if ("pdf".equals(exportType.trim()))
                    throw new BadRequestException(MessageFormat.format(bundle.getString("Processing_pdf_Message"), email));
                throw new BadRequestException(MessageFormat.format(bundle.getString("Processing_Message"), email));
            } else {
                if (summaryResponse.getData().size() > exportLimit)
                    throw new BadRequestException(MessageFormat.format(bundle.getString("ExportLimit_Message"), exportLimit));
                else
                    throw new BadRequestException(bundle.getString("File_too_big"));
            }

        } else
            return ExportFactory.getExporter(exportType, ExecutiveSummaryController.class, summaryResponse.getData().size()).export(summaryResponse, bundle);

    }

    /**
     * Overwrites the response metadata with the export definition's visibility, name and
     * description overrides. Nothing changes when no export definition is present, and empty name
     * or description overrides leave the existing values in place.
     */
    private void adjustResponseFields(final BaseReportRequest request, final GridResponse<ReportModel> response) {
        if(Objects.nonNull(request.getExportDefinition())) {

            if(!CollectionUtils.isEmpty(request.getExportDefinition().getFVisibility())) {
                // If any entry carries a "value" key, attributes are matched by value, and the
                // first matching entry sets an attribute's visible flag. Attributes with no match
                // keep their current flag.
                if (request.getExportDefinition().getFVisibility().stream().anyMatch(visibilityItem -> visibilityItem.containsKey("value"))) {
                    response.getMeta().getReportMetaDataEntity().getAttributes().forEach(attribute -> {
                        request.getExportDefinition().getFVisibility().stream()
                                .filter(visibilityItem -> visibilityItem.get("value").equals(attribute.getValue()))
                                .findFirst()
                                .ifPresent(visibilityItem -> attribute.setVisible((Integer) visibilityItem.get("visible")));
                    });
                } else {
                    // Without value keys, visibility entries are matched to attributes by position
                    for (int i = 0; i < request.getExportDefinition().getFVisibility().size(); i++) {
                        final var visibility = request.getExportDefinition().getFVisibility().get(i);
                        response.getMeta().getReportMetaDataEntity().getAttributes().get(i).setVisible((Integer) visibility.get("visible"));
                    }
                }
            }
            if (!StringUtils.isEmpty(request.getExportDefinition().getFName())) {
                response.getMeta().setName(request.getExportDefinition().getFName());
            }
            if (!StringUtils.isEmpty(request.getExportDefinition().getFDescription())) {
                response.getMeta().setFDescription(request.getExportDefinition().getFDescription());
            }
        }
    }

    /**
     * Counts attributes whose visible flag is not 0, 3 or 4 and which carry no excludeVisibility.
     * Example: flags 1, 0, 2, 3 with no exclusions give 2.
     */
    public long getVisibleHeaderSize(final GridResponse<ReportModel> response) {
        return response
                .getMeta()
                .getReportMetaDataEntity()
                .getAttributes()
                .stream()
                .filter(attribute -> {
                    final var visibility = attribute.getVisible();
                    return visibility != 0 && visibility != 3 && visibility != 4 && Objects.isNull(attribute.getExcludeVisibility());
                }).count();
    }

    /**
     * Maps the export type to its MIME type; any unrecognized type yields an empty string.
     */
    public String getContentType(final String type) {

        switch (type) {
            case "excel":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "csv":
                return "text/csv";
            case "pdf":
                return "application/pdf";
        }
        return "";
    }

    /**
     * Example: ("calls", "excel") gives "attachment; filename=calls.xlsx", while an unknown type
     * leaves a trailing dot, as in "calls.".
     */
    public String getContentDisposition(final String fileName, final String type) {
        return "attachment; filename=" + fileName + "." + extensionDelegator(type);
    }

    public String extensionDelegator(final String type) {
        switch (type) {
            case "excel":
                return "xlsx";
            case "csv":
                return "csv";
            case "pdf":
                return "pdf";
        }
        return "";
    }

    /**
     * The repository returns an empty map when nothing is queued for this user and page. A null
     * STATUS gives the "already queued" message, STATUS 1 or 2 gives the "being generated"
     * message, and any other status lets the export proceed.
     */
    private void throwExcWhenAlreadyQueuedExportIsPresent(final User user, final String pageId) throws BadRequestException {
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final var queue = exportReportRepository.alreadyQueuedEmail(user.getUserId(), pageId);
        if (!queue.isEmpty()) {
            final var status =  queue.get("STATUS");
            // The queue time is formatted before the status is checked, so an unparsable QUEUTIME
            // fails even when the status would allow the export.
            final var queueTime = String.valueOf(queue.get("QUEUTIME"));
            final String resolvedDateTime = resolveDateTimeForExceptionMessage(queueTime, bundle);
            if (Objects.isNull(status))
                throw new BadRequestException(MessageFormat.format(bundle.getString("export_already_queued"), resolvedDateTime));
            else if (status.toString().equals("1") || status.toString().equals("2"))
                throw new BadRequestException(MessageFormat.format(bundle.getString("export_is_being_generated"), resolvedDateTime));
        }
    }

    /**
     * Milliseconds are removed so the value fits the yyyy-MM-dd HH:mm:ss pattern. Hour and minute
     * are zero-padded to two digits, so 9:05 becomes "09:05".
     */
    private String resolveDateTimeForExceptionMessage(final String dateTime, final ResourceBundle bundle) {
        final var pattern = "yyyy-MM-dd HH:mm:ss";
        final var formatter = DateTimeFormatter.ofPattern(pattern);
        final var currentDateTime = LocalDateTime.now();
        final var lastExportDateTime = LocalDateTime.parse(ReportHelper.removeMillis(dateTime), formatter);
        final String hour = String.valueOf(lastExportDateTime.getHour()).length() < 2 ? "0".concat(String.valueOf(lastExportDateTime.getHour())) : String.valueOf(lastExportDateTime.getHour());
        final String minute = String.valueOf(lastExportDateTime.getMinute()).length() < 2 ? "0".concat(String.valueOf(lastExportDateTime.getMinute())) : String.valueOf(lastExportDateTime.getMinute());
        // Only the day of the month is compared with the current date; any other day gets the
        // localized "Yesterday" prefix, as in "Yesterday 09:05".
        if (currentDateTime.getDayOfMonth() == lastExportDateTime.getDayOfMonth())
            return hour + ":" + minute;
        else return bundle.getString("Yesterday") + " " + hour + ":" + minute;
    }


    /**
     * Constructor injection of all five collaborators; none is checked for null here.
     */
    public ExportDelegatorService(
            final MiscService miscService,
            final IUserRepository userRepository,
            final IPermissionsService permissionService,
            final IPropertiesRepository propertiesRepository,
            final IExportReportRepository exportReportRepository
    ) {
        this.miscService = miscService;
        this.userRepository = userRepository;
        this.permissionService = permissionService;
        this.propertiesRepository = propertiesRepository;
        this.exportReportRepository = exportReportRepository;
    }
}
