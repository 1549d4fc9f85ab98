/*
 * Builds a site-level meeting report from repository rows. It groups rows by site name and writes
 * each site's summed counts and durations back onto every row in that site. It then filters, sorts
 * and pages the sites into summary rows, each with per-date detail rows, and adds grand totals
 * over all filtered sites. Header labels, column visibility and ordering come from the header and
 * report-options collaborators. Each paged site also gets drill-down values holding its site and
 * company ids. A second method maps export column indexes to cell formats chosen by the duration
 * type.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportSiteService;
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
public class MeetingListReportSiteService implements IMeetingListReportSiteService {
	
	/**
	 * Collaborators are assigned once in the constructor and never reassigned, so the service
	 * keeps no per-request state.
	 */
	private HeaderUtility headerUtility;
	private IReportOptionsService reportOptionsService;
	private IMeetingListReportSiteRepository meetingListReportRepository;
	private DateTimeUtility dateTimeUtility;
	private DateReportUtility dateReportUtility;
	private ISettingsCompanyRepository settingsCompanyRepository;
	
	/**
	 * Groups rows by site, filters and sorts the sites, then slices one page of them into the
	 * response. Grand totals and record counts cover every filtered site, not just the page. A
	 * request length of zero switches to executive mode.
	 */
	@Override
	public ReportResponse getMeetingList(CallListReportRequest request, User user) {
		String locale = user.getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
		ReportHelper.setLengthWithTopParameter(request);
		/* Executive Report Parameters */	
		boolean isExecutive = false;
		// In executive mode every row is loaded, and the method returns only counts and grand
		// totals before any rows, headers or actions are built.
		if(request.getLength() == 0) {
			request.setLength(Integer.MAX_VALUE);
			isExecutive = true;
		}
		List<MeetingListReportEntity> calls = meetingListReportRepository.getMeetingList(request);
		/* Response Object Initializing */
		ReportResponse result = new ReportResponse();
		ArrayList<ArrayList<String>> data = new ArrayList<>();
		ArrayList<Object> rowDetail = new ArrayList<>();
		ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<Map<String, Map<String, String>>>();
		
		Long p2pSum = 0L;
		Long p2pDuration = 0L;
		Long multiSum = 0L;
		Long multiDuration = 0L;
		Long totalSum = 0L;
		Long totalDuration = 0L;
		
	    // Only the date part before the first space is passed to dayDiff; the result later selects
	    // how each detail row's date label is formatted.
	    String[] start = request.getDateStart().split(" ");
	    String[] end = request.getDateEnd().split(" ");
	    Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);
	    
		ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.MEETING_LIST_HEADERS_SITE, bundle, request.getDurationType());
		headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "meeting-list-site");
		// Indexes 2, 4 and 6 are the duration columns, so their labels get the unit short name of
		// the requested duration type.
		headers.set(2, headers.get(2) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
		headers.set(4, headers.get(4) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
		headers.set(6, headers.get(6) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));

		
		// The grouping map has no defined order, so sorting below is what fixes the site order.
		// Every group holds at least one row, because keys only come from elements, which makes
		// get(0) valid everywhere below.
		Map<Object, List<MeetingListReportEntity>> entityListGrouped = calls.stream().collect(Collectors.groupingBy(w -> w.getSiteName()));

		for (Entry<Object, List<MeetingListReportEntity>> entry : entityListGrouped.entrySet()) {
			// Sums one site's rows. For example, two rows with P2P counts 3 and 5 give rowP2pSum
			// 8.
			Long rowP2pSum = 0L, rowP2pDuration = 0L, rowMultiSum = 0L, rowMultiDuration = 0L, rowTotalSum = 0L, rowTotalDuration = 0L;
			for (int i = 0; i < entry.getValue().size(); i++) {
				rowP2pSum += entry.getValue().get(i).getP2pCount();
				rowP2pDuration += entry.getValue().get(i).getP2pDuration();
				rowMultiSum += entry.getValue().get(i).getMultiCount();
				rowMultiDuration += entry.getValue().get(i).getMultiDuration();
				rowTotalSum += entry.getValue().get(i).getTotalCount();
				rowTotalDuration += entry.getValue().get(i).getTotalDuration();
			}

			// Each row in the group receives the same sums, so the comparator, filters, totals and
			// summary row can all read them from get(0).
			for (int j = 0; j < entry.getValue().size(); j++) {
				entry.getValue().get(j).setSumP2pCount(rowP2pSum);
				entry.getValue().get(j).setSumP2pDuration(rowP2pDuration);
				entry.getValue().get(j).setSumMultiCount(rowMultiSum);
				entry.getValue().get(j).setSumMultiDuration(rowMultiDuration);
				entry.getValue().get(j).setSumTotalCount(rowTotalSum);
				entry.getValue().get(j).setSumTotalDuration(rowTotalDuration);
			}
		}

		Set<Entry<Object, List<MeetingListReportEntity>>> entries = entityListGrouped.entrySet();
		// Order index 0 compares site names with a Turkish collator. Indexes 1 to 5 compare the
		// matching summed column, and any other index falls back to total duration.
		Comparator<Entry<Object, List<MeetingListReportEntity>>> valueComparator = (e1, e2) -> {
			Long v1;
			Long v2;
			if (request.getOrderColumnIndex() == 0) {
				Collator usCollator = Collator.getInstance(new Locale("tr", "TR"));
				return usCollator.compare(e1.getKey().toString(), e2.getKey().toString());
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
			// Compares the two boxed sums; a null sum on either side would throw here.
			return ((Comparable<Long>) v1).compareTo(v2);
		};
		List<Entry<Object, List<MeetingListReportEntity>>> listOfEntries = new ArrayList<Entry<Object, List<MeetingListReportEntity>>>(entries);
		/* Apply Value Filters */
		listOfEntries = applyValueFilters(request, listOfEntries);
		/* Sort list by values */
		if (request.getOrderSortKeyword().equals("desc")) {
		// Only the exact keyword "desc" reverses the comparator, and the reversal applies to name
		// ordering too; any other value sorts ascending.
		Collections.sort(listOfEntries, (valueComparator).reversed());
		}
		else
			Collections.sort(listOfEntries, (valueComparator));

		// The LinkedHashMap keeps the sorted order. Its keys stay unique because they come from
		// the grouping map.
		LinkedHashMap<Object, List<MeetingListReportEntity>> sortedByValue = new LinkedHashMap<Object, List<MeetingListReportEntity>>(listOfEntries.size());
		for (Entry<Object, List<MeetingListReportEntity>> entry : listOfEntries) {
			sortedByValue.put(entry.getKey(), entry.getValue());
		}
		
		// Converts the sorted sites into an indexed list so pages can be sliced by position.
		List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
		Integer endIndex;
		// Clamps the page end to the list size. For example, start 20, length 10 and 25 sites give
		// endIndex 25 rather than 30.
		if(request.getStart() + request.getLength() > valuesAsArray.size())
			endIndex = valuesAsArray.size();
		else
			endIndex = request.getLength() + request.getStart();
		
		
		// Totals run over every filtered site, not only the current page. For example, three sites
		// with P2P counts 8, 4 and 2 give p2pSum 14 even when the page shows one site.
		for(int j = 0; j < valuesAsArray.size(); j++) {
			Entry call = (Entry) valuesAsArray.get(j);			
			p2pSum += (((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumP2pCount());
			p2pDuration += ((((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumP2pDuration()));
			multiSum += ((((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumMultiCount()));
			multiDuration += ((((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumMultiDuration()));
			totalSum += ((((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumTotalCount()));
			totalDuration +=((((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumTotalDuration()));
		}

		ArrayList<Boolean> visibility  = new ArrayList<Boolean>();
		ArrayList<String> grandTotals = new ArrayList<String>();
		
		JSONObject columnVisibility;
		// Falls back to default visibility when the saved settings can't be read or their entry
		// count differs from the header count, so every index checked below has a key.
		try {
			columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "meeting-list-site");
			if(columnVisibility.length() != headers.size())
				throw new Exception();
		} catch (Exception e) {
			columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
		}
		// A header shown as "-" is always hidden; any other column uses the saved flag stored
		// under its index as a string key.
		for(int i=0;i<headers.size(); i++) {
			if(headers.get(i).equals("-"))
				visibility.add(false);
			else
				visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
			
			// Index 0 holds the localized total label, and indexes 1 to 6 mirror the summary row's
			// columns. A header beyond index 6 gets no total cell.
			if(i == 0)
				grandTotals.add(bundle.getString("Overall_total"));
			else if(i == 1)
				grandTotals.add(p2pSum.toString());
			else if(i == 2)
				grandTotals.add(DateTimeUtility.setDurationOfReports(p2pDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
			else if(i == 3)
				grandTotals.add(multiSum.toString());
			else if(i == 4)
				grandTotals.add(DateTimeUtility.setDurationOfReports(multiDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
			else if(i == 5)
				grandTotals.add(totalSum.toString());
			else if(i == 6)
				grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
		}
		 
		 // The record count is the number of sites left after filtering, passed through the helper
		 // together with the request's top value.
		 Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
		 
		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);
		// Grand totals are sent only when no top value is set.
		result.setGrandTotals(request.getTop() == null ? grandTotals : null);
		
		if(isExecutive)
			return result;

		// Builds rows only for the requested page, from start up to the clamped end.
		for(int i=request.getStart(); i<endIndex; i++) {
			Entry call = (Entry) valuesAsArray.get(i);
			List<MeetingListReportEntity> callEntity = (List<MeetingListReportEntity>)call.getValue();
			ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();		
			
			// One detail row per repository row of the site. Its date cell is built from the row's
			// month, its date parsed as an integer, and the range's day difference.
			for(int j=0;j<callEntity.size();j++) {				
				ArrayList<String> row = new ArrayList<>();
				row.add(dateReportUtility.setDateString(locale, callEntity.get(j).getMonth(), Integer.valueOf(Integer.parseInt(callEntity.get(j).getDate().toString())), dayDiff));
	            row.add(callEntity.get(j).getP2pCount().toString());
	            row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getP2pDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
	            row.add(callEntity.get(j).getMultiCount().toString());
	            row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getMultiDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
	            row.add(callEntity.get(j).getTotalCount().toString());
	            row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
	            rowDetailLine.add(row);
			}
			rowDetail.add(rowDetailLine);
			
			// The summary row uses the sums stored on the first row of the group, in the same
			// seven-column order as the headers.
			ArrayList<String> rowHeader = new ArrayList<>();
			rowHeader.add(call.getKey().toString());
			rowHeader.add(((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumP2pCount().toString());
			rowHeader.add(DateTimeUtility.setDurationOfReports(((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumP2pDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			rowHeader.add(((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumMultiCount().toString());
			rowHeader.add(DateTimeUtility.setDurationOfReports(((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumMultiDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			rowHeader.add(((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumTotalCount().toString());
			rowHeader.add(DateTimeUtility.setDurationOfReports(((List<MeetingListReportEntity>)(call.getValue())).get(0).getSumTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			data.add(rowHeader);
					
			// Looks up the company once per paged site. The resulting text/value pairs let the
			// drill-down action pass both the site and its company.
			Long siteId=((List<MeetingListReportEntity>)(call.getValue())).get(0).getSiteId();			
			Map<String, String> site = new HashMap<>();
			Map<String, String> companyInfo = new HashMap<>();
			Company company = settingsCompanyRepository.findCompanyBySiteId(Integer.valueOf(siteId.toString()));
			Map<String, Map<String, String>> actions = new HashMap<>();
			site.put("text", call.getKey().toString());
			site.put("value", siteId.toString());
			companyInfo.put("text", company.getName());
			companyInfo.put("value", company.getId().toString());
			actions.put("site", site);
			actions.put("company", companyInfo);	
			// actionValues is filled in the same order as data, so entry i describes summary row
			// i.
			actionValues.add(actions);
		}
		
		// A single redirect action targets the department-level report. Its column index is
		// resolved by the options service from the user's saved order, defaulting to 0.
		ArrayList<ActionRouteDetail> actions = new ArrayList<>();
		ActionRouteDetail routeDetail = new ActionRouteDetail();
	    routeDetail.setAction("redirect");
	    routeDetail.setTarget("meeting-list-department"); 
	    routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "meeting-list-site", 0));
	    routeDetail.setValues(actionValues);
	    actions.add(routeDetail);

		result.setReportTitle(bundle.getString("Meeting_site_title"));
		result.setData(data);
		
		// Detail rows are attached when row is null or non-zero; only an explicit 0 suppresses
		// them.
		if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
			result.setRowDetail(rowDetail);
	   }
		
		result.setActions(actions);
		result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "meeting-list-site"));
		result.setDraw(0);
		result.setReportId("meeting-list-site");
		result.setFixedColumnsLeft(1);
		result.setFixedColumnsRight(0);
		// The start date's first ten characters get " / " appended, so start and end read as a
		// range when shown together. Both strings need at least ten characters.
		result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
		result.setEndDate(request.getDateEnd().substring(0, 10));
		result.setVisibility(visibility);
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
		
		return result;
	}
	
	/**
	 * Filter ids 1 to 6 match the summed columns in the same order as sort indexes 1 to 6. Each
	 * filter keeps only sites whose sum lies within its min and max, both inclusive. Several
	 * filters apply in turn, so a site must pass them all, and unknown ids are ignored. For
	 * example, id 5 with min 2 and max 10 removes a site whose total count is 12 and keeps one at
	 * 10. Min and max are parsed as int, so non-numeric text throws NumberFormatException.
	 */
	private List<Entry<Object, List<MeetingListReportEntity>>> applyValueFilters(CallListReportRequest request, List<Entry<Object, List<MeetingListReportEntity>>> listOfEntries) {
		
		if (request.getValueFilters() != null) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				
				if (request.getValueFilters().get(i).getId() == 1) {
					// Removing through the iterator changes only the copied entry list, not the
					// grouping map.
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if ((tmp.getValue().get(0).getSumP2pCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumP2pCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())))
							it.remove();
					}
						
				} else if (request.getValueFilters().get(i).getId() == 2) {
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if ((tmp.getValue().get(0).getSumP2pDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumP2pDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())))
							it.remove();
					}
				}

				else if (request.getValueFilters().get(i).getId() == 3) {
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if ((tmp.getValue().get(0).getSumMultiCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumMultiCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())))
							it.remove();
					}
				}

				else if (request.getValueFilters().get(i).getId() == 4) {
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if ((tmp.getValue().get(0).getSumMultiDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumMultiDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())))
							it.remove();
					}
				}

				else if (request.getValueFilters().get(i).getId() == 5) {
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if ((tmp.getValue().get(0).getSumTotalCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumTotalCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())))
							it.remove();
					}
				}

				else if (request.getValueFilters().get(i).getId() == 6) {
					Iterator<Entry<Object, List<MeetingListReportEntity>>> it = listOfEntries.iterator();
					while (it.hasNext()) {
						Entry<Object, List<MeetingListReportEntity>> tmp = it.next();
						if ((tmp.getValue().get(0).getSumTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()))
								|| (tmp.getValue().get(0).getSumTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())))
							it.remove();
					}
				}
				
			}

		}
		return listOfEntries;
	}

	/**
	 * Maps export column indexes to cell formats. Count columns 1, 3 and 5 are always integers.
	 * Duration columns 2, 4 and 6 are float for type 2, hh:mm:ss for type 3, and integer for any
	 * other or null type. Column 0 gets no entry.
	 */
	@Override
	public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
		HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();
		excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
		excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
		if(Objects.nonNull(request.getDurationType())) {	
			 if(request.getDurationType().equals(2)) {
				excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
				excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
				excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
			}
			else if(request.getDurationType().equals(3)){
				excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
				excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
				excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
			}
			else {
				excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
				excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
				excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
			}
		}else{
			excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
			excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
			excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
		}
		
		return excelFormat;
	}

	/**
	 * The single constructor lets Spring inject all six collaborators.
	 */
	public MeetingListReportSiteService(
			final HeaderUtility headerUtility,
			final IReportOptionsService reportOptionsService,
			final IMeetingListReportSiteRepository meetingListReportRepository,
			final DateTimeUtility dateTimeUtility,
			final DateReportUtility dateReportUtility,
			final ISettingsCompanyRepository  settingsCompanyRepository) {
		this.headerUtility = headerUtility;
		this.reportOptionsService = reportOptionsService;
		this.meetingListReportRepository = meetingListReportRepository;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
		this.settingsCompanyRepository = settingsCompanyRepository;
	}

}
