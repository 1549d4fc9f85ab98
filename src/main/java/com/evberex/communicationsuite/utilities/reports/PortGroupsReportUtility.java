package com.evberex.communicationsuite.utilities.reports;

import java.util.ArrayList;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Util for Port Group Dep Reports
 */
@Component
public class PortGroupsReportUtility {

    /**
     * Tells whether the personnel is already in the list and adds it if not.
     * Empty personnel values are tracked as "?".
     */
    public Boolean visited(String personnel, ArrayList<String> personnelList){
        boolean b = false;
        if(!StringUtils.hasLength(personnel))
            personnel = "?";
        // Comparison is exact and case-sensitive, and each call adds at most one entry.
        if(personnelList.isEmpty()) {
            personnelList.add(personnel);
            return false;
        }
        for(String p : personnelList)
            if(personnel.equals(p)){
                b=true;
                break;
            }
        if(!b)
            personnelList.add(personnel);
        return b;
    }
}
