/*
 * Builds the pieces of the date-based SQL used by the reports and labels their results.
 * getDatePartString, getArrangedDateAddString and setDateString share one day-difference scale:
 * below 1 means hourly, below 32 daily, below 367 monthly, otherwise yearly. A caller should pass
 * the same dayDiff to all three so the grouping, the date filter and the labels agree.
 * getWhereClauseWithoutDate cuts the date conditions out of an existing WHERE clause, and
 * clauseDays appends a weekday filter in their place.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DateReportUtility {

	
	/**
	 * Grouping expressions picked by getDatePartString. Each aliases its part as "date", and the
	 * trailing comma lets more select columns follow.
	 */
	private final String datePartHour = " datepart(HH, D.[Date]) AS date, ";
	private final String datePartDay = " datepart(DD, D.[Date]) AS date, ";
	private final String datePartMonth = " datepart(MM, D.[Date]) AS date, ";
	private final String datePartYear = " datepart(YY, D.[Date]) AS date, ";
	
	
	
	
	/**
	 * Cuts hour and STARTDATETIME conditions out of the clause by finding their text around fixed
	 * offsets from the keywords. An opening parenthesis found past index 9 means the condition is
	 * not at the front, so its leading AND is cut instead. Otherwise the cut runs through the
	 * following AND.
	 */
	public String getWhereClauseWithoutDate(String clause) {
		
		//Get clause startDatetime between, also get exist days weekday, and clear all
		
		if(clause.contains("DATEPART(hh")) {
			Integer dateClauseStartIndex = clause.indexOf("(" , (clause.indexOf("DATEPART") - 5));
			Integer dateClauseEndIndex;
			if(dateClauseStartIndex > 9) {
				dateClauseStartIndex = clause.indexOf("AND" , (clause.indexOf("DATEPART") - 15));
				dateClauseEndIndex = clause.indexOf(")" , (clause.indexOf("DATEPART") + 35)) + 1;
			} else {
				dateClauseEndIndex = clause.indexOf("AND" , (clause.indexOf("DATEPART") + 35)) + 3;
			}
			String dateClause = clause.substring(dateClauseStartIndex, dateClauseEndIndex);
			clause = clause.replace(dateClause, "");
		}
		
		String[] dateClauseCounter = clause.split("STARTDATETIME");
		String[] clauseCounter = clause.split("AND");
		
		// && binds tighter than ||. The whole clause is dropped when it is a single STARTDATETIME
		// condition joined by one AND, or when it holds the weekday expression.
		if(clauseCounter.length == 2 && clause.contains("STARTDATETIME") || clause.contains("DATEPART(WEEKDAY, STARTDATETIME)")) {
			return "";
		}
		
		// Runs once per STARTDATETIME occurrence counted before any removal. Each pass removes the
		// first remaining range, and the index guard skips passes that find nothing to cut.
		for(int i = 1; i < dateClauseCounter.length; i++) {
			
			Integer dateClauseStartIndex = clause.indexOf("(" , (clause.indexOf("STARTDATETIME") - 7));
			Integer dateClauseEndIndex;
			if(dateClauseStartIndex > 9) {
				dateClauseStartIndex = clause.indexOf("AND" , (clause.indexOf("STARTDATETIME") - 15));
				dateClauseEndIndex = clause.indexOf(")" , (clause.indexOf("STARTDATETIME") + 1)) + 1;
			} else {
				// For a range at the front, the cut ends after the second AND past STARTDATETIME.
				// This takes both bounds and the AND that joins them to the rest of the clause.
				dateClauseEndIndex = clause.indexOf("AND" , (clause.indexOf("AND" , (clause.indexOf("STARTDATETIME") + 1)) + 1)) + 3;
			}
			if(dateClauseStartIndex != -1 && dateClauseEndIndex > dateClauseStartIndex) {
				String dateClause = clause.substring(dateClauseStartIndex, dateClauseEndIndex);
				clause = clause.replace(dateClause, "");
			}
		}
		
		return clause;
	}
	
	/**
	 * Estimates a row limit from the number of periods. In hourly mode, length 10, start 0 and
	 * timeRange 2 give 10*3*24 = 720. In daily mode, length 10, start 20 and dateDifference 6 give
	 * 70+140 = 210.
	 */
	public Integer getTopNumber(Integer length, Integer start, Integer dateDifference, Integer timeRange) {

		// Integer.MAX_VALUE passes through unchanged, so it acts as a no-limit value.
		if(length == Integer.MAX_VALUE) {
			return length;
		}
		if(dateDifference < 1) {
			int topNumber = (length * (timeRange + 1) * 24) + (start * (timeRange + 1));
			if(topNumber < 0) {
				topNumber = topNumber * -1;
			}
			return topNumber;
		} else {
			int topNumber = (length * (dateDifference + 1)) + (start * (dateDifference + 1));
			if(topNumber < 0) {
				topNumber = topNumber * -1;
			}
			return topNumber;
		}
	}

	public String getDatePartString(Integer dayDiff) {
		if(dayDiff < 1) {
			return datePartHour;
		} else if(dayDiff < 32) {
			return datePartDay;
		} else if(dayDiff < 367) {
			return datePartMonth;
		} else {
			return datePartYear;
		}
	}

	/**
	 * line picks the fragment. 1 gives a STARTDATETIME range whose upper bound is one hour or one
	 * day past end. 2 gives the step that advances d.[Date]. 3 gives a BETWEEN filter on d.[Date].
	 * Any other value returns "".
	 */
	public String getArrangedDateAddString(Integer dayDiff, Integer line, String[] start, String[] end) {
		
		StringBuilder dateAddString = new StringBuilder();
		
		// This changes the caller's array, so the 2000-01-01 start is also seen after the call.
		// Hourly mode reads index 1 of both arrays, so they need two elements there.
		if(start[0].equals("1970-01-01")) {
			start[0] = "2000-01-01";
		}
		
		if(dayDiff < 1){

			switch (line) {
			case 1:
				dateAddString.append(" STARTDATETIME >= '").append(escapeLiteral(start[0] + " " + start[1])).append("' AND  STARTDATETIME < ");
				dateAddString.append("DATEADD(HOUR, 1, '" + escapeLiteral(end[0] + " " + end[1]) + "')").toString();
				return dateAddString.toString();
			case 2:
				return "DATEADD(HOUR, 1, d.[Date])";
			case 3:
				dateAddString.append(" WHERE (d.[Date] BETWEEN '").append(escapeLiteral(start[0] + " " + start[1])).append("' AND '").append(escapeLiteral(end[0] + " " + end[1])).append("')");
				return dateAddString.toString();
			}
		} else {

			switch (line) {
			case 1:
				dateAddString.append(" STARTDATETIME >= '").append(escapeLiteral(start[0])).append("' AND  STARTDATETIME < ");
				dateAddString.append("DATEADD(DAY, 1, '" + escapeLiteral(end[0]) + "')").toString();
				return dateAddString.toString();
			case 2:
				return "DATEADD(DAY, 1, d.[Date])";
			case 3:
				dateAddString.append(" WHERE (d.[Date] BETWEEN '").append(escapeLiteral(start[0])).append("' AND '").append(escapeLiteral(end[0])).append("')");
				return dateAddString.toString();
			}
		
		}
		
		return "";
	}

	/**
	 * Doubles single quotes so the value stays inside the quoted SQL literal it is placed in.
	 */
	private String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * month and weekDay are message-bundle keys, and date is the part value from the grouping. TR
	 * puts the day first with no ordinal, and other locales give month, day with suffix, then
	 * weekday.
	 */
	public String setDateString(String locale, String month, Integer date, Integer dayDiff, String weekDay){
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

		if(dayDiff < 1){
			return setHour(date);
		}
		else if(dayDiff < 32) {
			if (locale.equalsIgnoreCase("TR")) {
				return date.toString() + " " + bundle.getString(month) + " " + bundle.getString(weekDay);
			} else {
				return bundle.getString(month) + " " + date.toString() + getOrdinal(date) + " " + bundle.getString(weekDay);
			}
		}
		else if(dayDiff < 367) {
			return bundle.getString(month);
		}
		else{
			return date.toString();
		}
	}
	
	public String setDateString(String locale, String month, Integer date, Integer dayDiff){
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

		if(dayDiff < 1){
			return setHour(date);
		}
		else if(dayDiff < 32) {
			if (locale.equalsIgnoreCase("TR")) {
				return date.toString() + " " + bundle.getString(month);
			} else {
				return bundle.getString(month) + " " + date.toString() + getOrdinal(date);
			}
		}
		else if(dayDiff < 367) {
			return bundle.getString(month);
		}
		else{
			return date.toString();
		}
	}

	/**
	 * Zero-pads both ends. 8 gives "08:00 - 09:00", 9 gives "09:00 - 10:00" and 23 gives "23:00 -
	 * 24:00".
	 */
	private String setHour(Integer hour){

		if(hour < 9) {
			return "0" + hour + ":00 - 0" + (hour + 1) + ":00";
		} else if(hour == 9) {
			return "0" + hour + ":00 - " + (hour + 1) + ":00";
		} else {
			return hour + ":00 - " + (hour + 1) + ":00";
		}
	}

	private String getOrdinal(Integer date) {

		// 11 to 13 take "th" before the last-digit rule, so 12 gives "12th" while 22 gives "22nd".
		switch (date)
	    {
	      case 11:
	      case 12:
	      case 13:
	        return "th";
	    }

	    switch (date % 10)
	    {
	      case 1:
	        return "st";
	      case 2:
	        return "nd";
	      case 3:
	        return "rd";
	      default:
	        return "th";
	    }
	  }


 	/**
 	 * Returns " " alone when no days are requested. Otherwise it appends AND plus an IN list over
 	 * DH.Date when isTime is set, else over D.[Date].
 	 */
 	public StringBuilder clauseDays(CallListReportRequest request, boolean isTime) {
		StringBuilder condition = new StringBuilder(" ");
		if (!CollectionUtils.isEmpty(request.getDays())) {

			condition.append(" AND ");
			// (weekday + 5) % 7 + 1 moves Sunday-first numbering to Monday-first. Under DATEFIRST
			// 7, Monday 2 becomes 1 and Sunday 1 becomes 7.
			condition.append(isTime ? " ((((DATEPART(WEEKDAY, DH.Date) " : " ((((DATEPART(WEEKDAY, D.[Date]) ").append("+ 6 - 1 ) % 7) + 1) IN ( ");
			for (int i = 0; i < request.getDays().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				// Each day is trimmed and parsed as a long, so only numbers reach the SQL, and a
				// non-numeric entry throws NumberFormatException.
				condition.append(Long.parseLong(String.valueOf(request.getDays().get(i)).trim()));
			}
			condition.append(")) ");
		}
		return condition;
	}
	

	
	
	
}
