/*
 * Builds SQL Server select expressions that fold pivoted hour columns [0] to [23] into day-segment
 * columns, each summing ISNULL-wrapped hours under an alias such as [8-17]. getTableColumns treats
 * each daySegments entry as the exclusive end of a segment that starts where the previous one
 * ended, delegates each to convertColumn, and after the last adds the convertLastColumn result for
 * the remaining hours. With hasSpecialHours set and needAverage not, sums are cast to FLOAT and
 * divided by their hour count. getTotalColumns wraps each alias in a windowed total.
 */
package com.evberex.communicationsuite.utilities.helpers;

import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class HourReportHelper {

    /**
     * Segments must be strictly increasing and start above 0, since an empty range reaches
     * convertColumn with no hours and its substring throws. Example: [8, 18] yields [0-7], [8-17]
     * and [18-23], while [8, 24] ends with an empty string because hour 23 is already covered.
     */
    public ArrayList<String> getTableColumns(List<Integer> daySegments, boolean hasSpecialHours, boolean needAverage) {
        int startRange = 0;
        List<Integer> hoursPerColumn;
        String lastColumn = "";
        ArrayList<String> columns = new ArrayList<>();
        for (Integer column : daySegments) {
            hoursPerColumn = ContiguousSet.create(Range.closedOpen(startRange, column), DiscreteDomain.integers()).asList();
            String query = convertColumn(hoursPerColumn, hasSpecialHours, needAverage);
            startRange = column;
            columns.add(query);
            if (Objects.equals(column, daySegments.get(daySegments.size() - 1))) {
                if (!convertColumn(hoursPerColumn, hasSpecialHours, needAverage).equals("")) {
                    lastColumn = convertLastColumn(hoursPerColumn, hasSpecialHours, needAverage);
                }
                columns.add(lastColumn);
            }
        }
        return columns;
    }

    public ArrayList<String> getTotalColumns(List<String> columnTitle) {
        int column = 1;
        ArrayList<String> columnComplete = new ArrayList<>();
        for (String s : columnTitle) {
            // The text after the first lowercase "as" is the alias, as ISNULL, CAST and AS FLOAT
            // contain none; "... as [0-7]" becomes "sum( [0-7]) over () as sum1". An empty entry
            // such as a blank trailing column makes substring throw.
            String name = s.substring(s.indexOf("as") + 2, s.length());
            columnComplete.add("sum(" + name + ") over () as sum" + column);
            column++;
        }
        return columnComplete;
    }

    public String convertColumn(List<Integer> hoursPerColumn, boolean hasSpecialHours, boolean needAverage) {
        StringBuilder columns = new StringBuilder();
        for (Integer hour : hoursPerColumn) {
            columns.append("ISNULL([").append(hour).append("],0) +");
        }
        String column = columns.toString();
        if (hasSpecialHours && !needAverage) {
            // The divisor is the hour count of the contiguous range, for example 10 for [8-17],
            // and the substring drops the trailing "+" left by the loop.
            column = "CAST("+ column.substring(0, column.length() - 1)+" AS FLOAT) / "+(hoursPerColumn.get(hoursPerColumn.size()-1) - hoursPerColumn.get(0) + 1) + " as [" + hoursPerColumn.get(0) + "-" + hoursPerColumn.get(hoursPerColumn.size() - 1) + "]";
        } else {
            column = column.substring(0, column.length() - 1) + " as [" + hoursPerColumn.get(0) + "-" + hoursPerColumn.get(hoursPerColumn.size() - 1) + "]";
        }
        return column;
    }

    public String convertLastColumn(List<Integer> hoursPerColumn, boolean hasSpecialHours, boolean needAverage) {
        if((int) hoursPerColumn.get(hoursPerColumn.size()-1) == 23){
            return "";
        }else{
            // Covers the hours after the last segment up to 23. The divisor is this column's
            // hour count. For example, last segment [8-17] divides [18-23] by 6.
            List<Integer> lastHours = ContiguousSet.create(Range.closedOpen(hoursPerColumn.get(hoursPerColumn.size()-1)+1,24), DiscreteDomain.integers()).asList();
            String column = lastHours.stream().map(data -> "ISNULL([" + data + "],0) +").collect(Collectors.joining());
            int convertInt = (int) hoursPerColumn.get(hoursPerColumn.size()-1);
            if (hasSpecialHours && !needAverage) {
                column = "CAST(" + column.substring(0, column.length() - 1) + " AS FLOAT ) /" + lastHours.size() + " as ["+ (convertInt+1) +"-23]";
            } else {
                column = column.substring(0, column.length() - 1) + " as ["+ (convertInt+1) +"-23]";
            }
            return column;
        }
    }
}
