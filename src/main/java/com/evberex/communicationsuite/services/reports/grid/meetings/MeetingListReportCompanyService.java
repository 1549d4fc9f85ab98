/*
 * Builds a company-level meeting report grid. Meeting rows from the repository are grouped by
 * company name, and each company's summed counts and durations are stored on every row of its
 * group. The companies are then filtered by value ranges, sorted, and paged. Grand totals cover
 * every company that survives filtering, while the returned data holds one summary row per company
 * on the requested page, its per-period rows as detail lines, and a redirect action carrying the
 * company id. The Excel method maps the six numeric columns to export cell types that follow the
 * chosen duration unit.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportCompanyService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class MeetingListReportCompanyService implements IMeetingListReportCompanyService {
	/**
	 * Collaborators are injected through the constructor and only assigned there in this class.
	 */
	private HeaderUtility                         headerUtility;
	private IReportOptionsService                 reportOptionsService;
	private IMeetingListReportCompanyRepository   meetingListReportRepository;
	private DateTimeUtility                       dateTimeUtility;
	private DateReportUtility                     dateReportUtility;

	public MeetingListReportCompanyService (final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService,
											final IMeetingListReportCompanyRepository meetingListReportRepository,
											final DateTimeUtility dateTimeUtility,
											final DateReportUtility dateReportUtility) {
		this.headerUtility = headerUtility;
		this.reportOptionsService = reportOptionsService;
		this.meetingListReportRepository = meetingListReportRepository;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
	}
	
	/**
	 * Builds the grid in a fixed order: group, sum, filter, sort, compute totals, then page. If
	 * the length is zero after ReportHelper adjusts it for the top parameter, the method returns
	 * right after the counts and grand totals, with no rows, headers or visibility set.
	 */
	@Override
	public ReportResponse getMeetingList(CallListReportRequest request, User user) {
		String locale = user.getLocale();
		// The bundle comes from the user's locale string and supplies the localized header names,
		// the overall-total label and the report title.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
		ReportHelper.setLengthWithTopParameter(request);
		boolean isExecutive = false;
		// A zero length switches to Integer.MAX_VALUE so the end index clips to the full company
		// list, and the isExecutive flag triggers the early return.
		if (request.getLength() == 0) {
			request.setLength(Integer.MAX_VALUE);
			isExecutive = true;
		}
		List<MeetingListReportEntity> calls;
		calls = meetingListReportRepository.getMeetingList(request);
		ReportResponse result = new ReportResponse();
		ArrayList<ArrayList<String>> data = new ArrayList<>();
		ArrayList<Object> rowDetail = new ArrayList<>();
		ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
		// These footer accumulators are filled from every filtered company, not only the companies
		// on the current page.
		Long p2pSum = 0l;
		Long p2pDuration = 0l;
		Long multiSum = 0l;
		Long multiDuration = 0l;
		Long totalSum = 0l;
		Long totalDuration = 0l;
		// Only the part before the first space of each date is passed to dayDiff. The day
		// difference is later handed to setDateString to choose how each detail row's date label
		// is written.
		String[] start = request.getDateStart().split(" ");
		String[] end = request.getDateEnd().split(" ");
		Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);
		ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.MEETING_LIST_HEADERS_COMPANY,
				bundle, request.getDurationType());
		headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "meeting-list-company");
		// Headers 2, 4 and 6 are the duration columns, so each gets the short name of the selected
		// duration unit appended after a space.
		headers.set(2, headers.get(2) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
		headers.set(4, headers.get(4) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
		headers.set(6, headers.get(6) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));

		// group the entities by company name
		Map<Object, List<MeetingListReportEntity>> entityListGrouped = calls.stream()
				.collect(Collectors.groupingBy(entity -> entity.getCompanyName()));

		// compute the per-company sums and store them on every entity of the group
		for (Entry<Object, List<MeetingListReportEntity>> entry : entityListGrouped.entrySet()) {
			// The first inner loop sums the group and the second writes the same sums onto every
			// entity. Later code can therefore read any company's totals from index 0. For
			// example, rows with p2p counts 3 and 5 both end up with a sumP2pCount of 8.
			Long rowP2pSum = 0l;
			Long rowP2pDuration = 0l;
			Long rowMultiSum = 0l;
			Long rowMultiDuration = 0l;
			Long rowTotalSum = 0l;
			Long rowTotalDuration = 0l;
			for (int i = 0; i < entry.getValue().size(); i++) {
				rowP2pSum += entry.getValue().get(i).getP2pCount();
				rowP2pDuration += entry.getValue().get(i).getP2pDuration();

				rowMultiSum += entry.getValue().get(i).getMultiCount();
				rowMultiDuration += entry.getValue().get(i).getMultiDuration();

				rowTotalSum += entry.getValue().get(i).getTotalCount();
				rowTotalDuration += entry.getValue().get(i).getTotalDuration();
			}
			for (int j = 0; j < entry.getValue().size(); j++) {
				entry.getValue().get(j).setSumP2pCount(rowP2pSum);
				entry.getValue().get(j).setSumP2pDuration(rowP2pDuration);

				entry.getValue().get(j).setSumMultiCount(rowMultiSum);
				entry.getValue().get(j).setSumMultiDuration(rowMultiDuration);

				entry.getValue().get(j).setSumTotalCount(rowTotalSum);
				entry.getValue().get(j).setSumTotalDuration(rowTotalDuration);
			}
		}

		// sorting slightly different than other sort types as it needs to be computed
		// only the first list value
		Set<Entry<Object, List<MeetingListReportEntity>>> entries = entityListGrouped.entrySet();

		// Index 0 is safe here because groupingBy never produces an empty group and every entity
		// of a group carries the same sums. Order column indexes other than 0 to 5, including
		// negative ones, fall through to total duration.
		Comparator<Entry<Object, List<MeetingListReportEntity>>> valueComparator = (e1, e2) -> {
			/*
			 * Column 0 sorts by company name, the others by the selected sum
			 */
			Long v1;
			Long v2;
			if (request.getOrderColumnIndex() == 0) {
				// Company names are compared with a Turkish collator, so accented letters sort by
				// Turkish alphabet rules rather than by raw char values. A new collator instance
				// is obtained on every comparison.
				return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
			} else if (request.getOrderColumnIndex() == 1) {
				v1 = e1.getValue().get(0).getSumP2pCount();
				v2 = e2.getValue().get(0).getSumP2pCount();
			} else if (request.getOrderColumnIndex() == 2) {
				v1 = e1.getValue().get(0).getSumP2pDuration();
				v2 = e2.getValue().get(0).getSumP2pDuration();
			} else if (request.getOrderColumnIndex() == 3) {
				v1 = e1.getValue().get(0).getSumMultiCount();
				v2 = e2.getValue().get(0).getSumMultiCount();
			} else if (request.getOrderColumnIndex() == 4) {
				v1 = e1.getValue().get(0).getSumMultiDuration();
				v2 = e2.getValue().get(0).getSumMultiDuration();
			} else if (request.getOrderColumnIndex() == 5) {
				v1 = e1.getValue().get(0).getSumTotalCount();
				v2 = e2.getValue().get(0).getSumTotalCount();
			} else {
				v1 = e1.getValue().get(0).getSumTotalDuration();
				v2 = e2.getValue().get(0).getSumTotalDuration();
			}
			// Sums are compared as Long values. The desc case reverses this comparator, so both
			// directions share the same column mapping.
			return v1.compareTo(v2);
		};
		List<Entry<Object, List<MeetingListReportEntity>>> listOfEntries = new ArrayList<Entry<Object, List<MeetingListReportEntity>>>(
				entries);

		// Filtering runs before sorting and totals, so removed companies are absent from the
		// footer, the record counts and every page.
		listOfEntries = applyValueFilters(request, listOfEntries);
		// Only the exact keyword "desc" gives descending order; any other value sorts ascending.
		if (request.getOrderSortKeyword().equals("desc")) {

		Collections.sort(listOfEntries, valueComparator.reversed());
		} else {
		Collections.sort(listOfEntries, valueComparator);
		}
        // The LinkedHashMap keeps the sorted order. Its keys cannot collide because they come
        // straight from the grouping map.
        LinkedHashMap<Object, List<MeetingListReportEntity>> sortedByValue =
                new LinkedHashMap<Object, List<MeetingListReportEntity>>(listOfEntries.size());

        for(Entry<Object, List<MeetingListReportEntity>> entry : listOfEntries){
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

		// Converting to a list allows indexed access for paging. Because the list is raw, each
		// element is cast back to an entry when read.
		List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

		Integer endIndex;
		// The end index is clipped to the company count. For example, a start of 20 and a length
		// of 10 with 25 companies gives an end index of 25.
		if (request.getStart() + request.getLength() > valuesAsArray.size()) {
			endIndex = valuesAsArray.size();
		} else {
			endIndex = request.getStart() + request.getLength();
		}

		///////////////////////////////////////////////////
		// TOTAL - FOOTER /////////////////////////////////
		// total footer
		for (int j = 0; j < valuesAsArray.size(); j++) {
			// Adds each company's stored sums into the report-wide footer totals.
			Entry<Object, List<MeetingListReportEntity>> call = (Entry<Object, List<MeetingListReportEntity>>) valuesAsArray
					.get(j);
			p2pSum += call.getValue().get(0).getSumP2pCount();
			p2pDuration += call.getValue().get(0).getSumP2pDuration();
			multiSum += call.getValue().get(0).getSumMultiCount();
			multiDuration += call.getValue().get(0).getSumMultiDuration();
			totalSum += call.getValue().get(0).getSumTotalCount();
			totalDuration += call.getValue().get(0).getSumTotalDuration();
		}
		ArrayList<Boolean> visibility = new ArrayList<>();
		ArrayList<String> grandTotals = new ArrayList<>();
		JSONObject columnVisibility;
		// user's column visibility, falling back to the defaults
		try {
			// Any exception from the saved settings, or a saved setting whose size differs from
			// the header count, falls back to the default visibility for that many columns.
			columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "meeting-list-company");
			if (columnVisibility.length() != headers.size()) {
				throw new Exception();
			}
		} catch (Exception e) {
			columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
		}
		for (int i = 0; i < headers.size(); i++) {
			// A header of "-" is always hidden, whatever the saved setting says. Other columns
			// read the JSON by their index written as a string key, such as "0" or "1".
			if(headers.get(i).equals("-")) {
				visibility.add(false);
			}
			else {
				visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
			}
			// Grand total positions mirror the header columns 0 to 6. Duration totals use the same
			// unit and decimal digits as the cells, and columns beyond index 6 get no total entry.
			if (i == 0) {
				grandTotals.add(bundle.getString("Overall_total"));
			} else if (i == 1) {
				grandTotals.add(p2pSum.toString());
			} else if (i == 2) {
				grandTotals.add(DateTimeUtility.setDurationOfReports(p2pDuration,
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
			} else if (i == 3) {
				grandTotals.add(multiSum.toString());
			} else if (i == 4) {
				grandTotals.add(DateTimeUtility.setDurationOfReports(multiDuration,
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
			} else if (i == 5) {
				grandTotals.add(totalSum.toString());
			} else if (i == 6) {
				grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration,
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
			}
		}

		// The count is the number of filtered companies, adjusted for the top parameter by
		// ReportHelper. The same value is reported as both filtered and total records.
		Long count = ReportHelper
				.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);
		// no grand totals when a top limit is requested
		result.setGrandTotals(request.getTop() == null ? grandTotals : null);
		if (isExecutive) {
			return result;
		}

		// Only companies in the range from start to endIndex produce rows, and each one yields a
		// summary row, a block of detail rows and an action entry at the same index.
		for (int i = request.getStart(); i < endIndex; i++) {
			Entry<Object, List<MeetingListReportEntity>> call = (Entry<Object, List<MeetingListReportEntity>>) valuesAsArray
					.get(i);
			List<MeetingListReportEntity> callEntity = call.getValue();
			
			
			ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();
			// Each entity of the company becomes one detail row. The entity's date is turned into
			// an int through its string form and combined with the month and dayDiff to form the
			// row's label.
			for (int j = 0; j < callEntity.size(); j++) {
				ArrayList<String> row = new ArrayList<>();
				row.add(dateReportUtility.setDateString(locale , callEntity.get(j).getMonth() , Integer.valueOf(Integer.parseInt(callEntity.get(j).getDate().toString())) , dayDiff));
				row.add(callEntity.get(j).getP2pCount().toString());
				row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getP2pDuration(),
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
				row.add(callEntity.get(j).getMultiCount().toString());
				row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getMultiDuration(),
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
				row.add(callEntity.get(j).getTotalCount().toString());
				row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getTotalDuration(),
						request.getDurationType(), request.getDigitsAfterFloatPoint()));
				rowDetailLine.add(row);
			}
			rowDetail.add(rowDetailLine);

			// The summary row follows the header order, showing the company name and then the six
			// stored sums, with durations formatted in the selected unit.
			ArrayList<String> rowHeader = new ArrayList<>();
			rowHeader.add(call.getKey().toString());
			rowHeader.add(call.getValue().get(0).getSumP2pCount().toString());
			rowHeader.add(DateTimeUtility.setDurationOfReports(
					call.getValue().get(0).getSumP2pDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			rowHeader.add(call.getValue().get(0).getSumMultiCount().toString());
			rowHeader.add(DateTimeUtility.setDurationOfReports(
					call.getValue().get(0).getSumMultiDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			rowHeader.add(call.getValue().get(0).getSumTotalCount().toString());
			rowHeader.add(DateTimeUtility.setDurationOfReports(
					call.getValue().get(0).getSumTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			data.add(rowHeader);
			Map<String, String> company = new HashMap<>();
			Map<String, Map<String, String>> actions = new HashMap<>();
			company.put("text", call.getKey().toString());
			// The redirect value is the company id from the group's first entity. When one name
			// covers several ids, only that first id is sent.
			company.put("value", call.getValue().get(0).getCompanyId().toString());
			actions.put("company", company);
			actionValues.add(actions);
		}
		// A single redirect action points to the site-level meeting report. Its column comes from
		// the user's saved column order, with 0 as the fallback argument.
		ArrayList<ActionRouteDetail> actions = new ArrayList<>();
		ActionRouteDetail routeDetail = new ActionRouteDetail();
		routeDetail.setAction("redirect");
		routeDetail.setTarget("meeting-list-site");
		routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "meeting-list-company", 0));
		routeDetail.setValues(actionValues);
		actions.add(routeDetail);
		result.setReportTitle(bundle.getString("Meeting_company_title"));
		result.setData(data);
		// Detail rows are attached when row is null or nonzero; only an explicit 0 leaves them
		// out.
		if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
			result.setRowDetail(rowDetail);
		}
		result.setActions(actions);
		result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "meeting-list-company"));
		result.setDraw(0);
		result.setReportId("meeting-list-company");
		// Only the first column, the company name, stays fixed when the grid scrolls horizontally.
		result.setFixedColumnsLeft(1);
		result.setFixedColumnsRight(0);
		// The first ten characters of each date are kept, and the start date ends in " / " so the
		// two fields read as a range when shown side by side.
		result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
		result.setEndDate(request.getDateEnd().substring(0, 10));
		result.setVisibility(visibility);
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
		
		return result;
	}
	
	/**
	 * Keeps a company only when the sum matching the filter id lies inclusively between the parsed
	 * min and max. Ids 1 to 6 follow the same column order as the headers, and other ids are
	 * ignored. Several filters intersect, and entries are removed from the passed list in place.
	 * For example, a filter with id 5, min "2" and max "10" drops a company whose total count is
	 * 12.
	 */
	private List<Entry<Object, List<MeetingListReportEntity>>> applyValueFilters(CallListReportRequest request, List<Entry<Object, List<MeetingListReportEntity>>> listOfEntries) {
		if (request.getValueFilters() != null) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				if (request.getValueFilters().get(i).getId() == 1) {
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();;
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if(!(tmp.getValue().get(0).getSumP2pCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getSumP2pCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))){
							it.remove(); // avoids a ConcurrentModificationException
						}
					}
				} else if(request.getValueFilters().get(i).getId() == 2){
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();;
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						// Duration sums are compared as stored, before any unit formatting, so the
						// bounds must be in the same raw unit.
						if(!(tmp.getValue().get(0).getSumP2pDuration() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getSumP2pDuration() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))){
							it.remove(); // avoids a ConcurrentModificationException
						}
					}
				} else if(request.getValueFilters().get(i).getId() == 3){
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();;
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if(!(tmp.getValue().get(0).getSumMultiCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getSumMultiCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))){
							it.remove(); // avoids a ConcurrentModificationException
						}
					}
				} else if(request.getValueFilters().get(i).getId() == 4){
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();;
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if(!(tmp.getValue().get(0).getSumMultiDuration() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getSumMultiDuration() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))){
							it.remove(); // avoids a ConcurrentModificationException
						}
					}
				} else if(request.getValueFilters().get(i).getId() == 5){
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();;
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if(!(tmp.getValue().get(0).getSumTotalCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getSumTotalCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))){
							it.remove(); // avoids a ConcurrentModificationException
						}
					}
				} else if(request.getValueFilters().get(i).getId() == 6){
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();;
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if(!(tmp.getValue().get(0).getSumTotalDuration() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getSumTotalDuration() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))){
							it.remove(); // avoids a ConcurrentModificationException
						}
					}
				}
			}
		}
		return listOfEntries;
	}

	/**
	 * Count columns 1, 3 and 5 are always integers. Duration columns 2, 4 and 6 become floats for
	 * type 2, seconds shown as hours, minutes and seconds for type 3, and integers for any other
	 * or null type. Column 0 gets no entry.
	 */
	@Override
	public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
		HashMap<Integer, Integer> excelFormat = new HashMap<>();
		excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
		if (Objects.nonNull(request.getDurationType())){
			if(request.getDurationType().equals(2)) {
				excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
				excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
				excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
			} else if (request.getDurationType().equals(3)) {
				excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
				excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
				excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
			} else {
				excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
				excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
				excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
			}
		} else {
			excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
			excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
			excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
		}

		return excelFormat;
	}
}
