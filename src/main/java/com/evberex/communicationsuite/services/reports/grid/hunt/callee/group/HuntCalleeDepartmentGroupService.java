/*
 * Builds a grid report of hunt groups and the callees within them, along with the spreadsheet cell
 * formats for its export. getCallList first reads totals for the grand-totals row. It then reads
 * per-callee rows, turns each qualifying row into a group summary row, and gathers the callee rows
 * of each consecutive run of one hunt group into a nested detail list. Headers come from the
 * header utility, and their visibility comes from saved report options or from a default when
 * those don't fit. getExcelColumnFormat assigns formats to the same column positions that these
 * rows use.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeDepartmentGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeDepartmentGroupService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.HuntGroupReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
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

@Service
public class HuntCalleeDepartmentGroupService implements
		IHuntCalleeDepartmentGroupService {
	
	/**
	 * Supplies both queries: getTotal runs on every call of getCallList, while the per-callee row
	 * query runs only when a non-zero length is requested.
	 */
	private IHuntCalleeDepartmentGroupRepository huntCalleeDepartmentGroupRepository;
	
	/**
	 * Gives the saved per-user column visibility, and the default used when that lookup fails or
	 * its size doesn't match the headers.
	 */
	private IReportOptionsService reportOptionsService;
	
	private HeaderUtility headerUtility;
	
	/**
	 * Its visited check, given a hunt group name and the per-request visit list, decides whether a
	 * summary row is added for that group.
	 */
	private HuntGroupReportUtil huntGroupReportUtil;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReportResponse getCallList(CallListReportRequest request, User user) {
		ReportResponse result = new ReportResponse();
		ArrayList<String> visit = new ArrayList<String>();
		// Called before the request length is read further down, where a zero length ends the
		// method early.
		ReportHelper.setLengthWithTopParameter(request);

		ResourceBundle bundle = ResourceBundle.getBundle("messages",
				new Locale(user.getLocale()));

		ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_GROUP_ORG, bundle, request.getDurationType());
		headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-callee-group-department");

		JSONObject columnVisibility = null;

		// A failed lookup and a saved map whose size differs from the header count both end in the
		// catch block, so settings that no longer fit the headers fall back to defaults.
		try {
			columnVisibility = this.reportOptionsService.getColumnVisibility(
					user.getUserId(), "hunt-callee-group-department");

			// Throwing here makes the catch block the single fallback path for both cases.
			if (columnVisibility.length() != headers.size()) {
				throw new Exception();
			}
		} catch (Exception e) {
			columnVisibility = this.reportOptionsService
					.getDefaultVisibility(headers.size());
			// In the fallback, any column whose header text contains one of the twelve localized
			// external or internal labels is hidden. The label and overall-total columns keep the
			// default visibility. Matching is by contains, so a longer header that includes one of
			// these labels is hidden too.
			for (int i = 0; i < headers.size(); i++) {
				if (headers.get(i).contains(
						bundle.getString("External_call_count"))
						|| headers
								.get(i)
								.contains(
										bundle.getString("External_answered_call_count"))
						|| headers
								.get(i)
								.contains(
										bundle.getString("External_short_duration_count"))
						|| headers.get(i).contains(
								bundle.getString("External_fault_counts"))
						|| headers.get(i).contains(
								bundle.getString("External_call_duration"))
						|| headers.get(i).contains(
								bundle.getString("External_avg_duration"))
						|| headers.get(i).contains(
								bundle.getString("Internal_call_count"))
						|| headers
								.get(i)
								.contains(
										bundle.getString("Internal_answered_call_count"))
						|| headers
								.get(i)
								.contains(
										bundle.getString("Internal_short_duration_count"))
						|| headers.get(i).contains(
								bundle.getString("Internal_fault_counts"))
						|| headers.get(i).contains(
								bundle.getString("Internal_call_duration"))
						|| headers.get(i).contains(
								bundle.getString("Internal_avg_duration"))) {
					// Keys are column indexes as strings, the same form read back when the
					// visibility list is built.
					columnVisibility.put(String.valueOf(i), false);
				}
			}
		}

		// Totals cover the whole result, not one page; their record count and the top limit
		// together give the count reported to the grid.
		CountsOfHuntGroupReport counts = this.huntCalleeDepartmentGroupRepository
				.getTotal(request);

		Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(),
				request.getTop());

		// A label followed by six values each for external, internal and total legs: count,
		// answered, short duration, fault, duration, average. This matches the summary row
		// columns. Averages arrive as decimals and are cut to whole units before formatting, e.g.
		// 12.9 becomes 12; a null average shows as "0".
		ArrayList<String> grandTotals = new ArrayList<String>(Arrays.asList(
				bundle.getString("Overall_total"),
				counts.getExternalLegCount().toString(),
				counts.getExternalAnsweredCount().toString(),
				counts.getExternalShortDurationCount().toString(),
				counts.getExternalFaultCount().toString(),
				DateTimeUtility.setDurationOfReports(
						Long.valueOf(counts.getExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
				Objects.nonNull(counts.getExternalAverageDuration()) ?
						DateTimeUtility.setDurationOfReports(
								Long.valueOf((long) counts.getExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
						) : "0", counts.getInternalLegCount().toString(),
				counts.getInternalAnsweredCount().toString(),
				counts.getInternalShortDurationCount().toString(),
				counts.getInternalFaultCount().toString(),
				DateTimeUtility.setDurationOfReports(
						Long.valueOf(counts.getInternalDuration().toString()),  request.getDurationType(), request.getDigitsAfterFloatPoint()),
				Objects.nonNull(counts.getInternalAverageDuration()) ?
						DateTimeUtility.setDurationOfReports(
								Long.valueOf((long) counts.getInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
						) : "0", counts.getTotalLegCount().toString(),
				counts.getTotalAnsweredCount().toString(),
				counts.getTotalShortDurationCount().toString(),
				counts.getTotalFaultCount().toString(),
				DateTimeUtility.setDurationOfReports(
						Long.valueOf(counts.getTotalDuration().toString()),  request.getDurationType(), request.getDigitsAfterFloatPoint()),
				Objects.nonNull(counts.getTotalAverageDuration()) ?
						DateTimeUtility.setDurationOfReports(
								Long.valueOf((long) counts.getTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
						) : "0"));

		// Grand totals are returned only when no top limit is set.
		result.setGrandTotals(request.getTop() == null ? grandTotals : null);

		// Filtered and total record counts are the same value.
		result.setRecordsFiltered(totalCount);
		result.setRecordsTotal(totalCount);

		// A zero length returns only the counts and grand totals; headers, data, visibility and
		// dates stay unset.
		if (request.getLength() == 0) {
			return result;
		}

		List<HuntCalleeEntity> huntCalleeEntityList = this.huntCalleeDepartmentGroupRepository
				.getCallList(request);

		// One map per summary row, added together with it, so it stays index-aligned with data.
		ArrayList<Map<String, Object>> actionValues = new ArrayList<Map<String, Object>>();
		ActionRouteDetail routeDetail = new ActionRouteDetail();
		ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();

		ArrayList<ArrayList<String>> data = new ArrayList<>();
		ArrayList<ArrayList<String>> detailList = new ArrayList<>();
		// One entry per hunt group run, each a list of callee rows, each row a list of cells.
		ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<ArrayList<ArrayList<String>>>();
		// Holds the current group's rollup row until the group is closed, so it lands after the
		// other callee rows.
		ArrayList<String> others = new ArrayList<>();

		// An empty string means no group has been seen yet, so the first row never closes a group.
		String previousHuntGroup = "";
		// Counts every processed row so the last one can be recognised and its open group closed.
		int count = 0;

		for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
			ArrayList<String> entity = new ArrayList<>();
			ArrayList<String> detail = new ArrayList<>();

			// A summary row needs a positive hunt id and a visited answer of false; since
			// Boolean.FALSE.equals is used, a null answer also skips the row.
			if (Objects.nonNull(huntCalleeEntity.getHuntId())
					&& huntCalleeEntity.getHuntId() > 0L && Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), visit))) {
				// Nineteen cells: group name, then count, answered, short duration, fault,
				// duration and average for external, internal and total. These are positions 0 to
				// 18, as used by the headers and the export formats.
				entity.add(huntCalleeEntity.getHuntGroup());
				entity.add(huntCalleeEntity.getOverallExternalLegCount().toString());
				entity.add(huntCalleeEntity.getOverallExternalAnsweredCount().toString());
				entity.add(huntCalleeEntity.getOverallExternalShortDurationCount().toString());
				entity.add(huntCalleeEntity.getOverallExternalFaultCount().toString());
				entity.add(
						Objects.nonNull(huntCalleeEntity.getOverallExternalDuration()) ?
								DateTimeUtility.setDurationOfReports(
										Long.valueOf(huntCalleeEntity.getOverallExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
								) : "0"
				);
				entity.add(
						Objects.nonNull(huntCalleeEntity.getOverallExternalAverageDuration()) ?
								DateTimeUtility.setDurationOfReports(
										Long.valueOf((long) huntCalleeEntity.getOverallExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
								) : "0"
				);
				entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
				entity.add(huntCalleeEntity.getOverallInternalAnsweredCount().toString());
				entity.add(huntCalleeEntity.getOverallInternalShortDurationCount().toString());
				entity.add(huntCalleeEntity.getOverallInternalFaultCount().toString());
				entity.add(
						Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ?
								DateTimeUtility.setDurationOfReports(
										Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
								) : "0"
				);
				entity.add(
						Objects.nonNull(huntCalleeEntity.getOverallInternalAverageDuration()) ?
								DateTimeUtility.setDurationOfReports(
										Long.valueOf((long) huntCalleeEntity.getOverallInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
								) : "0"
				);
				entity.add(huntCalleeEntity.getOverallTotalLegCount().toString());
				entity.add(huntCalleeEntity.getOverallTotalAnsweredCount().toString());
				entity.add(huntCalleeEntity.getOverallTotalShortDurationCount().toString());
				entity.add(huntCalleeEntity.getOverallTotalFaultCount().toString());
				entity.add(
						Objects.nonNull(huntCalleeEntity.getOverallTotalDuration()) ?
								DateTimeUtility.setDurationOfReports(
										Long.valueOf(huntCalleeEntity.getOverallTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
								) : "0"
				);
				entity.add(
						Objects.nonNull(huntCalleeEntity.getOverallTotalAverageDuration()) ?
								DateTimeUtility.setDurationOfReports(
										Long.valueOf((long) huntCalleeEntity.getOverallTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
								) : "0"
				);
				
				data.add(entity);

				// The group name is the text and the hunt id is the value passed along by the
				// redirect action on column 0.
				Map<String, String> value = new HashMap<>();
				value.put("text", huntCalleeEntity.getHuntGroup());
				value.put("value", huntCalleeEntity.getHuntId().toString());

				Map<String, Object> values = new HashMap<>();
				values.put("hunt", value);
				actionValues.add(values);
			}
			
			// Incremented for every row, whether or not it produced a summary row.
			count++;
			
			if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
				detail.add("-");
			} else if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
				detail.add(bundle.getString("Other")
						+ " ("
						+ (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? 
								(request.getRow().intValue() - 1) : 4))
						+ ")");
			} else {
				String personnelName;

				if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
					personnelName = "-";
				} else if (huntCalleeEntity.getPersonnel().contains("0Unanswered")) {
					personnelName = bundle.getString("Unanswered");
				} else {
					// The name is everything before the last hyphen, e.g. "A-B-7" becomes "A-B".
					personnelName = huntCalleeEntity.getPersonnel().substring(
							0, huntCalleeEntity.getPersonnel().lastIndexOf("-"));
				}

				detail.add(personnelName);
			}

			detail.add(huntCalleeEntity.getExternalLegCount().toString());
			// Rows whose personnel contains 0Unanswered report "0" answered whatever the stored
			// count; the internal and total answered columns follow the same rule.
			detail.add(
					Objects.isNull(huntCalleeEntity.getPersonnel())
							|| !huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity
							.getExternalAnsweredCount().toString() : "0");
			detail.add(huntCalleeEntity.getExternalShortDurationCount()
					.toString());
			detail.add(huntCalleeEntity.getExternalFaultCount().toString());
			detail.add(
					Objects.nonNull(huntCalleeEntity.getExternalDuration()) ?
							DateTimeUtility.setDurationOfReports(
									Long.valueOf(huntCalleeEntity.getExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
							) : "0"
			);
			detail.add(Objects.nonNull(huntCalleeEntity.getExternalAverageDuration()) ?
					DateTimeUtility.setDurationOfReports(
							Long.valueOf((long) huntCalleeEntity.getExternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
					) : "0"
			);
			detail.add(huntCalleeEntity.getInternalLegCount().toString());
			detail.add(
					Objects.isNull(huntCalleeEntity.getPersonnel())
							|| !huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity
							.getInternalAnsweredCount().toString() : "0");
			detail.add(huntCalleeEntity.getInternalShortDurationCount().toString());
			detail.add(huntCalleeEntity.getInternalFaultCount().toString());
			detail.add(
					Objects.nonNull(huntCalleeEntity.getInternalDuration()) ?
							DateTimeUtility.setDurationOfReports(
									Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
							) : "0"
			);
			detail.add(Objects.nonNull(huntCalleeEntity.getInternalAverageDuration()) ?
					DateTimeUtility.setDurationOfReports(
							Long.valueOf((long) huntCalleeEntity.getInternalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
					) : "0"
			);
			detail.add(huntCalleeEntity.getTotalLegCount().toString());
			detail.add(
					Objects.isNull(huntCalleeEntity.getPersonnel())
							|| !huntCalleeEntity.getPersonnel().contains("0Unanswered") ? huntCalleeEntity
							.getTotalAnsweredCount().toString() : "0");
			detail.add(huntCalleeEntity.getTotalShortDurationCount().toString());
			detail.add(huntCalleeEntity.getTotalFaultCount().toString());
			detail.add(
					Objects.nonNull(huntCalleeEntity.getTotalDuration()) ?
							DateTimeUtility.setDurationOfReports(
									Long.valueOf(huntCalleeEntity.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
							) : "0"
			);
			detail.add(Objects.nonNull(huntCalleeEntity.getTotalAverageDuration()) ?
					DateTimeUtility.setDurationOfReports(
							Long.valueOf((long) huntCalleeEntity.getTotalAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
					) : "0"
			);

			// A change of hunt group closes the previous one: its held rollup row is appended
			// last, then its list joins rowDetail. This happens before the current row is stored,
			// so the current row opens the new list. Runs are split by adjacency, so a group whose
			// rows are not consecutive yields more than one entry.
			if (!previousHuntGroup.equals("")
					&& !huntCalleeEntity.getHuntGroup().equals(
							previousHuntGroup)) {
				
				if(!CollectionUtils.isEmpty(others)) {
					
					detailList.add(others);	
					
					others = new ArrayList<>();
				}
				
				rowDetail.add(detailList);
				detailList = new ArrayList<>();
			}
			
			// the "Other" summary row is held back and appended last in its group
			if(detail.get(0).equals(bundle.getString("Other")
					+ " ("
					+ (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? 
							(request.getRow().intValue() - 1) : 4))
					+ ")")) {
				
				// Only a first cell equal to the freshly rebuilt rollup label is held back. A
				// second such row in the same group replaces the held one.
				others = new ArrayList<>(detail);
				
			} else {
				detailList.add(detail);
			}
			
			// Remembered so the next row can detect a group change.
			previousHuntGroup = huntCalleeEntity.getHuntGroup();
			
			// The last row closes the open group the same way as a group change does; with no rows
			// the loop never runs and rowDetail stays empty.
			if (huntCalleeEntityList.size() == count) {
				if ( !CollectionUtils.isEmpty(others)) {
					
					detailList.add(others);
					others = new ArrayList<>();
				} 
				
				rowDetail.add(detailList);
			}
		}
		
		// A header that is just "-" is always hidden; every other column takes its flag from the
		// saved or default visibility by string index.
		ArrayList<Boolean> visibility = new ArrayList<>();
		
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).equals("-")) {
				visibility.add(Boolean.FALSE);
			} else {
				// Assumes the visibility map has an entry for every header index; the saved map is
				// only kept when its size equals the header count.
				visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i)
						.toString()));
			}
		}
		
		// A single redirect action on column 0 carries the values of all summary rows.
		routeDetail.setTarget("call-listing-all-call-group-details");
		routeDetail.setColumn(0);
		routeDetail.setAction("redirect");
		routeDetail.setValues(actionValues);
		actions.add(routeDetail);
		
		result.setReportTitle(bundle.getString("Hunt_callee_department_group"));
		result.setData(data);
		result.setHeaders(headers);
		result.setActions(actions);
		result.setDraw(0);
		result.setReportId("hunt-callee-group-department");
		// Keeps the group name column fixed on the left.
		result.setFixedColumnsLeft(1);
		result.setFixedColumnsRight(0);
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
		result.setVisibility(visibility);
		
		// Row details are returned when row is null or non-zero; a row of 0 leaves them out.
		if (Objects.nonNull(request.getRow())
				&& request.getRow().intValue() != 0 || Objects.isNull(request.getRow())) {
			
			result.setRowDetail(new ArrayList<>(rowDetail)); 
		}
		
		// The start date ends with " | ", and the end date is set separately below.
		result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
		
    	result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
    	
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
		// Keys are column positions in the rows built by getCallList. Position 0, the label, gets
		// no format; 1-4, 7-10 and 13-16 are whole-number counts.
		HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();

		excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
		
		
		// The six duration and average columns (5, 6, 11, 12, 17, 18) follow the duration type. A
		// value of 2 gives decimals, and 3 gives seconds shown as hours, minutes and seconds. Any
		// other value, or null, gives whole numbers.
		if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
            	excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
            	excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
            	excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
            	excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());
            	excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
            	excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
            	excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            	excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            	excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            	excelFormat.put(12, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            	excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            	excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }
            else {
            	excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            	excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            	excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            	excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
            	excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            	excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        }
        else {
        	excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        	excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        	excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        	excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
        	excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        	excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }

		return excelFormat;
	}

	/**
	 * Spring injects the four collaborators through this sole constructor; none of them is
	 * null-checked here.
	 */
	public HuntCalleeDepartmentGroupService(
			IHuntCalleeDepartmentGroupRepository huntCalleeDepartmentGroupRepository,
			IReportOptionsService reportOptionsService,
			HeaderUtility headerUtility,
			HuntGroupReportUtil huntGroupReportUtil) {
		super();
		this.huntCalleeDepartmentGroupRepository = huntCalleeDepartmentGroupRepository;
		this.reportOptionsService = reportOptionsService;
		this.headerUtility = headerUtility;
		this.huntGroupReportUtil = huntGroupReportUtil;
	}
	
}
