/*
 * Builds the hunt callee all group grid report for one user request. It loads report metadata,
 * applies app-level adjustments, then queries the repository in one of two modes. Without a detail
 * request it lists one summary row per hunt group, with grand totals from a separate count query.
 * With a detail request it also groups each hunt group's sub-rows into nested lists keyed by dense
 * rank. Ratios become percentage strings and durations become display text, using the request's
 * digits and duration type; when onlyCountsAndTotals is set, buildGrandTotalAndRCount returns only
 * totals and meta.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeGroupEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.HuntCallReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service implementation for Hunt Callee All Group report
 */
@Service
public class HuntCalleeAllGroupNuxtService implements IHuntCalleeAllGroupNuxtService {

	/**
	 * Repository layer class of Hunt callee all group report.
	 */
	private IHuntCalleeAllGroupNuxtRepository huntCalleeAllGroupNuxtRepository;

	/**
	 * Utility layer class of Report.
	 */
	private ReportUtility reportUtility;

	/**
	 * Utility layer class of Hunt call report.
	 */
	private HuntCallReportUtility huntCallReportUtility;

	/**
	 * Service layer implementation of Hunt Callee All Group Nuxt report.
	 *
	 * @param request the call list request.
	 * @param user logged user
	 * @param pageId the pageId {@link PageType}
	 * @return hunt callee all group report response {@link HuntCalleeGroupEntity}
	 */
	@Override
	public GridResponse<ReportModel> getHuntCallee(CallListReportNuxtRequest request,
			User user,
			String pageId)
			throws UnprocessableEntityException {
		// The user's locale picks the language of every label, including "Overall_total", "Other"
		// and the translated detail names.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<HuntCalleeGroupEntity> data = new ArrayList<>();
		// detailList holds the detail rows of the hunt group currently being read, and rowDetail
		// receives one such list per group, in query order.
		List<List<String>> detailList = new ArrayList<>();
		// Dense ranks that already produced a summary row, so a group spanning several detail rows
		// yields only one data entry.
		Set<String> entities = new HashSet<>();
		List<List<List<String>>> rowDetail = new ArrayList<>();
		// Holds the current group's "Other" detail row, kept aside so it can be appended after
		// that group's other detail rows.
		List<String> others = new ArrayList<>();

		// Report metadata
		ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

		// App level adjustments of the report metadata and request
		huntCallReportUtility.setAppLevelAdjustments(resourceBundle, reportMetaDataEntity, request);

		// Both are assigned on every path before use: rCount becomes the meta total and
		// grandTotals the footer row.
		Long rCount;
		List<String> grandTotals;

		// Runs before any repository call, so each query receives the request as this helper
		// leaves it.
		ReportHelper.setLengthWithTopParameter(request);

		// Without a detail request only the hunt group rows are listed.
		if (Objects.isNull(request.getDetail())) {
			// Totals come from a query separate from the rows, so the footer covers all groups and
			// not only the rows returned.
			CountsOfHuntGroupReport counts = huntCalleeAllGroupNuxtRepository.getTotal(request);
			List<HuntCalleeGroupEntity> calls = huntCalleeAllGroupNuxtRepository.getCallList(request);
			// rCount is derived from the count query's row count together with the top value, not
			// from the size of calls.
			rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

			for (HuntCalleeGroupEntity huntCallee : calls) {
				// For the date types tested below, the member count cell becomes this map, so it
				// carries the hunt id along with its text; otherwise the cell is a plain 0.
				Map<String, Object> huntMemberCountAction = new HashMap<>();
				huntMemberCountAction.put("text", huntCallee.getHuntGroupMemberCount());
				huntMemberCountAction.put("huntId", huntCallee.getHuntId());
				// Ratios arrive as fractions and are multiplied by 100 before formatting, e.g.
				// 0.25 becomes 25.0, is formatted with digitsAfterFloatPoint and gets "%"
				// appended. A null ratio or duration shows as "0", and the average duration is
				// truncated to a whole long first.
				HuntCalleeGroupEntity entity = HuntCalleeGroupEntity.builder()
						.huntGroup(huntCallee.getHuntGroup())
						.legCount(huntCallee.getLegCount())
						.answeredCount(huntCallee.getAnsweredCount())
						.answeredCallRatio(Objects.nonNull(huntCallee.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
						.unansweredCount(huntCallee.getUnansweredCount())
						.unansweredCallRatio(Objects.nonNull(huntCallee.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
						.shortDurationCount(huntCallee.getShortDurationCount())
						.shortDurationRatio(Objects.nonNull(huntCallee.getShortDurationRatioValue()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getShortDurationRatioValue().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
						.faultCount(huntCallee.getFaultCount())
						.faultRatio(Objects.nonNull(huntCallee.getFaultRatioValue()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getFaultRatioValue().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
						.duration(Objects.nonNull(huntCallee.getDurationValue()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCallee.getDurationValue().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
						.averageDuration(Objects.nonNull(huntCallee.getAvgDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCallee.getAvgDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
						.huntGroupMemberCount(Objects.nonNull(huntCallee.getHuntGroupMemberCount()) && (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13) ? huntMemberCountAction : Integer.valueOf(0))
						.calleeCount(Objects.nonNull(huntCallee.getCalleeCount()) && (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13) ? huntCallee.getCalleeCount().intValue() : 0)
						.mostCalled(huntCallReportUtility.rearrangeName(request,
								huntCallee,
								false))
						.build();
				// A new entity is built for each row, so the repository results themselves are not
				// modified in this mode.
				data.add(entity);
			}

			// Cells follow the column order: label, leg count, answered, unanswered, short
			// duration and fault counts each with their ratio, then duration, average duration,
			// hunt subscriber and callee totals, and two blank cells. The last two totals are read
			// from the first row, and fall back to "0" when there are no rows.
			grandTotals = new ArrayList<>(Arrays.asList(
					resourceBundle.getString("Overall_total"),
					counts.getInternalLegCount().toString(),
					counts.getAnsweredCount().toString(),
					Objects.nonNull(counts.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
					counts.getUnansweredCount().toString(),
					Objects.nonNull(counts.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
					counts.getShortDurationCount().toString(),
					Objects.nonNull(counts.getShortDurationRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getShortDurationRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
					counts.getFaultCount().toString(),
					Objects.nonNull(counts.getFaultRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getFaultRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
					DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
					Objects.nonNull(counts.getAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",
					(calls.size() > 0) ? calls.get(0).getTotalHuntSubs().toString() : "0",
					(calls.size() > 0) ? calls.get(0).getTotalCalleeCount().toString() : "0",
					"",
					""
			));
			// A null flag counts as false; when the flag is true, the built rows are dropped and
			// only totals and meta are returned.
			if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
				return buildGrandTotalAndRCount(request,
						user,
						resourceBundle,
						reportMetaDataEntity,
						rCount,
						grandTotals);
			}
		}
		//	Report detail level: rCount is taken from the detail query itself
		else {
			// Each detail row also carries the grand totals and rCount, so the first row alone
			// supplies the footer.
			List<HuntCalleeGroupEntity> calls = huntCalleeAllGroupNuxtRepository.getCallDetails(request);
			if (!calls.isEmpty()) {
				// Ratios here are recomputed from the grand total counts rather than read from the
				// query, e.g. 30 answered of 120 legs gives 30 / 120 * 100 = 25.0 before
				// formatting. A zero leg count shows "0" and avoids the division.
				grandTotals = new ArrayList<>(Arrays.asList(
						resourceBundle.getString("Overall_total"),
						calls.get(0).getGrandTotalLegCount().toString(),
						calls.get(0).getGrandTotalAnsweredCount().toString(),
						(calls.get(0).getGrandTotalLegCount() == 0 ? "0" : (Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalAnsweredCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%")),
						calls.get(0).getGrandTotalUnansweredCount().toString(),
						(calls.get(0).getGrandTotalLegCount() == 0 ? "0" : (Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalUnansweredCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%")),
						calls.get(0).getGrandTotalShortDuration().toString(),
						(calls.get(0).getGrandTotalLegCount() == 0 ? "0" : (Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalShortDuration() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%")),
						calls.get(0).getGrandTotalFaultCount().toString(),
						(calls.get(0).getGrandTotalLegCount() == 0 ? "0" : (Formatter.formatFloatingPointPercentage(Float.toString((float) calls.get(0).getGrandTotalFaultCount() / calls.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%")),
						DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
						DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
						(calls.size() > 0) ? calls.get(0).getTotalHuntSubs().toString() : "0",
						(calls.size() > 0) ? calls.get(0).getTotalCalleeCount().toString() : "0",
						"",
						""
				));
				// In detail mode the meta total is taken from the detail query rather than from a
				// count query.
				rCount = calls.get(0).getRCount();
			} else {
				// With no detail rows, the footer holds only the label and five placeholder cells,
				// and the total is zero.
				grandTotals = new ArrayList<>(Arrays.asList(
						resourceBundle.getString("Overall_total"),
						"0",
						"0",
						"0",
						"0.0",
						""
				));
				rCount = Long.valueOf(0);
			}

			// Checked after the totals are built, so a counts-only request still gets the footer
			// and rCount in detail mode.
			if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
				return buildGrandTotalAndRCount(request,
						user,
						resourceBundle,
						reportMetaDataEntity,
						rCount,
						grandTotals);
			}

			// p is the previous row's dense rank; the empty string means no row has been read yet,
			// so the first row never closes a group.
			String p = "";
			// Counts the processed rows so that the last row can be spotted and the final group
			// flushed.
			int count = 0;

			for (HuntCalleeGroupEntity huntCallee : calls) {
				List<String> detail = new ArrayList<>();
				// Rows with a null hunt group add no summary row but still contribute detail rows.
				// A null result from isVisited does not equal FALSE, so such a row is treated as
				// already seen.
				if (Objects.nonNull(huntCallee.getHuntGroup())) {
					// The hunt group row is filled only once per dense rank
					if (Boolean.FALSE.equals(ReportUtility.isVisited(huntCallee.getDenseRank().toString(), entities))) {
						// The plain setters write back the value just read, leaving those fields
						// as loaded. The ratio, duration, member count and callee count setters
						// replace fields with display values, and the mutated repository entity
						// itself becomes the summary row.
						huntCallee.setHuntGroup(huntCallee.getHuntGroup());
						huntCallee.setLegCount(huntCallee.getLegCount());
						huntCallee.setAnsweredCount(huntCallee.getAnsweredCount());
						huntCallee.setAnsweredCallRatio(Objects.nonNull(huntCallee.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
						huntCallee.setUnansweredCount(huntCallee.getUnansweredCount());
						huntCallee.setUnansweredCallRatio(Objects.nonNull(huntCallee.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
						huntCallee.setShortDurationCount(huntCallee.getShortDurationCount());
						huntCallee.setShortDurationRatio(Objects.nonNull(huntCallee.getShortDurationRatioValue()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getShortDurationRatioValue().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
						huntCallee.setFaultCount(huntCallee.getFaultCount());
						huntCallee.setFaultRatio(Objects.nonNull(huntCallee.getFaultRatioValue()) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCallee.getFaultRatioValue().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
						huntCallee.setDuration(Objects.nonNull(huntCallee.getDurationValue()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCallee.getDurationValue().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
						huntCallee.setAverageDuration(Objects.nonNull(huntCallee.getAvgDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCallee.getAvgDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
						// Unlike the non-detail branch, the member count stays a plain number here
						// rather than a map with the hunt id; the same date types decide whether
						// it is kept.
						huntCallee.setHuntGroupMemberCount(Objects.nonNull(huntCallee.getHuntGroupMemberCount()) && (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13) ? huntCallee.getHuntGroupMemberCount() : Integer.valueOf(0));
						huntCallee.setCalleeCount(Objects.nonNull(huntCallee.getCalleeCount()) && (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13) ? huntCallee.getCalleeCount().intValue() : 0);
						huntCallee.setMostCalled(huntCallReportUtility.rearrangeName(request,
								huntCallee,
								false));
						data.add(huntCallee);
					}
				}
				// Incremented for every row, including rows with a null hunt group, so the
				// last-row check against calls.size() holds.
				count++;
				// Set information under the hunt group - Detail starts here
				if (Objects.isNull(huntCallee.getDetail())) {
					// "-" marks a detail row that has no detail value.
					detail.add("-");
				} else if (huntCallee.getDetail().equals("DIGER")) {
					// Rows whose detail is "DIGER" get the Other label built by getOtherRowString.
					detail.add(getOtherRowString(request,
							huntCallee,
							resourceBundle));
				} else {
					String personnelName;
					// Unanswered has to be translated.
					if (huntCallee.getDetail().contains("0Unanswered")) {
						// Any detail containing "0Unanswered" is shown as the translated
						// Unanswered label instead of its raw value.
						personnelName = resourceBundle.getString("Unanswered");
					} else if (huntCallee.getDetail().equalsIgnoreCase("without_call_note")) {
						personnelName = resourceBundle.getString("without_call_note");
					} else {
						personnelName = huntCallee.getDetail();
					}
					detail.add(personnelName);
				}
				detail.add(huntCallee.getLegCountDetail().toString());
				// The answered count is forced to "0" for those Unanswered rows; rows with a null
				// detail keep their count.
				detail.add(Objects.isNull(huntCallee.getDetail()) || !huntCallee.getDetail().contains("0Unanswered") ? huntCallee.getAnsweredCountDetail().toString() : "0");
				// Detail ratios are fractions scaled by 100, the same way as the summary ratios.
				detail.add(Formatter.formatFloatingPointPercentage(Float.toString(huntCallee.getAnsweredRatioDetail().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
				detail.add(huntCallee.getUnansweredCountDetail().toString());
				detail.add(Formatter.formatFloatingPointPercentage(Float.toString(huntCallee.getUnansweredRatioDetail().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
				detail.add(huntCallee.getShortDurationCountDetail().toString());
				detail.add(Formatter.formatFloatingPointPercentage(Float.toString(huntCallee.getShortDurationRatioDetail().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
				detail.add(huntCallee.getFaultCountDetail().toString());
				detail.add(Formatter.formatFloatingPointPercentage(Float.toString(huntCallee.getFaultRatioDetail().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
				// A null detail duration or average duration shows as "0".
				detail.add(Objects.nonNull(huntCallee.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(huntCallee.getDurationDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
				detail.add(Objects.nonNull(huntCallee.getAvgDurationDetail()) ? DateTimeUtility.setDurationOfReports(huntCallee.getAvgDurationDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
				// Three trailing blank cells bring each detail row to fifteen cells.
				detail.add("");
				detail.add("");
				detail.add("");
				// Detail ends here.
				// The part that collects detail in hunt group
				if (!p.equals("") && !huntCallee.getDenseRank().toString().equals(p)) {
					// When the dense rank changes, the previous group is closed: its Other row is
					// appended last and its list moves into rowDetail. Rows must arrive ordered by
					// dense rank. For example, ranks 1, 1, 2 give one list for the first two rows,
					// closed when rank 2 arrives, while the last row's group is closed at the end.
					if (!CollectionUtils.isEmpty(others)) {
						detailList.add(others);
						// A fresh list, so that the next group's Other row is not added to the
						// group just closed.
						others = new ArrayList<>();
					}
					rowDetail.add(detailList);
					// A fresh list, so that the closed group's list inside rowDetail is not
					// changed afterwards.
					detailList = new ArrayList<>();
				}
				// If detail has other put it at the end
				if (detail.get(0).equals(resourceBundle.getString("Other") + " (" + (huntCallee.getDistinctCount().intValue() - ((Objects.nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")")) {
					// The match uses the same formula as getOtherRowString: a distinct count of 12
					// with row 6 gives "Other (7)", and with no row 12 - 4 = 8. For duration,
					// ringDuration and totalDuration the label is plain "Other", so those rows do
					// not match here and stay in their place.
					others = new ArrayList<>(detail);
				} else {
					detailList.add(detail);
				}

				// The rank is remembered after the grouping check, so the next row is compared
				// against this one.
				p = huntCallee.getDenseRank().toString();

				// The last row closes the final group, since no later rank change will close it;
				// with no rows, rowDetail stays empty.
				if (calls.size() == count) {
					if (!CollectionUtils.isEmpty(others)) {
						detailList.add(others);
						others = new ArrayList<>();
					}
					rowDetail.add(detailList);
				}
			}
			/* Details ends here. */
		}

		// data is copied into a new list, and details are null when no detail was requested.
		// fixLeft is kept only when it is smaller than the number of attributes. Grand totals are
		// sent only when top is null.
		return GridResponse.builder().
				data(new ArrayList<>(data)).
				// If detail request null make details null
				details(Objects.isNull(request.getDetail()) ? null : rowDetail).
				// Meta information
				meta(Meta.builder()
						.type(HuntCalleeGroupEntity.class)
						.name(resourceBundle.getString("Hunt_callee_all_group"))
						.reportMetaDataEntity(reportMetaDataEntity)
						.fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
						.dateRange(ReportHelper.formattedDateRange(request, user))
						.styleMap(HuntCallReportUtility.getHuntGroupCalleeExportStyleMap(request))
						.digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
						.rowDetail(Attribute.builder()
								.text(reportUtility.getRowDetailName(request,
										resourceBundle))
								.value("rowDetail")
								.build())
						.total(rCount)
						.build()).
				headers(reportMetaDataEntity.getAttributes()).
				grandTotals(request.getTop() == null ? grandTotals : null)
				.warnings(null)
				.build();
	}

	/**
	 * Builds the same meta as the full response, with rCount as the total, but with no data or
	 * details. Grand totals are included even when top is set, unlike in the full response.
	 */
	private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request,
			User user, ResourceBundle resourceBundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount,
			List<String> grandTotals) {
		return GridResponse.builder()
				.grandTotals(grandTotals)
				.meta(Meta.builder()
						.type(HuntCalleeGroupEntity.class)
						.name(resourceBundle.getString("Hunt_callee_all_group"))
						.reportMetaDataEntity(reportMetaDataEntity)
						.fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
						.dateRange(ReportHelper.formattedDateRange(request, user))
						.styleMap(HuntCallReportUtility.getHuntGroupCalleeExportStyleMap(request))
						.digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
						.rowDetail(Attribute.builder()
								.text(reportUtility.getRowDetailName(request,
										resourceBundle))
								.value("rowDetail")
								.build())
						.total(rCount)
						.build())
				.headers(reportMetaDataEntity.getAttributes())
				.build();
	}

	/**
	 * Builds the label for "DIGER" rows: "Other" followed by how many distinct values lie beyond
	 * those listed individually.
	 */
	private String getOtherRowString(CallListReportNuxtRequest request, HuntCalleeGroupEntity call, ResourceBundle resourceBundle) {
		List<String> subDetailsByNumberRanges = List.of(
				"duration",
				"ringDuration",
				"totalDuration");
		// For these three detail kinds the label carries no count.
		if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
			return resourceBundle.getString("Other");
		}

		// row - 1 values are listed individually, or 4 when row is null, e.g. a distinct count of
		// 10 with row 5 gives "Other (6)".
		return (resourceBundle.getString("Other") + " (" + (call.getDistinctCount().intValue() - ((Objects.nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")");
	}

	/**
	 * @param huntCalleeAllGroupNuxtRepository the IHuntCalleeAllGroupNuxtRepository
	 * @param reportUtility the report utility class
	 * @param huntCallReportUtility the hunt call utility
	 */
	public HuntCalleeAllGroupNuxtService(
			final IHuntCalleeAllGroupNuxtRepository huntCalleeAllGroupNuxtRepository,
			final ReportUtility reportUtility,
			final HuntCallReportUtility huntCallReportUtility) {
		// As the only constructor of a @Service class, this is the one Spring uses to supply the
		// three collaborators.
		this.huntCalleeAllGroupNuxtRepository = huntCalleeAllGroupNuxtRepository;
		this.reportUtility = reportUtility;
		this.huntCallReportUtility = huntCallReportUtility;
	}

}
