/*
 * Builds the "bill list all" grid report for the current user. getBillDetailReport loads the
 * column metadata and passes it to setAppLevelAdjustments, which changes it in place (visibility,
 * date format, widths, localised labels) before any response is built. It then queries the
 * repository for totals and, if needed, for the detail rows. isWarning checks those rows against
 * column visibility and the saved favourite's visibility settings to pick at most one warning
 * type. There are three possible responses: an empty shell for favourite-GSM requests that lack a
 * GSM number, a counts-and-totals-only response, and the full response with rows, headers and
 * warnings.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillAllDetailReport;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.IBillAllListReportRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillAllListReportService;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose fields are all injected collaborators through the Lombok-generated
 * constructor; no per-request state is kept on the instance, and every request value travels
 * through method parameters.
 */
@Service
@AllArgsConstructor
public class BillAllListReportService implements IBillAllListReportService, LoggerSupport {

    private ReportUtility reportUtility;
    private BillReportsUtility billReportsUtility;
    private IPermissionsService permissionsService;
    private IFavouriteReportService favouriteReportService;
    private Environment environment;
    private IBillAllListReportRepository billDetailReportRepository;

    @Override
    public GridResponse<ReportModel> getBillDetailReport(BillListReportRequest request, String pageId) throws UnprocessableEntityException {
        // The user comes from the request context; its locale selects the "messages" bundle used
        // for every label, grand-total caption and warning text below.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both permissions are fetched up front but are only used when building warnings at the
        // end, to decide what the warning offers for the discount and bill-item-type settings
        // pages.
        Permission discountPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
        Permission itemPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");
        // Called before the metadata lookup and the repository queries, so any change it makes to
        // the request is seen by all of them.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // No billDate column, or an empty attribute list, leaves idx at -1, so the date column
        // counts as shown by default. It is hidden only when it exists with visible other than 1;
        // for example, visible 2 yields false and passes 0 below.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("billDate")).findAny().orElse(null);
        int idx = reportMetaDataEntity.getAttributes().indexOf(billDateAttr);
        final boolean showBillDate = CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) || idx == -1
                || reportMetaDataEntity.getAttributes().get(idx).getVisible() == 1;
        // Metadata is adjusted before the first return, so all three response shapes carry the
        // same localised, formatted headers.
        setAppLevelAdjustments(request, bundle, reportMetaDataEntity, showBillDate ? 1 : 0);
        // Favourite GSM report ids with no GSM number produce an empty report (total 0, no data,
        // no grand totals) without touching the repository.
        if(Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty() && Objects.isNull(request.getGsmNo())) {
            return GridResponse.builder()
                    .grandTotals(new ArrayList<>())
                    .meta(Meta
                            .builder()
                            .type(BillAllDetailReport.class)
                            .name(bundle.getString("bill_list_all_meta_name"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(BillReportsUtility.getBillExcelFormat(request))
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().text(billReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                            .total(0L)
                            .build())
                    .build();
        }
        // The totals query returns rows whose first element carries the grand cost, grand
        // discounted cost and row count; an empty list leaves grandTotals null and the count at 0.
        List<BillAllDetailReport> getTotal = billDetailReportRepository.getTotal(bundle, request);
        List<String> grandTotals = null;
        if (!getTotal.isEmpty()) {
            // Positional row aligned to the grid columns: caption, nine blanks, grand cost, grand
            // discounted cost, the cost minus discounted cost difference, and a trailing blank (14
            // cells). If any totals row has no discount id, the discounted cost gets " ?"
            // appended. Example: cost 120.5 and discounted 100.0 give "120.5", "100.0 ?" and the
            // formatted 20.5.
            grandTotals = new ArrayList<>(Arrays.asList
                    (bundle.getString("Overall_total"), "", "", "", "", "", "", "", "",
                            "", getTotal.get(0).getGrandTotalCost().toString(), getTotal.stream().anyMatch(billAllDetailReport -> billAllDetailReport.getDiscountId() == null)
                    ? (getTotal.get(0).getGrandTotalDiscountedCost().toString().concat(" ?"))
                    : getTotal.get(0).getGrandTotalDiscountedCost().toString(),
                            (Formatter.formatFloatingPoint(Double.toString(getTotal.get(0).getGrandTotalCost()-getTotal.get(0).getGrandTotalDiscountedCost()), request.getDigitsAfterFloatPoint())),""));
        }
        // The reported total is derived from the row count together with the request's top value
        // rather than being the raw count.
        Long totalCount = ReportHelper.delegateSizeOfReports(!getTotal.isEmpty() ? getTotal.get(0).getRCount() : 0L, request.getTop());
        // Counts-only requests stop here, with no data, headers, fixLeft or warnings, and skip the
        // detail query.
        if(Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta
                            .builder()
                            .type(BillAllDetailReport.class)
                            .name(bundle.getString("bill_list_all_meta_name"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(BillReportsUtility.getBillExcelFormat(request))
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().text(billReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();

        // Detail rows are loaded only once both early exits have been passed.
        List<BillAllDetailReport> billAllDetailReportsList = billDetailReportRepository.getBillDetails(bundle, request);
        String warning = null;
        String[] activeProfiles = environment.getActiveProfiles();
        // The warning check runs unless the first active profile is "too_many_request"
        // (case-insensitive); only the first profile is compared, and no profiles at all means the
        // check runs.
        if(activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))){
             warning =  isWarning(request, reportMetaDataEntity, billAllDetailReportsList);
        }
        // The full response carries the rows, the adjusted attributes as headers, and the same
        // meta fields as the counts-only response plus fixLeft. fixLeft is forwarded only when it
        // is smaller than the column count; for example, 3 with 10 columns stays 3, while 10 with
        // 10 columns becomes null. An item warning takes precedence over a cost warning, and grand
        // totals are dropped whenever top is set.
        return GridResponse
                .builder()
                .data(new ArrayList<>(billAllDetailReportsList))
                .meta(Meta
                        .builder()
                        .type(BillAllDetailReport.class)
                        .name(bundle.getString("bill_list_all_meta_name"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft()<(reportMetaDataEntity.getAttributes().size()) ? (reportMetaDataEntity.getFixLeft()) : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(BillReportsUtility.getBillExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().text(billReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .warnings(Objects.nonNull(warning) && warning.equals("warningItem") ? billReportsUtility.buildWarnings(bundle, itemPermission)
                                                                                    : Objects.nonNull(warning) && warning.equals("warningCost") ? billReportsUtility.buildCostWarnings(bundle, discountPermission) :null)
                .grandTotals(request.getTop()==null ? grandTotals : null)
                .build();
    }

    /**
     * Mutates the shared metadata attributes in place; the visible argument is 1 or 0, as decided
     * by the caller from the billDate column's current visibility.
     */
    private void setAppLevelAdjustments(BillListReportRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, final int visible) {
        // Unlike the caller, this lookup compares the value without trimming. When no billDate
        // column exists, a detached new Attribute absorbs the visibility and format changes, so
        // the metadata is left untouched.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("billDate")).findFirst().orElseGet(Attribute::new);
        // When subscribers is 2, attributes whose value is contained in the text "organization"
        // and whose visible flag is 2 are switched to visible 1. Other visibility values are left
        // as they are.
        if(Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2)
            reportMetaDataEntity
                    .getAttributes()
                    .stream()
                    .filter(attribute -> ("organization").contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        billDateAttr.setVisible(visible);
        // A fullDate of 1 shows complete dates; null or any other value falls back to month
        // format.
        if(Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
            billDateAttr.setFormat("defaultDate");
        else
            billDateAttr.setFormat("month");

        // Widths, filter triggers, formats and alignment are applied by the shared bill utility,
        // with list-specific width and alignment tables.
        billReportsUtility.setReportColumnWidth(reportMetaDataEntity, BillReportsUtility.BILL_LIST_ALL_COLUMN_WIDTHS);
        billReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);
        billReportsUtility.setReportColumnFormat(reportMetaDataEntity, request);
        billReportsUtility.setReportColumnAlign(reportMetaDataEntity, BillReportsUtility.BILL_REPORT_COLUMN_ALIGN);
        // Text and tooltip hold bundle keys and are replaced by their translations. The tooltip is
        // translated first, so a missing text key leaves a translated tooltip beside an
        // untranslated key. A missing tooltip key leaves both unchanged, and the log line then
        // prints the raw keys.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Returns "warningItem", "warningCost" or null, which the caller maps to a warning list. Every
     * row is cast to BillAllDetailReport, so the list must hold only that type.
     */
    private String isWarning(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity, List<? extends ReportModel> billListReportList){
        List<BillAllDetailReport> billListReports = billListReportList.stream().map(BillAllDetailReport.class::cast).collect(Collectors.toCollection(ArrayList::new));
        // The favourite's saved parameters hold per-column visibility, which narrows warnings to
        // columns the favourite itself shows.
        FavouriteReport favouriteReport = favouriteReportService.show(request.getFavouriteReportId(), false, null);
        // All favourite visibility values default to 0; they are only consulted when the favourite
        // has parameters, since a null parameters map bypasses them below.
        int type1FavVisible = 0, type2FavVisible = 0, type3FavVisible = 0, calculatedCostFavVisible = 0, discountProfileFavVisible = 0, discountRatioFavVisible = 0;
        Map<String, Object> parameters = (Map<String, Object>) favouriteReport.getParameters();
        if(Objects.nonNull(favouriteReport.getParameters())){
            // Visibility entries are read by fixed position (7, 8, 9, 11, 12 and 13), so the list
            // needs at least 14 entries. Each entry also needs a non-null "visible" value to unbox
            // into an int.
            List<Map<String, Integer>> visibilityList = (List)parameters.get("visibility");
            Map<String, Integer> type1Visibility = visibilityList.get(7);
            type1FavVisible = type1Visibility.get("visible");
            Map<String, Integer> type2Visibility = visibilityList.get(8);
            type2FavVisible = type2Visibility.get("visible");
            Map<String, Integer> type3Visibility = visibilityList.get(9);
            type3FavVisible = type3Visibility.get("visible");
            Map<String, Integer> calCostVisibility = visibilityList.get(11);
            calculatedCostFavVisible = calCostVisibility.get("visible");
            Map<String, Integer> discountProfileVisibility = visibilityList.get(12);
            discountProfileFavVisible = discountProfileVisibility.get("visible");
            Map<String, Integer> discountRatioVisibility = visibilityList.get(13);
            discountRatioFavVisible = discountRatioVisibility.get("visible");
        }
        Attribute type1Attr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("type1")).findAny().orElse(null);
        int type1Idx = reportMetaDataEntity.getAttributes().indexOf(type1Attr);
        Attribute type2Attr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("type2")).findAny().orElse(null);
        int type2Idx = reportMetaDataEntity.getAttributes().indexOf(type2Attr);
        Attribute type3Attr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("type3")).findAny().orElse(null);
        int type3Idx = reportMetaDataEntity.getAttributes().indexOf(type3Attr);
        // An item warning needs at least one row whose type1 is "?" and at least one of the type1,
        // type2 or type3 columns being present and visible (1) in the metadata, while also meeting
        // that column's favourite condition when parameters exist. Only type1 is inspected for
        // "?", whichever of the three columns is visible.
        boolean warningItem = billListReports.stream().anyMatch(billAllDetailReport -> billAllDetailReport.getType1().equals("?")) && (
                (!CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && type1Idx != -1 && reportMetaDataEntity.getAttributes().get(type1Idx).getVisible() == 1 && (Objects.isNull(parameters) || type1FavVisible == 1)) ||
                        (!CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && type2Idx != -1 && reportMetaDataEntity.getAttributes().get(type2Idx).getVisible() == 1 && (Objects.isNull(parameters) || type2FavVisible == 2)) ||
                        (!CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && type3Idx != -1 && reportMetaDataEntity.getAttributes().get(type3Idx).getVisible() == 1 && (Objects.isNull(parameters) || type3FavVisible == 3))
        );
        // The three cost-related columns are looked up the same way; a missing column yields a new
        // Attribute so the lookup never returns null.
        Attribute calculatedCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("calculatedCost"))
                .findAny()
                .orElseGet(Attribute::new);
        int calculatedCostIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedCostAttr);
        Attribute discountProfileAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("discountProfile"))
                .findAny()
                .orElseGet(Attribute::new);
        int discountProfileIdx = reportMetaDataEntity.getAttributes().indexOf(discountProfileAttr);
        Attribute discountRatioAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("discountRatio"))
                .findAny()
                .orElseGet(Attribute::new);
        int discountRatioIdx = reportMetaDataEntity.getAttributes().indexOf(discountRatioAttr);
        // Each cost warning needs a row with "?" in that field, the column visible (1) in the
        // metadata, and either no favourite parameters or a favourite visibility of 1. Any one of
        // the three is enough for "warningCost".
        boolean warningDiscountCost = billListReports.stream().anyMatch(billAllDetailReport -> billAllDetailReport.getCalculatedCost().equals("?"))&&
                (!CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && calculatedCostIdx != -1 && reportMetaDataEntity.getAttributes().get(calculatedCostIdx).getVisible()==1 && (Objects.isNull(parameters) || calculatedCostFavVisible==1));
        boolean warningDiscountProfile = billListReports.stream().anyMatch(billAllDetailReport -> billAllDetailReport.getDiscountProfile().equals("?"))&&
                (!CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && discountProfileIdx != -1 && reportMetaDataEntity.getAttributes().get(discountProfileIdx).getVisible()==1 && (Objects.isNull(parameters) || discountProfileFavVisible==1));
        boolean warningDiscountRatio = billListReports.stream().anyMatch(billAllDetailReport -> billAllDetailReport.getDiscountRatio().equals("?"))&&
                (!CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && discountRatioIdx != -1 && reportMetaDataEntity.getAttributes().get(discountRatioIdx).getVisible()==1 && (Objects.isNull(parameters) || discountRatioFavVisible==1));
        // Item warnings win over cost warnings, so at most one warning type is reported, even when
        // both conditions hold.
        if(warningItem){
            return "warningItem";
        } else if (warningDiscountCost || warningDiscountProfile || warningDiscountRatio){
            return "warningCost";
        } else return null;

    }

}
