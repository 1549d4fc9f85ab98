/*
 * Serves a per-person bill discount audit grid. It checks the caller's read permission for the
 * page and validates the numeric request fields, then lets the report helper and the audit utility
 * prepare the request and the report metadata before the repository query. The returned rows are
 * wrapped in a GridResponse with meta, headers, a total count and a positional grand-total row.
 * Both the grand totals and the row count are read from the first returned row. The helper calls
 * all receive the same request object and run before the query.
 */
package com.evberex.communicationsuite.services.reports.grid.bill;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDiscountAudit;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.IBillDiscountAuditPersonRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.IBillDiscountAuditPersonService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillDiscountAuditUtility;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BillDiscountAuditPersonService extends BaseService
        implements IBillDiscountAuditPersonService, LoggerSupport {

    /**
     * Collaborators assigned only by the constructor; the class keeps no per-request state in
     * fields.
     */
    private ReportUtility reportUtility;
    private IPermissionsService permissionsService;
    private BillDiscountAuditUtility auditUtility;
    private IBillDiscountAuditPersonRepository billDiscountAuditPersonRepository;

    /**
     * Runs in a fixed order: permission check, validation, request and metadata preparation,
     * query, grand totals, then column visibility. When onlyCountsAndTotals is true it returns
     * before any rows are attached.
     */
    @Override
    public GridResponse<ReportModel> getBillDiscountAudit(BillListReportRequest request, String pageId)
            throws UnprocessableEntityException, InvalidParameterException {
        User user = ContextManager.get().getUser();
        // The locale comes from the current context user, and every user-facing string below is
        // looked up in this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Any read level whose value is below COMPANY's is rejected before any report work is
        // done.
        if (permission.getRead() < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // Because && binds tighter than ||, either field failing on its own is enough to throw.
        // The pattern accepts an optional plus, optional digits and a dot, then digits. For
        // example, "10" and "2.5" pass, while "-3" fails.
        if (Objects.nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$") ||
                Objects.nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint()
                .toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) {
            throw new InvalidParameterException("Please enter positive and numeric value");
        }

        // These calls run before the repository query so that the repository receives the request
        // and metadata as they leave it.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        billDiscountAuditPersonRepository.resolveDColumns(request);
        auditUtility.transmuteCustomColumnFilters(request, true);

        auditUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        List<BillDiscountAudit> data = billDiscountAuditPersonRepository
                .getBillDiscountAudit(bundle, request);
        // fixLeft is passed on only when it is smaller than the attribute count. For example, 3
        // with 10 attributes gives 3, and 12 with 10 gives null.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(BillListPersonReport.class).name(bundle.getString("Discount_audit"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft()
                                < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(BillDiscountAuditUtility.getBillAuditPersonExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // The count is taken from the first row's getRCount, or 0 when there are no rows, and is
        // then combined with top by the helper.
        Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(data) ? 0L
                : data.get(0).getRCount(), request.getTop());
        List<String> grandTotals = buildGrandTotal(request, bundle, data);
        gridResponse.setGrandTotals(grandTotals);
        gridResponse.getMeta().setTotal(totalCount);
        // This early return still carries the grand totals, even for top requests, because the top
        // check further down is never reached.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // Index 8 holds the bill discount total, which is "" when it is null. A non-empty list
        // always has at least 17 fixed entries, so index 8 exists.
        boolean isGrandTotalConditionMet = !grandTotals.isEmpty() && grandTotals.get(8).isEmpty();
        boolean isBillDiscountConditionMet = false;

        // This check applies only to top requests with rows: it is true when no row has a bill
        // discount value.
        if (request.getTop() != null && !data.isEmpty()) {
            isBillDiscountConditionMet = data.stream()
                    .allMatch(billDiscountAudit -> billDiscountAudit.getBillDiscount() == null);
        }

        if (isGrandTotalConditionMet || isBillDiscountConditionMet) {
            // If no attribute's trimmed value is billDiscount, setVisible acts on a new Attribute
            // that is not in the metadata, so the headers stay unchanged.
            Attribute billDiscount = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().trim().equals("billDiscount"))
                    .findAny()
                    .orElseGet(Attribute::new);
             billDiscount.setVisible(3);
        }
        gridResponse.setData(new ArrayList<>(data));
        // Top requests get no grand totals in the full response.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals: null);
        return gridResponse;
    }

    /**
     * Builds a positional list of display strings from the grand-total fields of the first row
     * only.
     */
    private List<String> buildGrandTotal(BillListReportRequest request, ResourceBundle bundle, List<BillDiscountAudit> billListReportList) {
        List<String> grandTotals = new ArrayList<>();
        // With no rows the list stays empty, which makes the index-8 check in the caller false.
        if (!billListReportList.isEmpty()) {
            BillDiscountAudit firstReport = billListReportList.get(0);
            // The layout is a label, five blanks, then 11 totals, 17 entries in all. Discounted
            // cost and calculated difference become "" when null or 0.0. For example, 0.0 gives ""
            // and 12.5 gives "12.5".
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"), "", "", "", "", "",
                    firstReport.getGrandTotalBillCost() == null ? "" : firstReport.getGrandTotalBillCost(),
                    firstReport.getGrandTotalBillBeforeDiscount() == null ? "" : firstReport.getGrandTotalBillBeforeDiscount(),
                    firstReport.getGrandTotalBillDiscount() == null ? "" : firstReport.getGrandTotalBillDiscount(),
                    firstReport.getGrandTotalTotalDiscounts() == null ? "" : firstReport.getGrandTotalTotalDiscounts(),
                    (firstReport.getGrandTotalDiscountedCost() != null && !(firstReport.getGrandTotalDiscountedCost().equals(0D)))
                            ? firstReport.getGrandTotalDiscountedCost().toString() : "",
                    (firstReport.getGrandTotalCalculatedDiff() != null && !(firstReport.getGrandTotalCalculatedDiff().equals(0D)))
                            ? firstReport.getGrandTotalCalculatedDiff().toString() : "",
                    firstReport.getGrandTotalItemCost() == null ? "" : firstReport.getGrandTotalItemCost().toString(),
                    firstReport.getGrandTotalItemDiscountedCost() == null ? "" : firstReport.getGrandTotalItemDiscountedCost().toString(),
                    firstReport.getGrandTotalFixedTax() == null ? "" : firstReport.getGrandTotalFixedTax().toString(),
                    firstReport.getGrandTotalNonDiscounted() == null ? "" : firstReport.getGrandTotalNonDiscounted().toString(),

                    firstReport.getGrandTotalUndefinedDiscount() == null ? "" : firstReport.getGrandTotalUndefinedDiscount().toString()));

            // Pivot values are appended after the fixed 17 in their stored order, and null entries
            // become "".
            for (Object entity : firstReport.getGrandTotalDiscountPivot()) {
                grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
            }
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                // At most five custom-column totals are added. For example, 7 definitions add the
                // totals for indices 1 to 5.
                final int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = auditUtility.getOptionalGrandTotal(firstReport, i);
                    grandTotals.add(optionalDetail);
                }
            }
        }
        return grandTotals;
    }

    /**
     * All dependencies are supplied through this constructor.
     */
    public BillDiscountAuditPersonService(
            final ReportUtility reportUtility,
            final IPermissionsService permissionsService,
            final BillDiscountAuditUtility auditUtility,
            final IBillDiscountAuditPersonRepository billDiscountAuditPersonRepository) {
        this.reportUtility = reportUtility;
        this.permissionsService = permissionsService;
        this.auditUtility = auditUtility;
        this.billDiscountAuditPersonRepository = billDiscountAuditPersonRepository;
    }
}
