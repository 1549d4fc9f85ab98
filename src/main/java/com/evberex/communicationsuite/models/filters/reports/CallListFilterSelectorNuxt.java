/*
 * Turns a CallListReportNuxtRequest into SQL WHERE fragments for the call list, non-contact user
 * and waiting-for-callback queries. Each clause helper appends one condition to a shared
 * StringBuilder when its request field is set, and returns the flag that tells the next helper to
 * start with " AND ". Builder methods such as externalLeg, sharedLeg and waitingForCallbackInc
 * chain these helpers in a fixed order. Fragments use the generic ALL alias and the tokens
 * ":USERID" and "!#SITEID#!", which the top-level methods rewrite per table before adding " WHERE
 * ".
 */
package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.DateRange;
import lombok.Builder;

/**
 * Builds the SQL where-clauses for the call list report filters: the clauses
 * for the main call list, the non-contact user query and the waiting-for-callback
 * report, plus helpers for the unit id lists.
 */
public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

    /**
     * Builds every WHERE clause of the call list in one pass. Each builder method runs once, and
     * its ALL-alias text is copied into per-table builders with the alias and tokens rewritten.
     * Each table then gets " WHERE " followed by its call part and its leg part, joined by AND.
     * The shared parts are appended after the table-specific parts so the separator check can see
     * whether a builder already holds text.
     */
    public static CallReportWhereClauses createWhereClause(CallListReportNuxtRequest request) {

        CallReportWhereClauses clauses = new CallReportWhereClauses();

        // The condition builders hold the final clauses, each with its WHERE. The STR builders
        // below collect the bodies for each table before those are joined.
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

        // Becomes true when externalLeg or sharedLeg produced any text and is then passed to
        // setHideCallCount. A request that filters only on dates, numbers or other call-level
        // fields leaves it false.
        Boolean hideCallCount = false;

        // The waiting-for-callback clause is set only when it has text; with no filter the setter
        // is never called. The status clause below instead falls back to a single space.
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
            // A single space rather than an empty builder, so a query that concatenates this
            // clause always receives some text.
            clauses.setWaitingForCallbackStatus(new StringBuilder(" "));
        }

        // externalLeg is built once with the ALL alias and copied twice. replaceAll swaps that
        // alias for the incoming and outgoing aliases, so both external tables get identical unit
        // and user filters.
        tmpStr = externalLeg(request);
        if (tmpStr.length() != 0){
            incomingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
            outgoingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
            hideCallCount = true;
        }

        // An internal-call value above 1 limits both external tables to CALLTYPE 3 or 5.
        // clauseInternalCallGivenValueForOC checks whether the builder is blank to decide on AND,
        // so it works whether or not externalLeg wrote anything.
        if (Objects.nonNull(request.getInternalCallValue()) &&  request.getInternalCallValue() > 1) {
            clauseInternalCallGivenValueForOC(request,TableAliasEnums.OUT_GOING,outgoingLegSTR,false);
            clauseInternalCallGivenValueForOC(request,TableAliasEnums.IN_COMING,incomingLegSTR,false);
        }

        // externalCall holds the number, prefix, description, country, direction and port filters.
        // They go into the call builders, which are kept apart from the leg builders until the
        // final join.
        tmpStr = externalCall(request);
        if (tmpStr.length() != 0){
            incomingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
            outgoingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
        }

        // The starter-table filters name the site through the "!#SITEID#!" token. It becomes
        // ENDSITEID here and STARTERSITEID for the end table below, so the city and site filter
        // always tests the opposite party's site column.
        tmpStr = internalStarterLeg(request);
        if (tmpStr.length() != 0){
            internalStartLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
        }

        // Same rewrite for the starter call part. Only clauseCityAndSiteFilter writes the token,
        // so this replaceAll does nothing when no city or country list is given.
        tmpStr = internalStarterCall(request);
        if (tmpStr.length() != 0){
            internalStartCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
        }

        // The end-table leg filters use the INTERNAL_END alias, and the site token resolves to
        // STARTERSITEID.
        tmpStr = internalEndLeg(request);
        if (tmpStr.length() != 0){
            internalEndLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
        }

        tmpStr = internalEndCall(request);
        if (tmpStr.length() != 0){
            internalEndCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
        }

        // The internal report has one builder under the INTERNAL alias. Its filters never write
        // the site token, so only the alias is swapped.
        tmpStr = internalReportFilters(request);
        if (tmpStr.length() != 0){
            internalReportSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL.getValue()));
        }

        // withData is stored even when empty. It holds the WITH expressions callNoteHeader and
        // callNoteBody that the note clauses in sharedLeg refer to by name, so both must come from
        // the same request.
        tmpStr = withData(request);
        clauses.setWithData(tmpStr);

        //this part of query deals with certain filters shared between
        //different report tables and so applies to all
        tmpStr = sharedLeg(request);
        if (tmpStr.length() != 0){

            // Each target builder gets " AND " only if it already has text. The shared part
            // therefore either follows the table-specific filters or starts the builder on its
            // own.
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
            // Shared leg filters (durations, statuses, causes, custom fields, notes, hunts) hide
            // the call count in the same way externalLeg filters do.
            hideCallCount = true;
        }

        tmpStr = sharedCall(request);
        if (tmpStr.length() != 0){
            // sharedCall text may carry the ":USERID" token from the personnel filters. It becomes
            // USERID on the external tables, STARTERUSERID on the starter table and ENDUSERID on
            // the end table, matching the user column each table keys by.
            StringBuilder tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.IN_COMING.getValue()).replaceAll(":USERID","USERID"));
            incomingCallSTR.append(incomingCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.OUT_GOING.getValue()).replaceAll(":USERID","USERID"));
            outgoingCallSTR.append(outgoingCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll(":USERID","STARTERUSERID"));
            internalStartCallSTR.append(internalStartCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(),TableAliasEnums.INTERNAL_END.getValue()).replaceAll(":USERID","ENDUSERID"));
            internalEndCallSTR.append(internalEndCallSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);

            // On the internal report only the alias is swapped. The ":USERID" token is passed
            // through as it stands.
            tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
            internalReportSTR.append(internalReportSTR.length() == 0 ? "": " AND ").append(tmpStrSharedCall);
        }

        // A table gets a WHERE clause only if its call part or leg part has text. The call part
        // comes first and the leg part is joined with AND, so call part "a" with leg part "b"
        // gives " WHERE a AND b".
        if (incomingCallSTR.length() != 0 || incomingLegSTR.length() != 0) {
            conditionIncoming.append(" WHERE ");
            if (incomingCallSTR.length() != 0) {
                conditionIncoming.append(incomingCallSTR);
            }
            if (incomingLegSTR.length() != 0) {
                conditionIncoming.append(incomingCallSTR.length() == 0 ? "": " AND ").append(incomingLegSTR);
            }
            // USER1ST=1 is appended only inside an existing WHERE, so the isOnlyUser1st flag alone
            // never creates a clause. The nonNull check covers a missing Boolean.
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

        // The internal starter clause is assembled like the external ones. If it stays empty,
        // setInternalStarter is never called.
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

        // The internal report has a single builder, so there is no call and leg pair to join here.
        if (internalReportSTR.length() != 0) {
            conditionInternalReport.append(" WHERE ").append(internalReportSTR);
            if (Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
                conditionInternalReport.append(" AND USER1ST=1");
            clauses.setInternal(conditionInternalReport);
        }

        // Incoming and outgoing are set again unconditionally, so with no filters they hold an
        // empty builder rather than staying unset. Internal starter, internal end and internal
        // stay unset in that case.
        clauses.setIncoming(conditionIncoming);
        clauses.setOutgoing(conditionOutgoing);
        clauses.setHideCallCount(hideCallCount);

        // The trace lines null-check each getter because the internal clauses may never have been
        // set.
        LoggerSupport.getLogger("FilterSelector").trace("---------------------------------------------------");
        LoggerSupport.getLogger("FilterSelector").trace("IncomingWHERE: "+ (clauses.getIncoming() != null ? clauses.getIncoming().toString() : ""));
        LoggerSupport.getLogger("FilterSelector").trace("OutgoingWHERE: "+ (clauses.getOutgoing() != null ? clauses.getOutgoing().toString() : ""));
        LoggerSupport.getLogger("FilterSelector").trace("InternalStarterWHERE: "+ (clauses.getInternalStarter() != null ? clauses.getInternalStarter().toString() : ""));
        LoggerSupport.getLogger("FilterSelector").trace("InternalEndWHERE: "+ (clauses.getInternalEnd() != null ? clauses.getInternalEnd().toString() : ""));

        return clauses;
    }

    /**
     * Builds the Users-table WHERE clause for the non-contact query on the alias u. It always
     * keeps users with STATUS 1, then appends each unit filter as an " AND u.USERID IN (...)"
     * subquery, then the personnel filters, then the show-all filters. Because the STATUS test is
     * always first, every later piece can open with AND without checking for earlier text.
     */
    public static CallReportWhereClauses createWhereClauseForNonContact(CallListReportNuxtRequest request) {

        CallReportWhereClauses clauses = new CallReportWhereClauses();

        StringBuilder tmpStr = new StringBuilder();

        String tmpStrClauseCompanyId, tmpStrClauseDepartmentId;
        String tmpStrClauseSiteId, tmpStrClauseUserId;
        String tmpStrClauseExtension;
        String userIdClause = ":USERID";
        String replaceUserId = ".USERID";
        // The STATUS test makes the clause non-empty from the start, which is what lets each
        // following piece begin with its own AND.
        tmpStr.append(" WHERE u. STATUS = " + 1 + " ");
        tmpStrClauseDepartmentId = clauseUnitIdDepartmentForNonContact(request);
        tmpStrClauseSiteId = clauseUnitIdSiteForNonContact(request);
        tmpStrClauseCompanyId = clauseUnitIdCompanyForNonContact(request);
        tmpStrClauseUserId = clauseUnitIdUserForNonContact(request);
        tmpStrClauseExtension = clauseUnitIdExtensionForNonContact(request);
        // Unit filters are appended in the order department, site, company, user, extension. Each
        // is an independent AND, so the order does not change which users match.
        tmpStr.append(tmpStrClauseDepartmentId);
        tmpStr.append(tmpStrClauseSiteId);
        tmpStr.append(tmpStrClauseCompanyId);
        tmpStr.append(tmpStrClauseUserId);
        tmpStr.append(tmpStrClauseExtension);

        // Personnel filters are built with the USER alias and the flag already true, so each one
        // opens with AND. Their ":USERID" token is then replaced by ".USERID", giving a column
        // reference after that alias.
        StringBuilder personnelFilter = new StringBuilder();
        clauseUserNote(request,TableAliasEnums.USER,personnelFilter,true);
        clauseUserTitle(request,TableAliasEnums.USER,personnelFilter,true);
        clauseUsername(request, TableAliasEnums.USER, personnelFilter,true);
        clauseRecordNumber(request, TableAliasEnums.USER, personnelFilter,true);
        clauseDefaultBossId(request,TableAliasEnums.USER,personnelFilter,true);
        clauseLoggedIn(request, TableAliasEnums.USER, personnelFilter,true);

        tmpStr.append(tmpStrClauseDepartmentId);
        tmpStr.append(personnelFilter.toString().replaceAll(userIdClause,replaceUserId));

        // setUser receives the builder object itself. The show-all filter is appended to that same
        // builder after the call, and the trace line reads it back through getUser.
        clauses.setUser(tmpStr);

        tmpStr.append(getAllExtensionsOrUsers(request));
        LoggerSupport.getLogger("FilterSelector").trace("---------------------------------------------------");
        LoggerSupport.getLogger("FilterSelector").trace("UserWHERE: "+ (clauses.getUser() != null ? clauses.getUser().toString() : ""));
        return clauses;
    }

    /**
     * Builds the separate clauses of the waiting-for-callback report: direction, callback list,
     * status, incoming, outgoing, internal starter, internal end, contact date, other date and
     * customer number. Each builder returns text without the WHERE keyword, and a clause gets "
     * WHERE " only when non-empty. Only direction and status fall back to a single space; the
     * others stay unset when empty.
     */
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
        // Direction comes first and on its own. clauseDirectionForW4CB expands directory 0, 1 and
        // 2 into groups of CALLTYPE values.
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
        // The incoming, outgoing, starter and end clauses each repeat the date filters with their
        // own alias. They differ in which user and unit columns they test.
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


        // The contact date uses FirstDateTime under the WAITING_FOR_CALLBACK alias, while the
        // other date clause below uses STARTDATETIME with no alias. Both read the same date,
        // range, time-type and day fields.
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

        // Customer number filters match a grid column; see customerBasedNumber for the subqueries.
        tmpStr = customerBasedNumber(request);
        if (tmpStr.length() != 0) {
            number.append(" WHERE ");
            number.append(tmpStr.toString());
            clauses.setNumber(number);
        }

        return clauses;
    }

    /**
     * Keeps users whose extension rows match any of the patterns. Patterns go through
     * replaceParams, so "12*" becomes LIKE '12%'. Patterns are OR'd inside one subquery whose join
     * refers to the outer u.USERID, which ties the subquery to the outer row. An empty or null
     * list gives an empty string.
     */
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

    /**
     * Lists the requested user ids verbatim in an IN list; for example, users [3, 7] give " AND
     * u.USERID IN ( 3,7 ) ". An empty or null list gives an empty string and adds no filter.
     */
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

    /**
     * Keeps users whose default site belongs to one of the requested companies, found through the
     * Sites table. Ids are appended verbatim, separated by commas.
     */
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

    /**
     * Keeps users whose DEFAULTSITEID is one of the requested sites. It returns an empty string
     * when no sites are given, so the caller can append the result unconditionally.
     */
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

    /**
     * Returns only the direction filter for the callback list under the WAITING_FOR_CALLBACK
     * alias. The result is empty unless directory 0, 1 or 2 is requested.
     */
    public static StringBuilder waitingForCallbackDirection(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();
      

        boolean addFirstAND = Boolean.FALSE;


    
        addFirstAND = clauseDirectionForW4CB(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
       
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);

        return condition;
    }

    /**
     * Date filters for the callback list, measured on FirstDateTime. The four helpers are chained
     * so each knows whether an earlier one wrote text and needs an AND.
     */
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

    /**
     * The same date filters as waitingForCallbackDateContact, but on STARTDATETIME with the NONE
     * alias.
     */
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

    /**
     * Builds the incoming-table filter of the callback report: dates, direction, unit filters,
     * subscribers and personnel. Unit filters narrow from the most specific. Users always apply.
     * Departments and sites apply only when no users are given or subscribers is 1. Companies
     * apply only when, under the same user rule, neither departments nor sites are given.
     */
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
        // Example: users [5] with departments [2] and subscribers 0 give only the users filter.
        // With subscribers 1, both apply and are joined with AND.
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseDepartments(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = clauseSites(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        // The company filter stands back whenever departments or sites are requested, because
        // those already narrow within companies.
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = clauseCompanies(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        // Subscriber filtering runs after the unit filters and adds only when both the mode and
        // the viewer id are present.
        addFirstAND = clauseSubscribers(request, TableAliasEnums.IN_COMING, condition, addFirstAND);

        // personnelInfo appends to condition in place. Its returned builder and final flag are not
        // needed because nothing else is added afterwards.
        CallListFilterSelectorNuxt.personnelInfo(request, TableAliasEnums.IN_COMING, condition, addFirstAND);

        // This replacement runs last because the personnel filters write ":USERID" as a token. On
        // the incoming table the user column is USERID.
        condition = new StringBuilder(condition.toString().replace(":USERID", "USERID"));

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInc:" + condition);

        return condition;
    }

    /**
     * Internal-starter counterpart of waitingForCallbackInc. Users, departments and companies are
     * matched against STARTER columns, and the token becomes STARTERUSERID. No direction or
     * personnel filter is added here.
     */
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
                // Sites go through clauseSites, which already targets STARTERSITEID, so no
                // starter-specific site helper is needed.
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

    /**
     * Internal-end counterpart. Unit filters use the END columns, personnel filters are added, and
     * the token becomes ENDUSERID.
     */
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

    /**
     * Outgoing counterpart of waitingForCallbackInc, with the same unit precedence. Unlike the
     * incoming version, it adds no personnel filters.
     */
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

        // Only the unit and subscriber helpers wrote text here, so the token replacement acts on
        // anything a later change might add with ":USERID".
        condition = new StringBuilder(condition.toString().replace(":USERID", "USERID"));

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackOc:" + condition);

        return condition;
    }

    /**
     * Only the contact status filter. clauseContactStatus writes the CallStatus column without an
     * alias, so the alias passed here does not appear in the text.
     */
    public static StringBuilder waitingForCallbackStatus(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;


        addFirstAND = clauseContactStatus(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
    
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackStatus:" + condition);

        return condition;
    }

    /**
     * Combines the description and number filters of the customer-based view with AND. Both test a
     * grid column against Telnumbers GROUPID values.
     */
    public static StringBuilder customerBasedNumber(final CallListReportNuxtRequest request) {
        final StringBuilder condition = new StringBuilder();

        boolean addFirstAND = Boolean.FALSE;

        addFirstAND = clausePhoneDescriptionForCustomerBased(request, condition, addFirstAND);
        addFirstAND = clausePhoneNumberForCustomerBased(request, condition, addFirstAND);

        return condition;
    }

    /**
     * Each description becomes a case- and accent-insensitive LIKE on Telnumbers.DESCRIPTION, and
     * the descriptions are OR'd. For example, ["Sales*"] gives grid in (select GROUPID from
     * Telnumbers tn where (tn.DESCRIPTION LIKE 'Sales%' COLLATE ...)).
     */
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

    /**
     * Matches each full number twice. The first test is against grid values in the #customerBased2
     * temporary table, the second against the concatenated COUNTRYCODE, AREACODE and TELNO of
     * Telnumbers, and the two are combined with UNION. Parentheses are stripped after
     * replaceParams, so the full number "(44)20*" is matched as '4420%'.
     */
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
            // The second SELECT repeats every number in the same order, with its own OR chain over
            // the CONCAT expression.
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

    /**
     * Only called for a non-empty users list. Ids are appended verbatim to STARTERUSERID IN (...),
     * inside an extra pair of parentheses.
     */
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

    /**
     * Same as the starter version, but on ENDUSERID.
     */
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

    /**
     * Both flags at 1 give the two conditions OR'd inside one AND group, so users of either
     * UPDATETYPE are kept. A single flag gives "AND" followed by that one condition. Neither flag
     * gives an empty string. USERTYPE 2 and 3 are excluded in every case.
     */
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
        return filters.isEmpty() ? "" : "AND " + String.join(" AND ", filters);
    }

    /**
     * Keeps users whose DEFAULTDEPARTMENTID is one of the requested departments. The ids are
     * written verbatim and the result is an empty string when the list is empty.
     */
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

    /**
     * Collects the call-level filters common to all tables under the ALL alias: dates, ranges,
     * time type, days, call source and PBX call id. It then adds the personnel filters, whose
     * ":USERID" token createWhereClause resolves for each table.
     */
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

    /**
     * Value 1 keeps users with a UserLogin row whose LOGOUTDATETIME is null, and value 0 keeps
     * users without such a row. Any other value, or null, adds nothing. The two ifs are separate,
     * but at most one can match because the value is either 1 or 0.
     */
    private static boolean clauseLoggedIn(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    	
    	
    	if(request.getLoggedIn() != null && 
    			(request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))
    	) {
    		if(request.getLoggedIn().equals(1)) {
    			condition.append((addFirstAND) ? " AND " : "");
    			condition.append(tableAlias.getValue() + ":USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
    		} if(request.getLoggedIn().equals(0)) {
    			condition.append((addFirstAND) ? " AND " : "");
    			condition.append(tableAlias.getValue() + ":USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
    		}
    		addFirstAND = Boolean.TRUE;
    	}
    	return addFirstAND;
    }

	/**
     * @description :: UserType Filter
     */
	private static boolean clauseUserTypeWithPlaceholder(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		// Each user type becomes its own "u2.USERTYPE IN (t)" term, OR'd together. The subquery
		// keeps the ":USERID" token so the calling builder can point it at the right user column.
		if (!CollectionUtils.isEmpty(request.getUserType())) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
	            for (int i = 0; i < request.getUserType().size(); i++) {
	                if (i > 0) condition.append(" OR ");
	                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString()+" ) ");
	            }
	            condition.append(" )) ");
	            addFirstAND = Boolean.TRUE;
	        }
		return  addFirstAND;
	}

	/**
     * @description :: PBX CallId Filter
     */
	protected static boolean clausePbxCallId(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		// The PBX call id is matched with LIKE after replaceParams, so "*" and "?" act as
		// wildcards; for example, "AB*" gives PBXCALLID LIKE 'AB%'.
		if (Objects.nonNull(request.getPbxCallId())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append( "((").append(tableAlias.getValue()).append("PBXCALLID LIKE '").append(replaceParams(request.getPbxCallId())).append("')) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
     * @description :: Call source Filter
     */
	protected static boolean clauseCallSource(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		// Call source ids are listed verbatim in SOURCEID IN (...). An empty list adds nothing and
		// leaves the flag as it was.
		if (!CollectionUtils.isEmpty(request.getCallSources())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("SOURCEID IN (");
            for (int i = 0; i < request.getCallSources().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getCallSources().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
		return addFirstAND;
	}

	/**
     * @description :: Days Filter
     */
	protected static boolean clauseDays(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND, String columnName) {
		// Remaps DATEPART(WEEKDAY) before comparing: ((d + 6 - 1) % 7) + 1 sends 2 to 1, 3 to 2
		// and 1 to 7, so requested day 1 matches DATEPART value 2. The column name is trimmed
		// because callers pass it padded with spaces.
		if (!CollectionUtils.isEmpty(request.getDays())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(" ((((DATEPART(WEEKDAY, ").append(tableAlias.getValue()).append(columnName.trim())
					.append(") + 6 - 1 ) % 7) + 1) IN ( ");
			for (int i = 0; i < request.getDays().size(); i++) {
				if (i > 0) condition.append(",");
				condition.append(request.getDays().get(i));
			}
			condition.append("))").append(" ");
			addFirstAND = Boolean.TRUE;
		}

		return addFirstAND;
	}

	/**
	 * @description: Returns a StringBuilder string of common filter clauses based on filter selector
	 *               for generic query
	 * @return StringBuilder
	 */
	public static StringBuilder sharedLeg(CallListReportNuxtRequest request){
		// The call order only decides where each fragment lands in the text. Every helper receives
		// the running flag, so the first one to write text opens without AND.
		StringBuilder conditions = new StringBuilder();
		boolean addFirstAND = false;
		addFirstAND = clauseCauseCodeSource(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCommunicationType(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseTransferStatus(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseStartAndEndTime(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCallDurationMin(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCallDurationMax(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseResponseTimeMin(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseResponseTimeMax(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseResponseUseMin(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseResponseUseMax(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCauseCode(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCustomFieldNuxt(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCallStatus(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCallNoteHeader(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseCallNoteBody(request, TableAliasEnums.ALL, conditions,addFirstAND);
		addFirstAND = clauseHunt(request, TableAliasEnums.ALL, conditions,addFirstAND);
		LoggerSupport.getLogger("FilterSelector").trace("sharedLeg: "+ conditions);
		return conditions;
		
	}

	/**
	 * Value -1 adds "HUNTGROUPID > 0" and value 0 adds "HUNTGROUPID = 0", both inside one
	 * parenthesised OR group. Positive ids add an alias-qualified IN list joined to that group
	 * with OR. For example, [-1, 0] gives "( HUNTGROUPID > 0 OR HUNTGROUPID = 0 ) ".
	 */
	public static boolean clauseHunt(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getHunts())) {
            boolean existsExceptHunts = false;
            if (request.getHunts().contains(-1)) {
            	condition.append(addFirstAND ? " AND " : "");
            	condition.append("  ( HUNTGROUPID > 0 ");
            	existsExceptHunts = true;
            	addFirstAND = Boolean.TRUE;
            }
            if (request.getHunts().contains(0)) {
				condition.append(existsExceptHunts ? " OR " : (addFirstAND ? " AND " : ""));
				condition.append(existsExceptHunts ? " HUNTGROUPID = 0 " : "  ( HUNTGROUPID = 0 ");
				existsExceptHunts = true;
				addFirstAND = Boolean.TRUE;
			}
            // huntGroups only decides whether an IN list is written. The list itself is then
            // written from the full request list.
            List<Integer> huntGroups = request.getHunts().stream().filter(p -> p > 0).toList();
			if (huntGroups.size() > 0) {
				if (existsExceptHunts) condition.append(" OR ");
				else condition.append(addFirstAND ? " AND " : "");
				condition.append(tableAlias.getValue()).append("HUNTGROUPID IN (");
				for (int i = 0; i < request.getHunts().size(); i++) {
					if (i > 0) condition.append(",");
					condition.append(request.getHunts().get(i));
				}
				condition.append(") ");
			}
			// The group opened by the -1 or 0 branch is closed only when one of them ran. A list
			// of positive ids alone gets no outer parentheses.
			if (existsExceptHunts){
				condition.append(" ) ");
			}
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
	}

	private static boolean clauseCallNoteBody(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		// Keeps calls whose NOTEID is in the callNoteBody expression built by withData. When every
		// note pattern contains "!", calls with NOTEID 0 are kept as well. If a header list is
		// present, the extra ")" closes the group clauseCallNoteHeader left open, so header and
		// body form one parenthesised AND.
		if (Objects.nonNull(request.getNoteBody()) && !request.getNoteBody().isEmpty() ) {
            condition.append(addFirstAND ? " AND " : "");
            boolean containsSpecialPattern = true;
            // containsSpecialPattern stays true only if no stripped pattern lacks "!". One plain
            // pattern among negated ones is enough to turn it off.
            for (var note : request.getNoteBody()) {
				var strippedNote = note.strip();
				if (!strippedNote.contains("!")) {
					containsSpecialPattern = false;
				}
			}
			condition.append("(");
			condition.append(tableAlias.getValue()).append("NOTEID IN (SELECT NOTEID FROM callNoteBody)");
			if (containsSpecialPattern) {
				condition.append(" OR ").append(tableAlias.getValue()).append("NOTEID = 0");
			}
			condition.append(")");

             if(Objects.nonNull(request.getNoteHeader())){
            	condition.append(")");
            }
            addFirstAND = true;
        }
        return addFirstAND;
    }

	private static boolean clauseCallNoteHeader(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		// A header list holding only "0" selects calls without a note (NOTEID 0 or null) whose
		// GROUPID is not 0. Otherwise NOTEID must be in callNoteHeader, and no-note calls are
		// added when "0" is among the headers. With note bodies also requested, the closing
		// parenthesis is left off for clauseCallNoteBody, which runs next in sharedLeg.
		if (!CollectionUtils.isEmpty(request.getNoteHeader())) {
			if (request.getNoteHeader().size() == 1 && request.getNoteHeader().contains("0")) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("((").append(tableAlias.getValue()).append("NOTEID = 0 OR ").append(tableAlias.getValue()).append("NOTEID IS NULL) AND ").append("(").append(tableAlias.getValue()).append("GROUPID!=0 OR ").append(tableAlias.getValue()).append("GROUPID IS NULL) ");

				if (Objects.isNull(request.getNoteBody())){
					condition.append(")");
				}
				addFirstAND = Boolean.TRUE;
				return addFirstAND;
			}

			condition.append(addFirstAND ? " AND " : "");
			condition.append("(").append(tableAlias.getValue()).append("NOTEID IN (SELECT NOTEID FROM callNoteHeader) ");
			if (request.getNoteHeader().contains("0")) {
				condition.append(" OR (").append(tableAlias.getValue()).append("NOTEID = 0 OR ").append(tableAlias.getValue()).append("NOTEID is null)");
			}
			if (Objects.isNull(request.getNoteBody())){
				condition.append(")");
			}
			addFirstAND = Boolean.TRUE;
		}

		return addFirstAND;
	}

	private static boolean clauseCallStatus(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		// No filter when the list is empty or holds both 10 and 0. With 0 present, everything
		// except ANSWERCODE 10 is kept. Otherwise each status adds one OR term. 20 means answer
		// code 20 to 29 that is not a fault and not a busy cause; 28 means the cause code is in
		// the BusyCauseCodes property; 29 means ISFAULT=1; 30 means answer code 30 or more. Any
		// other number means that exact answer code.
		if (!CollectionUtils.isEmpty(request.getCallStatus()) && !(request.getCallStatus().contains(10) && request.getCallStatus().contains(0))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
			// Without status 0, each requested status gets its own condition
			if (!request.getCallStatus().contains(0)) {
				for (Integer callStatus : request.getCallStatus()) {
					// The separator uses indexOf, the first position of that value in the list, so
					// each value after the first is preceded by " OR ".
					if (request.getCallStatus().indexOf(callStatus) > 0) {
						condition.append(" OR ");
					}
					if (20 == callStatus) {
						condition.append(" (").append(tableAlias.getValue()).append("ANSWERCODE >= 20 AND ").
								append(tableAlias.getValue()).append("ANSWERCODE < 30 AND ").
								append(tableAlias.getValue()).append("ISFAULT=0 AND (").
								append(tableAlias.getValue()).append("CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') ) ) ");
					} else if (28 == callStatus) {
						condition.append(" (").append(tableAlias.getValue()).append("CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') ) ");
					} else if (29 == callStatus) {
						condition.append(" (").append(tableAlias.getValue()).append("ISFAULT = 1) ");
					} else if (30 == callStatus) {
						condition.append(" (").append(tableAlias.getValue()).append("ANSWERCODE>=30) ");
					} else {
						condition.append(" (").append(tableAlias.getValue()).append("ANSWERCODE = ").append(callStatus).append(") ");
					}
				}
			} else {
				condition.append("(").append(tableAlias.getValue()).append("ANSWERCODE!=10) ");
			}
			condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

	private static boolean clauseCustomFieldNuxt(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		
		// Groups the custom field conditions by column, and each column becomes one group joined
		// to the others with AND. CDRFIELDNUMBERA and CDRFIELDNUMBERB are compared as numbers,
		// with their conditions AND'd. Other columns use LIKE, with included values OR'd and
		// excluded values AND'd. groupingBy collects into a HashMap, so the groups need not appear
		// in request order.
		if (Objects.nonNull(request.getCustomFieldNuxt())) {
			Map<String, List<CdrFieldNuxt>> groupByColumnName = request.getCustomFieldNuxt().stream()
					.collect(Collectors.groupingBy(CdrFieldNuxt::getColumnName));
			for (Map.Entry<String, List<CdrFieldNuxt>> entry : groupByColumnName.entrySet()) {
				condition.append(addFirstAND ? " AND " : "");
				// Only these two column names take the numeric branch; every other column name
				// goes to the LIKE branch below.
				if(entry.getKey().equals("CDRFIELDNUMBERA") || entry.getKey().equals("CDRFIELDNUMBERB") ) {
					condition.append("(");
					for (int i = 0; i < entry.getValue().size(); i++) {
						if(i > 0) {
							condition.append(" AND "); 
						}

						// Branch order matters. A sign starting with "-" is handled first:
						// position start means less-than and position end means greater-than. Only
						// after that is a value such as "10-20", with its dash past index 0, read
						// as a range. numericLiteral throws NumberFormatException for non-numeric
						// text.
						if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith("-")
								&& entry.getValue().get(i).getSignPosition().contains("start")
								) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') < ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith("-")
								&& entry.getValue().get(i).getSignPosition().contains("end")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') > ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i))
								&& entry.getValue().get(i).getColumnValue().indexOf('-') > 0) {
							// Splits the value at its first dash: "10-20" gives ISNULL(col , '')
							// BETWEEN 10 AND ISNULL(20 , ''). The upper bound is wrapped in ISNULL
							// as written.
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') BETWEEN ")
							.append(numericLiteral(entry.getValue().get(i).getColumnValue()
									.substring(0, entry.getValue().get(i).getColumnValue().indexOf('-'))))
							.append(" AND ISNULL(")
							.append(numericLiteral(entry.getValue().get(i).getColumnValue()
									.substring(
											entry.getValue().get(i).getColumnValue().indexOf('-') + 1)))
							.append(" , '')) ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.isNull(entry.getValue().get(i).getSign())) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') = ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith(">")
								&& !entry.getValue().get(i).getSign().startsWith(">=")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') > ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith("<")
								&& !entry.getValue().get(i).getSign().startsWith("<=")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') < ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith("<=")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') <= ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith(">=")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') >= ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& entry.getValue().get(i).getSign().startsWith("!")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') <> ").append(numericLiteral(entry.getValue().get(i).getColumnValue()))
							.append(") ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign())
								&& (entry.getValue().get(i).getSign().startsWith("*") || entry.getValue().get(i).getSign().startsWith("?"))
								&& entry.getValue().get(i).getSignPosition().equalsIgnoreCase("start")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') LIKE '%").append(escapeLiteral(entry.getValue().get(i).getColumnValue()))
							.append("') ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign()) && (entry.getValue().get(i).getSign().startsWith("*") || entry.getValue().get(i).getSign().startsWith("?"))
								&&  entry.getValue().get(i).getSignPosition().equalsIgnoreCase("end")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') LIKE '").append(escapeLiteral(entry.getValue().get(i).getColumnValue()))
							.append("%') ");
							addFirstAND = Boolean.TRUE;
						} else if (Objects.nonNull(entry.getValue().get(i).getSign()) && (entry.getValue().get(i).getSign().startsWith("*") || entry.getValue().get(i).getSign().startsWith("?"))
								&&  entry.getValue().get(i).getSignPosition().equalsIgnoreCase("both")) {
							condition.append("(ISNULL(")
							.append(tableAlias.getValue()).append(entry.getKey())
							.append(" , '') LIKE '%").append(escapeLiteral(entry.getValue().get(i).getColumnValue()))
							.append("%') ");
							addFirstAND = Boolean.TRUE;
						}
						
						
					}
					// Closes the numeric group, and continue skips the LIKE handling below for
					// this column.
					condition.append(")");
					continue;
				} else {
				// For text columns, getNegationStatus picks the side. False values are OR'd as
				// LIKE, true values are AND'd as NOT LIKE, and replaceParams turns * and ? into
				// wildcards. For example, "A*" included and "B*" excluded give (included) AND
				// (excluded) inside one outer pair of parentheses.
				StringBuilder excluded = new StringBuilder(), included = new StringBuilder();
	
				for (int i = 0; i < entry.getValue().size(); i++) {
					if(!entry.getValue().get(i).getNegationStatus()) {
						if(included.length()>0) included.append(" OR ");
						included.append("(ISNULL(")
						.append(tableAlias.getValue()).append(entry.getKey())
						.append(" , '') LIKE '").append(replaceParams(entry.getValue().get(i).getColumnValue()))
						.append("') ");
						addFirstAND = Boolean.TRUE;
					} else {
						if(excluded.length()>0) excluded.append(" AND ");
						excluded.append("(ISNULL(")
						.append(tableAlias.getValue()).append(entry.getKey())
						.append(" , '') NOT LIKE '").append(replaceParams(entry.getValue().get(i).getColumnValue()))
						.append("' ) ");
						addFirstAND = Boolean.TRUE;
					}
				}
				// Each side is wrapped in its own parentheses only when it has text, and AND is
				// placed between them only when both have text.
				condition.append("(").append(included.length() > 0 ? "(" : "").append(included).append(included.length()>0? ")":"").append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
				.append(excluded.length() > 0 ? "(" : "").append(excluded).append(excluded.length() > 0 ? ")" : "")
				.append(")");
			}
			}
		}
		return addFirstAND;
    }

	private static boolean clauseCauseCode(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		// Requires a cause code object with a non-empty list. Except 0 keeps codes that match any
		// value (cast to NVARCHAR, LIKE, OR'd). Any other except value keeps codes that match none
		// of them (AND'd), plus rows with a null CAUSECODE. For example, except 1 with [16, 17]
		// gives (... NOT LIKE '16' AND ... NOT LIKE '17' OR CAUSECODE IS NULL ), where AND binds
		// before OR.
		if (Objects.nonNull(request.getCauseCode())) {
            if (!CollectionUtils.isEmpty(request.getCauseCode().getCauseCodes())) {
                condition.append(addFirstAND ? " AND " : "").append("(");
				if (request.getCauseCode().getExcept().intValue() == 0) {
					for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
						// Values are escaped with escapeLiteral only, so they act as plain text
						// and not as * or ? wildcards.
						condition.append("CAST(")
						.append(tableAlias.getValue()).append("CAUSECODE AS NVARCHAR) LIKE '")
						.append(escapeLiteral(String.valueOf(request.getCauseCode().getCauseCodes().get(i).getValue())))
						.append("'");
						if (i < request.getCauseCode().getCauseCodes().size() - 1)
							condition.append(" OR ");
					}
				} else {
					for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
						condition.append("CAST(")
						.append(tableAlias.getValue()).append("CAUSECODE AS NVARCHAR) NOT LIKE '")
						.append(escapeLiteral(String.valueOf(request.getCauseCode().getCauseCodes().get(i).getValue())))
						.append("'");
						if (i < request.getCauseCode().getCauseCodes().size() - 1)
							condition.append(" AND ");
					}
					condition.append(" OR ").append(tableAlias.getValue()).append("CAUSECODE IS NULL ");
				}
                condition.append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
		return addFirstAND;
	}

	/**
	 * Parses with BigDecimal after trimming and prints without an exponent, so " 1E3" becomes
	 * "1000" and "007" becomes "7". Non-numeric text throws NumberFormatException, which ends the
	 * clause build.
	 */
	private static String numericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Doubles single quotes only; unlike replaceParams, it neither trims nor converts * and ?.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

    /**
     * An optional sign, digits and an optional fraction: "12", "-3" and "4.50" match, while "1e3",
     * ".5" and " 12" do not.
     */
    private static final String NUMBER_PATTERN = "^[+-]?\\d+(\\.\\d+)?$";

    /**
     * A comma-separated list of such numbers, with spaces allowed around each, or the empty
     * string, because the whole group is optional. "1, 2,3" matches and "1;2" does not.
     */
    private static final String NUMBER_LIST_PATTERN = "^(\\s*[+-]?\\d+(\\.\\d+)?\\s*(,\\s*[+-]?\\d+(\\.\\d+)?\\s*)*)?$";

    /**
     * Tests the text form of any object, so the Integer 5 and the String "5" both pass, while null
     * fails.
     */
    private static boolean isNumber(Object value) {
        return value != null && String.valueOf(value).matches(NUMBER_PATTERN);
    }

    /**
     * Returns the joined list unchanged when it is numeric, and throws IllegalArgumentException
     * otherwise, which stops the clause being built.
     */
    private static String numberList(String joined) {
        if (joined == null || !joined.matches(NUMBER_LIST_PATTERN)) {
            throw new IllegalArgumentException("Invalid numeric list: " + joined);
        }
        return joined;
    }

    /**
     * The Object overload renders the value with String.valueOf, so null becomes "null". Calls
     * with a String argument pick the String overload further down.
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Keeps calls whose full span (end minus start, in seconds) is at most the value. The value
     * must be numeric and must not start with "-", so "-1" adds nothing. It is appended verbatim
     * after that check.
     */
    private static boolean clauseResponseUseMax(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!Objects.isNull(request.getDurationUseMax()) && request.getDurationUseMax().matches("^[+-]?\\d+(\\.\\d+)?$") && !(request.getDurationUseMax().length() > 0 && request.getDurationUseMax().charAt(0) == '-')) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) <= ").append(request.getDurationUseMax()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Lower bound on the same start-to-end span. Any numeric text passes isNumber, including a
     * negative one.
     */
    private static boolean clauseResponseUseMin(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDurationUseMin()) && isNumber(request.getDurationUseMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) >= ").append(request.getDurationUseMin()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Response time is the span minus DURATION. A call from 10:00:00 to 10:01:30 with DURATION 60
     * has 90 - 60 = 30 seconds, and is kept when the maximum is 30 or more.
     */
    private static boolean clauseResponseTimeMax(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMax()) && isNumber(request.getResponseTimeMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) - ").append(tableAlias.getValue()).append("DURATION <= ").append(request.getResponseTimeMax()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Lower bound on the same response time, so the minimum 30 keeps the example call above and
     * the minimum 31 drops it.
     */
    private static boolean clauseResponseTimeMin(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMin()) && isNumber(request.getResponseTimeMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) - ").append(tableAlias.getValue()).append("DURATION >= ").append(request.getResponseTimeMin()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Upper bound on DURATION, where "-1" means no limit. This helper returns TRUE directly
     * instead of updating the flag, which has the same effect.
     */
    private static boolean clauseCallDurationMax(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (!Objects.isNull(request.getCallDurationMax()) && request.getCallDurationMax().matches("^[+-]?\\d+(\\.\\d+)?$") && !request.getCallDurationMax().equals("-1")) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("DURATION <= ").append(request.getCallDurationMax()).append(") ");
            return Boolean.TRUE;
        } else {
            return addFirstAND;
        }
    }

    /**
     * Lower bound on DURATION. Any numeric text is accepted, including a negative one.
     */
    private static boolean clauseCallDurationMin(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (!Objects.isNull(request.getCallDurationMin()) && request.getCallDurationMin().matches("^[+-]?\\d+(\\.\\d+)?$")) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("DURATION >= ").append(request.getCallDurationMin()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Needs time start, time end and time type together. Time types 0 and -2 are left to
     * clauseTimeType, which sharedCall calls and which builds their time-of-day test from the
     * hour, minute and second fields. For other types, the two values are compared with the time
     * part of STARTDATETIME.
     */
    private static boolean clauseStartAndEndTime(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getTimeStart()) && Objects.nonNull(request.getTimeEnd()) && Objects.nonNull(request.getTimeType())) {
            if (request.getTimeType() == 0 || request.getTimeType() == -2) return addFirstAND;
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ").append("BETWEEN '").append(quoteLiteral(request.getTimeStart())).append("' AND '").append(quoteLiteral(request.getTimeEnd())).append("') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Maps each transfer status to a leg-position test and ORs them: 0 is a single-leg call, 1 the
     * first leg of a multi-leg call, 2 a middle leg and 3 the last leg. Each term ends in "OR ",
     * so the last one is trimmed afterwards.
     */
    private static boolean clauseTransferStatus(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTransferStatus())) {
            condition.append(addFirstAND ? " AND " : "").append(" ( ");

            if (request.getTransferStatus().contains(0)) condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT = 1) OR ");
            if (request.getTransferStatus().contains(1))
                condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT > 1 AND LEGORDER = 1) OR ");
            if (request.getTransferStatus().contains(2))
                condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT > 1 AND LEGORDER > 1 AND LEGORDER < LEGCOUNT) OR ");
            if (request.getTransferStatus().contains(3))
                condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT > 1 AND LEGCOUNT = LEGORDER) OR ");
            // delete(length - 3, length - 1) removes the "OR" of the final "OR " and keeps its
            // trailing space, so "(LEGCOUNT = 1) OR " becomes "(LEGCOUNT = 1)  " before " )"
            // closes the group.
            if (condition.toString().endsWith("OR ")) condition.delete(condition.length() - 3, condition.length() - 1);
            condition.append(" )");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * A list containing "0" means no filter. Otherwise "1" takes priority and keeps audio calls
     * (video codec null, '0' or empty). "2" keeps calls that have a video codec. Any other list is
     * treated as codec names for an IN list. For example, ["1", "2"] gives the audio test only.
     */
    private static boolean clauseCommunicationType(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                   StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCommunicationType()) && !request.getCommunicationType().contains("0")) {
            if (request.getCommunicationType().contains("1")) {//audio
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" ( ").append((tableAlias.getValue())).append("VIDEOCODEC is null OR ").append(tableAlias.getValue()).append("VIDEOCODEC='0' OR ").append(tableAlias.getValue()).append("VIDEOCODEC='' ) ");
                return Boolean.TRUE;
            } else if (request.getCommunicationType().contains("2")) {//video
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" ( ").append((tableAlias.getValue())).append("VIDEOCODEC != '0' AND ").append(tableAlias.getValue()).append("VIDEOCODEC !='' ) ");
                return Boolean.TRUE;
            } else {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" ( ").append(tableAlias.getValue()).append("VIDEOCODEC IN (");
                for (int i = 0; i < request.getCommunicationType().size(); i++) {
                    String codec = request.getCommunicationType().get(i);
                    // quotes are doubled so the value stays inside the SQL literal
                    condition.append("'").append(codec == null ? null : codec.replace("'", "''")).append("',");
                }
                // deleteCharAt removes the comma after the last codec before the list is closed.
                condition.deleteCharAt(condition.length() - 1).append("))");
                return Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * -1, or any negative value, means no filter. 0 also matches rows whose CAUSESOURCE is null,
     * and other values are compared for equality.
     */
    private static boolean clauseCauseCodeSource(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCauseCodeSource()) && request.getCauseCodeSource() > -1) {
            if (request.getCauseCodeSource() == 0) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("((").append(tableAlias.getValue()).append("CAUSESOURCE = 0 ").append(") or ( ").append(tableAlias.getValue()).append("CAUSESOURCE is null ) )");
                addFirstAND = Boolean.TRUE;
            } else {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append(tableAlias.getValue()).append("CAUSESOURCE = ").append(request.getCauseCodeSource()).append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Builds the single filter of the internal report on the ALL alias. The internal-call
     * relation, direction and directory come first. Then come caller and callee units by id and by
     * name pattern, extensions, user types and city or site lists. Caller filters use the STARTER
     * columns and callee filters the END columns.
     */
    public static StringBuilder internalReportFilters(CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;
        addFirstAND = clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);

        addFirstAND = clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);

        addFirstAND = clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);

        // CALLER
        addFirstAND = clauseCompaniesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCompanySrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERCOMPANYID");

        addFirstAND = clauseSitesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseSiteSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");

        addFirstAND = clauseDepartmentsInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERDEPTID");

        addFirstAND = clauseUsersInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERUSERID");

        // CALLEE
        addFirstAND = clauseCompaniesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCompanySrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDCOMPANYID");

        addFirstAND = clauseSitesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseSiteSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");

        addFirstAND = clauseDepartmentsInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");

        addFirstAND = clauseUsersInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");

        addFirstAND = clauseExtensionInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseExtensionInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);

        //will join in query
        addFirstAND = clauseUserTypeCaller(request, TableAliasEnums.NONE, condition, addFirstAND);
        addFirstAND = clauseUserTypeCallee(request, TableAliasEnums.NONE, condition, addFirstAND);

        //** add Caller and Callee to Site
        addFirstAND = clauseCityAndSiteCallerFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCityAndSiteCalleeFilter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalReport: " + condition);
        return condition;
    }

    /**
     * Both lists must be non-null. They are joined with commas and passed through numberList, so a
     * non-numeric entry throws IllegalArgumentException instead of reaching the SQL. Keeps calls
     * whose END site has one of the area codes and one of the country codes.
     */
    private static boolean clauseCityAndSiteCalleeFilter(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCitiesCallee()) && Objects.nonNull(request.getCountriesCallee())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            // The check runs after "(" has already been appended, so a rejected list leaves the
            // builder partly written when the exception propagates.
            String cityList = numberList(StringUtils.join(request.getCitiesCallee(), ","));
            String countryList = numberList(StringUtils.join(request.getCountriesCallee(), ","));
            condition.append(tableAlias.getValue()).append("ENDSITEID in (select SITEID from Sites where SITEAREACODE in (").append(cityList).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(countryList).append(")");
            condition.append("))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseCityAndSiteCallerFilter(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        // STARTERSITEID
        if (Objects.nonNull(request.getCitiesCaller()) && Objects.nonNull(request.getCountriesCaller())) {
            // Same as the callee version, but on STARTERSITEID and the caller city and country
            // lists.
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            String cityList = numberList(StringUtils.join(request.getCitiesCaller(), ","));
            String countryList = numberList(StringUtils.join(request.getCountriesCaller(), ","));
            condition.append(tableAlias.getValue()).append("STARTERSITEID in (select SITEID from Sites where SITEAREACODE in (").append(cityList).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(countryList).append(")");
            condition.append("))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Written against the us alias with the NONE alias prefix, so the query that receives this
     * text must provide a users table aliased us for the caller. The callee version uses ue.
     */
    private static boolean clauseUserTypeCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCaller())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("us.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCaller().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getUserTypeCaller().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The callee user type is tested on ue.USERTYPE; the type values are appended verbatim.
     */
    private static boolean clauseUserTypeCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCallee())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("ue.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCallee().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getUserTypeCallee().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Callee extension patterns on ENDEXT. Plain values are OR'd as LIKE, "!" values are AND'd as
     * NOT LIKE, and the two groups are AND'd. For example, ["1*", "!12*"] gives ((ENDEXT LIKE '1%'
     * ...) AND (ENDEXT NOT LIKE '12%' ...)).
     */
    private static boolean clauseExtensionInternalCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getExtensionsCallee())) {
            condition.append(addFirstAND ? " AND (" : "(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getExtensionsCallee().size(); i++) {

                //a leading "!?" drops the "!" so the value is matched with LIKE
                if (request.getExtensionsCallee().get(i).strip().startsWith("!?"))
                    request.getExtensionsCallee().set(i, request.getExtensionsCallee().get(i).substring(1));

                // The test reads the rewritten entry, so "!?5" is now "?5" and goes to the LIKE
                // side, where ? becomes _.
                if (request.getExtensionsCallee().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) notLikeCondition.append(" AND ");
                    notLikeCondition.append(tableAlias.getValue()).append("ENDEXT").append(" NOT LIKE '").append(replaceParams(request.getExtensionsCallee().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) likeCondition.append(" OR ");
                    likeCondition.append(tableAlias.getValue()).append("ENDEXT").append(" LIKE '").append(replaceParams(request.getExtensionsCallee().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            // Each group starts as "(", so a length above 1 means it received at least one
            // pattern.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Caller version of the extension filter, on STARTEREXT, with the same "!" and "!?" rules.
     */
    private static boolean clauseExtensionInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getExtensionsCaller())) {
            condition.append(addFirstAND ? " AND (" : "(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getExtensionsCaller().size(); i++) {

                //a leading "!?" drops the "!" so the value is matched with LIKE
                if (request.getExtensionsCaller().get(i).strip().startsWith("!?"))
                    request.getExtensionsCaller().set(i, request.getExtensionsCaller().get(i).substring(1));

                if (request.getExtensionsCaller().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) notLikeCondition.append(" AND ");
                    notLikeCondition.append(tableAlias.getValue()).append("STARTEREXT").append(" NOT LIKE '").append(replaceParams(request.getExtensionsCaller().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) likeCondition.append(" OR ");
                    likeCondition.append(tableAlias.getValue()).append("STARTEREXT").append(" LIKE '").append(replaceParams(request.getExtensionsCaller().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Produces the WITH clause for note filters, with the header expression first and the body
     * expression second. The flag starts as TRUE, so the first expression written opens with
     * "WITH" and the second with a comma. For example, headers ["Sales"] with bodies ["*refund*"]
     * give "WITH  callNoteHeader (NOTEID) AS (...) ,  callNoteBody (NOTEID) AS (...)".
     */
    public static StringBuilder withData(CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstWith = Boolean.TRUE;
        addFirstWith = withDataCallNoteHeaderInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
        addFirstWith = withDataCallNoteBodyInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
        LoggerSupport.getLogger("FilterSelector").trace("withData: " + condition);
        return condition;
    }

	/**
	 * Null becomes the SQL NULL keyword. Anything else must parse as a long after stripping
	 * spaces, so " 42 " becomes "42" and "4a" throws NumberFormatException.
	 */
	private static String toIdLiteral(Object value) {
		if (value == null) {
			return "NULL";
		}
		return Long.toString(Long.parseLong(String.valueOf(value).strip()));
	}

	/**
	 * Defines callNoteBody as the NOTEIDs of NewNotes whose NOTE text matches. Plain patterns are
	 * OR'd as LIKE and "!" patterns are AND'd as NOT LIKE, both lower-cased and compared
	 * accent-insensitively. The closing parentheses differ per branch because each branch must
	 * also close the "AS (" of the expression.
	 */
	private static boolean withDataCallNoteBodyInnerQuery(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
		if (Objects.nonNull(request.getNoteBody())) {

			condition.append(addFirstWITH ? "WITH " : ", ");
			condition.append(" callNoteBody (NOTEID) AS (SELECT NOTEID FROM NewNotes WHERE  ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (int i = 0; i < request.getNoteBody().size(); i++) {
				if (request.getNoteBody().get(i).strip().startsWith("!")) {
					if (notLikeCondition.length() > 1) {
						notLikeCondition.append(" AND ");
					}
					notLikeCondition.append(" (LOWER(CAST(NOTE AS NVarchar(MAX))) NOT LIKE LOWER(CAST( '").append(replaceParams(request.getNoteBody().get(i).substring(1))).append("' ").append(" AS NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
				}
				else {
					if (likeCondition.length() > 1) {
						likeCondition.append(" OR ");
					}
					likeCondition.append(" LOWER(CAST(NOTE AS NVarchar(MAX))) LIKE LOWER(CAST( '").append(replaceParams(request.getNoteBody().get(i))).append("' ").append(" AS NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			// With both groups, an extra " ( " wraps them and " )) " closes that wrapper and the
			// "AS (". A single group only needs the one closing parenthesis for "AS (".
			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				condition.append(" ( ");
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
				condition.append(" )) ");
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
				condition.append(" ) ");
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append("))");
				condition.append(notLikeCondition);
			}

			addFirstWITH = Boolean.FALSE;
		}
		return addFirstWITH;
	}

	/**
	 * Defines callNoteHeader as the NOTEIDs of NewNotes whose TITLE is one of the requested
	 * headers, compared exactly with IN. "0" entries are left out of the list because
	 * clauseCallNoteHeader tests NOTEID 0 and null directly for them.
	 */
	private static boolean withDataCallNoteHeaderInnerQuery(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
		if (Objects.nonNull(request.getNoteHeader())) {

			// A list of just "0" needs no expression. The flag is returned unchanged, so the body
			// expression can still open with WITH.
			if ((request.getNoteHeader().size() == 1) && request.getNoteHeader().contains("0")) {
				return addFirstWITH;
			}

			condition.append(addFirstWITH ? "WITH " : ", ");
			condition.append(" callNoteHeader (NOTEID) AS (SELECT NOTEID FROM NewNotes WHERE TITLE IN (");

			for (String header : request.getNoteHeader()) {
				if (Boolean.FALSE.equals(header.equals("0"))) {
					// Titles are quoted with their single quotes doubled, and each is followed by
					// a comma that the next step trims.
					condition.append("'" +  header.replace("'", "''") + "',");
				}
			}

			// Removes the comma after the last title.
			condition.deleteCharAt(condition.length()-1);
			condition.append(")) ");

			addFirstWITH = Boolean.FALSE;
		}
		return addFirstWITH;
	}

	//  @Formatter:on 	

	//  @Formatter:off 	
	protected static boolean clauseUserSrcEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		// Callee users by first-name pattern: the END user column must be a USERID whose FIRSTNAME
		// matches any plain pattern and none of the "!" patterns. Patterns only have their quotes
		// doubled, so SQL wildcards are used as given.
		if (!CollectionUtils.isEmpty(request.getUserSrcEnd())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT USERID FROM USERS WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getUserSrcEnd()) {
				if (src.startsWith("!")) {
					if (notLikeCondition.length() > 1) {
						notLikeCondition.append(" AND ");
					}
					src = src.substring(1);
					notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
					
					// After "!" is removed, NOT LIKE '_%' rejects every name of one or more
					// characters. The added OR USERID = 0 keeps user 0 in that case.
					if (src.strip().equals("_%") ||  src.strip().equals("%_")) {
						notLikeCondition.append(" OR USERID = 0 ");
					}
					
					notLikeCondition.append(") ");
				}
				else {
					if (likeCondition.length() > 1) {
						likeCondition.append(" OR ");
					}
					likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			// Closes the WHERE group and the IN subquery opened after the column name.
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee user ids go through toIdLiteral, so each must parse as a long; a null entry becomes
	 * NULL.
	 */
	private static boolean clauseUsersInternalCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getUsersEnd())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("ENDUSERID IN (");
			for (int i = 0; i < request.getUsersEnd().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getUsersEnd().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee departments by name or code pattern, built by appendSrcLikeCondition and
	 * appendSrcNotLikeCondition in their non-company form, which adds the "%, " name prefix.
	 */
	protected static boolean clauseDepartmentSrcEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getDepartmentSrcEnd())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getDepartmentSrcEnd()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				}
				else {
					appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee department ids on ENDDEPTID, each validated by toIdLiteral.
	 */
	private static boolean clauseDepartmentsInternalCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getDepartmentsEnd())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("ENDDEPTID IN (");
			for (int i = 0; i < request.getDepartmentsEnd().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getDepartmentsEnd().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee sites by name or code pattern on the Sites table, in the non-company form.
	 */
	protected static boolean clauseSiteSrcEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getSiteSrcEnd())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT SITEID FROM Sites WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getSiteSrcEnd()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
				}
				else {
					appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee site ids on ENDSITEID, each validated by toIdLiteral.
	 */
	private static boolean clauseSitesInternalCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getSitesEnd())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("ENDSITEID IN (");
			for (int i = 0; i < request.getSitesEnd().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getSitesEnd().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee companies by name or code pattern. The company form matches the name without the "%,
	 * " prefix.
	 */
	protected static boolean clauseCompanySrcEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getCompanySrcEnd())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getCompanySrcEnd()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				}
				else {
					appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Callee company ids on ENDCOMPANYID, each validated by toIdLiteral.
	 */
	private static boolean clauseCompaniesInternalCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getCompaniesEnd())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("ENDCOMPANYID IN (");
			for (int i = 0; i < request.getCompaniesEnd().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getCompaniesEnd().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Caller users by first-name pattern, with the same rules as clauseUserSrcEnd but reading the
	 * starter source list.
	 */
	protected static boolean clauseUserSrcStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getUserSrcStarter())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT USERID FROM USERS WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getUserSrcStarter()) {
				if (src.startsWith("!")) {
					if (notLikeCondition.length() > 1) {
						notLikeCondition.append(" AND ");
					}

					src = src.substring(1);
					notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
					
					if (src.strip().equals("_%") ||  src.strip().equals("%_")) {
						notLikeCondition.append(" OR USERID = 0 ");
					}
					
					notLikeCondition.append(") ");
				}
				else {
					if (likeCondition.length() > 1) {
						likeCondition.append(" OR ");
					}

					likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}
			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return (addFirstAND);
	}

	/**
	 * Caller user ids on STARTERUSERID, each validated by toIdLiteral.
	 */
	private static boolean clauseUsersInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getUsersStarter())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("STARTERUSERID IN (");
			for (int i = 0; i < request.getUsersStarter().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getUsersStarter().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Caller departments by name or code pattern, against the column name passed in.
	 */
	protected static boolean clauseDepartmentSrcStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getDepartmentSrcStarter())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getDepartmentSrcStarter()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				}
				else {
					appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Caller department ids on STARTERDEPTID, each validated by toIdLiteral.
	 */
	private static boolean clauseDepartmentsInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getDepartmentsStarter())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("STARTERDEPTID IN (");
			for (int i = 0; i < request.getDepartmentsStarter().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getDepartmentsStarter().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Caller sites by name or code pattern, against the column name passed in.
	 */
	protected static boolean clauseSiteSrcStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getSiteSrcStarter())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT SITEID FROM Sites WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getSiteSrcStarter()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
				}
				else {
					appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Caller site ids on STARTERSITEID, each validated by toIdLiteral.
	 */
	private static boolean clauseSitesInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getSitesStarter())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()).append("STARTERSITEID IN (");
			for (int i = 0; i < request.getSitesStarter().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(toIdLiteral(request.getSitesStarter().get(i)));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	/**
	 * Caller companies by name or code pattern, in the company form without the name prefix.
	 */
	protected static boolean clauseCompanySrcStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
		if (!CollectionUtils.isEmpty(request.getCompanySrcStarter())) {
			condition.append(addFirstAND ? " AND " : "");

			condition.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getCompanySrcStarter()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				}
				else {
					appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}
			else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);
			}
			else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return (addFirstAND);
	}

	//  @Formatter:on

    private static boolean clauseCompaniesInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                         boolean firstAND) {

        // Caller company ids are appended verbatim, unlike the other caller and callee id lists
        // above, which go through toIdLiteral.
        if (!CollectionUtils.isEmpty(request.getCompaniesStarter())) {

            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERCOMPANYID").
                    append(" IN (");
            for (int i = 0; i < request.getCompaniesStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompaniesStarter().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Leg filter for the internal starter table. The relation, direction, directory and port
     * filters are added only when internal calls are shown and
     * ReportHelper.includeInternalForEntry accepts the request. Subscriber, unit, extension and
     * user-type filters always apply and target the STARTER columns.
     */
    public static StringBuilder internalStarterLeg(CallListReportNuxtRequest request) {

        StringBuilder begin = new StringBuilder();
        boolean firstAND = false;
        boolean showInternal = (request.isShowInternalCalls()) && (ReportHelper.includeInternalForEntry(request));

        if (showInternal) {
            firstAND = clauseInternalCallGivenValue(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clauseCallDirection(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clauseDirectory(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clausePortGroup(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clausePort(request, TableAliasEnums.ALL, begin, firstAND);
        }

        // These filters read the general users, departments, sites and companies lists, the same
        // ones externalLeg uses, here applied to the call's starter.
        firstAND = clauseSubscribersInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseCompaniesInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseCompanySrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERCOMPANYID");
        firstAND = clauseSites(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseSiteSrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERSITEID");
        firstAND = clauseDepartmentsInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseDepartmentSrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERDEPTID");
        firstAND = clauseUsersInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseUserSrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERUSERID");
        firstAND = clauseExtensionInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseUserTypeInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        LoggerSupport.getLogger("FilterSelector").trace("internalStarterLeg: " + begin);
        return begin;
    }

    /**
     * Starter user type through a Users subquery, with one OR'd IN term per type.
     */
    private static boolean clauseUserTypeInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                           boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(firstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "STARTERUSERID" + " IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (" + request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Uses the general extensions list against STARTEREXT. The "!?" rewrite turns "!?x" into "?x",
     * which no later rewrite changes, so the methods reading this list all see the same value.
     */
    private static boolean clauseExtensionInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                         boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getExtensions())) {
            condition.append(firstAND ? " AND (" : "(");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                // A leading "!" negates the pattern; "!?" drops the "!" and keeps the pattern positive
                if (request.getExtensions().get(i).strip().startsWith("!?")) {
                    request.getExtensions().set(i, request.getExtensions().get(i).substring(1));
                }
                if (request.getExtensions().get(i).strip().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" AND ");
                    }
                    unlikeCon.
                            append(tableAlias.getValue()).
                            append("STARTEREXT").
                            append(" NOT LIKE '").
                            append(replaceParams(request.getExtensions().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" OR ");
                    }
                    likeCon.
                            append(tableAlias.getValue()).
                            append("STARTEREXT").
                            append(" LIKE '").
                            append(replaceParams(request.getExtensions().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            // When both groups are present they are AND'd, so a row must match one plain pattern
            // and none of the negated ones.
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Call-level filter for the internal end table. The number, prefix, city and site, direction,
     * directory and port filters are added only when internal calls are shown. The
     * phone-description filter on ENDUSERID always applies.
     */
    public static StringBuilder internalEndCall(CallListReportNuxtRequest request) {

        StringBuilder end = new StringBuilder();
        boolean firstAND = false;
        boolean showInternal = (request.isShowInternalCalls()) && (ReportHelper.includeInternalForEntry(request));

        if (showInternal) {
            firstAND = clausePhoneNumberInternalEnd(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clausePhonePrefix(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clauseCityAndSiteFilter(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clauseCallDirection(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clauseDirectory(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clausePortGroup(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clausePort(request, TableAliasEnums.ALL, end, firstAND);
        }
        firstAND = clausePhoneDescriptionInternalEnd(request, TableAliasEnums.ALL, end, firstAND);
        LoggerSupport.getLogger("FilterSelector").trace("internalEndCall: " + end);
        return end;
    }

    /**
     * Matches phone descriptions against the FIRSTNAME of the callee user (ENDUSERID). Plain
     * patterns are OR'd and "!" patterns AND'd. The closing "))) " closes the inner group, the
     * subquery and the outer group.
     */
    private static boolean clausePhoneDescriptionInternalEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                            boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneDescriptions())) {
            condition.append(firstAND ? " AND ( " : "(");
            condition.append(tableAlias.getValue() + "ENDUSERID" + " IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!?")) {
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" AND ");
                    }
                    unlikeCon.
                            append("u2.FIRSTNAME NOT LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" OR ");
                    }
                    likeCon.
                            append("u2.FIRSTNAME LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append("))) ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Matches each phone number's string form against the trimmed STARTEREXT. The negation test
     * reads getTelNo, while the pattern is taken from toString. Each entry opens "(RTRIM(", and
     * the separator " ) OR " or " ) AND " closes the previous entry.
     */
    private static boolean clausePhoneNumberInternalEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                       boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            condition.append(firstAND ? " AND " : "");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (request.getPhoneNumbers().get(i).getTelNo().toString().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" ) AND ");
                    }
                    unlikeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("STARTEREXT").append(") ").
                            append(" NOT LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString().substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" ) OR ");
                    }
                    likeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("STARTEREXT").append(") ").
                            append(" LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString())).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" ) AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            // Closes the outer group that the opening "(" of likeCon or unlikeCon started.
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Starter user ids from the general users list, appended verbatim.
     */
    private static boolean clauseUsersInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                      boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getUsers())) {
            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERUSERID").
                    append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getUsers().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Starter department ids from the general departments list, appended verbatim.
     */
    private static boolean clauseDepartmentsInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                            boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERDEPTID").
                    append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getDepartments().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Call-level counterpart of internalStarterLeg. The number, prefix, city and site, direction,
     * directory and port filters depend on internal calls being shown, and the phone-description
     * filter on STARTERUSERID always applies.
     */
    public static StringBuilder internalStarterCall(CallListReportNuxtRequest request) {

        StringBuilder beg = new StringBuilder();
        boolean firstAND = false;
        boolean showInternal = (request.isShowInternalCalls()) && (ReportHelper.includeInternalForEntry(request));

        if (showInternal) {
            firstAND = clausePhoneNumberInternalStarter(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clausePhonePrefix(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clauseCityAndSiteFilter(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clauseCallDirection(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clauseDirectory(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clausePortGroup(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clausePort(request, TableAliasEnums.ALL, beg, firstAND);
        }

        firstAND = clausePhoneDescriptionInternalStarter(request, TableAliasEnums.ALL, beg, firstAND);
        LoggerSupport.getLogger("FilterSelector").trace("internalStarterCall: " + beg);
        return beg;
    }

    /**
     * Phone-description filter on the FIRSTNAME of the starter user, with the same structure as
     * the end version.
     */
    private static boolean clausePhoneDescriptionInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                                boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneDescriptions())) {
            condition.append(firstAND ? " AND (" : "(");
            condition.append(tableAlias.getValue() + "STARTERUSERID" + " IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!?")) {
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" AND ");
                    }
                    unlikeCon.
                            append("u2.FIRSTNAME NOT LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" OR ");
                    }
                    likeCon.
                            append("u2.FIRSTNAME LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append("))) ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * The city and country lists are joined with commas without validation. They are tested
     * against the site column named by the "!#SITEID#!" token, which createWhereClause resolves
     * for each table.
     */
    private static boolean clauseCityAndSiteFilter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                   boolean firstAND) {
        String cityParam;
        String countryParam;
        if (Objects.nonNull(request.getCities()) &&
                Objects.nonNull(request.getCountries())) {
            condition.append(firstAND ? " AND " : "");
            condition.append("(");
            cityParam = StringUtils.join(request.getCities(), ",");
            countryParam = StringUtils.join(request.getCountries(), ",");
            // "!#SITEID#!" is a column placeholder resolved later
            condition.append(tableAlias.getValue())
                    .append("!#SITEID#!")
                    .append(" in (select SITEID from Sites where SITEAREACODE in (")
                    .append(cityParam)
                    .append(")")
                    .append(" and ")
                    .append(" SITECOUNTRYCODE in (")
                    .append(countryParam)
                    .append(")" );
            condition.append("))");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * For the starter table, the phone number is matched against the callee extension ENDEXT.
     * Negation is decided on the number's string form.
     */
    private static boolean clausePhoneNumberInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                           boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            condition.append(firstAND ? " AND " : "");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (request.getPhoneNumbers().get(i).toString().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" ) AND ");
                    }
                    unlikeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("ENDEXT").append(") ").
                            append(" NOT LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString().substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" ) OR ");
                    }
                    likeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("ENDEXT").append(") ").
                            append(" LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString())).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" ) AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Starter company ids from the general companies list, appended verbatim.
     */
    private static boolean clauseCompaniesInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                          boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getCompanies())) {

            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERCOMPANYID").
                    append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompanies().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

	/**
	 * Needs both a subscriber mode and the viewer's user id. MYSELF keeps calls started by the
	 * viewer. DEPEND_ME keeps calls started by users listed under the viewer as BOSSID in
	 * usersforboss, or by the viewer. Other modes add nothing.
	 */
	private static boolean clauseSubscribersInternalStarter(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
			if (request.getSubscribers().shortValue() == (short) SubscriberEnums.MYSELF.getValue()) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (")
						.append(request.getViewerUserId()).append(")) ");
				addFirstAND = Boolean.TRUE;
			} else if (request.getSubscribers().shortValue() == (short) SubscriberEnums.DEPEND_ME.getValue()) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (SELECT DISTINCT USERID FROM usersforboss ")
						.append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR ")
						.append(tableAlias.getValue()).append("STARTERUSERID = ").append(request.getViewerUserId()).append(") ");
				addFirstAND = Boolean.TRUE;
			}
		}

		return addFirstAND;
	}

	/**
	 * Directories 3 and 5 here compare caller and callee companies. 3 alone keeps same-company
	 * calls, 5 alone keeps different-company calls, and both or neither add nothing.
	 */
	protected static boolean clauseDirectory(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
			boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getDirectories())
				&& (request.getDirectories().contains(3) || request.getDirectories().contains(5))) {
			if (request.getDirectories().contains(3) && !request.getDirectories().contains(5)) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("(");
				condition.append(tableAlias.getValue()).append("STARTERCOMPANYID").append(" = ")
						.append(tableAlias.getValue()).append("ENDCOMPANYID");
				condition.append(") ");
				addFirstAND = Boolean.TRUE;
			} else if (!request.getDirectories().contains(3) && request.getDirectories().contains(5)) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("(");
				condition.append(tableAlias.getValue()).append("STARTERCOMPANYID").append(" != ")
						.append(tableAlias.getValue()).append("ENDCOMPANYID");
				condition.append(") ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}

	/**
	 * Leg filter for the internal end table: the same structure as internalStarterLeg, with every
	 * unit and user filter on the END columns.
	 */
	public static StringBuilder internalEndLeg(CallListReportNuxtRequest request) {

		StringBuilder condition = new StringBuilder();
		boolean addFirstAND = false;

		boolean includeInternal = request.isShowInternalCalls()
				&& ReportHelper.includeInternalForEntry(request);

		if (includeInternal) {
			addFirstAND = clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
			addFirstAND = clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
			addFirstAND = clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
			addFirstAND = CallListFilterSelectorNuxt.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
			addFirstAND = CallListFilterSelectorNuxt.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
		}

		addFirstAND = clauseSubscribersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseCompaniesInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDCOMPANYID");
		addFirstAND = clauseSitesInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");
		addFirstAND = clauseDepartmentsInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");
		addFirstAND = clauseUsersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");
		addFirstAND = clauseExtensionInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseUserTypeInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);

		LoggerSupport.getLogger("FilterSelector").trace("internalEndLeg: " + condition);

		return condition;
	}

	/**
	 * End user type through a Users subquery on ENDUSERID.
	 */
	private static boolean clauseUserTypeInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getUserType())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()+"ENDUSERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
			for (int i = 0; i < request.getUserType().size(); i++) {
				if (i > 0) {
					condition.append(" OR ");
				}
				condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString()+" ) ");
			}
			condition.append(" )) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * General extensions list against ENDEXT, with the same "!" and "!?" rules as the starter
	 * version.
	 */
	private static boolean clauseExtensionInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getExtensions())) {
			condition.append(addFirstAND ? " AND (" : "(");
			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (int i = 0; i < request.getExtensions().size(); i++) {
				// a leading "!?" is reduced to "?" so the value is matched with LIKE
				if (request.getExtensions().get(i).strip().startsWith("!?")) {
					request.getExtensions().set(i, request.getExtensions().get(i).substring(1));
				}
				if (request.getExtensions().get(i).strip().startsWith("!")) {
					if (notLikeCondition.length() > 1) {
						notLikeCondition.append(" AND ");
					}
					notLikeCondition.append(tableAlias.getValue()).append("ENDEXT").append(" NOT LIKE '")
							.append(replaceParams(request.getExtensions().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				} else {
					if (likeCondition.length() > 1) {
						likeCondition.append(" OR ");
					}
					likeCondition.append(tableAlias.getValue()).append("ENDEXT").append(" LIKE '").append(replaceParams(request.getExtensions().get(i)))
							.append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);

			} else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);

			} else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * End user ids from the general users list, appended verbatim.
	 */
	private static boolean clauseUsersInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getUsers())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()+"ENDUSERID IN (");
			for (int i = 0; i < request.getUsers().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getUsers().get(i));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * End department ids from the general departments list.
	 */
	private static boolean clauseDepartmentsInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getDepartments())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()+"ENDDEPTID IN (");
			for (int i = 0; i < request.getDepartments().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getDepartments().get(i));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * End site ids from the general sites list.
	 */
	private static boolean clauseSitesInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getSites())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()+"ENDSITEID IN (");
			for (int i = 0; i < request.getSites().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getSites().get(i));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * End company ids from the general companies list.
	 */
	private static boolean clauseCompaniesInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getCompanies())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append(tableAlias.getValue()+"ENDCOMPANYID  IN (");
			for (int i = 0; i < request.getCompanies().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getCompanies().get(i));
			}
			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * End-side subscriber filter, with the same modes as the starter version but on ENDUSERID.
	 */
	private static boolean clauseSubscribersInternalEnd(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {

			if (request.getSubscribers().shortValue() == (short) SubscriberEnums.MYSELF.getValue()) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (")
						.append(request.getViewerUserId()).append(")) ");
				addFirstAND = Boolean.TRUE;

			} else if (request.getSubscribers().shortValue() == (short) SubscriberEnums.DEPEND_ME.getValue()) {
				condition.append(addFirstAND ? " AND " : "");
				condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (SELECT DISTINCT USERID FROM usersforboss ")
						.append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR ")
						.append(tableAlias.getValue()).append("ENDUSERID = ").append(request.getViewerUserId()).append(") ");
				addFirstAND = Boolean.TRUE;

			}
		}
		return addFirstAND;
	}

	/**
	 * Values 2 to 7 compare caller and callee site and department. 2 means same site and same
	 * department, 3 same site, 4 same department, 5 different site but same department, 6
	 * different department, and 7 different site. Values of 1 or below, or null, add nothing.
	 */
	private static boolean clauseInternalCallGivenValue(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		Integer internalCallValue = request.getInternalCallValue();
		if (Objects.nonNull(internalCallValue) && internalCallValue.intValue() > 1) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("(");
			switch (internalCallValue) {
			case 2:
				condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" = ")
						.append(tableAlias.getValue()).append("ENDSITEID").append(" AND ")
						.append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ")
						.append(tableAlias.getValue()).append("ENDDEPTID");
				break;
			case 3:
				condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" = ").append(tableAlias.getValue()).append("ENDSITEID");
				break;
			case 4:
				condition.append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ")
						.append(tableAlias.getValue()).append("ENDDEPTID");
				break;
			case 5:
				condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" != ")
						.append(tableAlias.getValue()).append("ENDSITEID").append(" AND ")
						.append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ")
						.append(tableAlias.getValue()).append("ENDDEPTID");
				break;
			case 6:
				condition.append(tableAlias.getValue()).append("STARTERDEPTID").append(" != ")
						.append(tableAlias.getValue()).append("ENDDEPTID");
				break;
			case 7:
				condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" != ").append(tableAlias.getValue()).append("ENDSITEID");
				break;
			default:
				break;
			}
			addFirstAND = Boolean.TRUE;
			condition.append(")");
		}

		return addFirstAND;
	}

	/**
	 * Prefix patterns against TELNOPREFIX: LIKE for plain values, OR'd, and NOT LIKE for "!"
	 * values, AND'd.
	 */
	protected static boolean clausePhonePrefix(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
			boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getPhonePrefixes())) {
			condition.append(addFirstAND ? " AND ( " : "(");
			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (int i = 0; i < request.getPhonePrefixes().size(); i++) {
				// a leading "!?" is reduced to "?" so the value is matched with LIKE
				if (request.getPhonePrefixes().get(i).strip().startsWith("!?")) {
					request.getPhonePrefixes().set(i, request.getPhonePrefixes().get(i).substring(1));
				}
				if (request.getPhonePrefixes().get(i).strip().startsWith("!")) {
					if (notLikeCondition.length() > 1) {
						notLikeCondition.append(" AND ");
					}
					notLikeCondition.append(tableAlias.getValue()).append("TELNOPREFIX ").append(" NOT LIKE '")
							.append(replaceParams(request.getPhonePrefixes().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				} else {
					if (likeCondition.length() > 1) {
						likeCondition.append(" OR ");
					}
					likeCondition.append(tableAlias.getValue()).append("TELNOPREFIX ").append(" LIKE '").append(replaceParams(request.getPhonePrefixes().get(i)))
							.append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);

			} else if (likeCondition.length() > 1) {
				likeCondition.append(")");
				condition.append(likeCondition);

			} else if (notLikeCondition.length() > 1) {
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}

			condition.append(") ");
			addFirstAND = Boolean.TRUE;
		}

		return addFirstAND;
	}

	/**
	 * Call-level filter for the external tables: phone numbers, prefixes, descriptions, country
	 * and city, call direction, directories as CALLTYPE values, port groups and ports. It holds no
	 * user or unit filters; those are in externalLeg.
	 */
	public static StringBuilder externalCall(CallListReportNuxtRequest request) {

		StringBuilder condition = new StringBuilder();
		boolean addFirstAND = false;

		addFirstAND = CallListFilterSelectorNuxt.clausePhoneNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = CallListFilterSelectorNuxt.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);

		addFirstAND = CallListFilterSelectorNuxt.clausePhoneDescription(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = CallListFilterSelectorNuxt.clauseCountryAndCity(request, TableAliasEnums.ALL, condition, addFirstAND);

		addFirstAND = clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = CallListFilterSelectorNuxt.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = CallListFilterSelectorNuxt.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);

		LoggerSupport.getLogger("FilterSelector").trace("externalCall: " + condition);

		return condition;
	}

	/**
	 * Port numbers appended verbatim to PORT IN (...).
	 */
	protected static boolean clausePort(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getPorts())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("(").append(tableAlias.getValue()).append("PORT IN (");
			for (int i = 0; i < request.getPorts().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getPorts().get(i));
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Port group numbers appended verbatim to PORTGROUPNO IN (...).
	 */
	protected static boolean clausePortGroup(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getPortGroups())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("(").append(tableAlias.getValue()).append("PORTGROUPNO IN (");
			for (int i = 0; i < request.getPortGroups().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getPortGroups().get(i));
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Unlike clauseDirectionForW4CB, the directory values are written directly as CALLTYPE values,
	 * with no expansion.
	 */
	protected static boolean clauseDirection(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getDirectories())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("(").append(tableAlias.getValue()).append("CALLTYPE IN (");
			for (int i = 0; i < request.getDirectories().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getDirectories().get(i));
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Call direction values appended verbatim to CALLDIRTYPE IN (...).
	 */
	protected static boolean clauseCallDirection(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getCallDirections())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("(").append(tableAlias.getValue()).append("CALLDIRTYPE IN (");
			for (int i = 0; i < request.getCallDirections().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getCallDirections().get(i));
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Adds nothing without countries. With cities, the text of COUNTRYCODE followed by AREACODE
	 * must equal some COUNTRYCODE + CITYCODE from the city table for a listed city, and
	 * COUNTRYCODE must also be listed. Without cities, only COUNTRYCODE is tested.
	 */
	private static boolean clauseCountryAndCity(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {

		if (CollectionUtils.isEmpty(request.getCountries())) {
			return addFirstAND;
		}

		if (!CollectionUtils.isEmpty(request.getCities())) {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("CAST(").append(tableAlias.getValue()).append("COUNTRYCODE AS varchar) + CAST(")
					.append(tableAlias.getValue()).append("AREACODE AS varchar) IN (SELECT COUNTRYCODE + CITYCODE FROM city WHERE CITYCODE IN (");
			for (int i = 0; i < request.getCities().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getCities().get(i));
			}
			condition.append(") AND ").append(tableAlias.getValue()).append("COUNTRYCODE IN (");
			for (int i = 0; i < request.getCountries().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getCountries().get(i));
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		} else {
			condition.append(addFirstAND ? " AND " : "");
			condition.append("(").append(tableAlias.getValue()).append("COUNTRYCODE IN (");
			for (int i = 0; i < request.getCountries().size(); i++) {
				if (i > 0) {
					condition.append(",");
				}
				condition.append(request.getCountries().get(i));
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}

		return addFirstAND;
	}

    /**
     * Adds a condition for filtering by phone description in the SQL query.
     *
     * This method constructs a SQL condition to filter results based on groups
     * of phone descriptions. It takes into account conditions for matching
     * and excluding descriptions, supporting the use of wildcards. If phone
     * descriptions are available in the request, they are added to the query
     * using LIKE and NOT LIKE conditions.
     *
     * @param request A CallListReportNuxtRequest object, which contains details and parameters
     *                related to the user's request for call logs
     * @param tableAlias A TableAliasEnums object, which contains the table alias
     *                   to be used in the SQL query
     * @param condition A StringBuilder object to which the SQL conditions are appended
     * @param addFirstAND A boolean indicating whether to add an initial "AND" operator
     *                    in the SQL condition. If true, the "AND" operator is added.
     *
     * @return A boolean that indicates whether a following condition needs a leading "AND".
     */
    protected static boolean clausePhoneDescription(CallListReportNuxtRequest request,
                                                   TableAliasEnums tableAlias,
                                                   StringBuilder condition,
                                                   boolean addFirstAND){
        // Check if phone descriptions are not empty
        if (!org.springframework.util.CollectionUtils.isEmpty(request.getPhoneDescriptions())){
            // Append condition for participant group
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue())
                    .append("GROUPID IN (SELECT GROUPID FROM telnumbers tn ");
            condition.append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ");
            // Telnumbers entries of TYPE 6 count only when their USERID is 1; entries of every
            // other type count.
            condition.append("WHERE ((tn.TYPE = 6 AND tn.USERID = 1) OR tn.TYPE! = 6) AND (");

            StringBuilder like = new StringBuilder("(");
            StringBuilder notLikes = new StringBuilder("(");
            // Iterate through each phone description
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                // The "!?" rewrite uses set on the list the request returns, so "!?12" becomes
                // "?12" and is matched positively rather than negated.
                if(request.getPhoneDescriptions().get(i).strip().startsWith("!?")){
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (notLikes.length()>1) {
                        notLikes.append(" AND ");
                    }
                    // Construct condition for NOT LIKE
                    notLikes.append("((tn.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i).substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check tnco table
                    notLikes.append(" OR ");
                    notLikes.append("tnco.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i).substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check labels
                    notLikes.append(" OR ");
                    notLikes.append("tn.LABELS NOT LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i).substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
                } else {
                    if (like.length()>1) {
                        like.append(" OR ");
                    }
                    like.append("((tn.DESCRIPTION LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tnco.DESCRIPTION LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tn.LABELS LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
                }
            }

            // Append LIKE and NOT LIKE conditions to the main condition
            if (like.length()>1 && notLikes.length()>1) {
                like.append(")");
                notLikes.append(")");
                condition.append(like);
                condition.append(" AND ");
                condition.append(notLikes);
            } else if (like.length()>1) {
                like.append(")");
                condition.append(like);
            } else if (notLikes.length()>1) {
                notLikes.append(")");
                condition.append(notLikes);
            }

            // The second query returns the USERID values of TYPE 3 entries. They join the GROUPID
            // list through UNION ALL, so the IN test compares GROUPID with both kinds of id.
            condition.append(" ) UNION ALL SELECT USERID FROM Telnumbers tn ")
                    .append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ")
                    .append(" WHERE (tn.TYPE = 3) AND ( ");
            like = new StringBuilder("(");
            notLikes = new StringBuilder("(");

            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if(request.getPhoneDescriptions().get(i).strip().startsWith("!?")){
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                String phoneDescription;
                // In this second pass each pattern becomes a prefix match: "Sales" turns into
                // "Sales*", that is LIKE 'Sales%', while "Sales*" is kept as it is.
                if (request.getPhoneDescriptions().get(i).endsWith("*")) {
                    // description ends with an asterisk, put same as before
                    phoneDescription = request.getPhoneDescriptions().get(i);
                } else {
                    // description does not end with an asterisk, append the asterisk
                    phoneDescription = request.getPhoneDescriptions().get(i).concat("*");
                }
                // The "!" test reads the original entry, and substring(1) is applied to the
                // starred copy, which starts with the same "!".
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (notLikes.length()>1) {
                        notLikes.append(" AND ");
                    }
                    // Construct condition for NOT LIKE
                    notLikes.append("((tn.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(phoneDescription.substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check tnco table
                    notLikes.append(" OR ");
                    notLikes.append("tnco.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(phoneDescription.substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check labels
                    notLikes.append(" OR ");
                    notLikes.append("tn.LABELS NOT LIKE '")
                            .append(replaceParams(phoneDescription.substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI )) ");
                } else {
                    if (like.length()>1) {
                        like.append(" OR ");
                    }
                    like.append("((tn.DESCRIPTION LIKE '")
                            .append(replaceParams(phoneDescription))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tnco.DESCRIPTION LIKE '")
                            .append(replaceParams(phoneDescription))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tn.LABELS LIKE '")
                            .append(replaceParams(phoneDescription))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI )) ");
                }
            }
            // Append LIKE and NOT LIKE conditions to the main condition
            if (like.length()>1 && notLikes.length()>1) {
                like.append(")");
                notLikes.append(")");
                condition.append(like);
                condition.append(" AND ");
                condition.append(notLikes);
            } else if (like.length()>1) {
                like.append(")");
                condition.append(like);
            } else if (notLikes.length()>1) {
                notLikes.append(")");
                condition.append(notLikes);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        // Return boolean indicating if AND operator is needed next
        return addFirstAND;
    }

    /**
     * Adds a condition for filtering by phone number in the SQL query.
     *
     * This method builds a condition for the SQL query to filter results based on
     * the specified phone numbers. It considers dialed numbers starting with 0,
     * country codes, area codes and telephone numbers, each either included or
     * excluded ("!" prefix), exact or with wildcards. Only phone numbers whose
     * telephone number and area code pass the regular expression filter are used.
     *
     * @param request A CallListReportNuxtRequest object, which contains details and parameters
     *                related to the user's request for call logs
     * @param tableAlias A TableAliasEnums object, which contains the table alias
     *                   to be used in the SQL query
     * @param condition A StringBuilder object to which the SQL conditions are appended
     * @param addFirstAND A boolean indicating whether to add an initial "AND" operator
     *                    in the SQL condition. If true, the "AND" operator is added.
     *
     * @return A boolean that indicates whether a following condition needs a leading "AND".
     */
    protected static boolean clausePhoneNumber(CallListReportNuxtRequest request,
                                               TableAliasEnums tableAlias,
                                               StringBuilder condition,
                                               boolean addFirstAND){

        List<PhoneNumber> phoneNumbers = new ArrayList<>();
        // Numbers whose telephone number or area code does not match the pattern are dropped
        // before any SQL is written. If none remain, no condition and no AND are added and the
        // flag is returned unchanged.
        if(!CollectionUtils.isEmpty(request.getPhoneNumbers())){
            // Filter phone numbers based on regular expressions
            phoneNumbers = request.getPhoneNumbers().stream()
                    .filter(number -> number.getTelNo()
                    .matches("^(!.*![0-9]{1,10}\\*|.*!(\\d{1,10})\\*.*|.*\\*(\\d{1,10})\\*?.*|.*\\*?.[\\d?+].*|.*\\*|.*\\??.[\\d?+]?\\*.*$|^[0-9]*$)"))
                    .filter(number -> number.getAreaCode()
                    .matches("^(!.*![0-9]{1,10}\\*|.*!(\\d{1,10})\\*.*|.*\\*(\\d{1,10})\\*?.*|.*\\*?.[\\d?+].*|.*\\*|.*\\??.[\\d?+]?\\*.*$|^[0-9]*$)"))
                    .collect(Collectors.toList());
        }
        if(!CollectionUtils.isEmpty(phoneNumbers)){

            condition.append(addFirstAND ? " AND " : "");

            StringBuilder like = new StringBuilder("(");
            StringBuilder notLikes = new StringBuilder("(");
            // Iterate through each phone number
            for (int i = 0; i < phoneNumbers.size(); i++) {
                // Set once part of the current number has been written, so later parts of the same
                // number join with AND and a new number joins with OR. For example, country "44",
                // area "20" and number "123456" give (COUNTRYCODE LIKE '44') AND (AREACODE LIKE
                // '20') AND (LTRIM(RTRIM(TELNO)) LIKE '123456'). Because AND binds before OR, each
                // number forms one group.
                boolean addAnd = false;

                // A number starting with "0" is treated as dialed and searched anywhere in
                // DIALEDTELNO. "!0" is the negated form, with the "!" removed.
                if(Objects.nonNull(phoneNumbers.get(i).getTelNo()) && phoneNumbers.get(i).getTelNo().startsWith("!0")){
                    if (notLikes.length()>1) {
                        notLikes.append(" AND ");
                    }
                    notLikes.append("(")
                            .append(tableAlias.getValue())
                            .append("DIALEDTELNO  NOT LIKE '%")
                            .append(replaceParams(phoneNumbers.get(i).getTelNo().substring(1)))
                            .append("%')");

                } else if(Objects.nonNull(phoneNumbers.get(i).getTelNo()) && phoneNumbers.get(i).getTelNo().startsWith("0")) {
                    if (like.length()>1) {
                        like.append(" OR ");
                    }
                    like.append("(")
                            .append(tableAlias.getValue())
                            .append("DIALEDTELNO LIKE '%")
                            .append(replaceParams(phoneNumbers.get(i).getTelNo()))
                            .append("%')");
                } else {
                    if(!Objects.equals(phoneNumbers.get(i).getCountryCode(), "")){
                        // Without wildcards, the country code is compared as written, with quotes
                        // doubled but no * or ? conversion. With wildcards, the column is cast to
                        // NVARCHAR and the code goes through replaceParams.
                        if(!phoneNumbers.get(i).getCountryCode().contains("*") && !phoneNumbers.get(i).getCountryCode().contains("?")){
                            //check if starts with ! and append NOT LIKE condition
                            if (phoneNumbers.get(i).getCountryCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE NOT LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getCountryCode().substring(1)))
                                        .append("')");
                            } else {
                                if (like.length()>1) {
                                    like.append(" OR ");
                                }
                                like.append("(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getCountryCode()))
                                        .append("')");
                            }
                        } else {
                            //check if starts with ! and append NOT LIKE condition
                            if (phoneNumbers.get(i).getCountryCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE AS NVARCHAR)  NOT LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getCountryCode().substring(1)))
                                        .append("')");
                            } else {
                                if (like.length()>1) {
                                    like.append(" OR ");
                                }
                                like.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE AS NVARCHAR) LIKE '")
                                        .append(replaceParams( phoneNumbers.get(i).getCountryCode()))
                                        .append("')");
                            }
                        }
                        addAnd = Boolean.TRUE;
                    }
                    if(!Objects.equals(phoneNumbers.get(i).getAreaCode(), "")){
                        // Area codes follow the same split as country codes, and join with AND
                        // when a country code of the same number was written.
                        if(!phoneNumbers.get(i).getAreaCode().contains("*") && !phoneNumbers.get(i).getAreaCode().contains("?")){

                            if (phoneNumbers.get(i).getAreaCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE NOT LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getAreaCode().substring(1)))
                                        .append("')");
                            } else {
                                if(like.length()>1 && !addAnd){
                                    like.append(" OR ");
                                } else if(addAnd){
                                    like.append(" AND ");
                                }
                                like.append("(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getAreaCode()))
                                        .append("')");
                            }
                        } else {

                            if (phoneNumbers.get(i).getAreaCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE AS NVARCHAR)  NOT LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getAreaCode().substring(1)))
                                        .append("')");
                            } else {
                                if(like.length()>1 && !addAnd){
                                    like.append(" OR ");
                                } else if(addAnd){
                                    like.append(" AND ");
                                }
                                like.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE AS NVARCHAR) LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getAreaCode()))
                                        .append("')");
                            }
                        }
                        addAnd = Boolean.TRUE;
                    }

                    if(!Objects.equals(phoneNumbers.get(i).getTelNo(), "")){
                        if(!phoneNumbers.get(i).getTelNo().contains("*") && !phoneNumbers.get(i).getTelNo().contains("?")){
                            // Plain numbers are parsed as a long, which drops a leading "+" and
                            // fails on other characters; the catch then matches the raw text
                            // instead. A negated value may hold further "!" parts, of which only
                            // the part before the second "!" is used: "!123!45" gives NOT LIKE
                            // '123'.
                            try {
                                if (phoneNumbers.get(i).getTelNo().startsWith("!")) {

                                    String [] parts = phoneNumbers.get(i).getTelNo().substring(1).split("!");

                                    Long telNumber = Long.parseLong(parts[0]);

                                    if (notLikes.length()>1) {
                                        notLikes.append(" AND ");
                                    }
                                    notLikes.append("(LTRIM(RTRIM(")
                                            .append(tableAlias.getValue())
                                            .append("TELNO)) NOT LIKE '")
                                            .append(telNumber.toString())
                                            .append("') ");
                                } else {
                                    Long telNumber = Long.parseLong(phoneNumbers.get(i).getTelNo());

                                    if (like.length()>1 && !addAnd) {
                                        like.append(" OR ");
                                    } else if(addAnd){
                                        like.append(" AND ");
                                    }
                                    like.append("(LTRIM(RTRIM(")
                                            .append(tableAlias.getValue())
                                            .append("TELNO)) LIKE '")
                                            .append(telNumber.toString())
                                            .append("') ");
                                }
                            } catch (NumberFormatException e) {
                                // Non-numeric number: match the value as text
                                LoggerSupport.getLogger("FilterSelector").trace(e.getMessage());
                                // The fallback matches TELNO without trimming and converts * and ?
                                // through replaceParams.
                                String telNo = phoneNumbers.get(i).getTelNo();
                                if (telNo.startsWith("!")) {
                                    if (notLikes.length()>1) {
                                        notLikes.append(" AND ");
                                    }
                                    notLikes.append("(").append(tableAlias.getValue()).append("TELNO NOT LIKE '")
                                            .append(replaceParams(telNo.substring(1))).append("')");
                                } else {
                                    if (like.length()>1 && !addAnd) {
                                        like.append(" OR ");
                                    } else if(addAnd){
                                        like.append(" AND ");
                                    }
                                    like.append("(").append(tableAlias.getValue()).append("TELNO LIKE '")
                                            .append(replaceParams(telNo)).append("')");
                                }
                            }
                        }else {
                            // Numbers with * or ? skip parsing and are matched with LIKE after
                            // replaceParams.
                            if (phoneNumbers.get(i).getTelNo().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(")
                                        .append(tableAlias.getValue())
                                        .append("TELNO NOT LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getTelNo().substring(1)))
                                        .append("')");
                            } else {
                                if(like.length()>1 && !addAnd){
                                    like.append(" OR ");
                                } else if(addAnd){
                                    like.append(" AND ");
                                }
                                like.append("(")
                                        .append(tableAlias.getValue())
                                        .append("TELNO LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getTelNo()))
                                        .append("')");
                            }
                        }
                    }
                }
            }

            // Append LIKE and NOT LIKE conditions to the main condition
            if (like.length()>1 && notLikes.length()>1) {
                like.append(")");
                notLikes.append(")");
                condition.append(like);
                condition.append(" AND ");
                condition.append(notLikes);
            } else if (like.length()>1) {
                like.append(")");
                condition.append(like);
            } else if (notLikes.length()>1) {
                notLikes.append(")");
                condition.append(notLikes);
            }
            // The flag is set once any number survived the filter, even if all of its parts were
            // empty strings.
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Doubles single quotes so that the value stays inside an SQL string literal.
     *
     * @param value The value to be placed between single quotes.
     * @return      The value with every single quote doubled.
     */
    private static String quoteLiteral(String value) {
        // Throws NullPointerException for a null value, unlike the Object overload above.
        return value.replace("'", "''");
    }

    /**
     * Adds a condition to the WHERE clause of an SQL query for filtering calls whose
     * 'CALLTYPE' is 3 or 5. An 'AND' is prepended when the condition built so far is not blank.
     *
     * @param request       The CallListReportNuxtRequest containing request parameters.
     * @param tableAlias    The TableAliasEnums representing the table alias used in the SQL query.
     * @param condition     StringBuilder object to which the condition is appended.
     * @param addFirstAND   Not used to decide the leading 'AND'; overwritten with true.
     * @return              Always true.
     */
    private static boolean clauseInternalCallGivenValueForOC(CallListReportNuxtRequest request,
                                                            TableAliasEnums tableAlias,
                                                            StringBuilder condition,
                                                            boolean addFirstAND){

        // StringUtils.isBlank accepts the StringBuilder as a CharSequence, so any text already in
        // the builder gets an AND before this group.
        condition.append(!StringUtils.isBlank(condition) ? " AND " : "");
        condition.append("(")
                .append(tableAlias.getValue())
                .append("CALLTYPE").append(" = 3 OR ").append(tableAlias.getValue())
                .append("CALLTYPE").append(" = 5) ");
        addFirstAND = Boolean.TRUE;
        return addFirstAND;
    }

    /**
     * Constructs an SQL condition for the 'Waiting For Callback' report.
     * This method appends various filters based on the request parameters to build a comprehensive
     * SQL condition for querying waiting for callback data.
     *
     * @param request   The CallListReportNuxtRequest containing the filter criteria for the query.
     * @return          The constructed SQL condition as a StringBuilder for the 'Waiting For Callback'.
     */
    public static StringBuilder waitingForCallback(final CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;
        // Add various filters for the SQL query
        addFirstAND = clauseDateTime(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseDays(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseDirectionForW4CB(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        // Add unitId filters if valid
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = clauseUnitIdPerson(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                    addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) &&
                (CollectionUtils.isEmpty(request.getUsers())
                        || (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 1))) {
            addFirstAND = clauseUnitIdDepartment(request, TableAliasEnums.WAITING_FOR_CALLBACK,
                    condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) &&
                (CollectionUtils.isEmpty(request.getUsers())
                        || (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 1))) {
            addFirstAND = clauseUnitIdSite(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                    addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) &&
                (CollectionUtils.isEmpty(request.getUsers())
                        || (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 1))
                && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = clauseUnitIdCompany(request, TableAliasEnums.WAITING_FOR_CALLBACK,
                    condition, addFirstAND);
        }

        // The subscriber filter also targets UnitID, so MYSELF keeps the viewer's own unit id.
        addFirstAND = clauseUnitIdSubscribers(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                    addFirstAND);

        // Add personnel information
        personnelInfo(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                addFirstAND);

        // Replace the :USERID placeholder with the UnitID column
        condition = new StringBuilder(condition.toString()
                .replace(":USERID", "UnitID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);

        return condition;
    }

    /**
     * Adds a date time filter clause to the SQL condition.
     * This method constructs a condition to filter results based on the start and end datetime of the call list.
     * It appends the condition to the provided StringBuilder and updates the addFirstAND flag.
     *
     * @param request       The CallListReportNuxtRequest containing the date range filter parameters.
     * @param tableAlias    The TableAliasEnums representing the table alias used in the SQL query.
     * @param condition     The StringBuilder to append the date time filter condition to.
     * @param addFirstAND   A boolean indicating whether to prepend an 'AND' operator to the condition.
     * @param columnName    The column name in the database to which the condition applies.
     * @return              The updated value of addFirstAND flag after appending the condition.
     */
    protected static boolean clauseDateTime(CallListReportNuxtRequest request,
                                                   TableAliasEnums tableAlias,
                                                   StringBuilder condition,
                                                   boolean addFirstAND,
                                                   String columnName){
        // Check if date range is provided
        if(Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())){
            // Append AND operator if required
            condition.append(addFirstAND ? " AND " : "");

            // Handle different report IDs
            if(!StringUtils.isBlank(request.getReportId()) &&
                    (request.getReportId().equals("concurrent-report-all") || request.getReportId().equals("concurrent-report-site")
                            || request.getReportId().equals("concurrent-report-company"))) {

                // Build condition for concurrent report
                condition.append(" ((").append(tableAlias.getValue()).append("STARTDATETIME" + " BETWEEN '")
                        .append(request.getDateStart())
                        .append("' AND '")
                        .append(request.getDateEnd()).append("') OR (")
                        .append(tableAlias.getValue()).append("ENDDATETIME" + " BETWEEN '")
                        .append(request.getDateStart())
                        .append("' AND '")
                        .append(request.getDateEnd()).append("')")
                        .append("OR (").append(tableAlias.getValue()).append("STARTDATETIME" + " < '")
                        .append(request.getDateStart())
                        .append("' AND ").append(tableAlias.getValue()).append("ENDDATETIME" + " > '")
                        .append(request.getDateEnd()).append("')")
                        .append(")");

                // For the concurrent reports a call counts when it overlaps the range at all: it
                // starts inside, ends inside, or starts before and ends after. A 09:30–10:15 call
                // overlaps 10:00–11:00 through its ENDDATETIME. This branch uses fixed columns and
                // ignores columnName.
                addFirstAND = Boolean.TRUE;
            } else {
                // Build condition for non-concurrent report
                condition.append(" (").append(tableAlias.getValue()).append(columnName.trim())
                        .append(" BETWEEN '")
                        .append(request.getDateStart())
                        .append("' AND '")
                        .append(request.getDateEnd())
                        .append("') ");

                // Other reports test only the given column, trimmed, so " FirstDateTime " becomes
                // FirstDateTime BETWEEN 'start' AND 'end'.
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Builds the filter condition for the external leg from the subscriber, company, site,
     * department, user, extension and user type filters of the request.
     */
    public static StringBuilder externalLeg(CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;
        addFirstAND = clauseSubscribers(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCompanies(request, TableAliasEnums.ALL, condition, addFirstAND);

        // Name patterns are tested against different columns: companies against COMPANYID, sites
        // against STARTERSITEID, departments against DEPARTMENTID and users against USERID.
        addFirstAND = clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND, "COMPANYID");
        addFirstAND = clauseSites(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = clauseDepartments(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "DEPARTMENTID");
        addFirstAND = clauseUsers(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "USERID");
        addFirstAND = clauseExtension(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserType(request, TableAliasEnums.ALL, condition, addFirstAND);
        LoggerSupport.getLogger("FilterSelector").trace("externalLeg: " + condition);


        return condition;
    }

    /**
     * Unlike clauseUserTypeWithPlaceholder, this writes USERID directly, so no token replacement
     * is needed.
     */
    private static boolean clauseUserType(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {

            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "USERID IN (");
            condition.append("( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0)
                    condition.append(" OR ");
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Extension patterns on the EXT column of the external tables, with the "!" and "!?" rules.
     */
    protected static boolean clauseExtension(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getExtensions())) {
            condition.append(addFirstAND ? " AND ( " : "(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                if (request.getExtensions().get(i).strip().startsWith("!?")) // drop the leading "!" of "!?"
                {
                    request.getExtensions().set(i, request.getExtensions().get(i).substring(1));
                }
                if (request.getExtensions().get(i).strip().startsWith("!")) // start with NOT LIKE
                {
                    if (notLikeCondition.length() > 1)
                        notLikeCondition.append(" AND ");
                    notLikeCondition.append(tableAlias.getValue()).append("EXT")
                            .append(" NOT LIKE '").append(replaceParams(request.getExtensions().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else // LIKE
                {
                    if (likeCondition.length() > 1)
                        likeCondition.append(" OR ");
                    likeCondition.append(tableAlias.getValue()).append("EXT")
                            .append(" LIKE '").append(replaceParams(request.getExtensions().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }

            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * User ids appended verbatim to USERID IN (...).
     */
    protected static boolean clauseUsers(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append("USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getUsers().get(i));
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * User first-name patterns against the column name passed in. A negated "_%" or "%_" also
     * admits USERID 0.
     */
    protected static boolean clauseUserSrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT USERID FROM USERS WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {

                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1)
                        notLikeCondition.append(" AND ");

                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    if (likeCondition.length() > 1)
                        likeCondition.append(" OR ");
                    // LIKE condition
                    likeCondition.append("FIRSTNAME")
                            .append(" LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }

            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Department name or code patterns in the non-company form, which adds the "%, " prefix.
     */
    protected static boolean clauseDepartmentSrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!"))
                    appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", Boolean.FALSE);
                else
                    appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", Boolean.FALSE);
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Department ids appended verbatim to DEPARTMENTID IN (...).
     */
    protected static boolean clauseDepartments(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("DEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getDepartments().get(i));
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site ids are tested against STARTERSITEID, and several builders reuse this for starter-side
     * site filtering.
     */
    private static boolean clauseSites(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append("STARTERSITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getSites().get(i));
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site name or code patterns in the non-company form.
     */
    protected static boolean clauseSiteSrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT SITEID FROM Sites WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!"))
                    appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", Boolean.FALSE);
                else
                    appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", Boolean.FALSE);
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Company name or code patterns in the company form, without the name prefix.
     */
    protected static boolean clauseCompanySrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!"))
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", Boolean.TRUE);
                else
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", Boolean.TRUE);
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * -1 expands to statuses 2, 4 and 5, and other values are written as they are. For example,
     * [-1, 3] gives (CallStatus IN (2,4,5,3)).
     */
    protected static boolean clauseContactStatus(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getContactStatus())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append("CallStatus IN (");
            for (int i = 0; i < request.getContactStatus().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getContactStatus().get(i) == -1 ? "2,4,5" : request.getContactStatus().get(i));
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Each range is one BETWEEN on the trimmed column, and all ranges are OR'd in one group. The
     * dates are rendered with String.valueOf and their quotes doubled, so a null date is written
     * as 'null'.
     */
    protected static boolean clauseDateRanges(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0)
                    condition.append(" OR ");
                condition.append(tableAlias.getValue()).append(columnName.trim()).append(" BETWEEN ").append("'").append(String.valueOf(request.getDateRanges().get(i).getStartDate()).replace("'", "''")).append("'")
                        .append(" AND ").append("'").append(String.valueOf(request.getDateRanges().get(i).getEndDate()).replace("'", "''")).append("'");
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * -1 or null means no time filter. Every other type opens " (" and its case writes the
     * matching close.
     */
    protected static boolean clauseTimeType(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            switch (request.getTimeType()) {
                // custom time range; a start after the end wraps over midnight
                case 0:
                    // Times are formatted as zero-padded HH:MM:SS, so 9, 5, 0 becomes "09:05:00".
                    String startTime = String.format("%02d:%02d:%02d", request.getTimeStartHour(), request.getTimeStartMinute(), request.getTimeStartSecond());
                    String endTime = String.format("%02d:%02d:%02d", request.getTimeEndHour(), request.getTimeEndMinute(), request.getTimeEndSecond());

                    // The range wraps past midnight when the start hour is later, or when the
                    // hours match and the start minute is later. 22:00:00 to 06:00:00 becomes
                    // 22:00:00–23:59:59 OR 00:00:00–06:00:00. Seconds are not compared, so an
                    // equal hour and minute use a single BETWEEN.
                    if (request.getTimeStartHour() >= request.getTimeEndHour() && (!request.getTimeStartHour().equals(request.getTimeEndHour()) || request.getTimeStartMinute() > request.getTimeEndMinute())) {
                        condition.append("(CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) BETWEEN '").append(startTime).append("' AND '23:59:59'")
                                .append(" OR CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) BETWEEN '00:00:00' AND '").append(endTime).append("'))");
                    } else {
                        condition.append("CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) BETWEEN '")
                                .append(startTime).append("' AND '").append(endTime).append("')");
                    }

                    break;
                case 1:
                    // working hours on weekdays 2-7: 8 to 11 and 13 to 17
                    for (int i = 2; i <= 7; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        // Weekday values 2 to 7 each get hours 8–11 and 13–17. DATEPART(hh)
                        // compares whole hours, so 11:59 still counts as hour 11.
                        condition.append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 8 AND 11))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 13 AND 17))");
                    }
                    condition.append(" )");
                    break;
                case 2:
                    // non-working hours on every weekday: 0 to 7, 12 and 18 to 23
                    for (int i = 2; i <= 8; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        // (i - 1) % 7 + 1 for i = 2 to 8 yields 2, 3, 4, 5, 6, 7 and then 1, so
                        // all seven weekday values get the hours 0–7, 12 and 18–23.
                        condition.append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append((i - 1) % 7 + 1)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 7))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append((i - 1) % 7 + 1)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 12 AND 12))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append((i - 1) % 7 + 1)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 18 AND 23))");
                    }
                    condition.append(" )");
                    break;
                case 3:
                    // weekdays 7 and 1, all hours
                    condition.append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(7)
                            .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23))")
                            .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(1)
                            .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23)))");
                    break;
                // Keeps hours from the start hour through 23, with the hour compared as a quoted
                // number; start hour 9 gives BETWEEN '9' AND '23'.
                case -2:
                    condition.append("DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN ")
                            .append("'").append(request.getTimeStartHour().toString()).append("'")
                            .append(" AND ").append("'").append("23").append("')");
                    break;
                default:
                    condition.append("");
            }
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Expands each directory into CALLTYPE values: 0 becomes 0 and 8, 1 becomes 1, 2 and 4, and 2
     * becomes 3 and 5. [0, 2] gives CALLTYPE IN (0,8,3,5), and deleteCharAt removes the trailing
     * comma.
     */
    protected static boolean clauseDirectionForW4CB(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDirectories()) && (request.getDirectories().contains(0) || request.getDirectories().contains(1) || request.getDirectories().contains(2))) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append(tableAlias.getValue()).append("CALLTYPE IN (");
            if (request.getDirectories().contains(0))
                condition.append("0,8,");
            if (request.getDirectories().contains(1))
                condition.append("1,2,4,");
            if (request.getDirectories().contains(2))
                condition.append("3,5,");
            condition.deleteCharAt(condition.length() - 1);

            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * User ids are matched against UnitID directly.
     */
    protected static boolean clauseUnitIdPerson(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(request.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getUsers().get(i));
            }
            condition.append("))");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Matches a department unit directly, or any user whose default department is one of the ids;
     * the id list is built once and used in both places. [4, 9] gives (UnitID IN (4,9 ) or UnitID
     * in ( select USERID from Users where DEFAULTDEPARTMENTID in ( 4,9 ))).
     */
    protected static boolean clauseUnitIdDepartment(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            StringBuilder departmentList = new StringBuilder();

            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0)
                    departmentList.append(",");
                departmentList.append(request.getDepartments().get(i));
            }
            condition.append(departmentList)
                    .append(" ) or UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in ( ")
                    .append(departmentList).append(" ))) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

  /**
   * Same shape as the department version: the site id itself, or users whose DEFAULTSITEID is
   * listed.
   */
  protected static boolean clauseUnitIdSite(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition,
      boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getSites())) {
      StringBuilder sitesList = new StringBuilder();

      condition.append(addFirstAND ? " AND " : "");
      condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");

      for (int i = 0; i < request.getSites().size(); i++) {
        if (i > 0) {
          sitesList.append(",");
        }
        sitesList.append(request.getSites().get(i));
      }

      condition.append(sitesList)
          .append(" ) or UnitID in ( select USERID from Users where DEFAULTSITEID in ( ")
          .append(sitesList).append(" ))) ");

      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Checks UnitID against the company at every UnitType level: 4 is the company id itself, 3 its
   * sites, 2 its departments, and 1 users whose default department belongs to it. Only the first
   * test carries the alias.
   */
  protected static boolean clauseUnitIdCompany(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCompanies())) {
      StringBuilder companyList = new StringBuilder();

      condition.append(addFirstAND ? " AND " : "");
      condition.append(" ( (UnitType = 4 AND " + tableAlias.getValue()).append("UnitID IN (");

      for (int i = 0; i < request.getCompanies().size(); i++) {
        if (i > 0) {
          companyList.append(",");
        }
        companyList.append(request.getCompanies().get(i));
      }

      condition.append(companyList)
          .append(" )) or (UnitType = 3 AND "
              + " UnitID in ( select SITEID from Sites where COMPANYID in ( ")
          .append(companyList).append(" )))").append(" or (UnitType = 2 AND UnitID in ( "
              + "select DEPARTMENTID from Department where COMPANYID in ( ")
          .append(companyList).append(" ))) ").append(" or (UnitType = 1 AND UnitID in ( "
              + "select USERID from Users where DEFAULTDEPARTMENTID in ( "
              + "select DEPARTMENTID from Department where COMPANYID in ( ").append(companyList)
          .append(" ))))) ");

      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Same modes as clauseSubscribers, but on UnitID, with getSubscribers compared through equals
   * against a boxed short.
   */
  protected static boolean clauseUnitIdSubscribers(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
      if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue()).append("UnitID IN (")
            .append(request.getViewerUserId()).append(")) ");
        addFirstAND = Boolean.TRUE;
      } else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue())
            .append("UnitID IN (SELECT DISTINCT USERID FROM usersforboss ").append("WHERE BOSSID = ")
            .append(request.getViewerUserId()).append(") OR ").append(tableAlias.getValue())
            .append("UnitID = ").append(request.getViewerUserId()).append(") ");
        addFirstAND = Boolean.TRUE;
      }
    }
    return addFirstAND;
  }

  /**
   * Appends the personnel filters (notes, title, user name, record number, default boss, login
   * state and user type) to condition, and returns that same builder. The final flag is dropped,
   * so code appended after this call must decide its own separator.
   */
  public static StringBuilder personnelInfo(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

    addFirstAND = clauseUserNote(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseUserTitle(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseUsername(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseRecordNumber(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseDefaultBossId(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseLoggedIn(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseUserTypeWithPlaceholder(request, tableAlias, condition, addFirstAND);


    LoggerSupport.getLogger("FilterSelector").trace("personnelInfo: " + condition);
    return condition;
  }

  /**
   * Record number patterns against EMPLOYEERECORDNUMBER of the user behind ":USERID". "!?" keeps a
   * pattern positive, as elsewhere.
   */
  private static boolean clauseRecordNumber(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
      condition.append(addFirstAND ? " AND (" : "(");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getRecordNumbers().size(); i++) {
        if (request.getRecordNumbers().get(i).strip().startsWith("!?")) {
          request.getRecordNumbers()
              .set(i, request.getRecordNumbers().get(i).substring(1));
        }
        if (request.getRecordNumbers().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append("u2.EMPLOYEERECORDNUMBER NOT LIKE '")
              .append(replaceParams(request.getRecordNumbers().get(i).substring(1)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append("u2.EMPLOYEERECORDNUMBER LIKE '")
              .append(replaceParams(request.getRecordNumbers().get(i)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }

      condition.append("))) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Note patterns are compared under the case- and accent-insensitive collation. When any pattern
   * is negated, rows with a null or 0 user are also kept, OR'd outside the subquery but inside the
   * outer group.
   */
  private static boolean clauseUserNote(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserNotes())) {
      condition.append(addFirstAND ? " AND (" : "(");

      condition.append(tableAlias.getValue() +
          ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getUserNotes().size(); i++) {
        if (request.getUserNotes().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
              .append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
          // "not anything" also matches users without notes
          if (request.getUserNotes().get(i).strip().equals("!?*") ||
              request.getUserNotes().get(i).strip().equals("!*?")) {
            notLikeCondition.append(" OR u2.NOTES IS NULL) ");
          } else {
            notLikeCondition.append(") ");
          }
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
              .append(replaceParams(request.getUserNotes().get(i))).append("' ");
        }
      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }

      condition.append(" )) ");

      // This check uses startsWith without strip, unlike the per-pattern check above, which strips
      // first.
      if (request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
        condition.append(" OR ").append(tableAlias.getValue()).append(":USERID IS NULL")
            .append(" OR ").append(tableAlias.getValue()).append(":USERID = 0 ");
      }

      condition.append(") ");


      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Negated title patterns also keep users with no title (TITLE IS NULL), and plain patterns are
   * OR'd.
   */
  private static boolean clauseUserTitle(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getTitles())) {
      condition.append(addFirstAND ? " AND (" : "(");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getTitles().size(); i++) {
        if (request.getTitles().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
              .append(replaceParams(request.getTitles().get(i).substring(1))).append("' ")
              .append(" OR u2.TITLE IS NULL) ");
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append("u2.TITLE LIKE '")
              .append(replaceParams(request.getTitles().get(i)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }

      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }
      condition.append("))) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * User name patterns on USERNAME, where a negated pattern also keeps users whose USERNAME is
   * null.
   */
  private static boolean clauseUsername(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserNames())) {
      condition.append(addFirstAND ? " AND (" : "(");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getUserNames().size(); i++) {
        if (request.getUserNames().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
              .append(replaceParams(request.getUserNames().get(i).substring(1))).append("' ")
              .append(" OR u2.USERNAME IS NULL) ");
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append("u2.USERNAME LIKE '")
              .append(replaceParams(request.getUserNames().get(i)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }

      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }
      condition.append("))) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  // Turns user wildcards (* and ?) into SQL LIKE wildcards and escapes single quotes
  protected static String replaceParams(String value) {
    // Null becomes an empty string. " 12*? " becomes "12%_", and a single quote is doubled so the
    // value stays inside its literal.
    String newValue = "";
    if (Objects.nonNull(value)) {
      newValue = value.trim().replace("*", "%").replace("?", "_").replace("'", "''");
    }
    return newValue;
  }

  /**
   * Each boss id is its own IN term, OR'd; [2, 5] gives u2.DEFAULTBOSSID IN (2 ) OR
   * u2.DEFAULTBOSSID IN (5 ) inside the subquery.
   */
  private static boolean clauseDefaultBossId(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");
      for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append(" u2.DEFAULTBOSSID IN (")
            .append(request.getDefaultBossIds().get(i).toString()).append(" ) ");
      }
      condition.append(" )) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Same modes as the starter and end versions, but on USERID. MYSELF keeps the viewer's own
   * calls, and DEPEND_ME keeps those of users under the viewer in usersforboss, plus the viewer's.
   */
  protected static boolean clauseSubscribers(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
      if (request.getSubscribers() == (short) SubscriberEnums.MYSELF.getValue()) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue()).append("USERID IN (")
            .append(request.getViewerUserId()).append(")) ");
        addFirstAND = Boolean.TRUE;
      } else if (request.getSubscribers() == (short) SubscriberEnums.DEPEND_ME.getValue()) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue())
            .append("USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
            .append("WHERE BOSSID = ")
            .append(request.getViewerUserId()).append(") OR ").append(tableAlias.getValue())
            .append("USERID = ").append(request.getViewerUserId()).append(") ");
        addFirstAND = Boolean.TRUE;
      }
    }
    return addFirstAND;
  }

  /**
   * Company ids appended verbatim to COMPANYID IN (...).
   */
  protected static boolean clauseCompanies(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCompanies())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(tableAlias.getValue()).append("COMPANYID")
          .append(" IN (");
      for (int i = 0; i < request.getCompanies().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getCompanies().get(i));
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Adds one name-or-code pattern to an OR group. For sites and departments the name pattern is
   * prefixed with "%, ", so "Sales" matches names ending in ", Sales", while the code must match
   * the pattern itself. Only quotes are escaped, so SQL wildcards are used as given.
   */
  public static void appendSrcLikeCondition(StringBuilder condition, String srcString,
      String nameColumn, String codeColumn, boolean isCompanySrc) {
    srcString = escapeLiteral(srcString);
    if (condition.length() > 1) {
      condition.append(" OR ");
    }
    condition.append(nameColumn)
        .append(" LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString)
        .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
        .append(codeColumn)
        .append(" LIKE '").append(srcString).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
  }

  /**
   * Adds one negated pattern to an AND group: the name must not match, with the same prefix rule,
   * and the code must be null or not match. For "_%" or "%_", NAME in the name column becomes ID,
   * so DEPARTMENTNAME gives DEPARTMENTID = 0 and id 0 is kept.
   */
  public static void appendSrcNotLikeCondition(StringBuilder condition, String srcString,
      String nameColumn, String codeColumn, boolean isCompanySrc) {
    if (condition.length() > 1) {
      condition.append(" AND ");
    }
    // The "!" is still present when the caller checks it; substring(1) removes it here before
    // escaping.
    srcString = escapeLiteral(srcString.substring(1));
    condition.append(" (").append(nameColumn)
        .append(" NOT LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString)
        .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");

    if (srcString.strip().equals("_%") || srcString.strip().equals("%_")) {
      condition.append(" OR ")
          .append(nameColumn.replace("NAME", "ID")).append(" = 0 ");
    }

    condition.append(") AND ( ")
        .append(codeColumn).append(" IS NULL OR ")
        .append(codeColumn).append(" NOT LIKE '").append(srcString)
        .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) ");
  }

  /**
   * Builds a WHERE on a Date column in which the start-to-end range and the extra date ranges are
   * all OR'd. With neither present, only " WHERE " is returned, so the caller has to supply what
   * follows.
   */
  public StringBuilder getDimDateClause(CallListReportNuxtRequest request) {

    StringBuilder condition = new StringBuilder(" WHERE ");

    boolean hasStartEnd = Objects.nonNull(request.getDateStart()) &&
        Objects.nonNull(request.getDateEnd());
    boolean hasRanges = !CollectionUtils.isEmpty(request.getDateRanges());

    if (hasStartEnd) {
      condition.append("(")
          .append(" Date BETWEEN ")
          .append("'")
          .append(request.getDateStart())
          .append("'")
          .append(" AND ")
          .append("'")
          .append(request.getDateEnd())
          .append("'")
          .append(") ");
    }

    // When a start and end date came first, the ranges group joins it with OR, so a date in any of
    // them matches.
    if (hasRanges) {
      if (hasStartEnd) {
        condition.append(" OR ");
      }
      condition.append("(");
      for (int i = 0; i < request.getDateRanges().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append(" Date BETWEEN ")
            .append("'")
            .append(request.getDateRanges().get(i).getStartDate())
            .append("'")
            .append(" AND ")
            .append("'")
            .append(request.getDateRanges().get(i).getEndDate())
            .append("'");
      }
      condition.append(") ");
    }
    return condition;
  }


}
