/*
 * Builds the summary rows and headers of a count report with labels translated from the messages
 * bundle for the user's locale; counts are added as raw Long values, while the Other share is
 * formatted as a percentage of the total.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CountReportUtility {

    private NumberUtility numberUtility;

    /**
     * Unlike the cost version, the count is added as is, neither rounded nor turned into a string.
     */
    public List<Object> fillTotalTable(User user, Long count){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableTotal = new ArrayList<>();
        tableTotal.add(bundle.getString("Total"));
        tableTotal.add(count);
        return tableTotal;
    }
    public List<String> fillHeadersTable(User user,String report){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> tableHeaders = new ArrayList<>();
        tableHeaders.add(bundle.getString(report));
        tableHeaders.add(bundle.getString("Count"));
        tableHeaders.add(bundle.getString("Percentage"));
        return tableHeaders;
    }
    /**
     * otherCount is cast to double before dividing, so 25 of 200 gives 12.5 instead of integer
     * division's 0, and a zero total gives NaN or Infinity rather than ArithmeticException; a null
     * Long fails at unboxing.
     */
    public List<Object> fillOtherTable(User user,Long otherCount,Long count){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableOther = new ArrayList<>();
        tableOther.add(bundle.getString("Other"));
        tableOther.add(otherCount);
        Double percentage = ( (double)otherCount / count ) * 100;
        tableOther.add( numberUtility.formatPercentage(percentage));
        return tableOther;
    }
    public List<Object> createOtherCostListForChartList(User user, Long otherCount, Long totalCount){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> chartArray = new ArrayList<>();
        chartArray.add(bundle.getString("Other"));
        chartArray.add(otherCount);
        chartArray.add(numberUtility.formatPercentage( ((double) otherCount / totalCount) * 100) );
        return chartArray;
    }
    /**
     * Same splitting as in CostReportUtility: the text after the first ", " is kept, a name
     * without it is returned whole, and null stays null.
     */
    public String removeCompanyName(String name){
        String rs = name;
        if(name != null){
            String[] rtn = name.split(", ", 2);
            rs = rtn[rtn.length - 1];
        }
        return rs;
    }

    public CountReportUtility(final NumberUtility numberUtility) {
        this.numberUtility = numberUtility;
    }
}
