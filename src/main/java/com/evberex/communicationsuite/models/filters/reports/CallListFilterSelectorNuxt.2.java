package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/*
 * Builds the SQL filter conditions for call-list reports, one method per report
 * variant, and the helper clauses those methods use.
 */
public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport { 
	

    public static StringBuilder waitingForCallbackDirection(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();
      

        boolean addFirstAND = Boolean.FALSE;


    
        addFirstAND = clauseDirectionForW4CB(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
       
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);

        return condition;
    }
    
    public static StringBuilder waitingForCallbackDateContact(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseDateTime(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = clauseDays(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
       
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);

        return condition;
    }

    public static StringBuilder waitingForCallbackDateOther(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseDateTime(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDays(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);

        return condition;
    }
    
    public static StringBuilder waitingForCallbackInc(final CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseDateTime(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDays(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDirectionForW4CB(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = clauseUsers(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseDepartments(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseSites(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = clauseCompanies(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        addFirstAND = clauseSubscribers(request, TableAliasEnums.IN_COMING, condition, addFirstAND);

        CallListFilterSelectorNuxt.personnelInfo(request, TableAliasEnums.IN_COMING, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "USERID"));

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInc:" + condition);

        return condition;
    }

    public static StringBuilder waitingForCallbackInts(final CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseDateTime(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDays(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
       
        
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = clauseUserInternalStartW4cb(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseDepartmentsInternalStarter(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
                addFirstAND = clauseSites(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites()) ) {
            addFirstAND = clauseCompaniesInternalStarter(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }

        addFirstAND = clauseSubscribersInternalStarter(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "STARTERUSERID"));

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInts:" + condition);

        return condition;
    }

    public static StringBuilder waitingForCallbackInte(final CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;

        addFirstAND = clauseDateTime(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDays(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = clauseUserInternalEndW4cb(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseDepartmentsInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseSitesInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites()) ) {
            addFirstAND = clauseCompaniesInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        addFirstAND = clauseSubscribersInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);

        CallListFilterSelectorNuxt.personnelInfo(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "ENDUSERID"));

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInte:" + condition);

        return condition;
    }

    public static StringBuilder waitingForCallbackOc(final CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseDateTime(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDays(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDirectionForW4CB(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = clauseUsers(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseDepartments(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseSites(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites()) ) {
            addFirstAND = clauseCompanies(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        addFirstAND = clauseSubscribers(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "USERID"));

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackOc:" + condition);

        return condition;
    }

    public static StringBuilder waitingForCallbackStatus(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseContactStatus(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
    
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackStatus:" + condition);

        return condition;
    }

    public static StringBuilder customerBasedNumber(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;

        addFirstAND = clausePhoneDescriptionForCustomerBased(request, condition, addFirstAND);
        addFirstAND = clausePhoneNumberForCustomerBased(request, condition, addFirstAND);

        return condition;
    }

    private static boolean clausePhoneDescriptionForCustomerBased(CallListReportNuxtRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getPhoneDescriptions())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("grid in (select GROUPID from Telnumbers tn where ");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append("(tn.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }

            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clausePhoneNumberForCustomerBased(CallListReportNuxtRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("grid in (select grid from #customerBased2 where grid like ");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR grid like ");
                }
                condition.append("'").append(replaceParams(request.getPhoneNumbers().get(i).getFullNumber()).replace("(", "").replace(")", "")).append("' ");
            }
            condition.append(" UNION select GROUPID from Telnumbers where CONCAT(COUNTRYCODE,AREACODE,TELNO) like ");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR CONCAT(COUNTRYCODE,AREACODE,TELNO) like ");
                }
                condition.append("'").append(replaceParams(request.getPhoneNumbers().get(i).getFullNumber()).replace("(", "").replace(")", "")).append("' ");
            }
            condition.append(" and GROUPID is not null)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseUserInternalStartW4cb(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            final StringBuilder users = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (");

            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
    
    private static boolean clauseUserInternalEndW4cb(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            final StringBuilder users = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (");

            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static String getAllExtensionsOrUsers(CallListReportNuxtRequest request) {
        List<String> filters = new ArrayList<>();
        if (request.getShowAllPersonnel() != null && request.getShowAllPersonnel() == 1) {
            filters.add("  ( u.UPDATETYPE !=0"
                    + " AND not USERTYPE in (2,3)) ");
        }
        if (request.getShowAllExtensions()  != null && request.getShowAllExtensions() == 1) {
            filters.add("  ( u.UPDATETYPE =0" + " AND not USERTYPE in (2,3)) ");
        }
        if (filters.size() == 2) {
            return " AND (" + String.join(" OR ", filters) + " ) ";
        }
        return "AND " + String.join(" AND ", filters);
    }


    protected static String clauseUnitIdDepartmentForNonContact(CallListReportNuxtRequest request) {
    	
    	StringBuilder departmentList = new StringBuilder();
    	
    	if(!CollectionUtils.isEmpty(request.getDepartments())) {
    		departmentList.append(" AND u.USERID IN " + "(SELECT u2.USERID FROM Users u2 WHERE DEFAULTDEPARTMENTID IN ( ");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getDepartments().get(i));
            }
            departmentList.append(" )) "); 
    	}
    	return departmentList.toString();
    }
    
    public static StringBuilder sharedCall(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDays(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseCallSource(request, TableAliasEnums.ALL, condition, addFirstAND);        
        addFirstAND = clausePbxCallId(request, TableAliasEnums.ALL, condition, addFirstAND);
                
        addFirstAND = clauseLoggedIn(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserNote(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserTitle(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUsername(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseRecordNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
        
        addFirstAND = clauseDefaultBossId(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("sharedCall: " + condition);

        return condition;
    }
    
    
    private static boolean clauseLoggedIn(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    	
    	
    	if(request.getLoggedIn() != null && 
    			(request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))
    	) {
    		if(request.getLoggedIn().equals(1)) {
    			condition.append((addFirstAND) ? " AND " : "");
    			condition.append(tableAlias.getValue() + ":USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
    		} if(request.getLoggedIn().equals(0)) {
    			condition.append((addFirstAND) ? " AND " : "");
    			condition.append(tableAlias.getValue() + ":USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NOT NULL)");
    		}
    		addFirstAND = Boolean.TRUE;
    	}
    	return addFirstAND;
    }
}
