/*
 * Builds the per-site hourly call report: one grid row per site with a value for each hour slot,
 * an overall totals row, per-status breakdown rows under each site, chart data and a redirect
 * action. getHourList fetches every entry from the repository once. It treats rType 0 entries as
 * site rows, and rType 1 to 6 entries with the same organization id as that site's breakdown. It
 * then reshapes the cells for the requested display type: duration, direction, answer status or
 * ratios. getHeaders supplies the hour-range column titles, and normalizeOutput pads the grid to a
 * fixed 25 columns before it goes into the ReportResponse.
 */
package com.evberex.communicationsuite.services.reports.grid.hour;

import com.google.common.collect.Iterables;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportSiteRepository;
import com.evberex.communicationsuite.services.dashboards.bar.hour.HourChartReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hour.IHourReportSiteService;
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
 * Spring service that extends HourChartReportService for its chart building (buildCharts) and
 * implements the site variant of the hour report. Its own fields are only the two injected
 * collaborators. All per-request data lives in local variables of getHourList.
 */
@Service
public class HourReportSiteService extends HourChartReportService implements IHourReportSiteService {

	/**
	 * Supplies the user's order column for the redirect action and the column-ordered header list
	 * that normalizeOutput cuts every row to.
	 */
	private IReportOptionsService reportOptionsService;

	/**
	 * Source of every entry for a request, both the site rows and their breakdown rows, in one
	 * list.
	 */
	private IHourReportSiteRepository hourReportSiteRepository;
	/**
	 * Produces the complete ReportResponse for the site-by-hour grid. Results flow through
	 * parallel lists that must stay index-aligned: temp holds headers, data holds one formatted
	 * row per site, temp1 holds each site's six breakdown lists, callStatusDetails holds their
	 * numeric chart counterparts, and series/otherSeries hold chart bars. Display-type passes
	 * (trimming, duration conversion, percentage rewriting) run only after all rows are built.
	 * Then everything is normalized and copied into the response. isExport is only passed on to
	 * buildCharts.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ReportResponse getHourList(CallListReportRequest request, User user, boolean isExport) {
		// The user's locale string drives both the message bundle used for every label and the
		// date localization at the end.
		String locale = user.getLocale();
		// Every label below is read with getString, which throws MissingResourceException when a
		// key is absent from the bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
		// A length of 0 becomes Integer.MAX_VALUE before ReportHelper.setLengthWithTopParameter
		// sees it and before the request goes to the repository. The caller's request object is
		// changed in place.
		if (request.getLength() == 0) {
			request.setLength(Integer.MAX_VALUE);
		}
		// Header row: the localized site title at index 0, then the hour ranges from getHeaders.
		// It is passed to buildCharts and to the column-ordered header lookup, and its size sets
		// how many zeros an empty totals row gets.
		ArrayList<String> temp = new ArrayList();
		// One entry per site row, in the same order as data: a list of six string lists, each led
		// by a status or direction label. It becomes the response's row detail and is trimmed and
		// rewritten in place by the later display-type passes.
		ArrayList temp1 = new ArrayList();
		// Numeric twin of temp1 for the charts: one entry per site, each a list of Double lists
		// (six in direction modes, five otherwise). Each list holds the breakdown values found for
		// the non-null hour columns.
		List<List<List<Double>>> callStatusDetails = new ArrayList<>();

		// The site column always comes first, matching the organization name placed at index 0 of
		// every data row.
		temp.add(bundle.getString("site"));

		// Adds list size plus one hour-range titles. For hours [8, 17] this appends "0:00 - 8:00",
		// "8:00 - 17:00" and "17:00 - 0:00".
		temp.addAll(getHeaders(request.getHourList()));

		// Called after the zero-length default, so it sees Integer.MAX_VALUE rather than 0 when no
		// length was sent.
		ReportHelper.setLengthWithTopParameter(request);

		// Collects one {"site": {"text": name, "value": id}} map per site row, in row order. It
		// becomes the values list of the redirect action built at the end.
		ArrayList actionValues = new ArrayList();
		// Filled field by field only after every list below has been built and post-processed.
		ReportResponse result = new ReportResponse();
		// Grid rows as strings, one per site, starting with the organization name; the
		// display-type passes overwrite these cells in place.
		ArrayList<ArrayList<String>> data = new ArrayList<>();
		// Stacked bar series for the leading sites (see the Top5counter check). Each
		// BarChartSeriesEntity carries one site's raw hour values.
		List<BarChartSeriesEntity> series = new ArrayList<>();
		// Raw hour value lists for sites past the fifth when more than six sites exist. They are
		// handed to buildCharts separately from series.
		ArrayList<ArrayList<Object>> otherSeries = new ArrayList<>();
		// The single repository call. Every later lookup, for site rows and for their rType 1 to 6
		// breakdowns, filters this same list in memory.
		List<HourReportEntity> allEntries = this.hourReportSiteRepository.getHourList(request);

		// Only rType 0 entries become grid rows, kept in repository order. The other rTypes are
		// looked up per site inside the loop.
		List<HourReportEntity> hourReportEntities = allEntries.stream().filter(c -> c.getRType() == 0L)
				.collect(Collectors.toList());

		// The paging count comes from the first site row's rCount together with the requested top.
		// With no site rows, 0 is passed instead of reading an element. The same value fills
		// recordsFiltered and recordsTotal.
		Long count = ReportHelper
				.delegateSizeOfReports(hourReportEntities.size() == 0 ? 0L : hourReportEntities.get(0).getRCount(),
						request.getTop());

		// Counts sites as they are visited, reaching 1 for the first. It is compared against 6 to
		// decide which sites get their own chart series.
		int Top5counter = 0;
		// Labels for the breakdown lists; they are also handed to buildCharts, so their count and
		// order must match the numeric lists that survive trimming.
		List<String> callStatusNames = new ArrayList<>();
		// Internal calls are split out only when the request asks for them and
		// ReportHelper.includeInternalForEntry agrees. This flag doubles the direction labels and
		// decides how many breakdown lists survive trimming.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		// Direction modes get one to four labels, depending on direction and includeInternal.
		// Every other display type gets the six answer-status labels.
		if (request.getDisplayType().equalsIgnoreCase("direction_count") ||
				request.getDisplayType().equalsIgnoreCase("direction_duration")) {
			// A single direction yields two labels (external, internal) when internal calls are
			// split, and one combined label otherwise.
			if (request.getDirection().equals(2)) { // Incoming
				if (includeInternal) {
					callStatusNames.add(bundle.getString("Incoming_external"));
					callStatusNames.add(bundle.getString("Incoming_Internal"));
				} else {
					callStatusNames.add(bundle.getString("Incoming"));
				}
			} else if (request.getDirection().equals(1)) { // Outgoing
				if (includeInternal) {
					callStatusNames.add(bundle.getString("Outgoing_external"));
					callStatusNames.add(bundle.getString("Outgoing_Internal"));
				} else {
					callStatusNames.add(bundle.getString("Outgoing"));
				}
			} else if (request.getDirection().equals(0)) {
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
		} else {
			// Six labels in a fixed order. detail1 to detail6 take them by position and are later
			// filled from rType 1 to 6 rows, so this order must match those rTypes.
			callStatusNames.add(bundle.getString("answered_call"));
			callStatusNames.add(bundle.getString("total_missed_calls"));
			callStatusNames.add(bundle.getString("extension_didnt_answer"));
			callStatusNames.add(bundle.getString("busy_count"));
			callStatusNames.add(bundle.getString("error_count"));
			callStatusNames.add(bundle.getString("Short_duration_count"));
		}

		// Builds one grid row, one breakdown of six string lists and one chart entry per site row.
		// Every list touched here is appended in the same order, so index i names the same site in
		// data, temp1, callStatusDetails and actionValues.
		for (HourReportEntity hourReportEntity : hourReportEntities) {
			Top5counter++;

			// Grid row: the site name, then one formatted string per non-null hour column. A null
			// column adds no cell, so row length depends on which columns the repository filled.
			ArrayList entity = new ArrayList();
			// Raw Double values of this site's non-null hour columns, in column order, for the
			// chart.
			ArrayList<Object> seriesData = new ArrayList<>();
			entity.add(hourReportEntity.getOrganizationName());
			// Action payload for this site: text is the display name and value is the organization
			// id as a string. getOrganizationId must be non-null or toString throws.
			Map<String, String> site = new HashMap<>();
			Map<String, Map<String, String>> actions = new HashMap<>();
			site.put("text", hourReportEntity.getOrganizationName());
			site.put("value", hourReportEntity.getOrganizationId().toString());
			actions.put("site", site);
			actionValues.add(actions);

			// Holds detail1 to detail6 for this site once all 24 hour columns are processed.
			ArrayList rowDetail = new ArrayList();
			// Holds the numeric lists for this site; which of them are added depends on the
			// display type, checked after the hour columns.
			List<List<Double>> callStatusRowDetail = new ArrayList<>();
			// String breakdown lists, one per status or direction: index 0 is the label when one
			// is assigned, and each later cell is that status's formatted value for an hour
			// column.
			ArrayList<String> detail1 = new ArrayList<>();
			ArrayList<String> detail2 = new ArrayList<>();
			ArrayList<String> detail3 = new ArrayList<>();
			ArrayList<String> detail4 = new ArrayList<>();
			ArrayList<String> detail5 = new ArrayList<>();
			ArrayList<String> detail6 = new ArrayList<>();
			// Numeric counterparts of detail1 to detail6 for the charts. Unlike the string lists,
			// they get no entry when the site's hour column is null.
			List<Double> callStatusDetail1 = new ArrayList<>();
			List<Double> callStatusDetail2 = new ArrayList<>();
			List<Double> callStatusDetail3 = new ArrayList<>();
			List<Double> callStatusDetail4 = new ArrayList<>();
			List<Double> callStatusDetail5 = new ArrayList<>();
			List<Double> callStatusDetail6 = new ArrayList<>();

			// Puts the label at index 0 of each labelled list. Lists without a label still collect
			// values; in direction modes the trimming pass after the loop drops them.
			if (request.getDisplayType().equalsIgnoreCase("direction_count") ||
					request.getDisplayType().equalsIgnoreCase("direction_duration")) {
				// Single direction: detail1 takes the combined or external label, and detail2
				// takes the internal label only when internal calls are split.
				if (request.getDirection().equals(2) || request.getDirection().equals(1)) { // Incoming and Outgoing
					detail1.add(callStatusNames.get(0));
					if (includeInternal) {
						detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
					}
				} else if (request.getDirection().equals(0)) {
					// The size guards give an empty label instead of throwing when callStatusNames
					// holds fewer entries than expected.
					detail1.add(callStatusNames.size() >= 1 ? callStatusNames.get(0) : "");
					detail2.add(callStatusNames.size() >= 2 ? callStatusNames.get(1) : "");
					if (includeInternal) {
						detail3.add(callStatusNames.size() >= 3 ? callStatusNames.get(2) : "");
						detail4.add(callStatusNames.size() >= 4 ? callStatusNames.get(3) : "");
					}
				}
			} else {
				// Status modes always build six labels, so these direct gets stay in range.
				detail1.add(callStatusNames.get(0));
				detail2.add(callStatusNames.get(1));
				detail3.add(callStatusNames.get(2));
				detail4.add(callStatusNames.get(3));
				detail5.add(callStatusNames.get(4));
				detail6.add(callStatusNames.get(5));
			}

			// First hour column. The raw Double goes to the chart series and a formatted string
			// goes to the grid row; when it is null, nothing is added to any list.
			if (hourReportEntity.getColumn0() != null) {
				seriesData.add(hourReportEntity.getColumn0());
				// The digit count comes from the request only for special hours. Otherwise 0 is
				// passed, so regular counts are formatted with no digits after the point.
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				// For this first hour the breakdown lookups run only for these five display types.
				// From column1 on, they run whenever the site's column is non-null.
				if(request.getDisplayType().equalsIgnoreCase("answer_status") ||
						request.getDisplayType().equalsIgnoreCase("direction_count") ||
						request.getDisplayType().equalsIgnoreCase("direction_duration") ||
						request.getDisplayType().equalsIgnoreCase("answer_status_ratio") ||
						request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {
					// Breakdown value for status 1 in this hour: the first entry with rType 1 and
					// the same organization id, where Objects.equals also matches two null ids. If
					// several entries match, only the first is used.
					List<HourReportEntity> row1 = allEntries.stream()
							.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					// A missing breakdown entry counts as zero: 0.0 in the numeric list and "0" in
					// the string list, so both lists still advance by one cell.
					if (row1.isEmpty()) {
						callStatusDetail1.add((double) 0);
						detail1.add("0");
					} else {
						// A matching entry's column must be non-null, because its toString is used
						// for the formatted string.
						callStatusDetail1.add(row1.get(0).getColumn0());
						detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					// Statuses 2 to 6 repeat the same lookup; rType n fills detailn and
					// callStatusDetailn.
					List<HourReportEntity> row2 = allEntries.stream()
							.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row2.isEmpty()) {
						callStatusDetail2.add((double) 0);
						detail2.add("0");
					} else {
						callStatusDetail2.add(row2.get(0).getColumn0());
						detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					List<HourReportEntity> row3 = allEntries.stream()
							.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row3.isEmpty()) {
						callStatusDetail3.add((double) 0);
						detail3.add("0");
					} else {
						callStatusDetail3.add(row3.get(0).getColumn0());
						detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					List<HourReportEntity> row4 = allEntries.stream()
							.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row4.isEmpty()) {
						callStatusDetail4.add((double) 0);
						detail4.add("0");
					} else {
						callStatusDetail4.add(row4.get(0).getColumn0());
						detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					List<HourReportEntity> row5 = allEntries.stream()
							.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row5.isEmpty()) {
						callStatusDetail5.add((double) 0);
						detail5.add("0");
					} else {
						callStatusDetail5.add(row5.get(0).getColumn0());
						detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
					List<HourReportEntity> row6 = allEntries.stream()
							.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
					if (row6.isEmpty()) {
						callStatusDetail6.add((double) 0);
						detail6.add("0");
					} else {
						callStatusDetail6.add(row6.get(0).getColumn0());
						detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
					}
				}
			}

			// Each later hour follows the same pattern. columnN is read from the site row and from
			// each of its rType 1 to 6 rows, so breakdown cells line up hour by hour across the
			// six lists.
			if (hourReportEntity.getColumn1() != null) {
				seriesData.add(hourReportEntity.getColumn1());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				// Filtered again from allEntries for this hour; nothing found for an earlier hour
				// is reused.
				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn1());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn1());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn1());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn1());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn1());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn1());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn1().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				// A null site column still pads every detail list with "0", so the string lists
				// keep one cell per hour from column1 on. Nothing is added to entity, seriesData
				// or the numeric lists in this case.
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Third hour slot. In entity it lands after the name and any earlier non-null columns,
			// so its index shifts left when an earlier column was null.
			if (hourReportEntity.getColumn2() != null) {
				seriesData.add(hourReportEntity.getColumn2());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn2());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn2());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn2());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn2());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn2());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn2());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn2().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// The same read-and-lookup block repeats for every hour up to column23. Only the
			// getter changes, so a change to one block has to be mirrored in all 24.
			if (hourReportEntity.getColumn3() != null) {
				seriesData.add(hourReportEntity.getColumn3());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn3());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn3());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn3());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn3());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn3());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn3());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn3().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn4() != null) {
				seriesData.add(hourReportEntity.getColumn4());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn4());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn4());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn4());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn4());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn4());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn4());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn4().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn5() != null) {
				seriesData.add(hourReportEntity.getColumn5());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn5());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn5());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn5());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn5());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn5());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn5());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn5().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn6() != null) {
				seriesData.add(hourReportEntity.getColumn6());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn6());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn6());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn6());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn6());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn6());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn6());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn6().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn7() != null) {
				seriesData.add(hourReportEntity.getColumn7());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn7());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn7());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn7());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn7());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn7());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn7());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn7().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Ninth hour slot; detail lists gain exactly one cell here whether the site value is
			// present or not, keeping hour positions stable in the breakdown.
			if (hourReportEntity.getColumn8() != null) {
				seriesData.add(hourReportEntity.getColumn8());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn8());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn8());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn8());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn8());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn8());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn8());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn8().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn9() != null) {
				seriesData.add(hourReportEntity.getColumn9());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn9());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn9());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn9());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn9());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn9());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn9());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn9().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn10() != null) {
				seriesData.add(hourReportEntity.getColumn10());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn10());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn10());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn10());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn10());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn10());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn10());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn10().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn11() != null) {
				seriesData.add(hourReportEntity.getColumn11());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn11());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn11());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn11());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn11());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn11());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn11());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn11().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn12() != null) {
				seriesData.add(hourReportEntity.getColumn12());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn12());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn12());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn12());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn12());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn12());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn12());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn12().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn13() != null) {
				seriesData.add(hourReportEntity.getColumn13());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn13());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn13());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn13());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn13());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn13());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn13());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn13().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Fifteenth hour slot; as elsewhere, each of the six breakdown lists gets either the
			// matched row's value or "0".
			if (hourReportEntity.getColumn14() != null) {
				seriesData.add(hourReportEntity.getColumn14());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn14());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn14());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn14());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn14());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn14());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn14());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn14().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn15() != null) {
				seriesData.add(hourReportEntity.getColumn15());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn15());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn15());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn15());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn15());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn15());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn15());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn15().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn16() != null) {
				seriesData.add(hourReportEntity.getColumn16());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn16());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn16());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn16());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn16());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn16());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn16());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn16().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn17() != null) {
				seriesData.add(hourReportEntity.getColumn17());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn17());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn17());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn17());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn17());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn17());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn17());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn17().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn18() != null) {
				seriesData.add(hourReportEntity.getColumn18());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn18());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn18());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn18());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn18());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn18());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn18());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn18().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn19() != null) {
				seriesData.add(hourReportEntity.getColumn19());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn19());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn19());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn19());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn19());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn19());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn19());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn19().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn20() != null) {
				seriesData.add(hourReportEntity.getColumn20());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn20());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn20());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn20());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn20());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn20());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn20());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn20().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn21() != null) {
				seriesData.add(hourReportEntity.getColumn21());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn21());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn21());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn21());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn21());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn21());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn21());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn21().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			if (hourReportEntity.getColumn22() != null) {
				seriesData.add(hourReportEntity.getColumn22());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn22());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn22());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn22());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn22());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn22());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn22());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn22().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
			// Last hour column, the 24th slot. No column beyond it is read, so a grid row has at
			// most 25 cells (name plus 24 hours), the width normalizeOutput pads to.
			if (hourReportEntity.getColumn23() != null) {
				seriesData.add(hourReportEntity.getColumn23());
				entity.add(Formatter.formatFloatingPoint(hourReportEntity.getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));

				List<HourReportEntity> row1 = allEntries.stream()
						.filter(c -> c.getRType() == 1 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row1.isEmpty()) {
					callStatusDetail1.add((double) 0);
					detail1.add("0");
				} else {
					callStatusDetail1.add(row1.get(0).getColumn23());
					detail1.add(Formatter.formatFloatingPoint(row1.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row2 = allEntries.stream()
						.filter(c -> c.getRType() == 2 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row2.isEmpty()) {
					callStatusDetail2.add((double) 0);
					detail2.add("0");
				} else {
					callStatusDetail2.add(row2.get(0).getColumn23());
					detail2.add(Formatter.formatFloatingPoint(row2.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row3 = allEntries.stream()
						.filter(c -> c.getRType() == 3 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row3.isEmpty()) {
					callStatusDetail3.add((double) 0);
					detail3.add("0");
				} else {
					callStatusDetail3.add(row3.get(0).getColumn23());
					detail3.add(Formatter.formatFloatingPoint(row3.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row4 = allEntries.stream()
						.filter(c -> c.getRType() == 4 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row4.isEmpty()) {
					callStatusDetail4.add((double) 0);
					detail4.add("0");
				} else {
					callStatusDetail4.add(row4.get(0).getColumn23());
					detail4.add(Formatter.formatFloatingPoint(row4.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row5 = allEntries.stream()
						.filter(c -> c.getRType() == 5 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row5.isEmpty()) {
					callStatusDetail5.add((double) 0);
					detail5.add("0");
				} else {
					callStatusDetail5.add(row5.get(0).getColumn23());
					detail5.add(Formatter.formatFloatingPoint(row5.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
				List<HourReportEntity> row6 = allEntries.stream()
						.filter(c -> c.getRType() == 6 && Objects.equals(c.getOrganizationId(), hourReportEntity.getOrganizationId())).collect(Collectors.toList());
				if (row6.isEmpty()) {
					callStatusDetail6.add((double) 0);
					detail6.add("0");
				} else {
					callStatusDetail6.add(row6.get(0).getColumn23());
					detail6.add(Formatter.formatFloatingPoint(row6.get(0).getColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
				}
			} else {
				detail1.add("0");
				detail2.add("0");
				detail3.add("0");
				detail4.add("0");
				detail5.add("0");
				detail6.add("0");
			}
		
			// The order here fixes the position each status occupies in the breakdown. The
			// direction trimming below removes lists by these positions.
			rowDetail.add(detail1);
			rowDetail.add(detail2);
			rowDetail.add(detail3);
			rowDetail.add(detail4);
			rowDetail.add(detail5);
			rowDetail.add(detail6);
			
			// temp1 entry i belongs to the i-th data row. The ratio passes divide temp1 cells by
			// the data.get(i) cell at the same index.
			temp1.add(rowDetail);
			// Direction modes keep all six numeric lists so that the trimming below can remove the
			// same positions from callStatusDetails and temp1.
			if (request.getDisplayType().equalsIgnoreCase("direction_count") || 
				request.getDisplayType().equalsIgnoreCase("direction_duration")) {
				callStatusRowDetail.add(callStatusDetail1);
				callStatusRowDetail.add(callStatusDetail2);
				callStatusRowDetail.add(callStatusDetail3);
				callStatusRowDetail.add(callStatusDetail4);
				callStatusRowDetail.add(callStatusDetail5);
				callStatusRowDetail.add(callStatusDetail6);
				callStatusDetails.add(callStatusRowDetail);
			} else {
				// Status modes leave out the rType 2 list. The chart gets five numeric lists while
				// the string breakdown keeps six, and the list at position 1 here holds rType 3
				// values.
				callStatusRowDetail.add(callStatusDetail1);
				callStatusRowDetail.add(callStatusDetail3);
				callStatusRowDetail.add(callStatusDetail4);
				callStatusRowDetail.add(callStatusDetail5);
				callStatusRowDetail.add(callStatusDetail6);
				callStatusDetails.add(callStatusRowDetail);
			}
			// Appended after the breakdown so data, temp1 and callStatusDetails all grow by one
			// per site.
			data.add(entity);
			
			// The first five sites get their own stacked series. When there are seven or more
			// sites, the sixth site onward goes to otherSeries instead. With six sites, all six
			// get a series because size < 7 holds. With seven, sites 1 to 5 get series and sites 6
			// and 7 go to otherSeries.
			if (Top5counter < 6 || hourReportEntities.size() < 7) {
				// Every site series uses stack id "1" and is named after its site.
				series.add(BarChartSeriesEntity.builder()
						.data(seriesData)
						.name(hourReportEntity.getOrganizationName())
						.stack("1")
						.build()
				);
			} else {
				// Only the raw values are kept for these sites; their names are not carried into
				// otherSeries.
				otherSeries.add(seriesData);
			}
		}
		
		// Overall totals row, aligned with temp: label first, then one cell per hour.
		ArrayList<String> totalList = new ArrayList<>();
		// With no site rows the totals row is the label plus temp.size() - 2 zeros. For hours [8,
		// 17], temp has 4 cells, so the loop adds 2 zeros and the row has 3 cells.
		if (hourReportEntities.size() == 0) {
			totalList.add(bundle.getString("Overall_total"));
			for (int i = 1; i < temp.size() - 1; i++) {
				totalList.add("0");
			}
		} else {
			totalList.add(bundle.getString("Overall_total"));
			// Totals are read from the first site row only. A null sum adds no cell, so later
			// totals shift left the same way entity cells do for null columns.
			if (hourReportEntities.get(0).getSumColumn0() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn0().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
			}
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
			// The last sum closes the row; with all 24 sums present the totals row has 25 cells,
			// matching a full grid row.
			if (hourReportEntities.get(0).getSumColumn23() != null) {
				totalList.add(Formatter.formatFloatingPoint(hourReportEntities.get(0).getSumColumn23().toString(), request.isSpecialHours() ? request.getDigitsAfterFloatPoint() : 0));
			}
		}

		// Trims each site's breakdown to the lists that carry labels. Removing the same index
		// repeatedly deletes a run of consecutive lists, because later ones slide down. The same
		// removal is applied to callStatusDetails so both stay aligned with callStatusNames.
		if (request.getDisplayType().equalsIgnoreCase("direction_count") ||
				request.getDisplayType().equalsIgnoreCase("direction_duration")) {
			if (request.getDirection().equals(2) || request.getDirection().equals(1)) { // Incoming and Outgoing
				if (includeInternal) {
					// One direction with the internal split: four removals at index 2 drop lists 2
					// to 5 of 0 to 5, leaving the external and internal lists.
					for (int i = 0; i < temp1.size(); i++) {
						for (int j = 2; j <= 5; j ++) {
							((ArrayList)temp1.get(i)).remove(2);
							callStatusDetails.get(i).remove(2);
						}
					}
				} else {
					// One direction without the split: five removals at index 1 leave only list 0,
					// the combined direction.
					for (int i = 0; i < temp1.size(); i++) {
						for (int j = 1; j <= 5; j ++) {
							((ArrayList)temp1.get(i)).remove(1);
							callStatusDetails.get(i).remove(1);
						}
					}
				}
			} else if (request.getDirection().equals(0)) {
				if (!includeInternal) {
					// Both directions without the split: four removals at index 2 leave lists 0
					// and 1, incoming and outgoing.
					for (int i = 0; i < temp1.size(); i++) {
						for (int j = 2; j <= 5; j ++) {
							((ArrayList)temp1.get(i)).remove(2);
							callStatusDetails.get(i).remove(2);
						}
					}
				} else {
					// Both directions with the split: two removals at index 4 drop lists 4 and 5,
					// keeping the four labelled lists.
					for (int i = 0; i < temp1.size(); i++) {
						for (int j = 4; j <= 5; j ++) {
							((ArrayList)temp1.get(i)).remove(4);
							callStatusDetails.get(i).remove(4);
						}
					}
				}
			}
		}

		// Duration mode turns every numeric grid cell and total into a duration string through
		// DateTimeUtility, using the requested duration type and digit count. Index 0, the site
		// name or total label, is skipped.
		if (request.getDisplayType().equalsIgnoreCase("duration")) {
			for (ArrayList<String> datum : data) {
				for (int i = 1; i < datum.size(); i++) {
					// Commas are stripped before Long.parseLong, so cells must be whole numbers
					// once grouping separators are removed. A decimal point makes parseLong throw
					// NumberFormatException, which propagates out of getHourList.
					datum.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(
							Long.parseLong(datum.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
				}
			}
			// Totals get the same conversion so the bottom row matches the grid's duration format.
			for (int i = 1; i < totalList.size(); i++) {
				totalList.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(
						Long.parseLong(totalList.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			}
		}

		// direction_duration converts the grid and totals as duration mode does, and also converts
		// the breakdown cells.
		if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
			for (ArrayList<String> datum : data) {
				for (int i = 1; i < datum.size(); i ++) {
					datum.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(
							Long.parseLong(datum.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
				}
			}
			for (int i = 1; i < totalList.size(); i++) {
				totalList.set(i, DateTimeUtility.setDurationOfReports(Long.valueOf(
						Long.parseLong(totalList.get(i).replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
			}
			// Walks every remaining breakdown list of every site. s starts at 1, so the label at
			// index 0 stays text. The trimming pass has already run, so only labelled lists are
			// converted.
			for (int i = 0; i < temp1.size(); i ++) {
				for (int j = 0; j < ((ArrayList)temp1.get(i)).size(); j ++) {
					for (int s = 1; s < ((ArrayList)((ArrayList)temp1.get(i)).get(j)).size(); s ++) {
						((ArrayList)((ArrayList)temp1.get(i)).get(j)).set(s, DateTimeUtility.setDurationOfReports(Long.valueOf(
								Long.parseLong(((ArrayList)((ArrayList)temp1.get(i)).get(j)).get(s).toString()
										.replaceAll(",", ""))), request.getDurationType(), request.getDigitsAfterFloatPoint()));
					}
				}
			}
		}

		// Ratio mode, matched case-sensitively unlike the other display-type checks. Each
		// breakdown cell becomes its share of the site's value in the same hour, and each grid
		// cell becomes its share of the overall total for that hour. The breakdown pass must run
		// first, because it divides by data cells that the second pass overwrites with percent
		// strings.
		if (Objects.equals(request.getDisplayType(), "answer_status_ratio")) {
			for (int i = 0; i < temp1.size(); i ++) {
				for (int j = 0; j < ((ArrayList)temp1.get(i)).size(); j ++) {
					// k starts at 0, so the label cell is tried too. Parsing it fails, the catch
					// prints the stack trace, and the label stays unchanged.
					for (int k = 0; k < ((ArrayList)((ArrayList)temp1.get(i)).get(j)).size(); k++) {
						try {
							String cellValue = (String) ((ArrayList)((ArrayList)temp1.get(i)).get(j)).get(k);
							float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
							// The divisor is the site row cell at the same index k, which holds
							// the same hour because both lists start with a name or label at index
							// 0.
							float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
							// Example: a breakdown cell of 30 under a site value of 120 gives 30 *
							// 100 / 120 = 25. Formatter.formatRate formats it with the requested
							// digits and "%" is appended.
							String value = Formatter.formatRate(String.valueOf(dataValue * 100 / totalValue), request.getDigitsAfterFloatPoint()) + "%";
							((ArrayList)((ArrayList)temp1.get(i)).get(j)).set(k, value);
						} catch (Exception empty) {
							empty.printStackTrace();
						}
					}
				}
			}
			// j starts at 1 to skip the site name. Each cell is divided by the overall total in
			// the same position; for example, 120 out of an hour total of 480 gives 25%.
			for (int i = 0; i < data.size(); i++) {
				for (int j = 1; j < data.get(i).size(); j++) {
					try {
						float dataValue = Float.parseFloat(data.get(i).get(j).replaceAll(",", ""));
						// totalList still holds plain numbers here, because this mode does not
						// rewrite the totals row.
						float totalValue = Float.parseFloat(totalList.get(j).replaceAll(",", ""));
						String value = Formatter.formatRate(String.valueOf(dataValue * 100 / totalValue), request.getDigitsAfterFloatPoint()) + "%";
						data.get(i).set(j, value);
					} catch (Exception empty) {
						empty.printStackTrace();
					}
				}
			}
		}
		// The same two passes as ratio mode, but the percentage is appended in parentheses to the
		// original value, for example "30 (25%)", instead of replacing it.
		if (Objects.equals(request.getDisplayType(), "answer_status_ratio_cr")) {
			for (int i = 0; i < temp1.size(); i ++) {
				for (int j = 0; j < ((ArrayList)temp1.get(i)).size(); j ++) {
					for (int k = 0; k < ((ArrayList)((ArrayList)temp1.get(i)).get(j)).size(); k++) {
						try {
							String cellValue = (String) ((ArrayList)((ArrayList)temp1.get(i)).get(j)).get(k);
							float dataValue = Float.parseFloat(cellValue.replaceAll(",", ""));
							float totalValue = Float.parseFloat(data.get(i).get(k).replaceAll(",", ""));
							String value = Formatter.formatRate(String.valueOf(dataValue * 100 / totalValue), request.getDigitsAfterFloatPoint()) + "%";
							// The unmodified cell text is kept so the combined string still shows
							// the original count.
							Object rawValue = ((ArrayList)((ArrayList)temp1.get(i)).get(j)).get(k);
							((ArrayList)((ArrayList)temp1.get(i)).get(j)).set(k, rawValue + " (" + value + ")");
						} catch (Exception empty) {
							empty.printStackTrace();
						}
					}
				}
			}
			// j starts at 0 here, so the site name is tried as a number too. That parse fails, the
			// exception is printed, and the name is kept as it was.
			for (int i = 0; i < data.size(); i++) {
				for (int j = 0; j < data.get(i).size(); j++) {
					try {
						float dataValue = Float.parseFloat(data.get(i).get(j).replaceAll(",", ""));
						float totalValue = Float.parseFloat(totalList.get(j).replaceAll(",", ""));
						String value = Formatter.formatRate(String.valueOf(dataValue * 100 / totalValue), request.getDigitsAfterFloatPoint()) + "%";
						String rowValue = data.get(i).get(j);
						data.get(i).set(j, rowValue + " (" + value + ")");
					} catch (Exception empty) {
						empty.printStackTrace();
					}
				}
			}
		}

		// A single redirect action whose values are the per-site maps gathered in the loop, in row
		// order.
		ArrayList actions = new ArrayList();
		ActionRouteDetail routeDetail = new ActionRouteDetail();
		routeDetail.setAction("redirect");
		routeDetail.setTarget("call-hours-report-site");
		// The order column comes from reportOptionsService for this user and report id, with 0 as
		// the last argument.
		routeDetail.setColumn(this.reportOptionsService.getOrderColumn(user, "call-hours-report-site", 0));
		routeDetail.setValues(actionValues);
		actions.add(routeDetail);
		// Chart data comes from the inherited buildCharts, fed with the headers, the trimmed
		// numeric breakdowns, both series lists and the labels.
		Map<String, Object> charts = buildCharts(request, user, temp, callStatusDetails, series, otherSeries, callStatusNames, isExport);
		// An empty grid or an empty chart map yields an empty list in place of the map.
		result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList() : charts);
		// Headers come from reportOptionsService, ordered for this user. normalizeOutput cuts each
		// row and the totals to that header count and pads them to 25 columns.
		List<Object> normalizedOutput = normalizeOutput(data, totalList, this.reportOptionsService.getColumnOrderedJSONHeader(temp, user, "call-hours-report-site"));
		result.setActions(actions);
		// normalizeOutput returns [visibility, data, totals, headers], so index 2 is the grand
		// totals, 3 the headers, 1 the grid and 0 the visibility flags.
		result.setGrandTotals((ArrayList) normalizedOutput.get(2));
		// Title, report id and action target all use the same "call-hours-report-site" identity,
		// apart from the title, which is localized.
		result.setReportTitle(bundle.getString("call_hours_site_list"));
		result.setHeaders((List) normalizedOutput.get(3));
		result.setReportId("call-hours-report-site");
		result.setData((List) normalizedOutput.get(1));
		// Breakdown rows are exposed only for the five status and direction modes, and only when
		// row is absent or non-zero; a row value of 0 leaves the row detail unset.
		if ((request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("direction_count") || request.getDisplayType().equalsIgnoreCase("direction_duration") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) && (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()))) {
			result.setRowDetail(temp1);
		}
		result.setVisibility((ArrayList) normalizedOutput.get(0));
		// The start date ends with " | " and the end date has no suffix; both are localized with
		// the user's locale.
		result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
		result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

		// The response carries the requested digit count alongside cells that were already
		// formatted with it.
		result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
		// Draw is fixed at 0, and both record counts reuse the count derived from the first site
		// row's rCount.
		result.setDraw(0);
		result.setRecordsFiltered(count);
		result.setRecordsTotal(count);
		return result;
	}



	/**
	 * Builds hour-range column titles from boundary hours, used in the order given. Each value
	 * closes the previous range and opens the next, starting and ending at 0:00. For [6, 12, 18]
	 * the result is "0:00 - 6:00", "6:00 - 12:00", "12:00 - 18:00", "18:00 - 0:00", so there is
	 * always one more entry than the list has. An empty list makes Iterables.getLast throw
	 * NoSuchElementException, and a null element fails on toString.
	 */
	public ArrayList<String> getHeaders(List<Integer> list) {
		ArrayList<String> data = new ArrayList<>();
		// The builder carries the open range: it starts as the left bound and separator, and the
		// right bound is appended for each value.
		StringBuilder time = new StringBuilder("0:00 - ");
		for (Integer value: list) {
			time.append(value.toString()).append(":00");
			data.add(time.toString());
			// The next range starts at the hour just closed.
			time = new StringBuilder(value.toString() + ":00 - ");
		}
		// The final range runs from the last boundary back to 0:00, so the day is covered end to
		// end.
		Integer lastElement = Iterables.getLast(list);
		data.add(lastElement + ":00 - 0:00");
		return data;
	}

	/**
	 * Cuts every data row and the totals to the header count and pads them with "0" to 25 cells,
	 * returning [visibility, data, totals, headers]. Visibility is true for real columns and false
	 * for padding, whose headers are "-". Headers, totals and visibility are filled only while the
	 * first row is handled, so with no data rows all four lists come back empty. Each data row and
	 * totalList need at least headers.size() entries, or get throws IndexOutOfBoundsException.
	 */
	public List<Object> normalizeOutput(List<ArrayList<String>> data, List<String> totalList, List<String> headers) {
		// The order in which the four lists are added at the end is the contract getHourList reads
		// by index.
		List<Object> normalized = new ArrayList<>();
		ArrayList<Boolean> normalizedVisibility = new ArrayList<>();
		ArrayList<ArrayList<String>> normalizedData = new ArrayList<>();
		ArrayList<String> normalizedHeaders = new ArrayList<>();
		ArrayList<String> normalizedTotalList = new ArrayList<>();

		// tmp keeps the first headers.size() cells of row j; cells beyond the header count are
		// dropped.
		for (int j = 0; j < data.size(); j++) {
			ArrayList<String> tmp = new ArrayList<>();
			for (int i = 0; i < headers.size(); i++) {
				// Header, total and visibility entries are collected once, on the first row, since
				// they are shared by every row.
				if (j == 0) {
					normalizedVisibility.add(true);
					normalizedHeaders.add(headers.get(i));
					normalizedTotalList.add(totalList.get(i));
				}
				tmp.add(data.get(j).get(i));
			}
			normalizedData.add(tmp);
		}
		// Pads every row to 25 cells; the first row also drives the padding of visibility, totals
		// and headers.
		for (int j = 0; j < normalizedData.size(); j++) {
			// i runs from the current size + 1 to 25, adding 25 - size cells. A row of 5 cells
			// gains 20, and a row of 25 or more gains none.
			for (int i = normalizedData.get(j).size() + 1; i <= 25; i++) {
				if (j == 0) {
					normalizedVisibility.add(false);
					normalizedTotalList.add("0");
					normalizedHeaders.add("-");
				}
				// Padding cells are "0" strings, so they look like numbers to any consumer that
				// ignores visibility.
				normalizedData.get(j).add("0");
			}
		}
		// The order matters: getHourList reads these back by index.
		normalized.add(normalizedVisibility);
		normalized.add(normalizedData);
		normalized.add(normalizedTotalList);
		normalized.add(normalizedHeaders);
		return normalized;
	}

	/**
	 * Constructor injection of both collaborators. As the only constructor, Spring uses it to
	 * autowire the service.
	 */
	public HourReportSiteService(final IReportOptionsService reportOptionsService,
								 final IHourReportSiteRepository hourReportSiteRepository) {
		this.reportOptionsService = reportOptionsService;
		this.hourReportSiteRepository = hourReportSiteRepository;
	}
	
}
