/*
 * Builds the call report grid for trunk gateways and gateway groups for one user and page.
 * getTrunkList checks the user's read permission and prepares the column metadata through
 * setAppLevelAdjustments and TrunkGroupReportsUtility. It then takes one of two paths: a breakdown
 * path that reads detail rows and groups them by dense rank, or a summary path that reads totals
 * and one row per trunk or group. Both paths turn counts, ratios, durations and costs into display
 * strings using the request's digit and duration settings. Both can return early through
 * buildGrandTotalAndRCount when only counts and totals are wanted.
 * prepareRowDetailsForBreakdownFilter then lines the grouped detail rows up with the requested
 * breakdown list before the GridResponse is built.
 */
package com.evberex.communicationsuite.services.reports.grid.portGroups;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.IDetailedGatewayGroupCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.IDetailedGatewayGroupCallService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.TrunkGroupReportsUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

@Service
@AllArgsConstructor
public class DetailedGatewayGroupCallService implements IDetailedGatewayGroupCallService, LoggerSupport {

	/**
	 * Collaborators injected through the Lombok all-args constructor. The repository supplies
	 * report rows and totals, the permissions repository gates access, and the two utilities fill
	 * in column metadata and formatting.
	 */
	private IDetailedGatewayGroupCallRepository detailedGatewayGroupCallRepository;
	private IPermissionsRepository permissionsRepository;
	private TrunkGroupReportsUtility trunkGroupReportsUtility;
	private ReportUtility reportUtility;


	@Override
	public GridResponse<ReportModel> getTrunkList(final CallListReportNuxtRequest request, final User user, String pageId) throws UnprocessableEntityException {
		// Read access is compared numerically against the COMPANY permission level. Any lower read
		// flag is rejected with AuthorizedException before any report data is loaded.
		PermissionEntity permissionEntity = this.permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), pageId);
		if(permissionEntity.getReadF()<PermissionTypeEnums.COMPANY.getValue())
			throw new AuthorizedException();
		// data collects the main grid rows. rowDetail holds one list of detail lines per
		// dense-rank group. entities records which dense ranks already produced a main row.
		// detailList is the group being filled, and others holds that group's "Other" line until
		// the group is closed.
		ArrayList<PortGroupsReportEntity> data = new ArrayList<>();
		List<List<List<String>>> rowDetail = new ArrayList<>();
		Set<String> entities = new HashSet<>();
		List<List<String>> detailList = new ArrayList<>();
		List<String> others = new ArrayList<>();
		List<String> grandTotals;
		// Column titles, tooltips and fixed labels such as "Overall_total" and "Other" are looked
		// up in the "messages" bundle for the user's locale.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		final ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId,user);
		// Must run before the branch at the detail check below, because it can clear
		// request.getDetail() and so send the request down the summary path.
		this.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);
		this.trunkGroupReportsUtility.setReportColumnWidth(reportMetaDataEntity, TrunkGroupReportsUtility.TRUNK_REPORT_COLUMN_WIDTHS);
		this.trunkGroupReportsUtility.setReportColumnFormat(reportMetaDataEntity, request);
		this.trunkGroupReportsUtility.setReportColumnAlign(reportMetaDataEntity, TrunkGroupReportsUtility.TRUNK_REPORTS_COLUMN_ALIGN);
		this.trunkGroupReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);
		// hidden is true when every TRUNK_COLUMNS attribute has visibility 0; it is also true when
		// no attribute is in TRUNK_COLUMNS, since allMatch on an empty stream is true. It is read
		// before setColumnVisibilitiesForReport runs, so it reflects the metadata as loaded. It is
		// passed to both repository queries and to the breakdown alignment.
		final boolean hidden = reportMetaDataEntity.getAttributes()
				.stream()
				.filter(attribute -> TrunkGroupReportsUtility.TRUNK_COLUMNS.contains(attribute.getValue()))
				.allMatch(attribute -> attribute.getVisible() == 0);
		Long rCount;
		final Integer showDetail = request.getShowDetails();
		this.trunkGroupReportsUtility.setColumnVisibilitiesForReport(reportMetaDataEntity, showDetail);
		// Runs before the repository calls below, which receive this same request object.
		ReportHelper.setLengthWithTopParameter(request);
		// Breakdown path: a sub-detail survived setAppLevelAdjustments and the report is not at
		// showDetails level 1. Any other case falls to the summary path using getTotal and
		// getTrunkList.
		if (!Objects.isNull(request.getDetail()) && showDetail != 1) {
			// Each returned row carries both the main-row fields and the per-detail fields. It
			// also repeats the grand totals and the row count, which are read from the first row
			// only.
			List<PortGroupsReportEntity> trunks = this.detailedGatewayGroupCallRepository.getTrunkDetailList(request, hidden, showDetail);
			if (!trunks.isEmpty()) {
				// The total row has the label, five blank cells that sit under the descriptive
				// columns, then counts, ratios, durations and costs, and a trailing blank cell.
				// Each ratio is the count divided by the grand leg count: 30 answered of 120 legs
				// gives 25.0, formatted and suffixed with "%". When the leg count is 0 the cell is
				// a bare "0" with no percent sign, which avoids dividing by zero. Average
				// durations are truncated to whole units, so 12.9 becomes 12.
				grandTotals = new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total")
						, "", "", "", "", "", trunks.get(0).getGrandTotalCallCount().toString()
						,trunks.get(0).getGrandTotalLegCount().toString()
						,trunks.get(0).getGrandTotalAnsweredCount().toString()
						,trunks.get(0).getGrandTotalLegCount().longValue() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) trunks.get(0).getGrandTotalAnsweredCount().intValue() / trunks.get(0).getGrandTotalLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()) + "%"
						,DateTimeUtility.setDurationOfReports(Long.valueOf((long) trunks.get(0).getGrandTotalAvgAnsweredCall().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())
						,trunks.get(0).getGrandTotalMissedCount().toString()
						,trunks.get(0).getGrandTotalLegCount().longValue() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) trunks.get(0).getGrandTotalMissedCount().intValue() / trunks.get(0).getGrandTotalLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()) + "%"
						,trunks.get(0).getGrandTotalUnansweredCount().toString()
						,trunks.get(0).getGrandTotalLegCount().longValue() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) trunks.get(0).getGrandTotalUnansweredCount().intValue() / trunks.get(0).getGrandTotalLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()) + "%"
						,DateTimeUtility.setDurationOfReports(Long.valueOf((long) trunks.get(0).getGrandTotalAvgUnansweredTime().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())
						,trunks.get(0).getGrandTotalShortDuration().toString()
						,trunks.get(0).getGrandTotalLegCount().longValue() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) trunks.get(0).getGrandTotalShortDuration().intValue() / trunks.get(0).getGrandTotalLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()) + "%"
						,trunks.get(0).getGrandTotalBusyCount().toString()
						,trunks.get(0).getGrandTotalLegCount().longValue() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) trunks.get(0).getGrandTotalBusyCount().intValue() / trunks.get(0).getGrandTotalLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()) + "%"
						,trunks.get(0).getGrandTotalFaultCount().toString()
						,trunks.get(0).getGrandTotalLegCount().longValue() == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) trunks.get(0).getGrandTotalFaultCount().intValue() / trunks.get(0).getGrandTotalLegCount().longValue() * 100f), request.getDigitsAfterFloatPoint()) + "%"
						,DateTimeUtility.setDurationOfReports(trunks.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint())
						,DateTimeUtility.setDurationOfReports(trunks.get(0).getGrandTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint())
						,Formatter.formatFloatingPoint(trunks.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint())
						,Formatter.formatFloatingPoint(trunks.get(0).getGrandTotalAvgCost(), request.getDigitsAfterFloatPoint()),""));
				rCount = trunks.get(0).getRCount();
			} else {
				// With no rows there is a short placeholder total row, and the reported total is
				// 0.
				grandTotals = new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total")
						, "0", "0", "0", "0.0",""));
				rCount = 0L;
			}
			// Returns before any row is formatted, so the response carries only totals, metadata
			// and the count, with no data or details.
			if(nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
				return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
			// p holds the previous row's dense rank, and the empty string marks the first row.
			// count tracks how many rows have been seen so the last row can close the final group.
			String p = "";
			int count = 0;
			for (PortGroupsReportEntity trunk : trunks) {
				List<String> detail = new ArrayList<>();
				// Rows whose detail is "DIGER" never become main rows; they only contribute a
				// detail line. For the other rows, only one main row is added per dense rank,
				// namely where ReportUtility.isVisited, checked against entities, returns FALSE.
				if(!trunk.getDetail().equals("DIGER")) {
					if (Boolean.FALSE.equals(ReportUtility.isVisited(trunk.getDenseRank().toString(), entities))) {
						// The row is formatted in place and added to data, so it keeps any action
						// value the repository set. The gateway column is filled at showDetails 1
						// and the group column otherwise; the other column is nulled.
						trunk.setTrunkGroup(showDetail != 1 ? trunk.getTrunkGroup() : null);
						trunk.setTrunk(showDetail == 1 ? trunk.getTrunk() : null);
						trunk.setLocation(trunk.getLocation());
						trunk.setAreaCode(trunk.getAreaCode());
						trunk.setTariffGroup(trunk.getTariffGroup());
						trunk.setPbx(trunk.getPbx());
						trunk.setCallCount(trunk.getCallCount());
						trunk.setLegCount(trunk.getLegCount());
						trunk.setAnsweredCount(trunk.getAnsweredCount());
						// Ratios come from the repository as fractions and are scaled by 100
						// before formatting: 0.25 becomes "25" plus the chosen decimals, then "%".
						trunk.setAnsweredRatios(Formatter.formatFloatingPointPercentage(String.valueOf(trunk.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
						trunk.setAvgAnsweredDurations(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgAnsweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
						trunk.setUnansweredCount(trunk.getUnansweredCount());
						trunk.setUnansweredRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
						trunk.setUserMissedCount(trunk.getUserMissedCount());
						trunk.setUserMissedRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
						trunk.setAvgUnansweredDurations(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
						trunk.setShortDurationCount(trunk.getShortDurationCount());
						trunk.setShortDurationRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
						trunk.setBusyCount(trunk.getBusyCount());
						trunk.setBusyRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
						trunk.setFaultCount(trunk.getFaultCount());
						trunk.setFaultRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
						// Total duration falls back to "0" when null. The averages and costs on
						// the following lines call methods on their values directly, so they have
						// no such fallback.
						trunk.setDurations(nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
						trunk.setAvgDurations(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
						trunk.setCostValue(Formatter.formatFloatingPoint(trunk.getCost().toString(), request.getDigitsAfterFloatPoint()));
						trunk.setAverageCost(Formatter.formatFloatingPoint(trunk.getAvgCost().toString(), request.getDigitsAfterFloatPoint()));
						data.add(trunk);
					}
				}
				count = count+1;
				// The first cell labels the detail line. "DIGER" rows get the "Other" label from
				// getOtherRowString, "without_call_note" in any case gets its translation, and any
				// other detail value is shown as it comes.
				detail.add(trunk.getDetail().equals("DIGER") ? getOtherRowString(request, trunk, bundle) : (trunk.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note") : trunk.getDetail()));
					// Five blank cells keep the detail line aligned under the same columns as the
					// total row, so the counts start at the seventh cell.
					detail.add("");
					detail.add("");
					detail.add("");
					detail.add("");
					detail.add("");
					detail.add(trunk.getCallCountDetail().toString());
					detail.add(trunk.getLegCountDetail().toString());
					detail.add(trunk.getAnsweredCountDetail().toString());
					detail.add(Formatter.formatFloatingPointPercentage(Float.toString((float) (trunk.getAnsweredRatioDetail()*100.0)), request.getDigitsAfterFloatPoint()).concat("%"));
					// Each null detail duration or cost becomes "0". Non-null averages are
					// truncated to whole units before the duration is formatted.
					detail.add(nonNull(trunk.getAvgAnsweredDurationDetail()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long)(double)trunk.getAvgAnsweredDurationDetail()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
					detail.add(trunk.getUnansweredCountDetail().toString());
					detail.add(Formatter.formatFloatingPointPercentage(Float.toString((float) (trunk.getUnansweredRatioDetail()*100.0)), request.getDigitsAfterFloatPoint()).concat("%"));
					detail.add(trunk.getUserMissedCountDetail().toString());
					detail.add(Formatter.formatFloatingPointPercentage(Float.toString((float) (trunk.getUserMissedRatioDetail()*100.0)), request.getDigitsAfterFloatPoint()).concat("%"));
					detail.add(nonNull(trunk.getAvgUnansweredDurationDetail()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long)(double)trunk.getAvgUnansweredDurationDetail()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
					detail.add(trunk.getShortDurationCountDetail().toString());
					detail.add(Formatter.formatFloatingPointPercentage(Float.toString((float) (trunk.getShortDurationRatioDetail()*100.0)), request.getDigitsAfterFloatPoint()).concat("%"));
					detail.add(trunk.getBusyCountDetail().toString());
					detail.add(Formatter.formatFloatingPointPercentage(Float.toString((float) (trunk.getBusyRatioDetail()*100.0)), request.getDigitsAfterFloatPoint()).concat("%"));
					detail.add(trunk.getFaultCountDetail().toString());
					detail.add(Formatter.formatFloatingPointPercentage(Float.toString((float) (trunk.getFaultRatioDetail()*100.0)), request.getDigitsAfterFloatPoint()).concat("%"));
					detail.add(nonNull(trunk.getDurationDetail()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDurationDetail().intValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
					detail.add(nonNull(trunk.getAvgDurationDetail()) ? DateTimeUtility.setDurationOfReports((long)(double) trunk.getAvgDurationDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
					detail.add(nonNull(trunk.getCostDetail()) ? Formatter.formatFloatingPoint(String.valueOf(trunk.getCostDetail()), request.getDigitsAfterFloatPoint()) : "0");
					detail.add(nonNull(trunk.getAvgCostDetail()) ? Formatter.formatFloatingPoint(trunk.getAvgCostDetail().toString(), request.getDigitsAfterFloatPoint()) : "0");
				// A change of dense rank closes the previous group. Its held-back "Other" line is
				// appended last, the group goes into rowDetail, and a new group starts. This
				// relies on the rows of one group arriving next to each other.
				if (!p.equals("") && !trunk.getDenseRank().toString().equals(p)) {
					if(!CollectionUtils.isEmpty(others)){
						detailList.add(others);
						others = new ArrayList<>();
					}
					rowDetail.add(detailList);
					detailList = new ArrayList<>();
				}
				// Rebuilds the label getOtherRowString would produce to spot the "Other" line and
				// hold it back, so it always ends its group. With 12 distinct values and row 6 the
				// label is "Other (7)"; with no row set, 4 is subtracted, giving "Other (8)". For
				// the duration sub-details the label is plain "Other", so this test fails and that
				// line stays where it arrived.
				if(detail.get(0).equals(bundle.getString("Other") + " ("+ (trunk.getDistinctCount()-(nonNull(request.getRow()) ? request.getRow()-1 : 4)) +")"))
					others = new ArrayList<>(detail);
				else
					detailList.add(detail);
				p = trunk.getDenseRank().toString();
				// On the last row the open group is closed the same way as on a rank change,
				// because no later row will trigger the flush.
				if (trunks.size() == count){
					if(!CollectionUtils.isEmpty(others)){
						detailList.add(others);
						others = new ArrayList<>();
					}
					rowDetail.add(detailList);
				}
			}
		} else {
			// Summary path: aggregates come from a separate totals query, and the rows come from
			// the list query.
			CountsOfReports counts = this.detailedGatewayGroupCallRepository.getTotal(request, hidden, showDetail);
			List<PortGroupsReportEntity> trunks = this.detailedGatewayGroupCallRepository.getTrunkList(request, hidden, showDetail);
			if (!trunks.isEmpty()) {
				// At showDetails 1 the label moves to the second cell and only four blank cells
				// follow, so the row starts one column later. Otherwise the layout matches the
				// breakdown path's total row. Ratios here are fractions from the totals query
				// scaled by 100.
				grandTotals = (showDetail == 1) ? new ArrayList<String>(Arrays.asList("", bundle.getString("Overall_total")
						, "", "", "", "", counts.getCallCount().toString()
						,counts.getLegCount().toString()
						, counts.getAnsweredCallCount().toString()
						,Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
						,DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAnswer10CallSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())
						,counts.getUnansweredCallCount().toString(),
						Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
						, counts.getMissedCount().toString(),Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"),
						DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAverageUnansweredTimeSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()), counts.getShortDurationCount().toString(),
						Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
						, counts.getBusyCount(),Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"),
						counts.getFaultCounts(),Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
						, DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()), DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
						Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint()),Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()), request.getDigitsAfterFloatPoint()),""))
						:
						new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total"), "", "", "", "", ""
								,counts.getCallCount().toString()
								,counts.getLegCount().toString()
								, counts.getAnsweredCallCount().toString()
								,Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
								,DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAnswer10CallSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())
								,counts.getUnansweredCallCount().toString(),
								Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
								, counts.getMissedCount().toString(),Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"),
								DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAverageUnansweredTimeSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()), counts.getShortDurationCount().toString(),
								Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
								, counts.getBusyCount(),Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%"),
								counts.getFaultCounts(),Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")
								, DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()), DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
								Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint()),Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()), request.getDigitsAfterFloatPoint()),""));
				rCount = counts.getRCount();
			} else {
				// Same short placeholder row as the breakdown path when the query returns nothing.
				grandTotals = new ArrayList<String>(Arrays.asList(bundle.getString("Overall_total"),"0", "0", "0", "0.0",""));
				rCount = 0L;
			}
			if(nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
				return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
			for (PortGroupsReportEntity trunk : trunks) {
				// A fresh entity is built for each row rather than formatting the fetched one,
				// copying identifiers and counts and converting ratios, durations and costs to
				// display strings. Ratios are multiplied by 100 as in the breakdown path.
				PortGroupsReportEntity entity = PortGroupsReportEntity.builder()
						.trunkGroup(showDetail != 1 ? trunk.getTrunkGroup() : null)
						.trunk(showDetail == 1 ? trunk.getTrunk() : null)
						.location(trunk.getLocation())
						.areaCode(trunk.getAreaCode())
						.tariffGroup(trunk.getTariffGroup())
						.pbx(trunk.getPbx())
						.callCount(trunk.getCallCount())
						.legCount(trunk.getLegCount())
						.answeredCount(trunk.getAnsweredCount())
						.answeredRatios(Formatter.formatFloatingPointPercentage(String.valueOf(trunk.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"))
						.avgAnsweredDurations(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgAnsweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()))
						.unansweredCount(trunk.getUnansweredCount())
						.unansweredRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"))
						.userMissedCount(trunk.getUserMissedCount())
						.userMissedRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"))
						.avgUnansweredDurations(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()))
						.shortDurationCount(trunk.getShortDurationCount())
						.shortDurationRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"))
						.busyCount(trunk.getBusyCount())
						.busyRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"))
						.faultCount(trunk.getFaultCount())
						.faultRatios(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"))
						.durations(nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
						.avgDurations(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()))
						.costValue(Formatter.formatFloatingPoint(trunk.getCost().toString(), request.getDigitsAfterFloatPoint()))
						.averageCost(Formatter.formatFloatingPoint(trunk.getAvgCost().toString(), request.getDigitsAfterFloatPoint()))
						.action(trunk.getAction())
						.build();
				data.add(entity);
			}
		}
		// Called on both paths. On the summary path rowDetail is still empty, so it has nothing to
		// align.
		this.prepareRowDetailsForBreakdownFilter(request, rowDetail, reportMetaDataEntity, hidden);
		return GridResponse.<ReportModel>builder()
				.data(new ArrayList<>(data))
				.details(Objects.isNull(request.getDetail()) ? null : rowDetail)
				.meta(Meta.builder()
						.type(PortGroupsReportEntity.class)
						.name(request.getShowDetails() == 1 ? bundle.getString("Trunk_gateway_report") : bundle.getString("Trunk_gateway_group_report"))
						.reportMetaDataEntity(reportMetaDataEntity)
						.fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
						.styleMap(TrunkGroupReportsUtility.getTrunkExportStyleMap(request))
						.digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint())?request.getDigitsAfterFloatPoint():0)
						.dateRange(ReportHelper.formattedDateRange(request, user))
						.rowDetail(
								Attribute.builder()
										.text(this.trunkGroupReportsUtility.getRowDetailName(request, bundle))
										.value("rowDetail")
										.build()
						)
						.total(rCount)
						.build())
				.headers(reportMetaDataEntity.getAttributes())
				.grandTotals(grandTotals)
				.build();
	}

	/**
	 * Builds the counts-only response: grand totals, metadata and the row count, with no data rows
	 * or detail groups. The report name is always the gateway-group title, whatever showDetails
	 * is.
	 */
	private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
		return GridResponse.<ReportModel>builder()
				.grandTotals(grandTotals)
				.meta(Meta.builder()
						.type(PortGroupsReportEntity.class)
						.name(bundle.getString("Trunk_gateway_group_report"))
						.reportMetaDataEntity(reportMetaDataEntity)
						.fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
						.styleMap(TrunkGroupReportsUtility.getTrunkExportStyleMap(request))
						.digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint())?request.getDigitsAfterFloatPoint():0)
						.dateRange(ReportHelper.formattedDateRange(request, user))
						.total(rCount)
						.build())
				.headers(reportMetaDataEntity.getAttributes())
				.build();
	}

	/**
	 * Mutates both the request and the metadata before columns are sized, formatted and made
	 * visible. The caller depends on this order, because the cleared detail decides which query
	 * path runs.
	 */
	private void setAppLevelAdjustments(final ResourceBundle bundle, final ReportMetaDataEntity reportMetaDataEntity, final CallListReportNuxtRequest request) {
		// Only these sub-details are kept on the request; any other non-empty detail is set to
		// null, which switches getTrunkList to the summary path.
		final List<String> subDetails = List.of(
				"companies",
				"departments",
				"sites",
				"personnel",
				"duration",
				"ringDuration",
				"totalDuration"
		);
		if(
				StringUtils.hasLength(request.getDetail())
						&& subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))
		){
			request.setDetail(null);
		}
		// Attribute text and tooltip hold bundle keys that are replaced with translations. The
		// tooltip is replaced first, so if only the text key is missing the tooltip stays
		// translated. The warning then reports the already translated tooltip next to the
		// untranslated text key.
		reportMetaDataEntity.getAttributes().forEach(attribute -> {
			try {
				attribute.setTooltip(bundle.getString(attribute.getTooltip()));
				attribute.setText(bundle.getString(attribute.getText()));
			} catch (final MissingResourceException ignore){
				getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
			}
		});
		this.trunkGroupReportsUtility.formatDuration(request, bundle, reportMetaDataEntity, true);
		// When no trunkGroup column exists, the action is set on a new Attribute that is not in
		// the metadata, so nothing visible changes.
		final Attribute trunkGroup = reportMetaDataEntity
				.getAttributes()
				.stream()
				.filter(attr -> attr.getValue().strip().equals("trunkGroup"))
				.findAny()
				.orElseGet(Attribute::new);
		trunkGroup.setAction(
				ActionAttr.builder()
						.type("filter")
						.redirectToDifferentReport(true)
						.redirectUrl("/report/call/list/all")
						.build()
		);
		final Integer showDetail = request.getShowDetails();
		// The search action on the action column is added only below showDetails level 1. As with
		// trunkGroup, a missing column means the action goes to a detached Attribute.
		if (showDetail != 1) {
			final Attribute action = reportMetaDataEntity
					.getAttributes()
					.stream()
					.filter(attr -> attr.getValue().strip().equals("action"))
					.findAny()
					.orElseGet(Attribute::new);
			action.setAction(
					ActionAttr.builder()
							.type("filter")
							.iconClass("fa fa-search")
							.scopeRedirect(false)
							.redirectToDifferentReport(false)
							.redirectUrl("/settings/trunks/report/trunk-gateway")
							.multipleAction(false)
							.build()
			);
		}
		// Trunk columns are marked for refresh, and columns in TRUNK_REPORTS_VALUE_FILTER_LIST get
		// value filtering switched on.
		reportMetaDataEntity.getAttributes()
				.stream()
				.filter(attribute -> TrunkGroupReportsUtility.TRUNK_COLUMNS.contains(attribute.getValue()))
				.forEach(attribute -> attribute.setRefresh(true));
		reportMetaDataEntity.getAttributes()
				.stream()
				.filter(attribute -> TrunkGroupReportsUtility.TRUNK_REPORTS_VALUE_FILTER_LIST.contains(attribute.getValue()))
				.forEach(attribute -> attribute.setValueFilter(1));
		reportMetaDataEntity
				.getAttributes()
				.forEach(attribute -> {
					// For any direction other than 1, both cost columns get visibility 3 and lose
					// value filtering. Their title becomes "-" when the login type is "vcr",
					// ignoring case.
					if (request.getDirection() != 1 && (attribute.getValue().equals("costValue") || attribute.getValue().equals("averageCost"))) {
						attribute.setVisible(3);
						attribute.setValueFilter(0);
						attribute.setText(
								ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText()
						);
					}
				});
	}

	/**
	 * Builds the label for the "Other" bucket row. For number-range sub-details it is plain
	 * "Other". Otherwise it appends how many distinct values fall outside the shown rows: distinct
	 * count minus (row minus 1), or minus 4 when no row is set.
	 */
	private String getOtherRowString(CallListReportNuxtRequest request, PortGroupsReportEntity port, ResourceBundle bundle) {
		final List<String> subDetailsByNumberRanges = List.of(
				"duration",
				"ringDuration",
				"totalDuration"
		);
		if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
			return bundle.getString("Other");
		}

		return bundle.getString("Other") + " ("+( port.getDistinctCount()-(nonNull(request.getRow()) ? request.getRow()-1 : 4) ) +")";
	}

	/**
	 * Aligns each detail group with the request's breakdown list by position. Where position i
	 * already holds the line whose first cell equals breakdown i's index, that cell is replaced by
	 * the breakdown title. Otherwise a zero-filled placeholder titled with the breakdown is
	 * inserted at i. Does nothing when no breakdown list is given.
	 */
	public void prepareRowDetailsForBreakdownFilter(final CallListReportNuxtRequest request, final List<List<List<String>>> rowDetails, final ReportMetaDataEntity reportMetaData, boolean hidden){
		if(isNull(request.getBreakdownList()))
			return;
		List<Breakdown> breakdowns = request.getBreakdownList();
		for (List<List<String>> rowDetail : rowDetails) {
			for (int i = 0; i < breakdowns.size(); i++) {
				// The placeholder has one "0" per column when hidden. Otherwise it has six blanks
				// followed by zeros up to the column count, and the last cell is then removed by
				// index. With 26 columns that is 6 blanks and 20 zeros, trimmed to 25 cells.
				List<String> emptyList = hidden ? new ArrayList<>(Collections.nCopies(reportMetaData.getAttributes().size(), "0")) : new ArrayList<>(Arrays.asList("", "", "", "", "", ""));
				if(!hidden) {
					emptyList.addAll(Collections.nCopies(reportMetaData.getAttributes().size() - 6, "0"));
					emptyList.remove(reportMetaData.getAttributes().size()-1);
				}
				emptyList.set(0, breakdowns.get(i).getTitle());
				// A group shorter than the breakdown list throws IndexOutOfBoundsException at
				// get(i). The placeholder is then appended at position i, which equals the group's
				// size because earlier positions were filled on previous passes.
				try {
					if (!breakdowns.get(i).getIndex().toString().equals(rowDetail.get(i).get(0)))
						rowDetail.add(i, emptyList);
					else {
						rowDetail.get(i).remove(0);
						rowDetail.get(i).add(0, breakdowns.get(i).getTitle());
					}
				} catch (IndexOutOfBoundsException exp){
					rowDetail.add(i, emptyList);
				}
			}
		}
	}

}
