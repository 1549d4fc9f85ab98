/*
 * Builds the localized rows, headers and labels for duration reports. Every method that takes a
 * User looks up the "messages" bundle for that user's locale. Percentages are formatted through
 * the injected NumberUtility. prepareLabelArray derives the duration bucket labels from the
 * records' minutes and any bounds set on the request.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class DurationReportUtility {

	private NumberUtility numberUtility;

	public List<Object> fillTotalTable(User user, Long count) {

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		List<Object> tableTotal = new ArrayList<>();
		tableTotal.add(bundle.getString("Total"));
		tableTotal.add(count);

		return tableTotal;
	}

	public List<String> fillHeadersTable(User user, String report) {

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		List<String> tableHeaders = new ArrayList<>();
		tableHeaders.add(bundle.getString(report));
		tableHeaders.add(bundle.getString("Duration"));
		tableHeaders.add(bundle.getString("Percentage"));
		
		return tableHeaders;
	}

	public List<Object> fillOtherTable(User user, Long otherDuration, Long duration) {
		
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		
		List<Object> tableOther = new ArrayList<>();
		tableOther.add(bundle.getString("Other"));
		tableOther.add(otherDuration);
		// Double division, so 30 of 120 gives 25.0. A zero duration gives Infinity, or NaN when
		// otherDuration is also 0, rather than an exception.
		Double percentage =  ((double)otherDuration / duration)*100;
		tableOther.add(numberUtility.formatPercentage(percentage));
		
		return tableOther;
	}
	
	public List<Object> createOtherCostListForChartList(User user, Long otherDuration, Long totalDuration) {
		
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		
		List<Object> chartArray = new ArrayList<>();
		chartArray.add(bundle.getString("Other"));
		chartArray.add(otherDuration);
		chartArray.add(numberUtility.formatPercentage( (otherDuration / (double) totalDuration) *100));
		
		return chartArray;
	}
	
	/**
	 * Keeps only the text after the first ", ". "A, B, C" gives "B, C", a name with no separator
	 * comes back unchanged, and null stays null.
	 */
	public String removeCompanyName(String name) {
		
		String rs = name;
		if(name != null) {
			String[] rtn = name.split(", ", 2);
			rs = rtn[rtn.length-1];
		}
		return rs;
		
	}
	
	/**
	 * Durations are in seconds: record minutes are multiplied by 60, and the request bounds are
	 * parsed as seconds and override the scanned min and max. Labels are whole minutes.
	 */
	public List<String> prepareLabelArray(CallListReportRequest request, List<DurationCost> list, ResourceBundle bundle){
		
		List<String> labels = new ArrayList<String>();
		Integer partitionLength = 0;
		Integer minDuration = Integer.MAX_VALUE;
		Integer maxDuration = 0;
		Boolean missedFlag = false;
		Boolean hasPlusFlag = false;
		
		for (int i = 0; i < list.size(); i++) {
			// Any record whose answer code is not 10 counts as missed.
			if (list.get(i).getAnswerCode() != 10) {
				missedFlag = true;
			}
			if (list.get(i).getMinute() * 60 > maxDuration) {
					maxDuration = list.get(i).getMinute() * 60;
				}
			if (list.get(i).getMinute() * 60 < minDuration) {
				minDuration = list.get(i).getMinute() * 60;
			}
		}
		
		if (request.getCallDurationMin() != null) {
			minDuration = Integer.parseInt(request.getCallDurationMin());
		}
		if (request.getCallDurationMax() != null) {
			maxDuration = Integer.parseInt(request.getCallDurationMax());
		}
		
		// five duration buckets, or a "Missed" label followed by four buckets
		
		if ((request.getCallStatus() != null && request.getCallStatus().contains(10)) || (request.getCallDurationMin() != null && !missedFlag)) {
			partitionLength = 5;
		} else {
			labels.add(bundle.getString("Missed"));
			partitionLength = 4;
		}
		
		// partition min - max with partition length x or y 
		
		Integer partitionSize = 0;
		
		// The bucket width is 1 minute when the span fits one minute per bucket, else 3 minutes.
		if ((maxDuration - minDuration) <= (partitionLength * 60)) {
			partitionSize = 1;
		} else {
			partitionSize = 3;
		}
		
		if (maxDuration/60 > (partitionLength * partitionSize) + (minDuration/60)) {
			hasPlusFlag = true;
		}
		
		// With min 0, max 600 and 5 buckets, the width is 3 and there is no "+" label since 10 is
		// not above 15. The labels are 0-3, 3-6, 6-9 and 9-12, then the loop stops because 12
		// minutes exceeds 600 seconds.
		for (int i = 0; i < partitionLength; i++) {
			
			if ((partitionLength - 1) == i && hasPlusFlag) {
				labels.add((minDuration/60 + i * partitionSize) + "+");	
			} else {
				if (((minDuration/60 + i * partitionSize) * 60 ) > maxDuration) {
					return labels;
				}				
				labels.add((minDuration/60 + i * partitionSize) + "-" + (minDuration/60 + i * partitionSize + partitionSize));
			}
		}
		
		return labels;
	}

	public DurationReportUtility(final NumberUtility numberUtility) {
		this.numberUtility = numberUtility;
	}

}
