package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/**
 * Builds the SQL where-clauses for the call list report filters: the clauses
 * for the main call list, the non-contact user query and the waiting-for-callback
 * report, plus helpers for the unit id lists.
 */
public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

    public static CallReportWhereClauses createWhereClause(CallListReportNuxtRequest request) {

        CallReportWhereClauses clauses = new CallReportWhereClauses();

        StringBuilder conditionIncoming = new StringBuilder();
        StringBuilder conditionOutgoing = new StringBuilder();
        StringBuilder conditionInternalStarter = new StringBuilder();
        StringBuilder conditionInternalEnd = new StringBuilder();
        StringBuilder conditionInternalReport = new StringBuilder();

        StringBuilder incomingLegSTR = new StringBuilder();
        StringBuilder outgoingLegSTR = new StringBuilder();
        StringBuilder incomingCallSTR = new StringBuilder();
        StringBuilder outgoingCallSTR = new StringBuilder();

        StringBuilder internalStartLegSTR = new StringBuilder();
        StringBuilder internalStartCallSTR = new StringBuilder();
        StringBuilder internalEndLegSTR = new StringBuilder();
        StringBuilder internalEndCallSTR = new StringBuilder();

        StringBuilder waitingForCallbackSTR = new StringBuilder();
        StringBuilder waitingForCallBackStatusSTR = new StringBuilder();
        StringBuilder internalReportSTR = new StringBuilder();

        Boolean hideCallCount = false;

        StringBuilder tmpStr = waitingForCallback(request);
        if (tmpStr.length() != 0){
            waitingForCallbackSTR.append(" WHERE ");
            waitingForCallbackSTR.append(tmpStr.toString());
            clauses.setWaitingForCallback(waitingForCallbackSTR);
        }

        tmpStr = waitingForCallbackStatus(request);
        if (tmpStr.length() != 0){
            waitingForCallBackStatusSTR.append(" WHERE ");
            waitingForCallBackStatusSTR.append(tmpStr.toString());
            clauses.setWaitingForCallbackStatus(waitingForCallBackStatusSTR);
        }else{
            clauses.setWaitingForCallbackStatus(new StringBuilder(" "));
        }

        tmpStr = externalLeg(request);
        if (tmpStr.length() != 0){
            incomingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
            outgoingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
            hideCallCount = true;
        }

        if (Objects.nonNull(request.getInternalCallValue()) &&  request.getInternalCallValue() > 1) {
            clauseInternalCallGivenValueForOC(request,TableAliasEnums.OUT_GOING,outgoingLegSTR,false);
            clauseInternalCallGivenValueForOC(request,TableAliasEnums.IN_COMING,incomingLegSTR,false);
        }

        tmpStr = externalCall(request);
        if (tmpStr.length() != 0){
            incomingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
            outgoingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
        }

        tmpStr = internalStarterLeg(request);
        if (tmpStr.length() != 0){
            internalStartLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
        }

        tmpStr = internalStarterCall(request);
        if (tmpStr.length() != 0){
            internalStartCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
        }

        tmpStr = internalEndLeg(request);
        if (tmpStr.length() != 0){
            internalEndLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
        }

        tmpStr = internalEndCall(request);
        if (tmpStr.length() != 0){
            internalEndCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
        }

        tmpStr = internalReportFilters(request);
        if (tmpStr.length() != 0){
            internalReportSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL.getValue()));
        }

        tmpStr = withData(request);
        clauses.setWithData(tmpStr);

        //this part of query deals with certain filters shared between
        //different report tables and so applies to all
        tmpStr = sharedLeg(request);
        if (tmpStr.length() != 0){

            StringBuilder tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.IN_COMING.getValue()));
            incomingLegSTR.append(incomingLegSTR.length() == 0 ? "": " AND ").append(tmpStrSharedLeg);

            tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.OUT_GOING.getValue()));
            outgoingLegSTR.append(outgoingLegSTR.length() == 0 ? "": " AND ").append(tmpStrSharedLeg);

            tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_STARTER.getValue()));
            internalStartLegSTR.append(internalStartLegSTR.length() == 0 ? "": " AND ").append(tmpStrSharedLeg);

            tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()));
            internalEndLegSTR.append(internalEndLegSTR.length() == 0 ? "": " AND ").append(tmpStrSharedLeg);

            tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
            internalReportSTR.append(internalReportSTR.length() == 0 ? "": " AND ").append(tmpStrSharedLeg);
            hideCallCount = true;
        }

        tmpStr = sharedCall(request);
        if (tmpStr.length() != 0){
            StringBuilder tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.IN_COMING.getValue()).replaceAll(":USERID","USERID"));
            incomingCallSTR.append(incomingCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.OUT_GOING.getValue()).replaceAll(":USERID","USERID"));
            outgoingCallSTR.append(outgoingCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll(":USERID","STARTERUSERID"));
            internalStartCallSTR.append(internalStartCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()).replaceAll(":USERID","ENDUSERID"));
            internalEndCallSTR.append(internalEndCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
            internalReportSTR.append(internalReportSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);
        }

        if (incomingCallSTR.length() != 0 || incomingLegSTR.length() != 0) {
            conditionIncoming.append(" WHERE ");
            if (incomingCallSTR.length() != 0) {
                conditionIncoming.append(incomingCallSTR);
            }
            if (incomingLegSTR.length() != 0) {
                conditionIncoming.append(incomingCallSTR.length() == 0 ? "": " AND ").append(incomingLegSTR);
            }
            if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
                conditionIncoming.append(" AND USER1ST=1");

            clauses.setIncoming(conditionIncoming);
        }

        if (outgoingCallSTR.length() != 0 || outgoingLegSTR.length() != 0) {
            conditionOutgoing.append(" WHERE ");
            if (outgoingCallSTR.length() != 0) {
                conditionOutgoing.append(outgoingCallSTR);
            }
            if (outgoingLegSTR.length() != 0) {
                conditionOutgoing.append(outgoingCallSTR.length() == 0 ? "": " AND ").append(outgoingLegSTR);
            }
            if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
                conditionOutgoing.append(" AND USER1ST=1");

            clauses.setOutgoing(conditionOutgoing);
        }

        if (internalStartCallSTR.length() != 0 || internalStartLegSTR.length() != 0) {
            conditionInternalStarter.append(" WHERE ");
            if (internalStartCallSTR.length() != 0) {
                conditionInternalStarter.append(internalStartCallSTR);
            }
            if (internalStartLegSTR.length() != 0) {
                conditionInternalStarter.append(internalStartCallSTR.length() == 0 ? "": " AND ").append(internalStartLegSTR);
            }
            if (Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
                conditionInternalStarter.append(" AND USER1ST=1");

            clauses.setInternalStarter(conditionInternalStarter);
        }

        if (internalEndCallSTR.length() != 0 || internalEndLegSTR.length() != 0) {
            conditionInternalEnd.append(" WHERE ");
            if (internalEndCallSTR.length() != 0) {
                conditionInternalEnd.append(internalEndCallSTR);
            }
            if (internalEndLegSTR.length() != 0) {
                conditionInternalEnd.append(internalEndCallSTR.length() == 0 ? "": " AND ").append(internalEndLegSTR);
            }
            if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
                conditionInternalEnd.append(" AND USER1ST=1");

            clauses.setInternalEnd(conditionInternalEnd);
        }

        if (internalReportSTR.length() != 0) {
            conditionInternalReport.append(" WHERE ").append(internalReportSTR);
            if (Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
                conditionInternalReport.append(" AND USER1ST=1");
            clauses.setInternal(conditionInternalReport);
        }

        clauses.setIncoming(conditionIncoming);
        clauses.setOutgoing(conditionOutgoing);
        clauses.setHideCallCount(hideCallCount);

        LoggerSupport.getLogger("FilterSelector").trace("---------------------------------------------------");
        LoggerSupport.getLogger("FilterSelector").trace("IncomingWHERE: "+ (clauses.getIncoming() != null ? clauses.getIncoming().toString() : ""));
        LoggerSupport.getLogger("FilterSelector").trace("OutgoingWHERE: "+ (clauses.getOutgoing() != null ? clauses.getOutgoing().toString() : ""));
        LoggerSupport.getLogger("FilterSelector").trace("InternalStarterWHERE: "+ (clauses.getInternalStarter() != null ? clauses.getInternalStarter().toString() : ""));
        LoggerSupport.getLogger("FilterSelector").trace("InternalEndWHERE: "+ (clauses.getInternalEnd() != null ? clauses.getInternalEnd().toString() : ""));

        return clauses;
    }

    public static CallReportWhereClauses createWhereClauseForNonContact(CallListReportNuxtRequest request) {

        CallReportWhereClauses clauses = new CallReportWhereClauses();

        StringBuilder tmpStr = new StringBuilder();

        String tmpStrClauseCompanyId, tmpStrClauseDepartmentId;
        String tmpStrClauseSiteId, tmpStrClauseUserId;
        String tmpStrClauseExtension;
        String userIdClause = ":USERID";
        String replaceUserId = ".USERID";
        tmpStr.append(" WHERE u. STATUS = " + 1 + " ");
        tmpStrClauseDepartmentId = clauseUnitIdDepartmentForNonContact(request);
        tmpStrClauseSiteId = clauseUnitIdSiteForNonContact(request);
        tmpStrClauseCompanyId = clauseUnitIdCompanyForNonContact(request);
        tmpStrClauseUserId = clauseUnitIdUserForNonContact(request);
        tmpStrClauseExtension = clauseUnitIdExtensionForNonContact(request);
        tmpStr.append(tmpStrClauseDepartmentId);
        tmpStr.append(tmpStrClauseSiteId);
        tmpStr.append(tmpStrClauseCompanyId);
        tmpStr.append(tmpStrClauseUserId);
        tmpStr.append(tmpStrClauseExtension);

        StringBuilder personnelFilter = new StringBuilder();
        clauseUserNote(request,TableAliasEnums.USER,personnelFilter,true);
        clauseUserTitle(request,TableAliasEnums.USER,personnelFilter,true);
        clauseUsername(request, TableAliasEnums.USER, personnelFilter,true);
        clauseRecordNumber(request, TableAliasEnums.USER, personnelFilter,true);
        clauseDefaultBossId(request,TableAliasEnums.USER,personnelFilter,true);
        clauseLoggedIn(request, TableAliasEnums.USER, personnelFilter,true);

        tmpStr.append(tmpStrClauseDepartmentId);
        tmpStr.append(personnelFilter.toString().replaceAll(userIdClause,replaceUserId));

        clauses.setUser(tmpStr);

        tmpStr.append(getAllExtensionsOrUsers(request));
        LoggerSupport.getLogger("FilterSelector").trace("---------------------------------------------------");
        LoggerSupport.getLogger("FilterSelector").trace("UserWHERE: "+ (clauses.getUser() != null ? clauses.getUser().toString() : ""));
        return clauses;
    }

    public static ContactAndPerformanceReportWhereClauses createWhereClauseW4CB(CallListReportNuxtRequest request) {

        ContactAndPerformanceReportWhereClauses clauses = new ContactAndPerformanceReportWhereClauses();

        StringBuilder w4cbIncoming = new StringBuilder();
        StringBuilder w4cbOutgoing = new StringBuilder();
        StringBuilder w4cbinternalStart = new StringBuilder();
        StringBuilder w4cbinternalEnd = new StringBuilder();
        StringBuilder waitingForCallbackSTR = new StringBuilder();
        StringBuilder waitingForCallBackStatusSTR = new StringBuilder();
        StringBuilder w4cbDate = new StringBuilder();
        StringBuilder w4cbDateContact = new StringBuilder();
        StringBuilder direction = new StringBuilder();
        StringBuilder number = new StringBuilder();
        StringBuilder tmpStr = waitingForCallbackDirection(request);
        if (tmpStr.length() != 0) {
            direction.append(" WHERE ");
            direction.append(tmpStr.toString());
            clauses.setDirection(direction);
        } else {
            clauses.setDirection(new StringBuilder(" "));
        }
        tmpStr = waitingForCallback(request);
        if (tmpStr.length() != 0) {
            waitingForCallbackSTR.append(" WHERE ");
            waitingForCallbackSTR.append(tmpStr.toString());
            clauses.setW4cb(waitingForCallbackSTR);
        }

        tmpStr = waitingForCallbackStatus(request);
        if (tmpStr.length() != 0) {
            waitingForCallBackStatusSTR.append(" WHERE ");
            waitingForCallBackStatusSTR.append(tmpStr.toString());
            clauses.setW4cbStatus(waitingForCallBackStatusSTR);
        } else {
            clauses.setW4cbStatus(new StringBuilder(" "));
        }
        tmpStr = waitingForCallbackInc(request);
        if (tmpStr.length() != 0) {
            w4cbIncoming.append(" WHERE ");

            w4cbIncoming.append(tmpStr.toString());
            clauses.setIncoming(w4cbIncoming);
        }
        tmpStr = waitingForCallbackOc(request);
        if (tmpStr.length() != 0) {
            w4cbOutgoing.append(" WHERE ");
            w4cbOutgoing.append(tmpStr.toString());
            clauses.setOutgoing(w4cbOutgoing);
        }

        tmpStr = waitingForCallbackInts(request);
        if (tmpStr.length() != 0) {
            w4cbinternalStart.append(" WHERE ");
            w4cbinternalStart.append(tmpStr.toString());
            clauses.setInts(w4cbinternalStart);
        }

        tmpStr = waitingForCallbackInte(request);
        if (tmpStr.length() != 0) {
            w4cbinternalEnd.append(" WHERE ");
            w4cbinternalEnd.append(tmpStr.toString());
            clauses.setInte(w4cbinternalEnd);
        }


        tmpStr = waitingForCallbackDateContact(request);
        if (tmpStr.length() != 0) {
            w4cbDateContact.append(" WHERE ");
            w4cbDateContact.append(tmpStr.toString());
            clauses.setW4cbDateContact(w4cbDateContact);
        }

        tmpStr = waitingForCallbackDateOther(request);
        if (tmpStr.length() != 0) {
            w4cbDate.append(" WHERE ");
            w4cbDate.append(tmpStr.toString());
            clauses.setW4cbDate(w4cbDate);
        }

        tmpStr = customerBasedNumber(request);
        if (tmpStr.length() != 0) {
            number.append(" WHERE ");
            number.append(tmpStr.toString());
            clauses.setNumber(number);
        }

        return clauses;
    }

    protected static String clauseUnitIdExtensionForNonContact(CallListReportNuxtRequest request){
        StringBuilder departmentList = new StringBuilder();
        if(!CollectionUtils.isEmpty(request.getExtensions())){
            departmentList.append(" AND    u.USERID IN (SELECT u2.USERID FROM Users u2 JOIN Userextension ue ON ue.USERID = u.USERID WHERE  ");
            for(int i = 0; i < request.getExtensions().size(); i++){
                if(i > 0)
                    departmentList.append(" OR ");
                departmentList.append("ue.EXTENSION  LIKE '");
                departmentList.append(replaceParams(request.getExtensions().get(i))).append("'");
            }

            departmentList.append(" ) ");
        }

        return departmentList.toString();
    }

    protected static String clauseUnitIdUserForNonContact(CallListReportNuxtRequest request){
        StringBuilder departmentList = new StringBuilder();
        if(!CollectionUtils.isEmpty(request.getUsers())){
            departmentList.append(" AND u.USERID IN ( ");
            for(int i = 0; i < request.getUsers().size(); i++){
                if(i > 0)
                    departmentList.append(",");
                departmentList.append(request.getUsers().get(i));
            }

            departmentList.append(" ) ");
        }

        return departmentList.toString();
    }

    protected static String clauseUnitIdCompanyForNonContact(CallListReportNuxtRequest request){
        StringBuilder departmentList = new StringBuilder();
        if(!CollectionUtils.isEmpty(request.getCompanies())){
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 JOIN Sites s ON s.SITEID = u.DEFAULTSITEID WHERE s.COMPANYID IN ( ");
            for(int i = 0; i < request.getCompanies().size(); i++){
                if(i > 0)
                    departmentList.append(",");
                departmentList.append(request.getCompanies().get(i));
            }

            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }

    protected static String clauseUnitIdSiteForNonContact(CallListReportNuxtRequest request){
        StringBuilder departmentList = new StringBuilder();
        if(!CollectionUtils.isEmpty(request.getSites())){
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 WHERE DEFAULTSITEID IN ( ");
            for(int i = 0; i < request.getSites().size(); i++){
                if(i > 0)
                    departmentList.append(",");
                departmentList.append(request.getSites().get(i));
            }

            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }


}
