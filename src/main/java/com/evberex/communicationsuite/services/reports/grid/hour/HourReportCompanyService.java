/*
 * Builds the per-company hourly call report: one grid row per company with a cell for each hour
 * range, a breakdown of each company into call-status or direction sub-rows, an overall-total row,
 * one redirect action per company and chart data. getHourList fetches every entry from the
 * repository in one call. It treats entries with RType 0 as company rows and looks up the RType 1
 * to 6 entries of the same organization as that company's sub-rows. It then reshapes the values by
 * display type, either trimming unused direction sub-rows, converting numbers to duration text, or
 * turning counts into percentages. Finally normalizeOutput cuts rows, totals and headers to the
 * header count and pads them up to 25 columns. getHeaders supplies the hour-range labels, and the
 * inherited buildCharts turns the collected series into chart data.
 */
package com.evberex.communicationsuite.services.reports.grid.hour;

import com.google.common.collect.Iterables;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportCompanyRepository;
import com.evberex.communicationsuite.services.dashboards.bar.hour.HourChartReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportCompanyService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this class as a bean and injects both collaborators through its only
 * constructor. Fields are assigned only in the constructor; everything a single report needs is
 * built in local variables of getHourList, so concurrent calls share only the two injected
 * services.
 */
@Service
public class HourReportCompanyService extends HourChartReportService implements IHourReportCompanyService {

	/**
	 * Supplies the user's column ordering: the order column used by the redirect action and the
	 * ordered header list that normalizeOutput aligns the grid to.
	 */
	private IReportOptionsService reportOptionsService;
	/**
	 * Source of every entry for a report; getHourList calls it once per request and then filters
	 * the returned list in memory by RType and organization id.
	 */
	private IHourReportCompanyRepository hourReportCompanyRepository;

	/**
	 * Stores the two collaborators as given, without null checks.
	 */
	public HourReportCompanyService(final IReportOptionsService reportOptionsService, final IHourReportCompanyRepository hourReportCompanyRepository) {
		this.reportOptionsService = reportOptionsService;
		this.hourReportCompanyRepository = hourReportCompanyRepository;
	}

	/**
	 * Builds the full ReportResponse for the company-by-hour grid. The request is changed in
	 * place, since its length may be rewritten before the query. The user supplies the locale for
	 * labels and dates and the per-user column order. isExport is only passed on to buildCharts.
	 * Grid and detail cells are formatted strings, while chart values are the raw Double columns
	 * of the entities.
	 */
	@Override
	public ReportResponse getHourList(CallListReportRequest request, User user, boolean isExport) {
		// The user's locale string picks the "messages" bundle; getBundle throws
		// MissingResourceException when no bundle can be found, and getString throws the same
		// exception for an absent key.
		String locale = user.getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

		// Header 0 is the company column and the hour-range labels follow, so the label of the
		// n-th hour range sits at header index n+1.
		ArrayList<String> headers = new ArrayList<>();
		headers.add(bundle.getString("company"));
		// getHeaders returns one label more than the hour list has entries: for the hour list [8,
		// 12, 18], headers becomes company, 0:00 - 8:00, 8:00 - 12:00, 12:00 - 18:00, 18:00 -
		// 0:00, five entries in all.
		headers.addAll(getHeaders(request.getHourList()));

		// Runs before the zero-length check below, so that check sees whatever length this helper
		// leaves on the request.
		ReportHelper.setLengthWithTopParameter(request);

		// One entry per company row. Each entry is a list of six string lists, one per sub-row,
		// holding an optional label followed by one cell per hour column. The list is trimmed and
		// reformatted after the loop and returned as the response's row detail.
		ArrayList<Object> details = new ArrayList<>();
		// Numeric counterpart of details for the charts: per company, a list of Double lists with
		// the sub-row values and no labels.
		List<List<List<Double>>> callStatusDetails = new ArrayList<>();
		// A length of 0 is turned into Integer.MAX_VALUE here, before the repository call, so the
		// request handed to the repository already carries the large value instead of 0.
		if (request.getLength() == 0) request.setLength(Integer.MAX_VALUE);
		// Parallel to data: the n-th map holds the n-th company's name and id under the key
		// "company" and becomes part of the redirect action's values.
		ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
		ReportResponse result = new ReportResponse();
		// Grid rows as text: the company name first, then one formatted cell per non-null hour
		// column.
		ArrayList<ArrayList<String>> data = new ArrayList<>();
		// Named chart series, one per company up to the cut-off applied at the end of the loop;
		// otherSeries collects the raw value lists of the companies past that cut-off.
		List<BarChartSeriesEntity> series = new ArrayList<>();
		ArrayList<ArrayList<Object>> otherSeries = new ArrayList<>();
		// A single query returns both company rows and their sub-rows, told apart by RType; all
		// later steps filter this one list in memory rather than querying again.
		List<HourReportEntity> allEntries = hourReportCompanyRepository.getHourList(request);
		// RType 0 entries are the company rows. Their order here fixes the order of the grid rows,
		// the action values, the row details and the chart series.
		List<HourReportEntity> hourReportEntities = allEntries.stream().filter(c -> c.getRType() == 0).collect(Collectors.toList());
		// The record count comes from the first company row's RCount, or 0 when there are no
		// company rows, passed through ReportHelper.delegateSizeOfReports with the request's top
		// value. The same count is reported as both recordsFiltered and recordsTotal.
		Long count = ReportHelper.delegateSizeOfReports(hourReportEntities.size() == 0 ? 0 : hourReportEntities.get(0).getRCount(), request.getTop());
		// Counts the company rows handled so far; it is raised before use, so the first company
		// sees 1. It decides whether a company becomes a named chart series or goes to
		// otherSeries.
		int top5counter = 0;
		// Localized sub-row names in the order of detail1 onward. They label the text sub-rows and
		// are passed to buildCharts as series names.
		List<String> callStatusNames = new ArrayList<>();
        // Internal calls are split out only when the request asks for them and
        // ReportHelper.includeInternalForEntry also agrees. The split doubles the direction
        // sub-rows from one to two per direction.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		// Every display type except the two direction types uses six call-status sub-rows in a
		// fixed order. The direction types get one name per direction, or two per direction when
		// internal calls are split.
		if (!request.getDisplayType().equalsIgnoreCase("direction_count") && !request.getDisplayType().equalsIgnoreCase("direction_duration")) {
			callStatusNames.add(bundle.getString("answered_call"));
			callStatusNames.add(bundle.getString("total_missed_calls"));
			callStatusNames.add(bundle.getString("extension_didnt_answer"));
			callStatusNames.add(bundle.getString("busy_count"));
			callStatusNames.add(bundle.getString("error_count"));
			callStatusNames.add(bundle.getString("Short_duration_count"));
		} else {
			// Direction 2 takes incoming names, 1 outgoing and 0 both. Any other direction value
			// adds no names and leaves callStatusNames empty in the direction display types.
			if (request.getDirection().equals(2)) {
                if (includeInternal) {
                    callStatusNames.add(bundle.getString("Incoming_external"));
                    callStatusNames.add(bundle.getString("Incoming_Internal"));
                } else {
                    callStatusNames.add(bundle.getString("Incoming"));
                }
			} else if (request.getDirection().equals(1)) {
                if (includeInternal) {
                    callStatusNames.add(bundle.getString("Outgoing_external"));
                    callStatusNames.add(bundle.getString("Outgoing_Internal"));
                } else {
                    callStatusNames.add(bundle.getString("Outgoing"));
                }
			} else if (request.getDirection().equals(0)) {
                // Both directions: with the split there are four names, ordered incoming external,
                // incoming internal, outgoing external, outgoing internal; without it there are
                // two, incoming then outgoing.
                if (includeInternal) {
                    callStatusNames.add(bundle.getString("Incoming_external"));
                    callStatusNames.add(bundle.getString("Incoming_Internal"));
                    callStatusNames.add(bundle.getString("Outgoing_external"));
                    callStatusNames.add(bundle.getString("Outgoing_Internal"));
                } else {
                    callStatusNames.add(bundle.getString("Incoming"));
                    callStatusNames.add(bundle.getString("Outgoing"));
                }
			}
		}

		// Each company row appends exactly one grid row, one action map, one row-detail entry, one
		// chart-detail entry and one chart series or raw series. All of these are appended in the
		// same order, so index i refers to the same company in every one of these lists.
		for (HourReportEntity hourReportEntity : hourReportEntities) {
			// Raised before anything else, so the cut-off test at the end of the loop compares the
			// 1-based position of the current company.
			top5counter++;
			ArrayList<String> entity = new ArrayList<>();
			ArrayList<Object> seriesData = new ArrayList<>();
			entity.add(hourReportEntity.getOrganizationName());
			// The action values carry the organization name as text and the id as a string value;
			// toString is called on the id, so a company row needs a non-null organization id
			// here.
			Map<String, String> company = new HashMap<>();
			Map<String, Map<String, String>> actions = new HashMap<>();
			company.put("text", hourReportEntity.getOrganizationName());
			company.put("value", hourReportEntity.getOrganizationId().toString());
			actions.put("company", company);
			actionValues.add(actions);

			// rowDetail will hold detail1 to detail6 in order. callStatusRowDetail receives a
			// selection of the Double lists, chosen after all 24 hour columns have been processed.
			ArrayList<Object> rowDetail = new ArrayList<>();
			List<List<Double>> callStatusRowDetail = new ArrayList<>();
			// detail1 to detail6 are the text sub-rows fed by RType 1 to 6 entries respectively;
			// callStatusDetail1 to callStatusDetail6 hold the same values as Doubles, without
			// labels.
			ArrayList<String> detail1 = new ArrayList<>();
			ArrayList<String> detail2 = new ArrayList<>();
			ArrayList<String> detail3 = new ArrayList<>();
			ArrayList<String> detail4 = new ArrayList<>();
			ArrayList<String> detail5 = new ArrayList<>();
			ArrayList<String> detail6 = new ArrayList<>();

			List<Double> callStatusDetail1 = new ArrayList<>();
			List<Double> callStatusDetail2 = new ArrayList<>();
			List<Double> callStatusDetail3 = new ArrayList<>();
			List<Double> callStatusDetail4 = new ArrayList<>();
			List<Double> callStatusDetail5 = new ArrayList<>();
			List<Double> callStatusDetail6 = new ArrayList<>();
			// A label, when given, sits at index 0 of a detail list and each hour column then
			// appends one cell. With a label present, the cell for hour column n sits at index
			// n+1, matching the grid row, whose index 0 is the company name, as long as no earlier
			// hour column was null.
			if (!request.getDisplayType().equalsIgnoreCase("direction_count") && !request.getDisplayType().equalsIgnoreCase("direction_duration")) {
				detail1.add(callStatusNames.get(0));
				detail2.add(callStatusNames.get(1));
				detail3.add(callStatusNames.get(2));
				detail4.add(callStatusNames.get(3));
				detail5.add(callStatusNames.get(4));
				detail6.add(callStatusNames.get(5));
			} else if (request.getDirection().equals(2) || request.getDirection().equals(1)) {
				detail1.add(callStatusNames.get(0));
                if (includeInternal) {
                    detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                }
			} else if (request.getDirection().equals(0)) {
				// The size checks fall back to an empty label when fewer names exist than this
				// branch reads. With direction 0, callStatusNames holds two names, or four with
				// the split, so these reads normally find a name.
				detail1.add(callStatusNames.size() >= 1 ? callStatusNames.get(0) : "");
				detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
                if (includeInternal) {
                    detail3.add(callStatusNames.size() >= 3 ? callStatusNames.get(2) : "");
                    detail4.add(callStatusNames.size() >= 4 ? callStatusNames.get(3) : "");
                }
			}

			// Hour column 0 is the only column whose sub-row lookups depend on the display type:
			// they run only for the five breakdown types tested below, while hour columns 1 to 23
			// always look them up. For any other display type, column 0 adds a grid cell and a
			// series value but nothing to the detail lists.
			if (hourReportEntity.getColumn0() != null) {
				// seriesData keeps the raw Double for the charts, while entity gets formatted
				// text. The digit count is the request's digitsAfterFloatPoint only for special
				// hours and 0 otherwise.
				seriesData.add(hourReportEntity.getColumn0());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				// Case-insensitive match on the five display types whose sub-row breakdown can be
				// returned as row detail.
				if (request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("direction_count") || request.getDisplayType().equalsIgnoreCase("direction_duration") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {
					// Finds this company's RType 1 entry by organization id. Objects.equals also
					// matches two null ids, and when several entries match only the first one is
					// used.
					List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					// A missing sub-row counts as zero in both lists, so every detail list still
					// gains exactly one cell for this hour.
					if (row1.isEmpty()) {
						callStatusDetail1.add(0.0);
						detail1.add("0");
					} else if (!row1.isEmpty()) {
						callStatusDetail1.add(row1.get(0).getColumn0());
						detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					// Same lookup for RType 2. Its Double list is later left out of the chart
					// details for the non-direction display types, though its text list stays in
					// the row detail.
					List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row2.isEmpty()) {
						callStatusDetail2.add(0.0);
						detail2.add("0");
					} else if (!row2.isEmpty()) {
						callStatusDetail2.add(row2.get(0).getColumn0());
						detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					// RType 3 sub-row for the first hour range; in the direction display types
					// this is the third sub-row, used only for direction 0 with internal calls
					// split.
					List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row3.isEmpty()) {
						callStatusDetail3.add(0.0);
						detail3.add("0");
					} else if (!row3.isEmpty()) {
						callStatusDetail3.add(row3.get(0).getColumn0());
						detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					// RType 4 sub-row; in the direction display types it survives the trimming
					// after the loop only for direction 0 with internal calls split, as the fourth
					// direction sub-row.
					List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row4.isEmpty()) {
						callStatusDetail4.add(0.0);
						detail4.add("0");
					} else if (!row4.isEmpty()) {
						callStatusDetail4.add(row4.get(0).getColumn0());
						detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					// RType 5 sub-row; in both direction display types its lists are always
					// removed after the loop, so its values matter only for the call-status
					// display types.
					List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row5.isEmpty()) {
						callStatusDetail5.add(0.0);
						detail5.add("0");
					} else if (!row5.isEmpty()) {
						callStatusDetail5.add(row5.get(0).getColumn0());
						detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					// RType 6 sub-row, the last of the six; like RType 5 it is always removed
					// after the loop in the direction display types.
					List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row6.isEmpty()) {
						callStatusDetail6.add(0.0);
						detail6.add("0");
					} else if (!row6.isEmpty()) {
						callStatusDetail6.add(row6.get(0).getColumn0());
						detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
				}
			}
			else{
				// A null hour column adds no grid cell, no series value and no Double, yet each
				// text detail list still gains a "0". The grid row then has one cell fewer than
				// the headers, and every later cell of that row moves one place left.
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// From hour column 1 onward, sub-rows are looked up for every display type, including
			// types whose row detail is never returned. With an hour list of 1 to 23, this column
			// is shown under 1:00 - 2:00.
			if (hourReportEntity.getColumn1() != null) {
				seriesData.add(hourReportEntity.getColumn1());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				// Each hour column repeats six scans of the whole entries list per company, so the
				// work grows with the number of companies times the number of entries times 24
				// times 6.
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					// Reads the sub-row's column1, the same hour as the company cell, so the
					// sub-row cell and the company cell at the same position describe the same
					// hour range.
					callStatusDetail1.add(row1.get(0).getColumn1());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn1());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn1());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn1());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn1());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn1());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// With an hour list of 1 to 23, column 2 appears under 2:00 - 3:00 at grid index 3,
			// provided columns 0 and 1 were non-null.
			if (hourReportEntity.getColumn2() != null) {
				seriesData.add(hourReportEntity.getColumn2());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					// Only a missing sub-row is mapped to zero. A sub-row that exists but has a
					// null column2 reaches toString, which throws NullPointerException, so
					// sub-rows need values in every hour column the company row has.
					callStatusDetail1.add(row1.get(0).getColumn2());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn2());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn2());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn2());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn2());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn2());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 3 lands at grid index 4 when columns 0 to 2 were non-null; each earlier null
			// column moves it one place to the left.
			if (hourReportEntity.getColumn3() != null) {
				seriesData.add(hourReportEntity.getColumn3());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					// The Double goes into the chart list unformatted, while the text list gets
					// the same value formatted with the request's digit setting.
					callStatusDetail1.add(row1.get(0).getColumn3());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn3());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn3());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn3());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn3());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn3());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// With a short hour list such as [8, 12, 18], only columns 0 to 3 have headers. Column
			// 4 onward is still built here, but normalizeOutput keeps only the first five cells of
			// each row, so these values never reach the response grid.
			if (hourReportEntity.getColumn4() != null) {
				seriesData.add(hourReportEntity.getColumn4());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn4());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn4());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn4());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn4());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn4());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn4());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// When column 5 is non-null, every text and Double list advances by exactly one entry
			// for this hour, whether or not the sub-row exists.
			if (hourReportEntity.getColumn5() != null) {
				seriesData.add(hourReportEntity.getColumn5());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn5());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn5());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn5());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn5());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn5());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn5());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// The n-th non-null hour column becomes the n-th point of this company's chart series,
			// so a null column moves all later chart points one position to the left.
			if (hourReportEntity.getColumn6() != null) {
				seriesData.add(hourReportEntity.getColumn6());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn6());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn6());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn6());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn6());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn6());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn6());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// With an hour list of 1 to 23, column 7 is shown under 7:00 - 8:00. For the duration
			// display types its text is later turned into duration text, while the Double stays a
			// plain number.
			if (hourReportEntity.getColumn7() != null) {
				seriesData.add(hourReportEntity.getColumn7());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn7());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn7());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn7());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn7());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn7());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn7());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// With special hours and digitsAfterFloatPoint of 2, the formatter is given 2 as the
			// digit count for this cell; without special hours it is given 0 whatever the
			// request's digit setting is.
			if (hourReportEntity.getColumn8() != null) {
				seriesData.add(hourReportEntity.getColumn8());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn8());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn8());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn8());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn8());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn8());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn8());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 9 feeds grid index 10 and detail cell index 10 when nothing earlier was null;
			// the ratio display types later divide the detail cell by this grid cell.
			if (hourReportEntity.getColumn9() != null) {
				seriesData.add(hourReportEntity.getColumn9());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn9());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn9());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn9());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn9());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn9());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn9());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 10 follows the same lookup for all six sub-row types; in the
			// answer_status_ratio types, each sub-row cell here becomes its share of this
			// company's column-10 value.
			if (hourReportEntity.getColumn10() != null) {
				seriesData.add(hourReportEntity.getColumn10());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn10());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn10());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn10());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn10());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn10());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn10());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// With an hour list of 1 to 23, column 11 is shown under 11:00 - 12:00; its total is
			// taken from SumColumn11 of the first company row.
			if (hourReportEntity.getColumn11() != null) {
				seriesData.add(hourReportEntity.getColumn11());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn11());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn11());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn11());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn11());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn11());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn11());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 12 sits at the middle of a 24-range day. Like every hour column, its grid
			// cell is compared against the column total at the same index in the
			// answer_status_ratio types.
			if (hourReportEntity.getColumn12() != null) {
				seriesData.add(hourReportEntity.getColumn12());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn12());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn12());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn12());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn12());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn12());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn12());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 13 is handled the same way; when a company's column 13 is null, none of this
			// company's sub-row values for this hour reach the charts.
			if (hourReportEntity.getColumn13() != null) {
				seriesData.add(hourReportEntity.getColumn13());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn13());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn13());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn13());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn13());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn13());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn13());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// With an hour list of 1 to 23, column 14 is shown under 14:00 - 15:00 at grid index
			// 15.
			if (hourReportEntity.getColumn14() != null) {
				seriesData.add(hourReportEntity.getColumn14());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn14());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn14());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn14());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn14());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn14());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn14());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 15 feeds detail cell index 16 in every labelled sub-row when all earlier hour
			// columns were non-null.
			if (hourReportEntity.getColumn15() != null) {
				seriesData.add(hourReportEntity.getColumn15());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn15());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn15());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn15());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn15());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn15());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn15());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 16; with an hour list shorter than 16 entries this column has no header and
			// is cut off by normalizeOutput, though it still adds points to the chart series.
			if (hourReportEntity.getColumn16() != null) {
				seriesData.add(hourReportEntity.getColumn16());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn16());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn16());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn16());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn16());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn16());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn16());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 17, shown under 17:00 - 18:00 for an hour list of 1 to 23.
			if (hourReportEntity.getColumn17() != null) {
				seriesData.add(hourReportEntity.getColumn17());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn17());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn17());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn17());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn17());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn17());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn17());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 18; with the hour list [6, 12, 18], headers stop at 18:00 - 0:00, which
			// belongs to column 3, so this column falls outside the grid.
			if (hourReportEntity.getColumn18() != null) {
				seriesData.add(hourReportEntity.getColumn18());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn18());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn18());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn18());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn18());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn18());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn18());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 19, whose total comes from SumColumn19; in answer_status_ratio its grid cell
			// is divided by that total.
			if (hourReportEntity.getColumn19() != null) {
				seriesData.add(hourReportEntity.getColumn19());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn19());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn19());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn19());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn19());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn19());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn19());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 20, shown at grid index 21 when no earlier hour column was null.
			if (hourReportEntity.getColumn20() != null) {
				seriesData.add(hourReportEntity.getColumn20());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn20());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn20());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn20());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn20());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn20());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn20());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 21; its sub-row values go to the Double lists in the same order as the text
			// cells, keeping the charts aligned with the row detail.
			if (hourReportEntity.getColumn21() != null) {
				seriesData.add(hourReportEntity.getColumn21());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn21());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn21());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn21());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn21());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn21());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn21());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 22, shown under 22:00 - 23:00 for an hour list of 1 to 23.
			if (hourReportEntity.getColumn22() != null) {
				seriesData.add(hourReportEntity.getColumn22());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn22());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn22());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn22());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn22());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn22());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn22());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Column 23 is the last hour column. With an hour list of 1 to 23 it is shown under
			// the wrap-around label 23:00 - 0:00, and a row with no null columns then has 25
			// cells, matching the 25 headers exactly.
			if (hourReportEntity.getColumn23() != null) {
				seriesData.add(hourReportEntity.getColumn23());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				List<HourReportEntity> row1 = allEntries.stream().filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add(0.0);
					detail1.add("0");
				} else if (!row1.isEmpty()) {
					callStatusDetail1.add(row1.get(0).getColumn23());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream().filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add(0.0);
					detail2.add("0");
				} else if (!row2.isEmpty()) {
					callStatusDetail2.add(row2.get(0).getColumn23());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream().filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add(0.0);
					detail3.add("0");
				} else if (!row3.isEmpty()) {
					callStatusDetail3.add(row3.get(0).getColumn23());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream().filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add(0.0);
					detail4.add("0");
				} else if (!row4.isEmpty()) {
					callStatusDetail4.add(row4.get(0).getColumn23());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream().filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add(0.0);
					detail5.add("0");
				} else if (!row5.isEmpty()) {
					callStatusDetail5.add(row5.get(0).getColumn23());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream().filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add(0.0);
					detail6.add("0");
				} else if (!row6.isEmpty()) {
					callStatusDetail6.add(row6.get(0).getColumn23());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			}
			else{
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}

			// rowDetail always holds six lists here, in RType order. The direction trimming after
			// the loop removes unused lists by position, so it depends on this fixed order.
			rowDetail.add(detail1);
			rowDetail.add(detail2);
			rowDetail.add(detail3);
			rowDetail.add(detail4);
			rowDetail.add(detail5);
			rowDetail.add(detail6);
			details.add(rowDetail);
			// The direction types keep all six Double lists, so the same index removals can be
			// applied to details and callStatusDetails together. The other types keep five lists
			// and leave out callStatusDetail2, while callStatusNames still holds six names.
			if (request.getDisplayType().equalsIgnoreCase("direction_count") || request.getDisplayType().equalsIgnoreCase("direction_duration")) {
				callStatusRowDetail.add(callStatusDetail1);
				callStatusRowDetail.add(callStatusDetail2);
				callStatusRowDetail.add(callStatusDetail3);
				callStatusRowDetail.add(callStatusDetail4);
				callStatusRowDetail.add(callStatusDetail5);
				callStatusRowDetail.add(callStatusDetail6);
				callStatusDetails.add(callStatusRowDetail);
			} else {
				callStatusRowDetail.add(callStatusDetail1);
				callStatusRowDetail.add(callStatusDetail3);
				callStatusRowDetail.add(callStatusDetail4);
				callStatusRowDetail.add(callStatusDetail5);
				callStatusRowDetail.add(callStatusDetail6);
				callStatusDetails.add(callStatusRowDetail);
			}
			// The grid row is stored after its detail entries, keeping index i of data aligned
			// with index i of details.
			data.add(entity);
			// Rows from the sixth onward go to otherSeries only when there are at least 7 company
			// rows. With 10 companies, rows 1 to 5 become named series stacked under "1" and rows
			// 6 to 10 become raw lists; with exactly 6 companies, all six become named series.
			if (top5counter >= 6 && hourReportEntities.size() >= 7)
				otherSeries.add(seriesData);
			else
				series.add(BarChartSeriesEntity.builder().data(seriesData).name(hourReportEntity.getOrganizationName()).stack("1").build());
		}
		// The total row starts with the localized "Overall_total" label in the company column, so
		// its index j lines up with grid index j.
		ArrayList<String> totalList = new ArrayList<>();
		if (hourReportEntities.size() == 0) {
			totalList.add(bundle.getString("Overall_total"));
			// With no company rows, i runs from 1 to headers.size() - 2, so 25 headers give 23
			// zeros and a total row of 24 entries. normalizeOutput reads totals only while
			// handling a first data row, so with no rows this list never reaches the response.
			for (int i = 1; i < headers.size() - 1; i++)
				totalList.add("0");
		} else {
			totalList.add(bundle.getString("Overall_total"));
			// Totals come from the SumColumn fields of the first company row only; the other rows'
			// sums are never read. A null sum is skipped rather than filled, which moves every
			// later total one position to the left.
			if (hourReportEntities.get(0).getSumColumn0() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
			}
			// Each non-null sum is appended in hour order; the n-th appended total sits under the
			// n-th hour header only when no earlier sum was null.
			if (hourReportEntities.get(0).getSumColumn1() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn2() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn3() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn4() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn5() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn6() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn7() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn8() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn9() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn10() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn11() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn12() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn13() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn14() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn15() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn16() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn17() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn18() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn19() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn20() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn21() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			if (hourReportEntities.get(0).getSumColumn22() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
			// SumColumn23 is the last total. With no null sums, totalList has 25 entries, matching
			// 25 headers for an hour list of 23 entries.
			if (hourReportEntities.get(0).getSumColumn23() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

			}
		}
		// Trims the detail lists down to the sub-rows that have names. Removal is by position and
		// must happen before the duration and ratio steps, which walk whatever lists remain.
		if (request.getDisplayType().equalsIgnoreCase("direction_count") || request.getDisplayType().equalsIgnoreCase("direction_duration")) {
            if (request.getDirection().equals(2) || request.getDirection().equals(1)) {
                if (includeInternal) {
                    for (int i = 0; i < details.size(); i++) {
                        // Removing index 2 four times drops the lists that were at indexes 2, 3, 4
                        // and 5, since each removal moves the rest left; j only counts the
                        // iterations. detail1 and detail2 remain, matching the two external and
                        // internal names.
                        for (int j = 2; j <= 5; j++) {
                            ((ArrayList<Object>) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                } else {
                    for (int i = 0; i < details.size(); i++) {
                        // Five removals at index 1 leave only detail1, matching the single name
                        // for one direction without the split.
                        for (int j = 1; j <= 5; j++) {
                            ((ArrayList<Object>) details.get(i)).remove(1);
                            callStatusDetails.get(i).remove(1);
                        }
                    }
                }
            } else if (request.getDirection().equals(0)) {
                if (includeInternal) {
                    for (int i = 0; i < details.size(); i++) {
                        // Two removals at index 4 drop the RType 5 and 6 lists and keep four
                        // sub-rows, matching the four names for both directions with internal
                        // calls split.
                        for (int j = 4; j <= 5; j++) {
                            ((ArrayList<Object>) details.get(i)).remove(4);
                            callStatusDetails.get(i).remove(4);
                        }
                    }
                } else {
                    for (int i = 0; i < details.size(); i++) {
                        // Four removals at index 2 keep detail1 and detail2, matching the incoming
                        // and outgoing names.
                        for (int j = 2; j <= 5; j++) {
                            ((ArrayList<Object>) details.get(i)).remove(2);
                            callStatusDetails.get(i).remove(2);
                        }
                    }
                }
            }
        }
		// For the plain duration type, every grid cell after the company name and every total
		// after the label becomes duration text through DateTimeUtility.setDurationOfReports,
		// using the request's duration type and digits. Commas are stripped first, and the text
		// must then parse as a whole long or Long.parseLong throws NumberFormatException out of
		// this method. Detail lists are not converted here, and no row detail is returned for this
		// display type.
		if (request.getDisplayType().equalsIgnoreCase("duration")) {
			for (ArrayList<String> datum : data) {
				for (int i = 1; i < datum.size(); i++) {
					datum.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(Long.parseLong(datum.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
				}
			}
			for (int i = 1; i < totalList.size(); i++) {
				totalList.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(Long.parseLong(totalList.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));

			}
		}
		// direction_duration converts the grid and totals the same way and also the trimmed detail
		// lists. callStatusDetails and the chart series keep their raw numbers, so only the text
		// shown in the grid changes.
		if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
			for (ArrayList<String> datum : data) {
				for (int i = 1; i < datum.size(); i++) {
					datum.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(Long.parseLong(datum.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));

				}
			}

			for (int i = 1; i < totalList.size(); i++) {
				totalList.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(Long.parseLong(totalList.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));

			}
			// After trimming, each remaining detail list has its label at index 0, which the loop
			// skips by starting at i = 1.
			for (Object detail : details) {
				for (int j = 0; j < ((ArrayList<?>) detail).size(); j++) {
					for (int i = 1; i < ((ArrayList<?>) ((ArrayList<?>) detail).get(j)).size(); i++) {
						((ArrayList<Object>) ((ArrayList<?>) detail).get(j)).set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(Long.parseLong(((ArrayList<?>) ((ArrayList<?>) detail).get(j)).get(i).toString().replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
					}
				}
			}
		}
		// Exact, case-sensitive comparison, unlike the equalsIgnoreCase checks above. Each sub-row
		// cell becomes its share of the company's own cell for the same hour.
		if (Objects.equals(request.getDisplayType(), "answer_status_ratio")) {
			for (int i = 0; i < details.size(); i++) {
				for (int j = 0; j < ((ArrayList<?>) details.get(i)).size(); j++) {
					for (int k = 0; k < ((ArrayList<?>) ((ArrayList<?>) details.get(i)).get(j)).size(); k++) {
						try {
							// At k = 0 the cell is the label, which Float.parseFloat rejects. The
							// exception is caught and printed, and the label is left as it is.
							String cellValue = (String) ((ArrayList<?>) ((ArrayList<?>) details.get(i)).get(j)).get(k);
							float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
							// For k of 1 or more, the sub-row cell is divided by the grid cell at
							// the same index of the same company, which at this point still holds
							// its raw formatted number.
							float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
							// Example: a sub-row cell of "30" over a company cell of "120" gives
							// 30 * 100 / 120 = 25.0, which Formatter.formatRate formats with the
							// request's digits before "%" is appended. A zero company cell gives
							// NaN or Infinity, since float division does not throw.
							String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
							((ArrayList<Object>) ((ArrayList<?>) details.get(i)).get(j)).set(k, value);
						} catch (Exception empty) {
							// printStackTrace writes to standard error, and the loops continue
							// with the next cell, so one unparsable cell does not stop the rest.
							empty.printStackTrace();
						}
					}
				}
			}

			// Must run after the detail loop: the details divide by the raw grid cells, and this
			// loop overwrites those cells with percentages of the column totals.
			for (int i = 0; i < data.size(); i++) {
				for (int j = 1; j < data.get(i).size(); j++) {
					try {
						// Each grid cell becomes its share of the overall total at the same index:
						// a cell of "50" with a total of "200" gives 25.0 before formatting. Index
						// j of totalList matches index j of the grid row because both start with a
						// label.
						float dataValue = Float.parseFloat(data.get(i).get(j).replaceAll(",", ""));
						float totalValue = Float.parseFloat(totalList.get(j).replaceAll(",", ""));
						String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
						data.get(i).set(j, value);
					} catch (Exception empty) {
						empty.printStackTrace();
					}
				}
			}
		}
		// Same computation as answer_status_ratio, but the original value is kept and the
		// percentage is appended in parentheses instead of replacing it.
		if (Objects.equals(request.getDisplayType(), "answer_status_ratio_cr")) {
			for (int i = 0; i < details.size(); i++) {
				for (int j = 0; j < ((ArrayList<?>) details.get(i)).size(); j++) {
					for (int k = 0; k < ((ArrayList<?>) ((ArrayList<?>) details.get(i)).get(j)).size(); k++) {
						try {
							String cellValue = (String) ((ArrayList<?>) ((ArrayList<?>) details.get(i)).get(j)).get(k);
							float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
							// The company cell is read before it gains its own parenthesized
							// percentage below, so the division still sees a plain number.
							float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
							String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
							// The cell keeps its original text with the percentage appended: "30"
							// against a company cell of "120" becomes 30 followed by the formatted
							// 25 percent in parentheses.
							Object rawValue = ((ArrayList<?>) ((ArrayList<?>) details.get(i)).get(j)).get(k);
							((ArrayList<Object>) ((ArrayList<?>) details.get(i)).get(j)).set(k, rawValue + " (" + value + ")");
						} catch (Exception empty) {
							empty.printStackTrace();
						}
					}
				}
			}

			for (int i = 0; i < data.size(); i++) {
				// Starts at j = 0, so the company name is tried too; its parse fails, is caught
				// and printed, and the name stays unchanged.
				for (int j = 0; j < data.get(i).size(); j++) {
					try {
						float dataValue = Float.parseFloat(data.get(i).get(j).replaceAll(",", ""));
						// At j = 0 the total is the "Overall_total" label; that pair never gets
						// this far because the name parse fails first.
						float totalValue = Float.parseFloat(totalList.get(j).replaceAll(",", ""));
						String value = Formatter.formatRate(String.valueOf((dataValue * 100) / totalValue), request.getDigitsAfterFloatPoint()) + "%";
						String rowValue = data.get(i).get(j);
						data.get(i).set(j, rowValue + " (" + value + ")");
					} catch (Exception empty) {
						empty.printStackTrace();
					}
				}
			}
		}
		// One redirect action targets the call-hours-company-list report. Its values list holds
		// one name and id pair per grid row, and its column comes from the user's column order for
		// that report, queried with 0 as the last argument.
		ArrayList<ActionRouteDetail> actions = new ArrayList<>();
		ActionRouteDetail routeDetail = new ActionRouteDetail();
		routeDetail.setAction("redirect");
		routeDetail.setTarget("call-hours-company-list");
		routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-hours-company-list", 0));
		routeDetail.setValues(actionValues);
		actions.add(routeDetail);

		// buildCharts receives the Double breakdowns, the named and raw series and the sub-row
		// names, so the chart data matches the trimmed detail structure.
		Map<String, Object> charts = buildCharts(request, user, headers, callStatusDetails, series, otherSeries, callStatusNames, isExport);
		// An empty ArrayList replaces the chart whenever there are no grid rows or buildCharts
		// returned an empty map.
		result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());
		// The headers are passed through the user's column ordering before normalization.
		// normalizeOutput copies cells by position, so grid column i is shown under whatever
		// header sits at position i of that ordered list.
		List<Object> normalizedOutput = normalizeOutput(data, totalList, reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-hours-company-list"));
		result.setActions(actions);
		// normalizeOutput returns visibility, rows, totals and headers at indexes 0 to 3, and
		// these raw casts rely on that order.
		result.setGrandTotals((ArrayList) normalizedOutput.get(2));
		result.setReportTitle(bundle.getString("call_hours_company_list"));
		result.setHeaders((List) normalizedOutput.get(3));
		result.setReportId("call-hours-company-list");
		result.setData((List) normalizedOutput.get(1));
		// Row details are attached only for the five breakdown display types, and only when the
		// request's row value is null or non-zero; a row value of 0 suppresses them.
		if ((request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("direction_count") || request.getDisplayType().equalsIgnoreCase("direction_duration") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) && ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())))
			result.setRowDetail(details);
		result.setVisibility((ArrayList) normalizedOutput.get(0));
		// The start date carries a trailing " | " separator and the end date has none; both are
		// localized with the user's locale.
		result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
		result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
		// draw is always 0, and both record counts use the single count computed from the first
		// company row's RCount.
		result.setDraw(0);
		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);
		return result;
	}


	/**
	 * Turns hour boundaries into range labels: each boundary closes the current range and opens
	 * the next one, and a final range wraps around to 0:00. For [6, 12, 18] it returns 0:00 -
	 * 6:00, 6:00 - 12:00, 12:00 - 18:00 and 18:00 - 0:00. The boundaries are neither sorted nor
	 * checked. An empty list makes Iterables.getLast throw NoSuchElementException, and a null
	 * element throws NullPointerException at toString.
	 */
	public ArrayList<String> getHeaders(List<Integer> list) {
		ArrayList<String> data = new ArrayList<>();
		// The builder holds the start of the open range; appending the boundary completes that
		// range's label.
		StringBuilder time = new StringBuilder("0:00 - ");
		for (Integer value : list) {
			time.append(value.toString()).append(":00");
			data.add(time.toString());
			// A fresh builder opens the next range at the boundary just used.
			time = new StringBuilder(value.toString() + ":00 - ");
		}
		// Guava's Iterables.getLast returns the final boundary, which starts the wrap-around range
		// ending at 0:00.
		Integer lastElement = Iterables.getLast(list);
		data.add(lastElement + ":00 - 0:00");
		return data;
	}

	/**
	 * Copies the first headers.size() cells of each row in position order, and records visibility,
	 * headers and totals once while handling the first row. It then pads to 25 columns and returns
	 * visibility, rows, totals and headers in that order. With no rows, all four lists come back
	 * empty. Every row and the total list need at least headers.size() entries, or get throws
	 * IndexOutOfBoundsException.
	 */
	public List<Object> normalizeOutput(List<ArrayList<String>> data, List<String> totalList, List<String> headers) {
		List<Object> normalized = new ArrayList<>();
		ArrayList<Boolean> normalizedVisibility = new ArrayList<>();
		ArrayList<ArrayList<String>> normalizedData = new ArrayList<>();
		ArrayList<String> normalizedHeaders = new ArrayList<>();
		ArrayList<String> normalizedTotalList = new ArrayList<>();
		for (int j = 0; j < data.size(); j++) {
			ArrayList<String> tmp = new ArrayList<>();
			for (int i = 0; i < headers.size(); i++) {
				// Headers, totals and visibility are added only while handling the first row, so
				// each is added once rather than once per row.
				if (j == 0) {
					normalizedVisibility.add(true);
					normalizedHeaders.add(headers.get(i));
					// Totals are matched to headers by position, and totals past headers.size()
					// are dropped.
					normalizedTotalList.add(totalList.get(i));
				}
				// Cells past headers.size() are dropped: with the hour list [8, 12, 18], headers
				// has 5 entries, so only the name and the first four hour cells of each row are
				// kept.
				tmp.add(data.get(j).get(i));
			}
			normalizedData.add(tmp);
		}
		// pad every row to 25 columns; padded columns are hidden
		for (int j = 0; j < normalizedData.size(); j++) {
			// Starting at size + 1 and running to 25 adds 25 - size cells: a 5-column row gets 20
			// padding cells, while rows already at 25 columns or more get none.
			for (int i = normalizedData.get(j).size() + 1; i <= 25; i++) {
				// Only the first row's padding extends visibility, totals and headers. Every row
				// was cut to headers.size() cells above, so all rows get the same padding and
				// those lists match every row's final width.
				if (j == 0) {
					normalizedVisibility.add(false);
					normalizedTotalList.add("0");
					normalizedHeaders.add("-");
				}
				normalizedData.get(j).add("0");
			}
		}
		// getHourList reads this list by index 0 to 3, so the order of these four additions must
		// stay as it is.
		normalized.add(normalizedVisibility);
		normalized.add(normalizedData);
		normalized.add(normalizedTotalList);
		normalized.add(normalizedHeaders);
		return normalized;
	}
}
