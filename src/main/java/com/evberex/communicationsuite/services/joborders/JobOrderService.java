/*
 * Handles job orders from listing to completion. The list goes through report metadata and one
 * repository query. Drafts get a tracking code and a body built from their instruction rows, and
 * are logged as an audit line. controlJob checks a line and finds identical orders; store reuses
 * it with forStore true, then stores new orders or revives cancelled ones. The sent, cancel and
 * note updates first check write permission and company reach, and every change to a line ends
 * with runJobOrderUpdate for that line. Messages come from the "messages" bundle in the current
 * user's locale.
 */
package com.evberex.communicationsuite.services.joborders;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.JobOrderInstructionRow;
import com.evberex.communicationsuite.models.entities.reports.grid.JobOrdersResponse;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.settings.GsmLogs;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.joborders.JobOrderRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.joborders.JobOrderInstructionGrouper;
import com.evberex.communicationsuite.utilities.reports.JobOrdersReportUtility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Job orders: GSMLogs rows asking the operator to set or cancel tariffs, or to activate or
 * deactivate a line. This service serves the job orders list, the mail drafts built from the
 * pending orders, the check and store of new orders, and the sent, cancel and note updates.
 * Every change needs write permission of company level or above on the page; company-level users
 * may only touch lines of the companies they are authorized for.
 */
@Service
public class JobOrderService implements LoggerSupport {

    /**
     * The page the job orders belong to. The check and store calls carry no page id of their own.
     */
    private static final String JOB_ORDERS_PAGE_ID = "report.job-orders.list.all";

    /**
     * Operation codes a job order may carry. deactivate needs no tariff, every other code does.
     */
    private static final List<String> OPERATION_CODES = List.of("setOnline", "setOffline", "cancelOnline",
            "cancelOffline", "activate", "deactivate");
    /**
     * Kept on its own because both controlJob and store accept an empty tariff list only for this
     * code and then use a single empty tariff in its place.
     */
    private static final String OPERATION_DEACTIVATE = "deactivate";

    /**
     * A tariff value starting with this is a free-text request, stored as a "pass" order.
     */
    private static final String FREE_TEXT_PREFIX = "?";

    /**
     * The time a cancelled order carries in PROCESSTIME (the value 0).
     */
    private static final String CANCELLED_PROCESS_TIME = "1900-01-01";

    /**
     * With "sent" 0 the orders were not mailed but completed on the operator's portal (OİM).
     */
    private static final int COMPLETED_ON_PORTAL = 0;

    /**
     * Tracking codes leave out characters that are easy to mix up (0/O, 1/I).
     */
    private static final String TRACKING_CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Eight picks from the 32-character alphabet give 32^8 = 2^40, about 1.1 trillion possible
     * codes.
     */
    private static final int TRACKING_CODE_LENGTH = 8;

    /**
     * Used only by generateTrackingCode; one instance serves every call of the service.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Used only to turn the audit map of the drafts into the JSON of the log line.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The collaborators below are set once, by the constructor.
     */
    private JobOrderRepository jobOrderRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private IPermissionsService permissionsService;
    private ReportUtility reportUtility;
    private JobOrdersReportUtility jobOrdersReportUtility;

    /**
     * The job orders list. Paging, sort and filters are already in the request; the total comes
     * from the row count carried on the first row, capped by top.
     */
    public GridResponse<ReportModel> getJobOrders(JobOrderReportRequest request, String pageId, boolean isExport)
            throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs before the metadata and the query, which both receive this same request object.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        jobOrdersReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // fixLeft passes only when set and smaller than the column count. For example, fixLeft 3
        // with 5 attributes stays 3, but with 3 attributes it becomes null. digitsAfterFloatPoint
        // falls back to 0 when the request leaves it out.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(JobOrdersResponse.class)
                        .name(bundle.getString("job_orders_report_name"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(JobOrdersReportUtility.JOB_ORDERS_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                ? request.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        List<JobOrdersResponse> jobOrders = jobOrderRepository.getJobOrders(request, isExport);
        // Every row carries the query's total count, so the first row is enough; an empty or null
        // result gives 0 without reading a row.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(
                CollectionUtils.isEmpty(jobOrders) ? 0L : jobOrders.get(0).getRCount(), request.getTop()));

        // A counts-only request gets the total and the headers, without rows.
        if (Objects.isNull(request.getOnlyCountsAndTotals()) || !request.getOnlyCountsAndTotals()) {
            // The rows are copied into a new list, which the target type infers as a list of
            // ReportModel, so the response rows can be stored as grid data.
            gridResponse.setData(new ArrayList<>(jobOrders));
        }
        return gridResponse;
    }

    /**
     * Mail drafts for the pending orders of one company, or of every company on the export path.
     * A fresh tracking code goes into each draft's subject; the same code comes back with the
     * sent update, which writes it into the orders' notes for tracking. The body is the
     * instruction text built from the draft's rows.
     */
    public List<JobOrdersResponse> getJobOrdersCreateOrders(JobOrderReportRequest request, String pageId,
                                                            Integer companyId, boolean isExport)
            throws JsonProcessingException {
        User user = ContextManager.get().getUser();
        // One code per call: every draft the repository returns for this call is built with the
        // same code.
        String trackingCode = generateTrackingCode();

        List<JobOrdersResponse> drafts = jobOrderRepository.getJobOrdersCreateOrders(request, companyId, trackingCode, isExport);
        for (JobOrdersResponse draft : drafts) {
            // A null count is passed as 0; offline is true only when the draft reports offline
            // orders.
            draft.setBody(JobOrderInstructionGrouper.buildBody(instructionRows(draft),
                    Objects.nonNull(draft.getCount()) ? draft.getCount() : 0, isOffline(draft)));
        }

        // Which user drafted which orders under which tracking code, for tracing a mail back.
        Map<String, Object> audit = new LinkedHashMap<>();
        // LinkedHashMap keeps the keys in this order in the logged JSON. If serialization fails,
        // the JsonProcessingException ends the call after the drafts were already built.
        audit.put("pageId", pageId);
        audit.put("userId", user.getUserId());
        audit.put("companyId", companyId);
        audit.put("trackingCode", trackingCode);
        // One entry per draft: the job ids it covers.
        audit.put("jobLists", drafts.stream().map(JobOrdersResponse::getJobLists).toList());
        getLogger().info("JOB ORDER DRAFTS:: {}", objectMapper.writeValueAsString(audit));
        return drafts;
    }

    /**
     * Mail drafts for the pending orders of one line: the request's sendNow filter keeps that line,
     * and its company decides the recipients.
     */
    public List<JobOrdersResponse> getJobOrdersSendNow(JobOrderReportRequest request, String pageId, String sendNow)
            throws BadRequestException, JsonProcessingException {
        ResourceBundle bundle = getBundle();
        Integer companyId;
        try {
            companyId = jobOrderRepository.getFindCompanyIdForSendNow(sendNow);
        } catch (IncorrectResultSizeDataAccessException e) {
            // No order for the line, or its orders belong to more than one company.
            throw new BadRequestException(bundle.getString("invalid_gsm"));
        }
        // isExport is false, so the repository drafts only for the company resolved above, not for
        // every company.
        return getJobOrdersCreateOrders(request, pageId, companyId, false);
    }

    /**
     * Pending order counts per company, for the slide action of the list.
     */
    public List<JobOrdersResponse> getJobOrdersCompany(JobOrderReportRequest request, String pageId) {
        User user = ContextManager.get().getUser();
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Reading the counts needs read permission of user level or above, unlike changes, which
        // need write permission of company level.
        if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(getBundle().getString("Unauthorized"));
        }
        return jobOrderRepository.getJobOrdersCompany(request);
    }

    /**
     * Checks a line before an order is placed: the line must exist and be in reach of the user.
     * The result describes the line (type, owner, organization, current tariffs, last orders and
     * travels) and lists the identical orders already placed in the current window. With
     * forStore only the checks and the identical orders are made.
     *
     * Parameters: "gsm", and optionally "operation" with "tariffs" (a list or a single value).
     */
    public Map<String, Object> controlJob(User user, Map<String, Object> params, boolean forStore)
            throws BadRequestException {
        // The user comes in as a parameter rather than from the context, so store can pass on the
        // user it already holds.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String gsm = readText(params, "gsm");
        if (Objects.isNull(gsm)) {
            throw new BadRequestException(bundle.getString("invalid_gsm"));
        }

        // The permission goes to the existence check, which decides whether the line is in the
        // user's reach; a missing or out-of-reach line gives the same invalid_gsm error.
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), JOB_ORDERS_PAGE_ID);
        if (!jobOrderRepository.doesGsmExist(gsm, user, permission)) {
            throw new BadRequestException(bundle.getString("invalid_gsm"));
        }

        // LinkedHashMap keeps the response keys in the order they are put.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("gsm", gsm);

        if (!forStore) {
            // Five separate repository calls, each stored under its descriptor name.
            for (String descriptor : List.of("lineType", "fullName", "title", "organization", "userType")) {
                result.put(descriptor, jobOrderRepository.gsmDescriptors(gsm, descriptor, bundle));
            }
            result.put("currentTariff", jobOrderRepository.getCurrentTariffByGsm(gsm));
            result.put("lastJobOrder", jobOrderRepository.getLastJobOrder(gsm));

            List<Map<String, Object>> lastOnlineOrders = new ArrayList<>();
            // Only the tariff and the time of each order are returned.
            for (GsmLogs order : jobOrderRepository.getLastOnlineOrders(gsm)) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("tariff", order.getOperationDetail());
                entry.put("dateTime", order.getDateTime());
                lastOnlineOrders.add(entry);
            }
            result.put("lastOnlineOrders", lastOnlineOrders);
            result.put("ongoingTravel", jobOrderRepository.ongoingTravels(gsm, user));
            result.put("upcomingTravel", jobOrderRepository.upcomingTravelPlans(gsm, user));
        }

        List<Map<String, Object>> existingOrders = new ArrayList<>();
        String operation = readText(params, "operation");
        if (Objects.nonNull(operation)) {
            // For example, setOnline with tariffs [A, ?text] looks up A only. deactivate with no
            // tariffs looks up the empty tariff once. Any other operation with no tariffs looks up
            // nothing and returns an empty existingOrders list.
            List<String> tariffs = readTariffs(params);
            // A deactivate order carries no tariff; it is stored with an empty one.
            for (String tariffId : tariffs.isEmpty() && OPERATION_DEACTIVATE.equals(operation) ? List.of("") : tariffs) {
                // Free-text requests have no tariff to compare.
                if (tariffId.startsWith(FREE_TEXT_PREFIX)) {
                    continue;
                }
                // One lookup per tariff; null means no identical order in the current window.
                GsmLogs existing = jobOrderRepository.fetchExistingJobOrder(gsm, operation, tariffId);
                if (Objects.nonNull(existing)) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("id", existing.getId());
                    entry.put("operation", existing.getOperationCode());
                    entry.put("tariffId", existing.getOperationDetail());
                    entry.put("dateTime", existing.getDateTime());
                    entry.put("processTime", existing.getProcessTime());
                    // store reads this flag to tell a cancelled order, which it revives, from a
                    // pending or sent one, which it rejects.
                    entry.put("cancelled", isCancelled(existing));
                    existingOrders.add(entry);
                }
            }
        }
        result.put("existingOrders", existingOrders);
        return result;
    }

    /**
     * Places the orders of one line: one order per tariff, all with the same operation. Each
     * order points at a snapshot of the line's current tariffs. An identical order cancelled in
     * the current window is made pending again instead of stored twice; an identical order that
     * is pending or sent rejects the request before anything is stored.
     *
     * Parameters: "gsm", "operation", "tariffs" (a list or a single value; not needed for
     * deactivate), and optionally "travel_note" and "notes".
     */
    public Map<String, Object> store(User user, Map<String, Object> params) throws BadRequestException, RequestErrorResponse {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), JOB_ORDERS_PAGE_ID);
        // Same rule as checkWritePermission, but on the fixed page, since store carries no page
        // id.
        if (permission.getWrite() < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        String gsm = readText(params, "gsm");
        String operation = readText(params, "operation");
        List<String> tariffs = readTariffs(params);

        // The values are bundle keys; RequestErrorResponse replaces them with their texts.
        Map<String, String> errors = new HashMap<>();
        // All field errors are collected before throwing, so the caller sees every invalid field
        // at once.
        if (Objects.isNull(gsm)) {
            errors.put("gsm", "invalid_gsm");
        }
        // Tariffs are checked only when the operation is valid. deactivate with no tariffs passes;
        // setOnline with none gets a "tariffs" error.
        if (Objects.isNull(operation) || !OPERATION_CODES.contains(operation)) {
            errors.put("operation", "Invalid_parameter_set");
        } else if (tariffs.isEmpty() && !OPERATION_DEACTIVATE.equals(operation)) {
            errors.put("tariffs", "Invalid_parameter_set");
        }
        if (!errors.isEmpty()) {
            throw new RequestErrorResponse(errors, bundle.getString("Invalid_Request"), true);
        }

        // The forStore check repeats the gsm existence and reach checks and may throw invalid_gsm.
        // Any identical order not flagged cancelled rejects the whole request before the first
        // write, so nothing is half stored.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> existingOrders = (List<Map<String, Object>>) controlJob(user, params, true).get("existingOrders");
        if (existingOrders.stream().anyMatch(order -> !Boolean.TRUE.equals(order.get("cancelled")))) {
            throw new BadRequestException(bundle.getString("job_order_already_exists"));
        }

        // One snapshot per request, taken before the loop, so every order of this request points
        // at the same refId.
        Integer refId = jobOrderRepository.ensureSnapshot(gsm);
        // A missing travel_note becomes an empty text, while missing or blank notes become null.
        String travelNote = Objects.toString(params.get("travel_note"), "");
        String notes = readText(params, "notes");
        boolean stored = false;
        // An empty list reaches here only for deactivate, which is then stored as one order with
        // an empty tariff.
        for (String tariffId : tariffs.isEmpty() ? List.of("") : tariffs) {
            // Free-text tariffs are never looked up, so they are always stored as new orders.
            GsmLogs cancelled = tariffId.startsWith(FREE_TEXT_PREFIX) ? null
                    : jobOrderRepository.fetchExistingJobOrder(gsm, operation, tariffId);
            if (Objects.nonNull(cancelled) && isCancelled(cancelled)) {
                // Clearing the process time makes the cancelled order pending again; stored stays
                // false if every tariff was revived this way.
                jobOrderRepository.nullifyJobOrderProcessTime(cancelled.getId());
            } else {
                jobOrderRepository.storeGsmLogs(gsm, user, operation, tariffId, travelNote, notes, refId);
                stored = true;
            }
        }
        // Runs once, after all orders of the line are stored or revived.
        jobOrderRepository.runJobOrderUpdate(gsm);

        Map<String, Object> response = new HashMap<>();
        response.put("message", bundle.getString("operation_successfully"));
        // The id of the newest order stored, so the caller can refer to it right away.
        response.put("id", stored ? jobOrderRepository.fetchStoredGsmLogId(gsm, user.getUserId()) : null);
        return response;
    }

    /**
     * Marks pending orders as done: mailed under the given tracking code, or, with sent 0,
     * completed on the operator's portal (OİM). Ids that are not job orders are left out, and
     * orders already sent or cancelled keep their state.
     */
    public void updateGsmLogs(List<Integer> jobList, String trackingId, String pageId, Integer sent) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission permission = checkWritePermission(user, pageId, bundle);

        // A null or empty list is rejected before any query.
        if (CollectionUtils.isEmpty(jobList)) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        // Only the ids that are job orders remain; if none do, the whole request is rejected.
        List<Integer> jobIds = jobOrderRepository.findJobIds(jobList);
        if (CollectionUtils.isEmpty(jobIds)) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        // The same rows serve the company check and, after the update, the list of lines to
        // refresh.
        List<JobOrdersResponse> lines = jobOrderRepository.getCompanyJobList(jobIds);
        checkCompanies(user, permission, lines, bundle);

        // Objects.equals also handles a null sent, which takes the mailed branch with the tracking
        // id.
        if (Objects.equals(sent, COMPLETED_ON_PORTAL)) {
            jobOrderRepository.updateGsmLogsForOIM(jobIds, user.getUserId());
        } else {
            jobOrderRepository.updateGsmLogs(jobIds, trackingId, user.getUserId());
        }

        // The LinkedHashSet runs the update once per line, in first-seen order, even when several
        // orders share a line.
        Set<String> gsmNumbers = new LinkedHashSet<>();
        lines.forEach(line -> gsmNumbers.add(line.getGsmNo()));
        gsmNumbers.forEach(jobOrderRepository::runJobOrderUpdate);
    }

    /**
     * Cancels a pending order: it stays in the list as cancelled, with the canceller's name and
     * the note in front of its notes. Sent or already cancelled orders cannot be cancelled.
     */
    public void deleteJobOrders(String note, Integer id, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission permission = checkWritePermission(user, pageId, bundle);

        Integer jobId = findJob(id, bundle);
        // The company check comes before the state check, so a user outside the company gets
        // Unauthorized_process even for an order that is already processed.
        checkCompanies(user, permission, jobOrderRepository.getCompanyJobList(List.of(jobId)), bundle);
        // Any process time, sent or cancelled, blocks the cancel.
        if (jobOrderRepository.isProcessTimeNotNull(jobId)) {
            throw new BadRequestException(bundle.getString("job_order_already_processed"));
        }

        jobOrderRepository.updateProcessTimeAndNotes(jobId, user.getUserId(), note);
        // The line is looked up after the update; a null result skips the refresh.
        String gsm = jobOrderRepository.getGsmNoById(jobId);
        if (Objects.nonNull(gsm)) {
            jobOrderRepository.runJobOrderUpdate(gsm);
        }
    }

    /**
     * Appends a dated note, signed with the user's name, to an order's notes.
     */
    public void updateJobOrderNote(String addNote, Integer id, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission permission = checkWritePermission(user, pageId, bundle);

        // The checks run in order: permission, then the note text, then the job lookup, then
        // company reach.
        if (!StringUtils.hasText(addNote)) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        Integer jobId = findJob(id, bundle);
        checkCompanies(user, permission, jobOrderRepository.getCompanyJobList(List.of(jobId)), bundle);
        jobOrderRepository.appendToNotes(jobId, user.getUserId(), addNote);
    }

    /**
     * One sheet with a line per GSM and its instruction text, for the drafts given. The rows
     * follow the grouped order of the mail body.
     */
    public ByteArrayOutputStream buildExcel(User user, List<JobOrdersResponse> jobOrderList) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Try-with-resources closes both, but closing a ByteArrayOutputStream has no effect, so
        // the returned stream still holds the bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // createSafeSheetName turns the localized report name into a name Excel accepts as a
            // sheet name.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(bundle.getString("job_orders_report_name")));

            // Both styles are created once per workbook and shared by every cell that uses them.
            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            CellStyle textStyle = workbook.createCellStyle();
            textStyle.setWrapText(true);

            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue(bundle.getString("Gsm_No"));
            header.createCell(1).setCellValue(bundle.getString("Operation"));
            header.getCell(0).setCellStyle(headerStyle);
            header.getCell(1).setCellStyle(headerStyle);

            // rowIndex carries over from draft to draft, so the rows of all drafts stack under the
            // one header row.
            int rowIndex = 1;
            for (JobOrdersResponse draft : jobOrderList) {
                for (JobOrderInstructionGrouper.ExcelRow excelRow
                        : JobOrderInstructionGrouper.buildExcelRows(instructionRows(draft), isOffline(draft))) {
                    Row row = sheet.createRow(rowIndex++);
                    row.createCell(0).setCellValue(excelRow.getGsmNo());
                    row.createCell(1).setCellValue(excelRow.getInstructionText());
                    row.getCell(1).setCellStyle(textStyle);
                }
            }
            // Widths are in 1/256 of a character, so the columns are 20 and 100 characters wide.
            sheet.setColumnWidth(0, 20 * 256);
            sheet.setColumnWidth(1, 100 * 256);

            workbook.write(outputStream);
            return outputStream;
        } catch (IOException e) {
            // Logged with its stack trace, then rethrown unchecked with only the message.
            getLogger().error("Job order instructions could not be written", e);
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * The user's permission on the page; changes need company level or above.
     */
    private Permission checkWritePermission(User user, String pageId, ResourceBundle bundle) {
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (permission.getWrite() < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        return permission;
    }

    /**
     * Below administrator level every line must belong to a company the user is authorized for.
     */
    private void checkCompanies(User user, Permission permission, List<JobOrdersResponse> lines, ResourceBundle bundle) {
        // Only the exact administrator write level skips the check; any level below it goes
        // through the company list.
        if (permission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            return;
        }
        List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
        // For example, authorized companies [3, 7] with lines of companies 3 and 9 reject the
        // whole request because of company 9. An empty lines list passes.
        if (lines.stream().anyMatch(line -> !companyIds.contains(line.getCompanyId()))) {
            throw new AuthorizedException(bundle.getString("Unauthorized_process"));
        }
    }

    /**
     * A null id is rejected without a query; a null from the repository means the id is not a job
     * order.
     */
    private Integer findJob(Integer id, ResourceBundle bundle) throws BadRequestException {
        Integer jobId = Objects.isNull(id) ? null : jobOrderRepository.findJobId(id);
        if (Objects.isNull(jobId)) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        return jobId;
    }

    /**
     * Matches by prefix, so any process time starting with the cancel date counts as cancelled,
     * whatever follows it. A null process time counts as not cancelled.
     */
    private static boolean isCancelled(GsmLogs order) {
        return Objects.nonNull(order.getProcessTime()) && order.getProcessTime().startsWith(CANCELLED_PROCESS_TIME);
    }

    /**
     * The instruction rows the repository collected for a draft.
     */
    @SuppressWarnings("unchecked")
    private static List<JobOrderInstructionRow> instructionRows(JobOrdersResponse draft) {
        // The mail body and the Excel rows both read the draft's rows through here.
        return draft.getInstructionRows();
    }

    /**
     * A null flag counts as false.
     */
    private static boolean isOffline(JobOrdersResponse draft) {
        return Boolean.TRUE.equals(draft.getOfflineExists());
    }

    /**
     * Each of the eight characters is drawn on its own, uniformly, from the 32 allowed.
     */
    private String generateTrackingCode() {
        StringBuilder code = new StringBuilder(TRACKING_CODE_LENGTH);
        for (int i = 0; i < TRACKING_CODE_LENGTH; i++) {
            code.append(TRACKING_CODE_CHARACTERS.charAt(random.nextInt(TRACKING_CODE_CHARACTERS.length())));
        }
        return code.toString();
    }

    /**
     * The trimmed text of a parameter, or null when it is missing or blank.
     */
    private static String readText(Map<String, Object> params, String key) {
        // For example, "  5551234 " becomes "5551234" and "   " becomes null; a non-text value is
        // read by toString, so the number 42 gives "42".
        Object value = params.get(key);
        return Objects.nonNull(value) && StringUtils.hasText(value.toString()) ? value.toString().trim() : null;
    }

    /**
     * "tariffs" as a list of texts; a single value counts as a one-element list. Blank entries are
     * left out.
     */
    private static List<String> readTariffs(Map<String, Object> params) {
        // For example, [" A ", null, "", "B"] gives ["A", "B"], "C" gives ["C"], and a missing key
        // gives an empty list.
        Object value = params.get("tariffs");
        List<String> tariffs = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.stream().filter(Objects::nonNull).map(Object::toString).map(String::trim)
                    .filter(StringUtils::hasText).forEach(tariffs::add);
        } else if (Objects.nonNull(value) && StringUtils.hasText(value.toString())) {
            tariffs.add(value.toString().trim());
        }
        return tariffs;
    }

    /**
     * Used by the methods that take no user parameter; the user comes from the request context.
     */
    private static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
    }

    /**
     * Constructor injection; this is the only place the collaborator fields are set.
     */
    public JobOrderService(final JobOrderRepository jobOrderRepository,
                           final ISettingsCompanyRepository settingsCompanyRepository,
                           final IPermissionsService permissionsService,
                           final ReportUtility reportUtility,
                           final JobOrdersReportUtility jobOrdersReportUtility) {
        this.jobOrderRepository = jobOrderRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsService = permissionsService;
        this.reportUtility = reportUtility;
        this.jobOrdersReportUtility = jobOrdersReportUtility;
    }
}
