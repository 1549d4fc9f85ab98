/*
 * Builds the small summary rows and headers of a cost report, each label translated from the
 * messages bundle for the user's locale; cost amounts are rounded through NumberUtility and the
 * Other share is given as a percentage of the total.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CostReportUtility {

    private NumberUtility numberUtility;

    /**
     * Each method loads the bundle anew, and a key missing from it throws
     * MissingResourceException.
     */
    public List<Object> fillTotalTable(User user, Double cost){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableTotal = new ArrayList<>();
        tableTotal.add(bundle.getString("Total"));
        tableTotal.add(numberUtility.roundNumberAsString(cost));
        return tableTotal;
    }
    public List<String> fillHeadersTable(User user,String report){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> tableHeaders = new ArrayList<>();
        tableHeaders.add(bundle.getString(report));
        tableHeaders.add(bundle.getString("Cost"));
        tableHeaders.add(bundle.getString("Percentage"));
        return tableHeaders;
    }
    /**
     * Percentage is otherCost / cost * 100, e.g. 25 of 200 gives 12.5; the division is on doubles,
     * so a zero cost yields Infinity or NaN rather than an exception.
     */
    public List<Object> fillOtherTable(User user,Double otherCost,Double cost){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableOther = new ArrayList<>();
        tableOther.add(bundle.getString("Other"));
        tableOther.add( numberUtility.roundNumberAsString(otherCost));
        tableOther.add( numberUtility.formatPercentage((otherCost / cost) * 100 ));
        return tableOther;
    }
    /**
     * Same row as fillOtherTable, but the amount goes through roundNumber rather than
     * roundNumberAsString.
     */
    public List<Object> createOtherCostListForChartList(User user, Double otherCost, Double totalCost){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> chartArray = new ArrayList<>();
        chartArray.add(bundle.getString("Other"));
        chartArray.add(numberUtility.roundNumber(otherCost));
        chartArray.add(numberUtility.formatPercentage( (otherCost / totalCost) * 100 ));
        return chartArray;
    }
    /**
     * Keeps what follows the first ", ": A, B gives B and A, B, C gives B, C; a name without the
     * separator is returned whole, and null stays null.
     */
    public String removeCompanyName(String name){
        String rs = name;
        if(name != null){
            String[] rtn = name.split(", ", 2);
            rs = rtn[rtn.length - 1];
        }
        return rs;
    }

    public CostReportUtility(final NumberUtility numberUtility) {
        this.numberUtility = numberUtility;
    }
}
