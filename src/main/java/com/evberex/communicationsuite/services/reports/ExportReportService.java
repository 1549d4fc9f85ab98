/*
 * Decides whether a report export is built at once, mailed to chosen users, or queued as a
 * background export, and builds export files through ExportFactory. A typical call first passes
 * the request form through isFromUI, then instantMailResolver, then a size check against the
 * export limit. Outcomes other than returning a file are reported by throwing:
 * AcceptedRequestException or BadRequestException carry localized text saying an export was
 * mailed, queued or refused. Queued and mailed exports are rows written through
 * IExportReportRepository, keyed by the user and a slash-separated page path. Before any row is
 * written, throwExcWhenAlreadyQueuedExportIsPresent checks that key so one user cannot queue the
 * same page twice.
 */
package com.evberex.communicationsuite.services.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evberex.communicationsuite.controllers.reports.summary.ExecutiveSummaryController;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.AcceptedRequestException;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ReportExport;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.factory.ExportFactory;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.CallTransferMapper;
import com.evberex.communicationsuite.utilities.mapper.DeviceListRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.PbxReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ExportReportService implements IExportReportService {


    /**
     * Collaborators set once by the constructor and never reassigned: user lookups, permission
     * checks, the ExportLimit property, favourite query parsing, export queue rows and favourite
     * reports.
     */
    private IUserRepository userRepository;
    private IPermissionsService permissionService;
    private IPropertiesRepository propertiesRepository;
    private OrgRequestEditorService reportHelperService;
    private IExportReportRepository exportReportRepository;
    private IFavouriteReportService favouriteReportService;

    /**
     * Call-list variant. Returns false when the paged window has nothing left to export, and
     * throws when the export is mailed, queued or refused.
     */
    @Override
    public boolean isExportable(String exportType, MultiValueMap<String, String> form, ReportResponse reportResponse, CallListReportRequest request, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        // Messages use the current user's locale, so a queued-export notice reads in the
        // requester's language.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The effective limit is never below 5000; see getExportLimit.
        Integer exportLimit = getExportLimit();
        // Only full exports with no start/length paging are checked against the limit; paged
        // requests go straight to the data check.
        if (isFromUI(form)) {
            // If the form names recipients in user2send[], this call always ends in an exception,
            // so nothing below runs for a mailed export.
            instantMailResolver(reportResponse, resourceBundle, form, pageId, user, false);
            // A null export total size counts as over the limit, so an unknown-size export is
            // queued rather than built.
            if (!isUnderLimit(reportResponse)) {
                // Queues the export for the requester; the returned address goes into the message,
                // and null means the user has no usable email.
                String email = addReportExport(reportResponse, form, user, pageId);
                if (Objects.nonNull(email)) {
                    // A queued export still leaves by exception, so the caller gets the notice
                    // instead of a file; pdf and other types only differ in message key.
                    if ("pdf".equals(exportType.trim()))
                        throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Processing_pdf_Message"), email));
                    throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Processing_Message"), email));
                } else {
                    // With no email to deliver a queued file, the over-limit export is refused and
                    // the message shows the effective limit.
                    throw new BadRequestException(MessageFormat.format(resourceBundle.getString("ExportLimit_Message"), exportLimit));
                }
            }
            // Both branches share this final check, so a UI export under the limit and a paged
            // export are judged alike.
            return isDataExportable(request, reportResponse);
        }
        return isDataExportable(request, reportResponse);
    }


    /**
     * Same flow as the call-list variant, applied to personnel-list requests; only the
     * isDataExportable overload differs.
     */
    @Override
    public boolean isExportable(String exportType, MultiValueMap<String, String> form, ReportResponse reportResponse, PersonnelListReportRequest request, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Integer exportLimit = getExportLimit();
        if (isFromUI(form)) {
            instantMailResolver(reportResponse, resourceBundle, form, pageId, user, false);
            if (!isUnderLimit(reportResponse)) {
                String email = addReportExport(reportResponse, form, user, pageId);
                if (Objects.nonNull(email)) {
                    if ("pdf".equals(exportType.trim()))
                        throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Processing_pdf_Message"), email));
                    throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Processing_Message"), email));
                } else {
                    throw new BadRequestException(MessageFormat.format(resourceBundle.getString("ExportLimit_Message"), exportLimit));
                }
            }
            return isDataExportable(request, reportResponse);
        }
        return isDataExportable(request, reportResponse);
    }


    /**
     * Builds the file directly with no limit or queue checks. Any IOException from the exporter is
     * rethrown as GeneralServiceException.
     */
    @Override
    public ByteArrayOutputStream getExportResponse(String exportType, ReportResponse reportResponse, ResourceBundle resourceBundle, MultiValueMap<String, String> form, Class<?> clazz) {
        // Must run before the header count, because a visibility_service override in the form
        // changes which columns count as visible.
        adjustResponseFields(reportResponse, form);
        try {
            // Example: five headers with visibility [true,false,true,true,false] give 3 columns
            // for the exporter.
            int headerSize = getVisibleHeaderSize(reportResponse.getHeaders(), reportResponse.getVisibility());
            return (ExportFactory.getExporter(exportType, clazz, headerSize)).export(reportResponse, resourceBundle);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * Routes by response type. Tables get limit and queue checks, charts only get the mail check,
     * and any other type yields an empty stream.
     */
    @Override
    public ByteArrayOutputStream getQueueableExportResponse(String exportType, ExportResponse exportResponse, ResourceBundle resourceBundle, MultiValueMap<String, String> form, String pageId, Class<?> clazz) throws BadRequestException {
        User user = ContextManager.get().getUser();
        Integer exportLimit = getExportLimit();
        // Tables are handled by getReportResponseOutputStream, which may queue the export instead
        // of returning a file.
        if (exportResponse instanceof ReportResponse) {
            return getReportResponseOutputStream(exportType, (ReportResponse) exportResponse, resourceBundle, form, pageId, clazz, user, exportLimit);
        } else if (exportResponse instanceof ChartReportResponse) {
            try {
                if (isFromUI(form)) {
                    instantMailResolver(exportResponse, resourceBundle, form, pageId, user, false);
                }
                // The column count comes from the first pie chart's table headers, so the chart
                // response must hold at least one pie chart.
                return ExportFactory.getExporter(exportType, clazz, ((ChartReportResponse) exportResponse).getPieChartReports().get(0).getTableHeaders().size())
                        .export(exportResponse, resourceBundle);
            } catch (IOException e) {
                e.printStackTrace();
                throw new GeneralServiceException(e.getMessage());
            }
        }
        // Reached for any other ExportResponse type; the caller gets an empty stream, not an
        // error.
        return new ByteArrayOutputStream();
    }

    /**
     * Unlike isExportable, this limit test uses the number of rows actually loaded, not
     * getExportTotalSize. Example: limit 5000 with 5001 rows queues the export, while exactly 5000
     * rows are exported at once.
     */
    private ByteArrayOutputStream getReportResponseOutputStream(String exportType, ReportResponse reportResponse, ResourceBundle resourceBundle, MultiValueMap<String, String> form, String pageId, Class<?> clazz, User user, Integer exportLimit) throws BadRequestException {
        if (isFromUI(form)) {
            instantMailResolver(reportResponse, resourceBundle, form, pageId, user, false);
            // Strictly greater, so a response with exactly exportLimit rows is still built
            // immediately.
            if (reportResponse.getData().size() > exportLimit) {
                String email = addReportExport(reportResponse, form, user, pageId);
                if (Objects.nonNull(email)) {
                    if ("pdf".equals(exportType.trim())) {
                        throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Processing_pdf_Message"), email));
                    }
                    throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Processing_Message"), email));
                } else {
                    throw new BadRequestException(MessageFormat.format(resourceBundle.getString("ExportLimit_Message"), exportLimit));
                }

            }
            return getExportResponse(exportType, reportResponse, resourceBundle, form, clazz);
        } else {
            return getExportResponse(exportType, reportResponse, resourceBundle, form, clazz);
        }
    }

    /**
     * Handles "send to users" requests. When user2send[] holds a first value, it checks the
     * scheduled-report permission, queues one row per recipient, and always ends by throwing a
     * result exception. With no recipients it returns quietly.
     */
    private void instantMailResolver(ExportResponse exportResponse, ResourceBundle resourceBundle, MultiValueMap<String, String> form, String pageId, User user, boolean showDetails) throws BadRequestException {
        // Only the first entry is tested for emptiness; later entries are parsed as they are, and
        // a non-numeric id throws NumberFormatException.
        if (Objects.nonNull(form) && Objects.nonNull(form.get("user2send[]")) && !StringUtils.isEmpty(form.get("user2send[]").get(0))) {
            // Sending to others is governed by the fixed page "report.scheduled", not the page
            // being exported, and read rights below USER level are refused.
            Permission userPermission = permissionService.userPermissionByUserIdAndPageId(user.getUserId(), "report.scheduled");
            if (Objects.isNull(userPermission) || userPermission.getRead() < PermissionTypeEnums.USER.getValue()) {
                throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
            }
            List<Integer> userIdList = new ArrayList<>();
            // Each recipient id is parsed in form order; duplicates are kept, so one user can be
            // queued twice.
            for (int i = 0; i < form.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(form.get("user2send[]").get(i)));
            }
            // Index 0 holds ids that were queued, index 1 holds ids skipped because the user has
            // no email.
            List<List<Integer>> result = addReportExport(exportResponse, form, user, userIdList, pageId, showDetails);
            List<Integer> success2sendUsers = result.get(0);
            List<Integer> failed2sendUsers = result.get(1);
            // Every id lands in one of the two lists, so a non-empty recipient list always reaches
            // one of these throws. Partial and full success are reported as accepted; only total
            // failure is a bad request.
            if (!CollectionUtils.isEmpty(failed2sendUsers) && !CollectionUtils.isEmpty(success2sendUsers)) {
                throw new AcceptedRequestException(MessageFormat.format(resourceBundle.getString("Sent_to_x_users_failed_to_send_to_x_users"), success2sendUsers.size(), failed2sendUsers.size()));
            }
            else if (!CollectionUtils.isEmpty(success2sendUsers)) {
                throw new AcceptedRequestException(MessageFormat.format(resourceBundle.getString("Sent_to_x_users"), success2sendUsers.size()));
            } else if (!CollectionUtils.isEmpty(failed2sendUsers)) {
                throw new BadRequestException(MessageFormat.format(resourceBundle.getString("Failed_to_send_to_x_users"), failed2sendUsers.size())); }
        }
    }

    /**
     * Executive summary export. A service caller with the matching token gets the file with no
     * checks. Other callers go through the mail check and then either build the file or queue it.
     */
    public ByteArrayOutputStream getExecutiveExportResponse(String id, String exportType, ExecutiveSummaryResponse summaryResponse, MultiValueMap<String, String> form) throws BadRequestException, IOException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        int exportLimit = getExportLimit();
        HttpServletRequest request = getHttpRequestObject();
        // The Authorization header is read from the current servlet request; service callers send
        // "service_uuid" followed by a token.
        String authorizationHeader = request.getHeader("Authorization");
        // For a header "service_uuid X", the prefix is cut off and the rest trimmed, leaving "X".
        if (!StringUtils.isBlank(authorizationHeader) && StringUtils.startsWith(authorizationHeader, "service_uuid")) {
            String uuid = authorizationHeader.substring("service_uuid".length()).trim();
            if (uuid.equals("SERVICE_UUID_PLACEHOLDER")) {
                // Service calls skip permissions, limits and queue checks, and the column count is
                // the number of data rows.
                return (ExportFactory.getExporter(exportType, ExecutiveSummaryController.class, summaryResponse.getData().size())).export(summaryResponse, bundle);
            }
            // A service-style header with any other token gets an empty file, not an error.
            return new ByteArrayOutputStream();
        }
        // A null showDetails counts as false.
        boolean showDetails = Objects.nonNull(summaryResponse.getShowDetails()) && summaryResponse.getShowDetails();
        // The page id uses dots here; addReportExport turns it into "report/executive/<id>", the
        // same key used for the queue check below.
        instantMailResolver(summaryResponse, bundle, form, "report.executive." + id, user, showDetails);
        // A detailed summary is always queued whatever its size; a plain one is queued only above
        // the limit.
        if (showDetails || summaryResponse.getData().size() > exportLimit) {
            String email = userRepository.getUserEmail(user.getUserId());
            // Runs before the email check, so a duplicate request is refused even for a user
            // without an address.
            throwExcWhenAlreadyQueuedExportIsPresent(user, bundle, "report/executive/" + id);
            if (Objects.nonNull(email) && !"".equals(email.trim())) {
                String subject = Objects.nonNull(summaryResponse.getReportTitle()) ? summaryResponse.getReportTitle() : "";
                // Parameters stay empty because the id inside the url already names the summary;
                // type 4 is used for detailed summaries and 2 otherwise.
                ReportExport reportExport = ReportExport.builder()
                        .exportUserId(user.getUserId().longValue())
                        .url("report/executive/" + id)
                        .parameters("")
                        .reportType(showDetails ? 4 : 2)
                        .application(ContextManager.get().getLoginType())
                        .build();
                exportReportRepository.insert(reportExport, subject);
                if ("pdf".equals(exportType.trim())) {
                    throw new BadRequestException(MessageFormat.format(bundle.getString("Processing_pdf_Message"), email));
                }
                throw new BadRequestException(MessageFormat.format(bundle.getString("Processing_Message"), email));
            } else if (summaryResponse.getData().size() > exportLimit) {
                throw new BadRequestException(MessageFormat.format(bundle.getString("ExportLimit_Message"), exportLimit));
            } else {
                throw new BadRequestException(bundle.getString("File_too_big"));
            }

        }
        // Small, non-detailed summaries are built in the request thread.
        return (ExportFactory.getExporter(exportType, ExecutiveSummaryController.class, summaryResponse.getData().size())).export(summaryResponse, bundle);
    }


    /**
     * Strict variant for callers that cannot queue: over the limit it throws a fixed English
     * message instead of queuing.
     */
    @Override
    public ByteArrayOutputStream getLimitedExportResponse(String exportType, ReportResponse reportResponse, ResourceBundle resourceBundle, Class<?> clazz) throws BadRequestException {
        try {
            // Uses the raw ExportLimit property without the 5000 floor of getExportLimit, so a
            // smaller configured value takes effect here. A non-numeric value throws
            // NumberFormatException.
            Integer exportLimit = Integer.parseInt(propertiesRepository.findByKey("ExportLimit").getValue());
            if (reportResponse.getData().size() > exportLimit) {
                throw new BadRequestException("Export Limit Exceeded");
            } else {
                int headerSize = getVisibleHeaderSize(reportResponse.getHeaders(), reportResponse.getVisibility());
                ByteArrayOutputStream byteArrayOutputStream = (ExportFactory.getExporter(exportType, clazz, headerSize)).export(reportResponse, resourceBundle);
                // Both branches return the same stream, so csv and other types leave identically.
                if ("csv".equalsIgnoreCase(exportType)) {
                    return byteArrayOutputStream;
                }
                return byteArrayOutputStream;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }


    /**
     * True when start or length is missing or has a null first value, meaning an unpaged full
     * export. Example: a form with start=0 and length=50 is treated as paged and returns false.
     */
    @Override
    public boolean isFromUI(MultiValueMap<String, String> mapForm) {
        return Objects.isNull(mapForm.get("start")) || Objects.isNull(mapForm.get("start").get(0)) || Objects.isNull(mapForm.get("length")) || Objects.isNull(mapForm.get("length").get(0));
    }


    /**
     * For each empty header, drops that header and blanks the matching cell in every data row.
     * Rows keep their width, so data cells no longer line up one-to-one with headers after a
     * removal.
     */
    @Override
    public void removePieChartForData(ReportResponse reportResponse) {
        for (int i = 0; i < reportResponse.getHeaders().size(); i++) {
            if (reportResponse.getHeaders().get(i).equals("")) {
                reportResponse.getHeaders().remove(reportResponse.getHeaders().get(i));
                for (int j = 0; j < reportResponse.getData().size(); j++) {
                    reportResponse.getData().get(j).set(i, "");
                }
            }
        }
    }


    /**
     * Example: ("calls", "excel") gives "attachment; filename=calls.xlsx". The file name is
     * inserted without quoting.
     */
    @Override
    public String getContentDisposition(String fileName, String extension) {
        return "attachment; filename=" + fileName + "." + extensionDelegator(extension);
    }

    /**
     * Only "excel" is mapped, and the match is case-sensitive; "csv" or "pdf" pass through
     * unchanged.
     */
    public String extensionDelegator(String extension) {
        if (extension.equals("excel")) {
            return "xlsx";
        } else {
            return extension;
        }
    }


    /**
     * True only if some rowDetail entry is a non-empty List; entries of other types are ignored.
     */
    @Override
    public boolean isRowDetail(ReportResponse reportResponse) {
        if (reportResponse.getRowDetail().isEmpty()) {
            return false;
        } else {
            for (Object detail : reportResponse.getRowDetail()) {
                if (detail instanceof List && !((List) detail).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the request names a favourite report, the saved favourite and the incoming form are
     * parsed together and remapped into a new request that replaces the caller's. Without a
     * favourite id the request is returned as given.
     */
    @Override
    public CallListReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> requestForm, CallListReportRequest request, CallListReportRequestMapper mapper, ResourceBundle bundle) throws BadRequestException {
        if (Objects.nonNull(request.getFavouriteReportId())) {
            // Loads the favourite with false and null as extra arguments; the same call is made by
            // every overload below.
            FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), Boolean.FALSE, null);
            MultiValueMap<String, String> form;
            try {
                // JSON or encoding errors from the saved query are reported as Invalid_Report
                // rather than passed on.
                form = this.reportHelperService.parseFavQueryString(favouriteReport, requestForm);
            } catch (JsonProcessingException | UnsupportedEncodingException e) {
                throw new BadRequestException(bundle.getString("Invalid_Report"));
            }
            // The mapped request replaces the original, so any values the caller set on it are
            // lost.
            request = mapper.map(form);
            // Paging always comes from the incoming form, never from the favourite. An unpaged
            // request gets start 0 and length Integer.MAX_VALUE, so every row is read.
            if (isFromUI(requestForm)) {
                request.setStart(0);
                request.setLength(Integer.MAX_VALUE);
            } else {
                // Paged requests keep the caller's window; non-numeric values throw
                // NumberFormatException.
                request.setStart(Integer.parseInt(requestForm.getFirst("start")));
                request.setLength(Integer.parseInt(requestForm.getFirst("length")));
            }
        }
        return request;
    }

    /**
     * Same favourite merge and paging rules as the call-list overload, applied to call-transfer
     * requests.
     */
    @Override
    public CallTransferReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> requestForm, CallTransferReportRequest request, CallTransferMapper mapper, ResourceBundle bundle) throws BadRequestException {
        if (Objects.nonNull(request.getFavouriteReportId())) {
            FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), false, null);
            MultiValueMap<String, String> form;
            try {
                form = this.reportHelperService.parseFavQueryString(favouriteReport, requestForm);
            } catch (JsonProcessingException | UnsupportedEncodingException e) {
                throw new BadRequestException(bundle.getString("Invalid_Report"));
            }
            request = mapper.map(form);
            if (isFromUI(requestForm)) {
                request.setStart(0);
                request.setLength(Integer.MAX_VALUE);
            } else {
                request.setStart(Integer.parseInt(requestForm.getFirst("start")));
                request.setLength(Integer.parseInt(requestForm.getFirst("length")));
            }
        }
        return request;
    }

    /**
     * Same favourite merge and paging rules, applied to personnel-list requests.
     */
    @Override
    public PersonnelListReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> requestForm, PersonnelListReportRequest request, PersonnelListRequestMapper mapper, ResourceBundle bundle) throws BadRequestException {
        if (Objects.nonNull(request.getFavouriteReportId())) {
            FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), Boolean.FALSE, null);
            MultiValueMap<String, String> form;
            try {
                form = this.reportHelperService.parseFavQueryString(favouriteReport, requestForm);
            } catch (JsonProcessingException | UnsupportedEncodingException e) {
                throw new BadRequestException(bundle.getString("Invalid_Report"));
            }
            request = mapper.map(form);
            if (isFromUI(requestForm)) {
                request.setStart(0);
                request.setLength(Integer.MAX_VALUE);
            } else {
                request.setStart(Integer.parseInt(requestForm.getFirst("start")));
                request.setLength(Integer.parseInt(requestForm.getFirst("length")));
            }
        }
        return request;
    }

    /**
     * Same favourite merge and paging rules, applied to report-log requests.
     */
    @Override
    public ReportLogsReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> requestForm, ReportLogsReportRequest request, ReportLogsRequestMapper mapper, ResourceBundle bundle) throws BadRequestException {
        if (Objects.nonNull(request.getFavouriteReportId())) {
            FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), Boolean.FALSE, null);
            MultiValueMap<String, String> form;
            try {
                form = this.reportHelperService.parseFavQueryString(favouriteReport, requestForm);
            } catch (JsonProcessingException | UnsupportedEncodingException e) {
                throw new BadRequestException(bundle.getString("Invalid_Report"));
            }
            request = mapper.map(form);
            if (isFromUI(requestForm)) {
                request.setStart(0);
                request.setLength(Integer.MAX_VALUE);
            } else {
                request.setStart(Integer.parseInt(requestForm.getFirst("start")));
                request.setLength(Integer.parseInt(requestForm.getFirst("length")));
            }
        }
        return request;
    }

    /**
     * Same favourite merge and paging rules, applied to device-list requests.
     */
    @Override
    public DeviceListReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> requestForm, DeviceListReportRequest request, DeviceListRequestMapper mapper, ResourceBundle bundle) throws BadRequestException {
        if (Objects.nonNull(request.getFavouriteReportId())) {
            FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), Boolean.FALSE, null);
            MultiValueMap<String, String> form;
            try {
                form = this.reportHelperService.parseFavQueryString(favouriteReport, requestForm);
            } catch (JsonProcessingException | UnsupportedEncodingException e) {
                throw new BadRequestException(bundle.getString("Invalid_Report"));
            }
            request = mapper.map(form);
            if (isFromUI(requestForm)) {
                request.setStart(0);
                request.setLength(Integer.MAX_VALUE);
            } else {
                request.setStart(Integer.parseInt(requestForm.getFirst("start")));
                request.setLength(Integer.parseInt(requestForm.getFirst("length")));
            }
        }
        return request;
    }

    /**
     * Same favourite merge and paging rules, applied to PBX requests.
     */
    @Override
    public PbxReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> requestForm, PbxReportRequest request, PbxReportRequestMapper mapper, ResourceBundle bundle) throws BadRequestException {
        if (Objects.nonNull(request.getFavouriteReportId())) {
            FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), Boolean.FALSE, null);
            MultiValueMap<String, String> form;
            try {
                form = this.reportHelperService.parseFavQueryString(favouriteReport, requestForm);
            } catch (JsonProcessingException | UnsupportedEncodingException e) {
                throw new BadRequestException(bundle.getString("Invalid_Report"));
            }
            request = mapper.map(form);
            if (isFromUI(requestForm)) {
                request.setStart(0);
                request.setLength(Integer.MAX_VALUE);
            } else {
                request.setStart(Integer.parseInt(requestForm.getFirst("start")));
                request.setLength(Integer.parseInt(requestForm.getFirst("length")));
            }
        }
        return request;
    }

    /**
     * The standard MIME type for xlsx files, matching the "xlsx" extension from
     * extensionDelegator.
     */
    @Override
    public String getExcelContentType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    /**
     * Applies per-request overrides from the form to the response: column visibility, title and
     * favourite description. The response object is changed in place.
     */
    private void adjustResponseFields(ReportResponse reportResponse, MultiValueMap<String, String> form) {
        if (Objects.nonNull(form.get("visibility_service")) && Objects.nonNull(form.get("visibility_service").get(0))) {
            // Example: "[true,false,true]" becomes [TRUE, FALSE, TRUE]. Parts are not trimmed, so
            // text BooleanUtils does not recognise, such as " false", becomes null.
            String[] visible = Objects.requireNonNull(form.getFirst("visibility_service")).replace("[", "").replace("]", "").split(",");
            // Reports whose id contains "favourite-sent" keep their own visibility, except
            // "favourite-sent-list-all", which the next check lets through.
            if (!reportResponse.getReportId().contains("favourite-sent"))
                reportResponse.setVisibility(new ArrayList<>(Arrays.stream(visible).map(BooleanUtils::toBooleanObject).collect(Collectors.toList())));
            if (reportResponse.getReportId().contains("favourite-sent-list-all"))
                reportResponse.setVisibility(new ArrayList<>(Arrays.stream(visible).map(BooleanUtils::toBooleanObject).collect(Collectors.toList())));
        }
        // Title and description overrides replace the stored values only when the form provides a
        // non-null first entry.
        if (Objects.nonNull(form.get("report_title_override")) && Objects.nonNull(form.get("report_title_override").get(0))) {
            reportResponse.setReportTitle(form.getFirst("report_title_override"));
        }
        if (Objects.nonNull(form.get("fav_report_description")) && Objects.nonNull(form.get("fav_report_description").get(0))) {
            reportResponse.setFavouriteReportDesc(form.getFirst("fav_report_description"));
        }
    }

    /**
     * Example: a property of 1000 gives 5000, and 20000 gives 20000. A missing or non-numeric
     * property fails with an exception instead of a default.
     */
    private Integer getExportLimit() {
        int exportLimit = Integer.parseInt(propertiesRepository.findByKey("ExportLimit").getValue());
        return Math.max(exportLimit, 5000);
    }

    /**
     * Example: limit 5000 and total 5000 is under; 5001 or a null total is not.
     */
    private boolean isUnderLimit(ReportResponse reportResponse) {
        int exportLimit = getExportLimit();
        return Objects.nonNull(reportResponse.getExportTotalSize()) && reportResponse.getExportTotalSize() <= exportLimit;
    }

    /**
     * Example: total 120 with start 100 is exportable, while start 120 or a total of 0 is not.
     */
    private boolean isDataExportable(CallListReportRequest request, ReportResponse reportResponse) {
        return Objects.nonNull(reportResponse.getExportTotalSize()) && reportResponse.getExportTotalSize() > 0 && reportResponse.getExportTotalSize() > request.getStart();
    }

    private boolean isDataExportable(PersonnelListReportRequest request, ReportResponse reportResponse) {
        return Objects.nonNull(reportResponse.getExportTotalSize()) && reportResponse.getExportTotalSize() > 0 && reportResponse.getExportTotalSize() > request.getStart();
    }

    /**
     * Queues an export for the requester and returns their email, or null when the address is
     * missing or blank. Null means nothing was inserted.
     */
    private String addReportExport(ReportResponse reportResponse, MultiValueMap<String, String> form, User user, String pageId) throws BadRequestException {
        String email = userRepository.getUserEmail(user.getUserId());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The dotted page id becomes a path, so "report.calls" is checked as "report/calls", the
        // same value stored as the row's url below.
        throwExcWhenAlreadyQueuedExportIsPresent(user, bundle, ((pageId.replace(".", "/"))));
        if (Objects.nonNull(email) && !"".equals(email.trim())) {
            // The whole request form is serialised as a query string so the queued job can rebuild
            // the same report.
            UriComponents uriComponents = UriComponentsBuilder.newInstance().queryParams(form).build();
            // substring(1) drops the leading "?" from the built URI, leaving "a=1&b=2".
            StringBuilder queryParams = new StringBuilder(uriComponents.toString().substring(1));
            // The visibility list is appended in List.toString form, such as "[true, false]", so
            // the queued file hides the same columns.
            queryParams.append("&visibility=").append(reportResponse.getVisibility());
            String subject = Objects.nonNull(reportResponse.getReportTitle()) ? reportResponse.getReportTitle() : "";
            ReportExport reportExport = ReportExport.builder()
                    .exportUserId(user.getUserId().longValue())
                    .url(pageId.replace(".", "/"))
                    .parameters(queryParams.toString())
                    .reportType(2)
                    .application(ContextManager.get().getLoginType())
                    .build();

            // Falls back to an empty subject when the report has no title.
            exportReportRepository.insert(reportExport, subject);
            return email;
        } else {
            // The caller turns null into the ExportLimit message.
            return null;
        }
    }

    /**
     * Queues one export row per recipient using each recipient's locale and address, and returns
     * [queued ids, ids without email]. The duplicate check uses the sender, so an existing entry
     * for the sender stops the whole batch.
     */
    private List<List<Integer>> addReportExport(ExportResponse exportResponse, MultiValueMap<String, String> form, User user, List<Integer> userIdList, String pageId, boolean showDetails) throws BadRequestException {

        ResourceBundle userBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the loop, so a refusal inserts no rows for any recipient.
        throwExcWhenAlreadyQueuedExportIsPresent(user, userBundle, pageId.replace(".", "/"));

        List<Integer> failedUsersList = new ArrayList<>();
        List<Integer> successUsersList = new ArrayList<>();
        List<List<Integer>> resultList = new ArrayList<>();


        for (Integer userId : userIdList) {
            // Recipients are looked up one at a time; each one's locale picks the bundle used for
            // default chart subjects.
            User receiver = userRepository.getUserInfoById(userId.toString());
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(receiver.getLocale()));
            String email = receiver.getMail();
            if (Objects.nonNull(email) && !"".equals(email.trim())) {
                UriComponents uriComponents = UriComponentsBuilder.newInstance().queryParams(form).build();
                StringBuilder queryParams = new StringBuilder(uriComponents.toString().substring(1));
                String requestSubject = "";
                String requestContent = "";
                // A form subject, when present, overrides the report title for every recipient.
                if (Objects.nonNull(form.get("subject")) && !StringUtils.isEmpty(form.get("subject").get(0))) {
                    requestSubject = form.get("subject").get(0);
                }
                // The literal text "null" is treated as no body.
                if (Objects.nonNull(form.get("body")) && !StringUtils.isEmpty(form.get("body").get(0)) && !form.get("body").get(0).equals("null")) {
                    requestContent = form.get("body").get(0);
                }
                // Also appends the visibility list to queryParams for table reports, so the
                // subject must be resolved before the parameters are stored.
                String subject = reportSubjectTypeFactory(exportResponse, requestSubject, bundle, queryParams);

                // The row belongs to the recipient, not the sender; type 4 marks detailed exports
                // and 2 the rest.
                ReportExport reportExport = ReportExport.builder()
                        .exportUserId(userId.longValue())
                        .url(pageId.replace(".", "/"))
                        .parameters(queryParams.toString())
                        .reportType(showDetails ? 4 : 2)
                        .application(ContextManager.get().getLoginType())
                        .build();

                // The sender's name, the recipient and the mail body are stored with the row.
                exportReportRepository.insert(reportExport, subject, requestContent, receiver, user.getName());
                successUsersList.add(userId);
            } else {
                failedUsersList.add(userId);
            }
        }
        // Order matters: instantMailResolver reads index 0 as queued ids and index 1 as failed
        // ids.
        resultList.add(successUsersList);
        resultList.add(failedUsersList);
        return resultList;
    }

    /**
     * Picks the mail subject by response type and, for tables only, adds visibility to
     * queryParams. Unknown types get an empty subject.
     */
    private String reportSubjectTypeFactory(ExportResponse exportResponse, String requestSubject, ResourceBundle bundle, StringBuilder queryParams) {
        String subject = "";
            if (exportResponse instanceof ReportResponse) {
                ReportResponse reportResponse = (ReportResponse)exportResponse;
                queryParams.append("&visibility=").append(reportResponse.getVisibility());
                // Priority for tables and executive summaries: form subject, then report title,
                // then "".
                subject = !StringUtils.isEmpty(requestSubject) ? requestSubject : Objects.nonNull(reportResponse.getReportTitle()) ? reportResponse.getReportTitle() : "";
            } else if (exportResponse instanceof ChartReportResponse) {
                ChartReportResponse chartReportResponse = (ChartReportResponse)exportResponse;
                // A chart's favourite name wins even over a form subject. Otherwise direction 1
                // defaults to the outgoing title, and any other value to the incoming one.
                if (Objects.nonNull(chartReportResponse.getFavReportName())) {
                    subject = chartReportResponse.getFavReportName();
                } else
                    subject = (chartReportResponse.getDirection() == 1) ? (!StringUtils.isEmpty(requestSubject) ? requestSubject : bundle.getString("Outgoing_call_analysis")) :
                        (!StringUtils.isEmpty(requestSubject) ? requestSubject : bundle.getString("Incoming_call_analysis"));
            } else if (exportResponse instanceof ExecutiveSummaryResponse) {
                ExecutiveSummaryResponse executiveSummaryResponse = (ExecutiveSummaryResponse)exportResponse;
                subject = !StringUtils.isEmpty(requestSubject) ? requestSubject : Objects.nonNull(executiveSummaryResponse.getReportTitle()) ? executiveSummaryResponse.getReportTitle() : "";
            }
            return subject;
    }

    /**
     * Counts TRUE entries for each header index. Visibility must be at least as long as headers,
     * and a null entry fails on equals.
     */
    private int getVisibleHeaderSize(List<String> headers, List<Boolean> visibility) {
        int count = 0;
        for (int i = 0; i < headers.size(); i++) {
            if (visibility.get(i).equals(true))
                count++;
        }
        return count;
    }

    /**
     * Only works in a thread bound to a servlet request; elsewhere currentRequestAttributes throws
     * IllegalStateException.
     */
    private HttpServletRequest getHttpRequestObject() {
        return (((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest());
    }

    /**
     * Throws when the repository reports an existing queue row for this user and page path. STATUS
     * null means still waiting, "1" or "2" means in progress, and any other status lets a new
     * export through.
     */
    private void throwExcWhenAlreadyQueuedExportIsPresent(User user, ResourceBundle bundle, String pageId) throws BadRequestException {
        // An empty map means nothing is queued; the keys STATUS and QUEUTIME are read as the
        // repository returns them.
        Map<String, Object> queue = exportReportRepository.alreadyQueuedEmail(user.getUserId(), pageId);
        if (!queue.isEmpty()) {
            Object status = queue.get("STATUS");
            String queueTime = String.valueOf(queue.get("QUEUTIME"));
            String resolvedDateTime = resolveDateTimeForExceptionMessage(queueTime, bundle);
            // Both messages include the queue time formatted by
            // resolveDateTimeForExceptionMessage.
            if (Objects.isNull(status)) {
                throw new BadRequestException(MessageFormat.format(bundle.getString("export_already_queued"), resolvedDateTime));
            } else if (status.toString().equals("1") || status.toString().equals("2")) {
                throw new BadRequestException(MessageFormat.format(bundle.getString("export_is_being_generated"), resolvedDateTime));
            }
        }
    }

    /**
     * Formats a queue time as HH:mm, with the localized "Yesterday" prefix when the day of month
     * differs from today.
     */
    private String resolveDateTimeForExceptionMessage(String dateTime, ResourceBundle bundle) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime currentDateTime = LocalDateTime.now();
        // The parse needs the text left after removeMillis to match yyyy-MM-dd HH:mm:ss exactly;
        // otherwise it throws DateTimeParseException.
        LocalDateTime lastExportDateTime = LocalDateTime.parse(ReportHelper.removeMillis(dateTime), formatter);
        // Zero-padding by hand: hour 9 and minute 5 give "09" and "05", so the result is "09:05".
        String hour = String.valueOf(lastExportDateTime.getHour()).length() < 2 ?
                "0".concat(String.valueOf(lastExportDateTime.getHour())) : String.valueOf(lastExportDateTime.getHour());
        String minute = String.valueOf(lastExportDateTime.getMinute()).length() < 2 ?
                "0".concat(String.valueOf(lastExportDateTime.getMinute())) : String.valueOf(lastExportDateTime.getMinute());

        // Only the day of month is compared, so any queue time on a different day of month gets
        // the "Yesterday" label.
        if (currentDateTime.getDayOfMonth() == lastExportDateTime.getDayOfMonth()) {
            return hour + ":" + minute;
        } else {
            return bundle.getString("Yesterday") + " " + hour + ":" + minute;
        }
    }

    /**
     * Constructor injection; Spring passes every collaborator here, and the fields are never
     * changed afterwards.
     */
    public ExportReportService(
            final IUserRepository userRepository,
            final IPermissionsService permissionService,
            final IPropertiesRepository propertiesRepository,
            final OrgRequestEditorService reportHelperService,
            final IExportReportRepository exportReportRepository,
            final IFavouriteReportService favouriteReportService
    ) {
        this.userRepository = userRepository;
        this.permissionService = permissionService;
        this.propertiesRepository = propertiesRepository;
        this.reportHelperService = reportHelperService;
        this.exportReportRepository = exportReportRepository;
        this.favouriteReportService = favouriteReportService;
    }

}
