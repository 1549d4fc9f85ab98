/*
 * Spring component with two stateless helpers for hunt group reports. visited tracks distinct
 * callees by changing a list the caller owns, so the same list must be passed on every call for
 * repeats to be found. rearrangeName builds a display label from a callee entity and the report
 * request's show-title and show-record-number flags. It takes the hunt-group fields or the
 * personnel fields depending on withSchemaPerson.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Utility class for a general set of helpful methods useful for Hunt Group Report
 */
@Component
public class HuntGroupReportUtil {

    /**
     * Check whether a callee exists in the callee list, adding it when it does not.
     */
    public Boolean visited(String callee, ArrayList<String> calleeList) {
        // The flag stays false unless a match is found, so a false result also means the callee
        // has just been appended to the list.
        boolean flag = false;

        // A null or empty callee is stored and compared as "?", so all blank callees count as one
        // entry; for example, the first blank call returns false and adds "?", and a second
        // returns true.
        if (StringUtils.isEmpty(callee)) {
            callee = "?";
        }

        if (calleeList.isEmpty()) {
            calleeList.add(callee);
        } else {
            // Linear scan with exact, case-sensitive equals, so each call costs time proportional
            // to the list size.
            for (String s : calleeList) {
                if (callee.equals(s)) {
                    flag = true;
                    break;
                }
            }
            if (!flag)
                calleeList.add(callee);
        }
        return flag;
    }

    /**
     * Rearrange callee name according to desirable format
     */
    public String rearrangeName(CallListReportRequest req, HuntCalleeEntity callEntity, boolean withSchemaPerson) {
         // With both flags true, the suffix is "(record - title)", or just whichever of the two is
         // non-empty, e.g. "Sales", "42", "Agent" gives "Sales (42 - Agent)". With only one flag
         // on, only that field is appended.
         if(withSchemaPerson){
            // The label starts from the hunt group name, which must be non-null whenever a suffix
            // is appended, since concat is called on it.
            String name = callEntity.getHuntGroup();
            if (Objects.nonNull(req.getShowTitle()) && req.getShowTitle() && Objects.nonNull(req.getShowRecordNo()) && req.getShowRecordNo()) {
                if (!StringUtils.isEmpty(callEntity.getHuntTitle()) && !StringUtils.isEmpty(callEntity.getHuntEmployeeRecordNumber())) {
                    return name.concat(" (").concat(callEntity.getHuntEmployeeRecordNumber()).concat(" - ").concat(callEntity.getHuntTitle()).concat(")");
                } else if (!StringUtils.isEmpty(callEntity.getHuntTitle()) && StringUtils.isEmpty(callEntity.getHuntEmployeeRecordNumber())) {
                    return name.concat(" (").concat(callEntity.getHuntTitle()).concat(")");
                } else if (StringUtils.isEmpty(callEntity.getHuntTitle()) && !StringUtils.isEmpty(callEntity.getHuntEmployeeRecordNumber())) {
                    return name.concat(" (").concat(callEntity.getHuntEmployeeRecordNumber()).concat(")");
                } else {
                    return name;
                }
            } else if (Boolean.TRUE.equals(Objects.nonNull(req.getShowRecordNo()) && req.getShowRecordNo()) && !StringUtils.isEmpty(callEntity.getHuntEmployeeRecordNumber())) {
                return name.concat(" (").concat(callEntity.getHuntEmployeeRecordNumber()).concat(")");
             } else if (Boolean.TRUE.equals(Objects.nonNull(req.getShowTitle()) && req.getShowTitle()) && !StringUtils.isEmpty(callEntity.getHuntTitle())){
                 return name.concat(" (").concat(callEntity.getHuntTitle()).concat(")");
             } else {
                 return name;
             }
         }
        else {
            // Drop the part after the last "-" from the personnel name
            String name = Objects.nonNull(callEntity.getPersonnel()) && callEntity.getPersonnel().contains("-")
                    ? callEntity.getPersonnel().substring(0, callEntity.getPersonnel().lastIndexOf("-"))
                    : Objects.nonNull(callEntity.getPersonnel()) ? callEntity.getPersonnel() : "";
            // Same selection rules as the hunt-group branch, but using the personnel title and
            // employee record number. For example, personnel "Jane-Doe-7" trimmed to "Jane-Doe"
            // with only the title "Agent" gives "Jane-Doe (Agent)".
            if (Objects.nonNull(req.getShowTitle()) && req.getShowTitle() && Objects.nonNull(req.getShowRecordNo()) && req.getShowRecordNo()) {
                if (!StringUtils.isEmpty(callEntity.getTitle()) && !StringUtils.isEmpty(callEntity.getEmployeeRecordNumber())) {
                    return name.concat(" (").concat(callEntity.getEmployeeRecordNumber()).concat(" - ").concat(callEntity.getTitle()).concat(")");
                } else if (!StringUtils.isEmpty(callEntity.getTitle()) && StringUtils.isEmpty(callEntity.getEmployeeRecordNumber())) {
                    return name.concat(" (").concat(callEntity.getTitle()).concat(")");
                } else if (StringUtils.isEmpty(callEntity.getTitle()) && !StringUtils.isEmpty(callEntity.getEmployeeRecordNumber())) {
                    return name.concat(" (").concat(callEntity.getEmployeeRecordNumber()).concat(")");
                } else {
                    return name;
                }
            } else if (Boolean.TRUE.equals(Objects.nonNull(req.getShowRecordNo()) && req.getShowRecordNo()) && !StringUtils.isEmpty(callEntity.getEmployeeRecordNumber())) {
                return name.concat(" (").concat(callEntity.getEmployeeRecordNumber()).concat(")");
             } else if (Boolean.TRUE.equals(Objects.nonNull(req.getShowTitle()) && req.getShowTitle()) && !StringUtils.isEmpty(callEntity.getTitle())){
                 return name.concat(" (").concat(callEntity.getTitle()).concat(")");
             } else {
                 // A null personnel name was turned into "" above, so this branch can return an
                 // empty label.
                 return name;
             }
         }
    }

}
