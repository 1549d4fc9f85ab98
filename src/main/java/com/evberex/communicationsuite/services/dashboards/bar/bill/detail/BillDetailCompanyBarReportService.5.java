package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailCompanyBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Builds stacked bar charts for the company bill-detail report, with one series per company and an
 * "Other" series for company -1.
 */
@Service
@AllArgsConstructor
public class BillDetailCompanyBarReportService
{
	private BarChartUtility barChartUtility;
	private DateTimeUtility dateTimeUtility;
	private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

	/**
	 * Returns the domestic call bar chart. Each value is converted to minutes and rounded to the
	 * request's digitsAfterFloatPoint. If the repository returns no rows, the response has labels
	 * but no series.
	 */
	public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {


		// The user's locale selects the "messages" bundle. ResourceBundle.getString throws
		// MissingResourceException if "Other" or a title key is missing.
		ResourceBundle replyBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// The +1 counts both endpoints of the range, so a start equal to the end gives 1.
		Long minutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1;
		int monthDiff = dateTimeUtility.getMonthDiff(request);

		List<BarChartReportEntity> allIncoming = billDetailCompanyBarReportRepository.getCompanyBar(request);
		ArrayList<BarChartSeriesEntity> mainArray = new ArrayList<BarChartSeriesEntity>();
		ArrayList<String> columnLabelArray;

		// Rows are grouped by company id in the order the repository first returns each id, since
		// LinkedHashMap keeps insertion order. That order becomes the order of the series. Each
		// group holds at least one row, so get(0) below never meets an empty list.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = allIncoming.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

		columnLabelArray = barChartUtility.prepareLabelList(request, replyBundle, entityListGrouped);
		// Date types 5, 6 and 7 place each value by its calendar month (getMonth()-1, so month 1
		// goes to index 0). All other types place it by year or month order.
		if( request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5 )
		{

			// more than a year: values go by year, otherwise by month
			if( minutes > 60*24*366+1 && monthDiff != 12 ) {


				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					// Every series uses stack "1", so all companies stack into a single bar per
					// column.
					mapeBudget.setStack("1");
					// A slot that gets no row, or whose value is null, stays zero, so every series
					// has one entry per label.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					// Company -1 is left out here and added after the loop as "Other", so "Other"
					// always comes last in the series list.
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						// Each row of this company fills only its own column. Columns with no row
						// keep the zero from fillWithZeros.
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall() != null) {
								// yearOrder must be a zero-based index that is smaller than the
								// label count from prepareLabelList. Otherwise ArrayList.set
								// throws. Two rows with the same order overwrite each other; their
								// values are not summed.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes( entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall(), request),
												request.getDigitsAfterFloatPoint())));
							}
						}
						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				// This matches only when the map key equals the boxed Integer -1, the same key
				// that get(-1) looks up below.
				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int k = 0; k < entityListGrouped.get(-1).size(); k++) {
						if (entityListGrouped.get(-1).get(k).getDomesticCall()!=null) {
							data.set(entityListGrouped.get(-1).get(k).getYearOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(k).getDomesticCall(), request),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					// The "Other" label comes from the bundle, so it is localized like the titles.
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}

			}
			else
			{
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall() != null) {
								// monthOrder is the zero-based column index for monthly ranges.
								// The same bounds and overwrite rules as yearOrder apply.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall(), request)),
												request.getDigitsAfterFloatPoint())));
							}
						}

						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						if (entityListGrouped.get(-1).get(j).getDomesticCall()!=null) {
							data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getDomesticCall(), request),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}
			}
		}


		else
		{

				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall() != null) {
								// getMonth() is taken as 1-based, so a month value of 0 would give
								// index -1 and throw.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth()-1 ,Double.valueOf(
										Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall(), request),
												request.getDigitsAfterFloatPoint())));
							}
						}
						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

			if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
			{
				BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

				for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
					if (entityListGrouped.get(-1).get(i).getDomesticCall()!=null) {
						data.set(entityListGrouped.get(-1).get(i).getMonth()-1, Double.valueOf(
								Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(i).getDomesticCall(), request),
										request.getDigitsAfterFloatPoint())));
					}
				}
				mapeBudget. setStack("1");
				mapeBudget.setName(replyBundle.getString("Other"));
				mapeBudget.setData(data);
				mainArray.add(mapeBudget);
			}
		}
		// Categories and every series data list have the same length, columnLabelArray.size(). The
		// chart relies on this to line up values with labels.
		BarReportResponse response = BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(replyBundle.getString("bill_detail_company_header_domestic_call"))
				.yAxisTitle(replyBundle.getString("bill_detail_company_header_domestic_call"))
				.series(mainArray)
				.build();

		return response;
	}


	/**
	 * Returns the domestic SMS bar chart. It follows the same layout rules as the call chart, but
	 * values are rounded to digitsAfterFloatPoint without any time conversion.
	 */
	public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {


		ResourceBundle replyBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		Long minutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1;
		int monthDiff = dateTimeUtility.getMonthDiff(request);

		List<BarChartReportEntity> allIncoming = billDetailCompanyBarReportRepository.getCompanyBar( request);
		ArrayList<BarChartSeriesEntity> mainArray = new ArrayList<BarChartSeriesEntity>();
		ArrayList<String> columnLabelArray;

		Map<Object, List<BarChartReportEntity>> entityListGrouped = allIncoming.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

		columnLabelArray = barChartUtility.prepareLabelList(request, replyBundle, entityListGrouped);
		if( request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5 )
		{

			// more than a year: values go by year, otherwise by month
			if( minutes > 60*24*366+1 && monthDiff != 12 ) {


				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					// Company -1 is skipped here and appended last as "Other".
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms() != null) {
								// SMS values go to the formatter as they are. Unlike call values,
								// they have no time-to-minutes conversion.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms(),
												request.getDigitsAfterFloatPoint())));
							}
						}
						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int k = 0; k < entityListGrouped.get(-1).size(); k++) {
						if (entityListGrouped.get(-1).get(k).getDomesticSms()!=null) {
							data.set(entityListGrouped.get(-1).get(k).getYearOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(k).getDomesticSms(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}

			}
			else
			{
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms() != null) {
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms(),
												request.getDigitsAfterFloatPoint())));
							}
						}

						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						if (entityListGrouped.get(-1).get(j).getDomesticSms()!=null) {
							data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticSms(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}
			}
		}


		else
		{

			for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
				BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
				mapeBudget.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
					mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
					for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms() != null) {
							// The same 1-based month rule as in the call chart applies: month 1
							// goes to index 0.
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth()-1 ,Double.valueOf(
									Formatter.formatFloatingPoint(entityListGrouped.get(
													entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}
			}

			if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
			{
				BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

				for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
					if (entityListGrouped.get(-1).get(i).getDomesticSms()!=null) {
						data.set(entityListGrouped.get(-1).get(i).getMonth()-1, Double.valueOf(
								Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getDomesticSms(),
										request.getDigitsAfterFloatPoint())));
					}
				}
				mapeBudget. setStack("1");
				mapeBudget.setName(replyBundle.getString("Other"));
				mapeBudget.setData(data);
				mainArray.add(mapeBudget);
			}
		}
		BarReportResponse response = BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(replyBundle.getString("bill_detail_company_header_domestic_sms"))
				.yAxisTitle(replyBundle.getString("bill_detail_company_header_domestic_sms"))
				.series(mainArray)
				.build();

		return response;
	}

}
