/*
 * Turns the filters of a CallListReportRequest into SQL WHERE text for the call-list,
 * waiting-for-callback and non-contact reports. The three public create methods call section
 * builders such as externalLeg, sharedCall or waitingForCallbackInc. Most of these thread one
 * StringBuilder and an addFirstAND flag through a chain of clause methods; most clause methods
 * append their condition only when their request field is set, prefix " AND " when the flag is
 * true and return the updated flag. Section text is written with the ALL alias and the :USERID and
 * !#SITEID#! tokens, which the create methods and section builders then rewrite for each target
 * table. The note header and body clauses refer to common table expressions built by withData, so
 * that WITH text has to come before the query that uses them. The methods shown keep no fields;
 * all state lives in local builders.
 */
package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import org.springframework.util.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import lombok.Builder;

// Builds the WHERE clauses for call-list reports: waiting-for-callback, incoming, outgoing,
// internal and non-contact filters.
public class FilterSelector extends Formatter implements LoggerSupport {
  
	/**
	 * Builds each waiting-for-callback part separately and stores it on a
	 * ContactAndPerformanceReportWhereClauses object. Every non-empty part gets its own " WHERE "
	 * prefix, so it can follow its own table. Direction and status are set to a single space when
	 * empty rather than left unset; the other parts stay unset when their builder produced
	 * nothing. Each builder receives the same request, so the same date and unit filters are
	 * repeated once per table, with the alias and user column that table needs.
	 */
	public static ContactAndPerformanceReportWhereClauses createWhereClauseW4CB(CallListReportRequest request) {

		ContactAndPerformanceReportWhereClauses clauses = new ContactAndPerformanceReportWhereClauses();
		
		//filters for report call list, generated based on incoming report parameters
		StringBuilder w4cbIncoming = new StringBuilder();
		StringBuilder w4cbOutgoing = new StringBuilder();
		StringBuilder w4cbinternalStart = new StringBuilder();
		StringBuilder w4cbinternalEnd = new StringBuilder();

		
		//final filters for waiting for callback table
		StringBuilder waitingForCallbackSTR = new StringBuilder(); 
		StringBuilder waitingForCallBackStatusSTR = new StringBuilder();
		StringBuilder w4cbDate = new StringBuilder();
		StringBuilder w4cbDateContact = new StringBuilder();
		StringBuilder direction = new StringBuilder();
		StringBuilder number = new StringBuilder();
		

		//process direction
		StringBuilder tmpStr = waitingForCallbackDirection(request);
		if (tmpStr.length() != 0) {
			direction.append(" WHERE ").append(tmpStr.toString());
			clauses.setDirection(direction);
		} else {
            clauses.setDirection(new StringBuilder(" "));
		}
		
		//process waiting for callback option
		tmpStr = waitingForCallback(request);
		if (tmpStr.length() != 0) {
			waitingForCallbackSTR.append(" WHERE ").append(tmpStr.toString());
			clauses.setW4cb(waitingForCallbackSTR);
		}
		
		//Status
		tmpStr = waitingForCallbackStatus(request);
		if (tmpStr.length() != 0) {
			waitingForCallBackStatusSTR.append(" WHERE ").append(tmpStr.toString());
			clauses.setW4cbStatus(waitingForCallBackStatusSTR);
		
		} else {
            clauses.setW4cbStatus(new StringBuilder(" "));
		}
	
		
		//incoming leg
		tmpStr = waitingForCallbackInc(request);
		if (tmpStr.length() != 0) {
			w4cbIncoming.append(" WHERE ").append(tmpStr.toString());
			clauses.setIncoming(w4cbIncoming);
		}
		
		//outgoing leg
		
		tmpStr = waitingForCallbackOc(request);
		
		if (tmpStr.length() != 0) {
			w4cbOutgoing.append(" WHERE ").append(tmpStr.toString());
			clauses.setOutgoing(w4cbOutgoing);
		}
		
		//w4cbinternalStart
		tmpStr = waitingForCallbackInts(request);
		if (tmpStr.length() != 0) {
			w4cbinternalStart.append(" WHERE ").append(tmpStr.toString());
			clauses.setInts(w4cbinternalStart);
		}
		
		//w4cbinternalEnd
		tmpStr = waitingForCallbackInte(request);
		if (tmpStr.length() != 0) {
			w4cbinternalEnd.append(" WHERE ").append(tmpStr.toString());
			clauses.setInte(w4cbinternalEnd);
		}
				
		//process date contact
		tmpStr = waitingForCallbackDateContact(request);
		if (tmpStr.length() != 0) {
			w4cbDateContact.append(" WHERE ").append(tmpStr.toString());
			clauses.setW4cbDateContact(w4cbDateContact);
		}
		
		//process date opened, closed, notified
		tmpStr = waitingForCallbackDateOther(request);
		if (tmpStr.length() != 0) {
			w4cbDate.append(" WHERE ").append(tmpStr.toString());
			clauses.setW4cbDate(w4cbDate);
		}
		
		//process number
		tmpStr = customerBasedNumber(request);
		if (tmpStr.length() != 0) {
			number.append(" WHERE ").append(tmpStr.toString());
			clauses.setNumber(number);
		}
		
		// Any part whose builder returned an empty text is left unset on the result.
		return clauses;
}
	
	/**
	 * Prepare the where clause for call list filter, incoming, outgoing, internal starter and internal end
	 * 
	 * @param 			request
	 * @return 			CallReportWhereClauses object
	 */
	public static CallReportWhereClauses createWhereClause(CallListReportRequest request) {
		// Collects leg and call conditions per target table in separate builders and joins them in
		// the final section below. The leg part of each table starts with externalLeg or the
		// internal leg builders, and the shared parts are appended after it, so the order of the
		// steps decides the layout of the final text.
		CallReportWhereClauses clauses = new CallReportWhereClauses();
		
		//filters for report call list, generated based on incoming report parameters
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
		
		// Set to true when externalLeg or sharedLeg wrote anything; it is stored on the result as
		// hideCallCount.
		Boolean hideCallCount = false;
		
		//process waiting for callback option
		StringBuilder tmpStr = waitingForCallback(request);
		if (tmpStr.length() != 0) {
			waitingForCallbackSTR.append(" WHERE ").append(tmpStr.toString());
			clauses.setWaitingForCallback(waitingForCallbackSTR);
		}
		
		//Status
		tmpStr = waitingForCallbackStatus(request);
		if (tmpStr.length() != 0) {
			waitingForCallBackStatusSTR.append(" WHERE ").append(tmpStr.toString());
			clauses.setWaitingForCallbackStatus(waitingForCallBackStatusSTR);
		
		} else {
            clauses.setWaitingForCallbackStatus(new StringBuilder(" "));
		}
		
		//process a external leg-based options (applies to IN/OUT-going calls)
		tmpStr = externalLeg(request);
		if (tmpStr.length() != 0) {
			incomingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
			outgoingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
			hideCallCount = true;
		}
		
		//------------------------------   
  		//format clause for the OC tab if the given internal call value is greater than 1.
  		
  		if(Objects.nonNull(request.getInternalCallValue())  && (request.getInternalCallValue() > 1)) {	  			
  			// For internal-call values above 1, both external leg builders also get the CALLTYPE 3
  			// or 5 condition. clauseInternalCallGivenValueForOC picks its connector from whether
  			// the builder already holds text, so the result joins correctly whether or not
  			// externalLeg wrote anything.
  			clauseInternalCallGivenValueForOC(request, TableAliasEnums.OUT_GOING, outgoingLegSTR, false);
  			clauseInternalCallGivenValueForOC(request, TableAliasEnums.IN_COMING, incomingLegSTR, false);
  		}
  		//------------------------------
		
		//process a external call-based options (applies to IN/OUT-going calls)
		tmpStr = externalCall(request);
		if (tmpStr.length() != 0) {
			incomingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
			outgoingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
		}
		
		//process b leg-based options (applies to internal starter calls)
		tmpStr = internalStarterLeg(request);
		if (tmpStr.length() != 0) {
			internalStartLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
		}
		
		//process b call-based options (applies to internal starter calls)
		tmpStr = internalStarterCall(request);
		// Call filters for the internal starter table. clauseCityAndSiteFilter left the !#SITEID#!
		// token, which becomes ENDSITEID here. This matches the other starter-table call filters,
		// which also look at the called side (ENDEXT for numbers, ENDUSERID for descriptions).
		if (tmpStr.length() != 0) {
			internalStartCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
		}
		
		//process c leg-based options (applies to internal end calls)
		tmpStr = internalEndLeg(request);
		// The internal end leg mirrors the starter case, using the internal-end alias. Here the
		// site token becomes STARTERSITEID.
		if (tmpStr.length() != 0) {			
			internalEndLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
		}
		
		//process c call-based options (applies to internal end calls)
		tmpStr = internalEndCall(request);
		// For the internal end table the city filter checks STARTERSITEID, the calling side, in
		// line with STARTEREXT and STARTERUSERID in internalEndCall.
		if (tmpStr.length() != 0) {
			internalEndCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
		}
		
		//internal calls report
		tmpStr = internalReportFilters(request);
		if (tmpStr.length() != 0) {
			internalReportSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
		}
		
		//Call Note
		tmpStr =  withData(request);
		clauses.setWithData(tmpStr);
		
		//process shared Leg-based options
		tmpStr = sharedLeg(request);
		if (tmpStr.length() != 0) {
			StringBuilder tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
			incomingLegSTR.append(incomingLegSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedLeg);
			
			tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
			outgoingLegSTR.append(outgoingLegSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedLeg);
			
			tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()));
			internalStartLegSTR.append(internalStartLegSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedLeg);
			
			tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_END.getValue()));
			internalEndLegSTR.append(internalEndLegSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedLeg);
			
			tmpStrSharedLeg = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
			internalReportSTR.append(internalReportSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedLeg);
			
			hideCallCount = true;
		}
		
		//process shared Call-based options
		tmpStr = sharedCall(request);
		if (tmpStr.length() != 0) {
			StringBuilder tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()).replaceAll(":USERID", "USERID"));
			incomingCallSTR.append(incomingCallSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedCall);
			
			tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()).replaceAll(":USERID", "USERID"));
			outgoingCallSTR.append(outgoingCallSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedCall);
			
			tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll(":USERID", "STARTERUSERID"));
			internalStartCallSTR.append(internalStartCallSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedCall);
			
			tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_END.getValue()).replaceAll(":USERID", "ENDUSERID"));
			internalEndCallSTR.append(internalEndCallSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedCall);

			tmpStrSharedCall = new StringBuilder(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
			internalReportSTR.append(internalReportSTR.length() == 0 ? "" : " AND ").append(tmpStrSharedCall);
		}
		
		/*FINAL PROCESSING
		 *IN GOING CALL
		 */
		if (incomingCallSTR.length() != 0 || incomingLegSTR.length() != 0) {
			conditionIncoming.append(" WHERE ");
			if (incomingCallSTR.length() != 0) {
				conditionIncoming.append(incomingCallSTR);
			}
			if (incomingLegSTR.length() != 0) {
				conditionIncoming.append(incomingCallSTR.length() == 0 ? "" : " AND ").append(incomingLegSTR);
			}
			// Only get first calls
            if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
            	conditionIncoming.append(" AND USER1ST=1");
            clauses.setIncoming(conditionIncoming);
		}
		
		//OUT GOING CALL
		if (outgoingCallSTR.length() != 0 || outgoingLegSTR.length() != 0) {
			conditionOutgoing.append(" WHERE ");	
			if (outgoingCallSTR.length() != 0) {
				conditionOutgoing.append(outgoingCallSTR);
			}
			if (outgoingLegSTR.length() != 0) {
				conditionOutgoing.append(outgoingCallSTR.length() == 0 ? "" : " AND ").append(outgoingLegSTR);
			}
			// Only get first calls
			if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
				conditionOutgoing.append(" AND USER1ST=1");
			clauses.setOutgoing(conditionOutgoing);
			
		}
		
		//INTERNAL STARTER
		if (internalStartCallSTR.length() != 0 || internalStartLegSTR.length() != 0) {
			conditionInternalStarter.append(" WHERE ");		
			if (internalStartCallSTR.length() != 0) {
				conditionInternalStarter.append(internalStartCallSTR);
			}
			if (internalStartLegSTR.length() != 0) {
				conditionInternalStarter.append(internalStartCallSTR.length() == 0 ? "" : " AND ").append(internalStartLegSTR);
			}
			// Only get first calls
			if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
				conditionInternalStarter.append(" AND USER1ST=1");
			clauses.setInternalStarter(conditionInternalStarter);
			
		}
		
		//INTERNAL END
		if (internalEndCallSTR.length() != 0 || internalEndLegSTR.length() != 0) {
			conditionInternalEnd.append(" WHERE ");	
			if (internalEndCallSTR.length() != 0) {
				conditionInternalEnd.append(internalEndCallSTR);
			}
			if (internalEndLegSTR.length() != 0) {
				conditionInternalEnd.append(internalEndCallSTR.length() == 0 ? "" : " AND ").append(internalEndLegSTR);
			}
			// Only get first calls
			if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
				conditionInternalEnd.append(" AND USER1ST=1");
			clauses.setInternalEnd(conditionInternalEnd);
			
		}
		
		//INTERNAL REPORT
		if (internalReportSTR.length() != 0) {
			conditionInternalReport.append(" WHERE ").append(internalReportSTR);
			// Only get first calls
			if(Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st())
				conditionInternalReport.append(" AND USER1ST=1");
			clauses.setInternal(conditionInternalReport);
			
		}
		
		
		// Incoming and outgoing are set again here even when no condition was built, so these two
		// fields receive the possibly empty builders. The internal clauses stay unset in that
		// case.
		clauses.setIncoming(conditionIncoming);
		clauses.setOutgoing(conditionOutgoing);
		clauses.setHideCallCount(hideCallCount);
		
		// Trace logging of the four call-table clauses; it does not change the result.
		LoggerSupport.getLogger("FilterSelector").trace("---------------------------------------------------");
		LoggerSupport.getLogger("FilterSelector").trace("IncomingWHERE: " + (clauses.getIncoming() != null ? clauses.getIncoming().toString() : ""));
		LoggerSupport.getLogger("FilterSelector").trace("OutgoingWHERE: " + (clauses.getOutgoing() != null ? clauses.getOutgoing().toString() : ""));
		LoggerSupport.getLogger("FilterSelector").trace("InternalStarterWHERE: " + (clauses.getInternalStarter() != null ? clauses.getInternalStarter().toString() : ""));
		LoggerSupport.getLogger("FilterSelector").trace("InternalEndWHERE: " + (clauses.getInternalEnd() != null ? clauses.getInternalEnd().toString() : ""));
		
		return clauses;
	}
	
	/**
	 * Prepare the where clause for non contacts
	 * 
	 * @param 			request
	 * @return 			CallReportWhereClauses object
	 */
	public static CallReportWhereClauses createWhereClauseForNonContact(CallListReportRequest request) {
		// Builds a single user-table clause for the non-contact report. It starts with users whose
		// STATUS is 1, adds the unit filters, then the personnel filters, and stores the builder
		// as the user clause.
		CallReportWhereClauses clauses = new CallReportWhereClauses();
		
		//filters for report call list, generated based on incoming report parameters
		StringBuilder conditionIncoming = new StringBuilder();
		StringBuilder conditionOutgoing = new StringBuilder();
		StringBuilder conditionInternalStarter = new StringBuilder();
		StringBuilder conditionInternalEnd = new StringBuilder();
		StringBuilder conditionUser = new StringBuilder();
		StringBuilder conditionInternal = new StringBuilder();

		StringBuilder incomingLegSTR = new StringBuilder();
		StringBuilder outgoingLegSTR = new StringBuilder();
		StringBuilder incomingCallSTR = new StringBuilder();
		StringBuilder outgoingCallSTR = new StringBuilder();
		
		StringBuilder internalStartLegSTR = new StringBuilder();
		StringBuilder internalStartCallSTR = new StringBuilder();
		StringBuilder internalEndLegSTR = new StringBuilder();
		StringBuilder internalEndCallSTR = new StringBuilder();
		StringBuilder waitingForCallbackSTR = new StringBuilder();
		StringBuilder internalReportSTR = new StringBuilder();
		
		Boolean hideCallCount = false;
		
		StringBuilder tmpStr = new StringBuilder();
		tmpStr.append(" WHERE u. STATUS = 1 ");
		
		//Build user condition//
		String depQuery = clauseUnitIdDepartmentForNonContact(request);
		String siteQuery = clauseUnitIdSiteForNonContact(request);
		String comQuery = clauseUnitIdCompanyForNonContact(request);
		String userQuery = clauseUnitIdUserForNonContact(request);
		String userExtensionQuery = clauseUnitIdExtensionForNonContact(request);
		
		tmpStr.append(depQuery);
		tmpStr.append(siteQuery);
		tmpStr.append(comQuery);
		tmpStr.append(userQuery);
		tmpStr.append(userExtensionQuery);
		
		// The personnel clauses receive addFirstAND true, so each starts with " AND " after the
		// fixed STATUS condition. Each writes the USER alias text and then the :USERID token.
		StringBuilder tmpStrUser = new StringBuilder();
		clauseUserNote(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseUserTitle(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseUsername(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseRecordNumber(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseDefaultBossId(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseLoggedIn(request, TableAliasEnums.USER, tmpStrUser, true);
		
		tmpStr.append(depQuery);
		// Here the :USERID token becomes .USERID, placed right after the USER alias text that the
		// personnel clauses wrote in front of the token.
		tmpStr.append(tmpStrUser.toString().replaceAll(":USERID", ".USERID"));
		
		clauses.setUser(tmpStr);
		
		// Adds the show-all-personnel and show-all-extensions filter from getAllExtensionsOrUsers
		// to the same builder.
		tmpStr.append(getAllExtensionsOrUsers(request));
		
		LoggerSupport.getLogger("FilterSelector").trace("---------------------------------------------------");
		LoggerSupport.getLogger("FilterSelector").trace("UserWHERE: " + (clauses.getUser() != null ? clauses.getUser().toString() : ""));
		
		return clauses;
	}
	

	
     /**
     * Prepare the WITH query for the call note header and body
     *
     * @param 			request
     * @return 			StringBuilder
     */
			public static StringBuilder withData(CallListReportRequest request) {
				// addFirstWITH starts as true, so the first CTE opens with "WITH " and any later
				// one with ", ". With both header and body filters the text reads "WITH
				// callNoteHeader (NOTEID) AS (...) ,  callNoteBody (NOTEID) AS (...)"; with
				// neither, the builder stays empty.
				final StringBuilder condition = new StringBuilder();
				boolean addFirstWith = true;
				addFirstWith = withDataCallNoteHeaderInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
				addFirstWith = withDataCallNoteBodyInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
				LoggerSupport.getLogger("FilterSelector").trace("withData: " + condition);
				return condition;	
			}

    /**
     * Call-level filters for the external tables, all written with the ALL alias so that
     * createWhereClause can rewrite them per table. Both clauseCallDirection (CALLDIRTYPE) and
     * clauseDirection (CALLTYPE) run here, so one request can constrain both columns. The order of
     * the calls is the order of the AND-joined conditions.
     */
    public static StringBuilder externalCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clausePhoneNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePhoneDescription(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCountryAndCity(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("externalCall: " + condition);
        return condition;
    }

    /**
     * Filters for the internal-calls report. Each caller-side list (companiesStarter,
     * sitesStarter, departmentsStarter, usersStarter and the source lists) constrains the STARTER
     * columns, and each callee-side list constrains the END columns, so caller and callee can be
     * chosen independently.
     */
    public static StringBuilder internalReportFilters(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
        
        addFirstAND = FilterSelector.clauseCompaniesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERCOMPANYID");
        addFirstAND = FilterSelector.clauseSitesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERUSERID");
        
        addFirstAND = FilterSelector.clauseCompaniesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDCOMPANYID");
        addFirstAND = FilterSelector.clauseSitesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");
        addFirstAND = FilterSelector.clauseExtensionInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseExtensionInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        // The user-type clauses receive the NONE alias because they write their own literal us.
        // and ue. prefixes.
        addFirstAND = FilterSelector.clauseUserTypeCaller(request, TableAliasEnums.NONE, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTypeCallee(request, TableAliasEnums.NONE, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCityAndSiteCallerFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCityAndSiteCalleeFilter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalReport: " + condition);
        return condition;
    }

    /**
     * The internal-call value, call direction, directory and port filters apply only when the
     * request shows internal calls and ReportHelper.includeInternalForEntry agrees. The
     * subscriber, unit, source, extension and user-type filters on the STARTER columns are added
     * either way.
     */
    public static StringBuilder internalStarterLeg(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clauseSubscribersInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompaniesInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERCOMPANYID");
        addFirstAND = FilterSelector.clauseSites(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERUSERID");
        addFirstAND = FilterSelector.clauseExtensionInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTypeInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalStarterLeg: " + condition);
        return condition;
    }

    /**
     * Number, prefix, city, direction, directory and port filters are gated the same way as in
     * internalStarterLeg. For this table the number filter checks ENDEXT and the city token later
     * becomes ENDSITEID. The description filter, added regardless of the gate, checks ENDUSERID.
     */
    public static StringBuilder internalStarterCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clausePhoneNumberInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCityAndSiteFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clausePhoneDescriptionInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalStarterCall: " + condition);
        return condition;
    }

    /**
     * Mirror of internalStarterLeg on the END columns: ENDCOMPANYID, ENDSITEID, ENDDEPTID,
     * ENDUSERID and ENDEXT.
     */
    public static StringBuilder internalEndLeg(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clauseSubscribersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompaniesInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND,"ENDCOMPANYID");
        addFirstAND = FilterSelector.clauseSitesInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");
        addFirstAND = FilterSelector.clauseExtensionInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTypeInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalEndLeg: " + condition);
        return condition;
    }

    /**
     * Mirror of internalStarterCall. Here the number and description filters check the starter
     * side, STARTEREXT and STARTERUSERID.
     */
    public static StringBuilder internalEndCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clausePhoneNumberInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCityAndSiteFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clausePhoneDescriptionInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalEndCall: " + condition);
        return condition;
    }

    /**
     * Unit, source-name, extension and user-type filters for external calls, on the single
     * COMPANYID, DEPARTMENTID and USERID columns. clauseSites writes STARTERSITEID, and the site
     * source filter is pointed at STARTERSITEID as well.
     */
    public static StringBuilder externalLeg(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseSubscribers(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanies(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND, "COMPANYID");
        addFirstAND = FilterSelector.clauseSites(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = FilterSelector.clauseDepartments(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "DEPARTMENTID");
        addFirstAND = FilterSelector.clauseUsers(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "USERID");
        addFirstAND = FilterSelector.clauseExtension(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserType(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("externalLeg: " + condition);
        return condition;
    }

    /**
     * Leg filters shared by every call table. The request's custom fields go through
     * clauseCustomField.
     */
    public static StringBuilder sharedLeg(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        // Most of these clauses add nothing when their request field is null or empty. When none
        // adds text, createWhereClause skips the shared-leg copy step.
        addFirstAND = FilterSelector.clauseCauseCodeSource(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCommunicationType(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseTransferStatus(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseStartAndEndTime(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallDurationMin(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallDurationMax(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseResponseTimeMin(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseResponseTimeMax(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseResponseUseMin(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseResponseUseMax(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCauseCode(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCustomField(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallStatus(request, TableAliasEnums.ALL, condition, addFirstAND);
        // The header clause has to run right before the body clause, because clauseCallNoteHeader
        // can leave a parenthesis open that clauseCallNoteBody closes.
        addFirstAND = FilterSelector.clauseCallNoteHeader(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallNoteBody(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseHunt(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("sharedLeg: " + condition);
        return condition;
    }

    /**
     * Call filters shared by every call table. The ":USERID" token is left for the caller to
     * replace with the table's user column.
     */
    public static StringBuilder sharedCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        // The date column is passed with surrounding spaces; the date, range, time-type and day
        // clauses trim it before use.
        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseCallSource(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePbxCallId(request, TableAliasEnums.ALL, condition, addFirstAND);
        // From clauseLoggedIn on, the personnel clauses write the :USERID token instead of a
        // column name, and createWhereClause replaces it for each table.
        addFirstAND = FilterSelector.clauseLoggedIn(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserNote(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTitle(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUsername(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseRecordNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDefaultBossId(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("sharedCall: " + condition);
        return condition;
    }

    /**
     * Filters for the waiting-for-callback table: contact date, direction, the unit ids of the
     * selected users, departments, sites and companies, and the personnel filters. ":USERID"
     * becomes UnitID.
     */
    public static StringBuilder waitingForCallback(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseDirectionForW4CB(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        // Users take priority. Department and site filters are added only when no users are
        // selected or subscribers equals 1, and the company filter only when, in addition, no
        // departments and no sites are selected. Users [5] with departments [2] and subscribers
        // unset give only the UnitID IN (5) condition.
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = FilterSelector.clauseUnitIdPerson(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseUnitIdDepartment(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseUnitIdSite(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = FilterSelector.clauseUnitIdCompany(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        }
        // The subscribers choice is added on UnitID when both subscribers and a viewer id are
        // present.
        addFirstAND = FilterSelector.clauseUnitIdSubscribers(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        // personnelInfo appends to this same builder, so its return value is not needed; the flag
        // passed in tells it whether to open with " AND ".
        FilterSelector.personnelInfo(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);

        // Rewrites the personnel token, so the personnel subqueries compare UnitID.
        condition = new StringBuilder(condition.toString().replace(":USERID", "UnitID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);
        return condition;
    }

    /**
     * Direction part only. It passes false, so no leading AND is written, and
     * createWhereClauseW4CB adds the WHERE.
     */
    public static StringBuilder waitingForCallbackDirection(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        FilterSelector.clauseDirectionForW4CB(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, false);
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);
        return condition;
    }

    /**
     * Contact status part only. It is written against the unaliased CallStatus column.
     */
    public static StringBuilder waitingForCallbackStatus(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        FilterSelector.clauseContactStatus(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, false);
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackStatus:" + condition);
        return condition;
    }

    /**
     * Date filters on the contact's first date, for the waiting-for-callback table.
     */
    public static StringBuilder waitingForCallbackDateContact(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND, " FirstDateTime ");

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);
        return condition;
    }

    /**
     * Date filters on the call start, without a table alias (opened, closed and notified
     * contacts).
     */
    public static StringBuilder waitingForCallbackDateOther(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.NONE, condition, addFirstAND, " STARTDATETIME ");

        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);
        return condition;
    }

    /**
     * Waiting-for-callback filters for incoming calls. ":USERID" becomes USERID.
     */
    public static StringBuilder waitingForCallbackInc(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.IN_COMING, condition, addFirstAND, " STARTDATETIME ");
        // Same unit gating as waitingForCallback, but on the incoming table's USERID,
        // DEPARTMENTID, STARTERSITEID and COMPANYID columns instead of UnitID.
        addFirstAND = FilterSelector.clauseDirectionForW4CB(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = FilterSelector.clauseUsers(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseDepartments(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseSites(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = FilterSelector.clauseCompanies(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        }
        addFirstAND = FilterSelector.clauseSubscribers(request, TableAliasEnums.IN_COMING, condition, addFirstAND);
        FilterSelector.personnelInfo(request, TableAliasEnums.IN_COMING, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "USERID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInc:" + condition);
        return condition;
    }

    /**
     * Waiting-for-callback filters for outgoing calls. ":USERID" becomes USERID.
     */
    public static StringBuilder waitingForCallbackOc(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.OUT_GOING, condition, addFirstAND, " STARTDATETIME ");
        // Same gating as the incoming variant, with the outgoing alias.
        addFirstAND = FilterSelector.clauseDirectionForW4CB(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = FilterSelector.clauseUsers(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseDepartments(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseSites(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = FilterSelector.clauseCompanies(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);
        }
        addFirstAND = FilterSelector.clauseSubscribers(request, TableAliasEnums.OUT_GOING, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "USERID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackOc:" + condition);
        return condition;
    }

    /**
     * Waiting-for-callback filters for the starter side of internal calls. ":USERID" becomes
     * STARTERUSERID.
     */
    public static StringBuilder waitingForCallbackInts(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND, " STARTDATETIME ");
        // Users are matched on STARTERUSERID through clauseUserInternalStartW4cb. Departments,
        // sites and companies use their starter-column variants.
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = FilterSelector.clauseUserInternalStartW4cb(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseDepartmentsInternalStarter(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseSites(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = FilterSelector.clauseCompaniesInternalStarter(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);
        }
        addFirstAND = FilterSelector.clauseSubscribersInternalStarter(request, TableAliasEnums.INTERNAL_STARTER, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "STARTERUSERID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInts:" + condition);
        return condition;
    }

    /**
     * Waiting-for-callback filters for the end side of internal calls. ":USERID" becomes
     * ENDUSERID.
     */
    public static StringBuilder waitingForCallbackInte(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        addFirstAND = FilterSelector.clauseDays(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND, " STARTDATETIME ");
        // Users are matched on ENDUSERID. Departments, sites and companies use the END columns.
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = FilterSelector.clauseUserInternalEndW4cb(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseDepartmentsInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1)) {
            addFirstAND = FilterSelector.clauseSitesInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) && (CollectionUtils.isEmpty(request.getUsers()) || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 1) && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = FilterSelector.clauseCompaniesInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        }
        addFirstAND = FilterSelector.clauseSubscribersInternalEnd(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);
        FilterSelector.personnelInfo(request, TableAliasEnums.INTERNAL_END, condition, addFirstAND);

        condition = new StringBuilder(condition.toString().replace(":USERID", "ENDUSERID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallbackInte:" + condition);
        return condition;
    }

    /**
     * Filters on the customer's phone description and number, for the customer based reports.
     */
    public static StringBuilder customerBasedNumber(CallListReportRequest request) {
        // Both clauses compare an unaliased grid column, so the query receiving this text has to
        // expose grid. The number clause also reads #customerBased2, a SQL Server temporary table
        // that has to exist when the query runs.
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clausePhoneDescriptionForCustomerBased(request, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePhoneNumberForCustomerBased(request, condition, addFirstAND);

        return condition;
    }

    /**
     * Personnel filters (notes, title, user name, record number, default boss, logged in, user
     * type) against the ":USERID" token, which the caller replaces with the table's user column.
     */
    private static StringBuilder personnelInfo(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Each clause updates addFirstAND, so the next one knows whether to prefix " AND ". Titles
        // ["mgr"] with loggedIn 1 give a Users subquery with u2.TITLE LIKE '%mgr%', then " AND ",
        // then the UserLogin test, with alias text before each :USERID token.
        addFirstAND = FilterSelector.clauseUserNote(request, tableAlias, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTitle(request, tableAlias, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUsername(request, tableAlias, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseRecordNumber(request, tableAlias, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDefaultBossId(request, tableAlias, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseLoggedIn(request, tableAlias, condition, addFirstAND);
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            // Same user type clause as clauseUserType, on the ":USERID" token
            condition.append(addFirstAND ? " AND " : "").append(tableAlias.getValue()).append(":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            // Each user type is a separate OR-joined IN test, so [1, 2] gives "u2.USERTYPE IN (1 )
            // OR u2.USERTYPE IN (2 )".
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
        }
        LoggerSupport.getLogger("FilterSelector").trace("personnelInfo: " + condition);
        return condition;
    }

    /**
     * Converts user wildcards into SQL LIKE wildcards after trimming: "*" becomes "%" and "?"
     * becomes "_", so " 12*3? " becomes "12%3_". Null yields an empty string, which as a LIKE
     * pattern matches only empty values.
     */
    protected static String replaceParams(String value) {
        String newValue = "";

        if (Objects.nonNull(value)) {
            newValue = value.trim()
                    .replace("*", "%")
                    .replace("?", "_");
        }
        return newValue;
    }

    /**
     * Parses the trimmed text of any value as a long, so only a number reaches the SQL text: " 3"
     * gives 3. Non-numeric text, or null (which becomes "null"), throws NumberFormatException,
     * which escapes the whole clause build.
     */
    private static long toNumericLiteral(Object value) {
        return Long.parseLong(String.valueOf(value).trim());
    }

    /**
     * Caller user types for the internal report, written with the literal us. prefix that the
     * surrounding query has to define. [1, 3] gives " ( us.USERTYPE IN (1,3)) ", opened with " AND
     * (" instead of " ( " when a condition already precedes it.
     */
    private static boolean clauseUserTypeCaller(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCaller())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("us.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCaller().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(toNumericLiteral(request.getUserTypeCaller().get(i)));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Callee counterpart of clauseUserTypeCaller, using the literal ue. prefix and the
     * userTypeCallee list.
     */
    private static boolean clauseUserTypeCallee(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCallee())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("ue.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCallee().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(toNumericLiteral(request.getUserTypeCallee().get(i)));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

  // Adds the conditions for the custom character fields (A to G) and number fields (A, B).
  private static boolean clauseCustomField(CallListReportRequest request,
      TableAliasEnums tableAlias,
      StringBuilder condition, boolean addFirstAND) {
    // A null customFields adds nothing. Each of the character fields A to G works the same way:
    // include entries become LIKE terms joined by OR, the others become NOT LIKE terms that also
    // accept NULL, joined by AND, and the two groups are ANDed inside one outer pair of
    // parentheses.
    if (Objects.nonNull(request.getCustomFields())) {
      // Field A with include "ab*" and exclude "x?" gives "(((CDRFIELDCHARA LIKE 'ab%') ) AND
      // ((CDRFIELDCHARA NOT LIKE 'x_' OR CDRFIELDCHARA IS NULL)))", alias text omitted.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharA()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharA().getCdrFieldCharsData())) {
        // The connector depends on the flag as it stood before this field; the loop below sets the
        // flag for the next field.
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharA().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharA().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(").
                append(tableAlias.getValue()).append("CDRFIELDCHARA LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharA()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            // Each exclusion also accepts NULL, because NOT LIKE alone is never true for a NULL
            // value in SQL.
            excluded.append("(").
                append(tableAlias.getValue()).append("CDRFIELDCHARA NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharA()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARA IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        // Only a group that has terms gets its own parentheses, so an include-only field gives
        // "((...))" with no AND.
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Field B repeats the field A logic on CDRFIELDCHARB. When A was written, the flag is
      // already true, so B is joined with " AND ".
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharB()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharB().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharB().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharB().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARB LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharB()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARB NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharB()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARB IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Field C, same logic on CDRFIELDCHARC.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharC()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharC().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharC().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharC().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARC LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharC()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARC NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharC()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARC IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Field D, same logic on CDRFIELDCHARD.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharD()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharD().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharD().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharD().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARD LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharD()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARD NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharD()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARD IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Field E, same logic on CDRFIELDCHARE.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharE()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharE().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharE().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharE().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARE LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharE()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARE NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharE()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARE IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Field F, same logic on CDRFIELDCHARF.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharF()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharF().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharF().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharF().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARF LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharF()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARF NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharF()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARF IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Field G, same logic on CDRFIELDCHARG.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharG()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharG().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharG().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharG().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARG LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharG()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARG NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharG()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARG IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      // Number field A: each range entry is its own condition, joined with " AND " to whatever
      // precedes it. Both bounds give a BETWEEN on quoted values, one bound gives >= or <=, and an
      // entry with neither adds nothing. Min 10 with max 20 gives "(CDRFIELDNUMBERA BETWEEN '10'
      // AND '20') ".
      if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers())) {
        for (int i = 0; i < request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers()
            .size(); i++) {
          if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers()
              .get(i).getMin()) && Objects
              .nonNull(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i)
                  .getMax())) {
            condition.append(addFirstAND ? " AND " : "").append("(")
                .append(tableAlias.getValue()).append("CDRFIELDNUMBERA BETWEEN '").append(request
                    .getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i).getMin())
                .append("' AND '").append(request.getCustomFields().getCdrFieldNumberA()
                    .getCdrFieldNumbers().get(i).getMax()).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers()
                .get(i).getMin())) {
              condition.append(addFirstAND ? " AND " : "").append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERA >= ").append(request
                      .getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i).getMin())
                  .append(") ");
              addFirstAND = Boolean.TRUE;
            } else if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA()
                .getCdrFieldNumbers().get(i).getMax())) {
              condition.append(addFirstAND ? " AND " : "").append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERA <= ")
                  .append(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i)
                      .getMax()).append(") ");
              addFirstAND = Boolean.TRUE;
            }
          }
        }
      }
      // Number field B puts all its entries inside one pair of parentheses and joins them with "
      // AND " by position. [min 5] and [max 9] give "((CDRFIELDNUMBERB >= 5)  AND (CDRFIELDNUMBERB
      // <= 9) )", alias text omitted.
      if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers())) {
        condition.append(addFirstAND ? " AND " : "").append("(");
        for (int i = 0; i < request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers()
            .size(); i++) {
          if (i > 0) {
            condition.append(" AND ");
          }
          if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers()
              .get(i).getMin()) && Objects
              .nonNull(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i)
                  .getMax())) {
            condition.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDNUMBERB BETWEEN '").append(request
                    .getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i).getMin())
                .append("' AND '").append(request.getCustomFields().getCdrFieldNumberB()
                    .getCdrFieldNumbers().get(i).getMax()).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers()
                .get(i).getMin())) {
              condition.append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERB >= ").append(request
                      .getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i).getMin())
                  .append(") ");
              addFirstAND = Boolean.TRUE;
            } else if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB()
                .getCdrFieldNumbers().get(i).getMax())) {
              condition.append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERB <= ")
                  .append(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i)
                      .getMax()).append(") ");
                  addFirstAND = Boolean.TRUE;
            }
          }
        }
        condition.append(")");
      }
    }
    return addFirstAND;
  }

  /**
   * @param request      report request
   * @param tableAlias   table alias
   * @param condition    stringBuilder query
   * @param addFirstAND  boolean for first AND part of Query
   * @return whether a following condition needs a leading AND
   */
  protected static boolean clausePort(CallListReportRequest request, TableAliasEnums tableAlias,
      StringBuilder condition, boolean addFirstAND) {
    // Port numbers are written unquoted as given, so [3, 7] gives "(PORT IN (3,7)) " after the
    // alias text.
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
     * A list holding both 10 and 0 adds nothing. Otherwise a 0 replaces the whole list with
     * ANSWERCODE!=10. Without 0, each status becomes one OR-joined term: 20 keeps answer codes 20
     * to 29 that are not faults and whose cause code is outside the BusyCauseCodes property, 28
     * keeps those whose cause code is in it, 29 keeps ISFAULT = 1, 30 keeps answer codes of 30 and
     * above, and any other value is an exact ANSWERCODE match.
     */
    private static boolean clauseCallStatus(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCallStatus()) && !(request.getCallStatus().contains(10) && request.getCallStatus().contains(0))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");

            // For example [29, 5] gives roughly " ( (ISFAULT = 1)  OR  (ANSWERCODE = 5) ) ", alias
            // text omitted.
            if (!request.getCallStatus().contains(0)) {
                for (Integer callStatus : request.getCallStatus()) {
                    // The separator is chosen from indexOf, the position of the value's first
                    // occurrence in the list.
                    if (request.getCallStatus().indexOf(callStatus) > 0) {
                        condition.append(" OR ");
                    }

                    if (20 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ANSWERCODE >= 20 AND ")
                                .append(tableAlias.getValue()).append("ANSWERCODE < 30 AND ")
                                .append(tableAlias.getValue()).append("ISFAULT=0 AND (")
                                .append(tableAlias.getValue()).append("CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') ")
                                .append(") ")
                                .append(") ");
                    } else if (28 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') ")
                                .append(") ");
                    } else if (29 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ISFAULT = 1")
                                .append(") ");
                    } else if (30 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ANSWERCODE>=30")
                                .append(") ");
                    } else {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ANSWERCODE = ").append(callStatus)
                                .append(") ");
                    }
                }
            } else {
                condition.append("(")
                        .append(tableAlias.getValue()).append("ANSWERCODE!=10")
                        .append(") ");
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Defines the callNoteHeader CTE with the NOTEIDs of NewNotes rows whose TITLE is one of the
     * selected headers. The entry "0" stays out of the list because clauseCallNoteHeader handles
     * it with NOTEID 0 or NULL. Headers ["A", "0", "B's"] give " callNoteHeader (NOTEID) AS
     * (SELECT NOTEID FROM NewNotes WHERE TITLE IN ('A','B''s')) ".
     */
    private static boolean withDataCallNoteHeaderInnerQuery(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
        if (Objects.nonNull(request.getNoteHeader())) {
            // if only 0 is selected there is no need of calling an inner query
            if (request.getNoteHeader().size() == 1 && request.getNoteHeader().contains("0"))
                return addFirstWITH;

            condition.append(addFirstWITH ? "WITH " : ", ");
            condition.append(" callNoteHeader (NOTEID) AS (SELECT NOTEID FROM NewNotes WHERE TITLE IN (");

            for (var header : request.getNoteHeader()) {
                if (Boolean.FALSE.equals(header.equals("0"))) {
                    condition.append("'" + header.replace("'", "''") + "',");
                }
            }

            // removes the trailing comma
            condition.deleteCharAt(condition.length() - 1);
            condition.append(")) ");

            // Returning false makes the next CTE builder start with a comma instead of WITH.
            addFirstWITH = Boolean.FALSE;
        }
        return addFirstWITH;
    }

    /**
     * Selects from the callNoteHeader CTE built by withData. The outer parenthesis opened here is
     * closed here only when there is no body filter. Otherwise clauseCallNoteBody, which sharedLeg
     * calls next, closes it, so the two read as "(header part AND (body part))".
     */
    private static boolean clauseCallNoteHeader(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getNoteHeader())) {

            condition.append(addFirstAND ? " AND " : "");

            // if only 0 is selected return the records with noteId=0 or null
            if (request.getNoteHeader().size() == 1 && request.getNoteHeader().contains("0")) {
                // Only "0" selected: rows whose NOTEID is 0 or NULL and whose GROUPID is not 0 or
                // is NULL. No CTE is needed, matching the early return in
                // withDataCallNoteHeaderInnerQuery.
                condition.append("((")
                        .append(tableAlias.getValue()).append("NOTEID = 0 OR ")
                        .append(tableAlias.getValue()).append("NOTEID IS NULL) AND (")
                        .append(tableAlias.getValue()).append("GROUPID!=0 OR ")
                        .append(tableAlias.getValue()).append("GROUPID IS NULL) ");

                if (Objects.isNull(request.getNoteBody())) {
                    condition.append(")");
                }

                addFirstAND = Boolean.TRUE;
                return addFirstAND;
            }

            condition.append("(")
                    .append(tableAlias.getValue()).append("NOTEID IN (SELECT NOTEID FROM callNoteHeader) ");

            // When "0" is selected together with other headers, rows without a note are kept as
            // well.
            if (request.getNoteHeader().contains("0")) {
                condition.append(" OR (")
                        .append(tableAlias.getValue()).append("NOTEID = 0 OR ")
                        .append(tableAlias.getValue()).append("NOTEID is null)");
            }
            if (Objects.isNull(request.getNoteBody())) {
                condition.append(")");
            }

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Builds the callNoteBody CTE. Entries starting with "!" after stripping become NOT LIKE terms
     * joined by AND; the others become LIKE terms joined by OR. Every term compares the
     * lower-cased NOTE cast to NVarchar(MAX) under a case- and accent-insensitive collation. Both
     * term builders start as "(", so a length above 1 means at least one term was added.
     */
    private static boolean withDataCallNoteBodyInnerQuery(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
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
                    notLikeCondition.append(" (LOWER(CAST(NOTE AS NVarchar(MAX))) NOT LIKE LOWER(CAST( '")
                            .append(replaceParams(request.getNoteBody().get(i).substring(1))).append("' ")
                            .append(" AS NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" LOWER(CAST(NOTE AS NVarchar(MAX))) LIKE LOWER(CAST( '")
                            .append(replaceParams(request.getNoteBody().get(i))).append("' ")
                            .append(" AS NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            // The closing parentheses differ per branch so that each variant closes the CTE's "AS
            // (" exactly once. ["*x*"] ends with "... LIKE LOWER(CAST( '%x%'  AS NVarchar(MAX)))
            // COLLATE SQL_Latin1_General_CP1_CI_AI ) ) ".
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                condition.append(" ( ");
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
                condition.append(" )) ");
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
                condition.append(" ) ");
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append("))"); // in the end we have to append a bracket more than the like condition to have the final like condition enclosed
                condition.append(notLikeCondition);
            }

            addFirstWITH = Boolean.FALSE;
        }
        return addFirstWITH;
    }

    /**
     * Selects from the callNoteBody CTE built by withDataCallNoteBodyInnerQuery.
     * containsSpecialPattern stays true only if every entry contains "!", so ["!draft"] also
     * matches NOTEID 0 while ["!draft", "call*"] does not.
     */
    private static boolean clauseCallNoteBody(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getNoteBody()) && !request.getNoteBody().isEmpty()) {
            condition.append(addFirstAND ? " AND " : "");

            var containsSpecialPattern = true;
            for (var i = 0; i < request.getNoteBody().size(); i++) {
                var note = request.getNoteBody().get(i).strip();
                if (!note.contains("!")) {
                    containsSpecialPattern = false;
                }
            }

            condition.append("(");
            condition.append(tableAlias.getValue()).append("NOTEID IN (SELECT NOTEID FROM callNoteBody)");

            if (containsSpecialPattern) { // Add 0 NoteId records - needed for NOT LIKE patterns
                condition.append(" OR ").append(tableAlias.getValue()).append("NOTEID = 0");
            }
            condition.append(")");

            // Closes the parenthesis that clauseCallNoteHeader leaves open when both header and
            // body filters are present.
            if (Objects.nonNull(request.getNoteHeader())) {
                condition.append(")");
            }

            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Null, or a value of 1 (ALL) or below, adds nothing. Larger values pick a comparison between
     * the starter and end site and department columns; 5 gives "(STARTERSITEID != ENDSITEID AND
     * STARTERDEPTID = ENDDEPTID)", with the alias text before each column.
     */
    private static boolean clauseInternalCallGivenValue(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        Integer internalCallValue = request.getInternalCallValue();
        if (Objects.nonNull(internalCallValue)) {

            final int ALL = 1;
            final int SAME_DEPARTMENT = 4;
            final int DIFFERENT_DEPARTMENT_INTERNAL = 5;
            final int INTERNAL_CALLS = 2;
            final int EXTERNAL_CALLS = 3;
            final int INTER_CALLS_BETWEEN_DEPARTMENTS = 6;
            final int INTER_CALLS_BETWEEN_SITES = 7;

            if (internalCallValue > ALL) {
                condition.append(addFirstAND ? " AND " : "");

                condition.append("(");
                switch (internalCallValue) {
                    case INTERNAL_CALLS:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" = ").append(tableAlias.getValue()).append("ENDSITEID")
                                .append(" AND ")
                                .append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case EXTERNAL_CALLS:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" = ").append(tableAlias.getValue()).append("ENDSITEID");
                        break;

                    case SAME_DEPARTMENT:
                        condition.append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case DIFFERENT_DEPARTMENT_INTERNAL:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" != ").append(tableAlias.getValue()).append("ENDSITEID")
                                .append(" AND ")
                                .append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case INTER_CALLS_BETWEEN_DEPARTMENTS:
                        condition.append(tableAlias.getValue()).append("STARTERDEPTID").append(" != ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case INTER_CALLS_BETWEEN_SITES:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" != ").append(tableAlias.getValue()).append("ENDSITEID");
                        break;
                }

                addFirstAND = Boolean.TRUE;
                condition.append(")");
            }
        }

        return addFirstAND;
    }

    /**
     * Reads nothing from the request and ignores the incoming flag. It appends "(CALLTYPE = 3 OR
     * CALLTYPE = 5) " after the alias text, preceded by " AND " only when the builder already
     * holds non-blank text, and returns true. createWhereClause calls it only for internal-call
     * values above 1.
     */
    private static boolean clauseInternalCallGivenValueForOC(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        final var INTERNAL_CALLS_FOR_OTCHAMBER = 3;
        final var EXTERNAL_CALLS_FOR_OTCHAMBER = 5;

        condition.append(!StringUtils.isBlank(condition) ? " AND " : "");

        condition.append("(")
                .append(tableAlias.getValue()).append("CALLTYPE").append(" = ").append(INTERNAL_CALLS_FOR_OTCHAMBER)
                .append(" OR ")
                .append(tableAlias.getValue()).append("CALLTYPE").append(" = ").append(EXTERNAL_CALLS_FOR_OTCHAMBER)
                .append(") ");

        addFirstAND = Boolean.TRUE;

        return addFirstAND;
    }

    /**
     * Port group numbers as an unquoted IN list, so [1, 4] gives "(PORTGROUPNO IN (1,4)) ".
     */
    protected static boolean clausePortGroup(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(request.getPortGroups())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(")
                    .append(tableAlias.getValue()).append("PORTGROUPNO").append(" IN (");
            for (int i = 0; i < request.getPortGroups().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getPortGroups().get(i));
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The PBX call id is matched with LIKE after wildcard conversion, so "ab*" keeps any id that
     * starts with "ab".
     */
    protected static boolean clausePbxCallId(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (Objects.nonNull(request.getPbxCallId())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("((").append(tableAlias.getValue()).append("PBXCALLID").append(" LIKE '").append(replaceParams(request.getPbxCallId()))
                    .append("')) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Call source ids as an unquoted IN list on SOURCEID.
     */
    protected static boolean clauseCallSource(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(request.getCallSources())) {

            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(tableAlias.getValue()).append("SOURCEID").append(" IN (");
            for (int i = 0; i < request.getCallSources().size(); i++) {
                if (i > 0) condition.append(",");

                condition.append(request.getCallSources().get(i));
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseDays(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                  boolean addFirstAND, String columnName) {
        // The expression ((w + 6 - 1) % 7) + 1 moves each DATEPART weekday w down by one with
        // wrap-around: w = 2 gives 1, w = 7 gives 6 and w = 1 gives 7. Days [1, 7] therefore keep
        // rows whose DATEPART weekday is 2 or 1.
        if (!CollectionUtils.isEmpty(request.getDays())) {
            condition.append(addFirstAND ? " AND " : "");
            // shifts the SQL Server weekday number onto the day numbering used by the request
            condition.append(" ((((DATEPART(WEEKDAY, ")
                    .append(tableAlias.getValue()).append(columnName.trim()).append(")")
                    .append(" + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getDays().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * With except 0 the codes become OR-joined LIKE patterns on the cause code cast to NVARCHAR.
     * Otherwise they become AND-joined NOT LIKE patterns followed by OR CAUSECODE IS NULL. Because
     * AND binds tighter than OR, codes [16, 17] with except set read as "(NOT LIKE '16' AND NOT
     * LIKE '17') OR CAUSECODE IS NULL" inside the outer parentheses.
     */
    private static boolean clauseCauseCode(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCauseCode())) {

            if (!CollectionUtils.isEmpty(request.getCauseCode().getCauseCodes())) {

                condition.append(addFirstAND ? " AND " : "")
                        .append("(");

                if (request.getCauseCode().getExcept() == 0) {
                    for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
                        condition.append("CAST(").append(tableAlias.getValue()).append("CAUSECODE AS NVARCHAR) LIKE '")
                                .append(String.valueOf(request.getCauseCode().getCauseCodes().get(i).getValue()).replace("'", "''")).append("'");
                        if (i < request.getCauseCode().getCauseCodes().size() - 1)
                            condition.append(" OR ");
                    }
                } else {
                    for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
                        condition.append("CAST(").append(tableAlias.getValue()).append("CAUSECODE AS NVARCHAR) NOT LIKE '")
                                .append(String.valueOf(request.getCauseCode().getCauseCodes().get(i).getValue()).replace("'", "''")).append("'");
                        if (i < request.getCauseCode().getCauseCodes().size() - 1)
                            condition.append(" AND ");
                    }
                    //returning the nullCauseCodes when filter is not LIKE
                    condition.append(" OR ")
                            .append(tableAlias.getValue()).append("CAUSECODE IS NULL ");
                }

                condition.append(") ");

                addFirstAND = Boolean.TRUE;
            }
        }

        return addFirstAND;
    }

    /**
     * Compares the whole span from STARTDATETIME to ENDDATETIME in seconds with durationUseMax. A
     * call from 10:00:00 to 10:02:00 has 120 and passes a maximum of 150.
     */
    private static boolean clauseResponseUseMax(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDurationUseMax())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") <= ")
                    .append(request.getDurationUseMax()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Minimum counterpart of clauseResponseUseMax on the same span in seconds; the 120-second call
     * fails a minimum of 130.
     */
    private static boolean clauseResponseUseMin(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDurationUseMin())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") >= ")
                    .append(request.getDurationUseMin()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * The response time is the span in seconds minus the DURATION column. A call from 10:00:00 to
     * 10:02:00 with DURATION 90 has 30 and passes a maximum of 40.
     */
    private static boolean clauseResponseTimeMax(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMax())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") - ")
                    .append(tableAlias.getValue()).append("DURATION").append(" <= ")
                    .append(request.getResponseTimeMax()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Minimum counterpart of clauseResponseTimeMax: the same call, with 30, fails a minimum of 45.
     */
    private static boolean clauseResponseTimeMin(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMin())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") - ")
                    .append(tableAlias.getValue()).append("DURATION").append(" >= ")
                    .append(request.getResponseTimeMin()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * A maximum that parses as -1 adds nothing. Any other value is written as given, so "120"
     * gives "(DURATION <= 120) ". Text that does not parse as a number throws
     * NumberFormatException.
     */
    private static boolean clauseCallDurationMax(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCallDurationMax()) && Double.parseDouble(request.getCallDurationMax()) != -1) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append(tableAlias.getValue()).append("DURATION").append(" <= ").append(request.getCallDurationMax()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * The minimum has no sentinel check: any non-null value is written unquoted.
     */
    private static boolean clauseCallDurationMin(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCallDurationMin())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append(tableAlias.getValue()).append("DURATION").append(" >= ").append(request.getCallDurationMin()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Only directories 3 and 5 count here. 3 alone keeps calls whose starter and end company
     * match, 5 alone keeps those where they differ, and both together, or neither, add nothing.
     */
    protected static boolean clauseDirectory(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        var INTERNAL_DIRECTORY = 3;
        var EXTERNAL_DIRECTORY = 5;

        if (!CollectionUtils.isEmpty(request.getDirectories())) {
            if (request.getDirectories().contains(INTERNAL_DIRECTORY) || request.getDirectories().contains(EXTERNAL_DIRECTORY)) {
                if (request.getDirectories().contains(INTERNAL_DIRECTORY) && !request.getDirectories().contains(EXTERNAL_DIRECTORY)) {
                    condition.append(addFirstAND ? " AND " : "");
                    condition.append("(");
                    condition.append(tableAlias.getValue()).append("STARTERCOMPANYID").append(" = ").append(tableAlias.getValue()).append("ENDCOMPANYID");
                    condition.append(") ");
                    addFirstAND = Boolean.TRUE;
                } else if (!request.getDirectories().contains(INTERNAL_DIRECTORY) && request.getDirectories().contains(EXTERNAL_DIRECTORY)) {
                    condition.append(addFirstAND ? " AND " : "");
                    condition.append("(");
                    condition.append(tableAlias.getValue()).append("STARTERCOMPANYID").append(" != ").append(tableAlias.getValue()).append("ENDCOMPANYID");
                    condition.append(") ");
                    addFirstAND = Boolean.TRUE;
                }
            }
        }

        return addFirstAND;
    }

	/**
	 * Writes the directories as raw CALLTYPE values, so [1, 3] gives "(CALLTYPE IN (1,3)) ". The
	 * waiting-for-callback builders use clauseDirectionForW4CB instead, which expands them into
	 * groups.
	 */
	protected static boolean clauseDirection(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getDirectories())) {		
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(").append(alias.getValue()).append("CALLTYPE IN (");
			for (int i=0; i<callListFilters.getDirectories().size(); i++) {
				if (i > 0) conditions.append(",");
				conditions.append(callListFilters.getDirectories().get(i));
			}
			conditions.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;		
	}

	/**
	 * Directory 0 adds call types 0 and 8, directory 1 adds 1, 2 and 4, and directory 2 adds 3 and
	 * 5. The trailing comma is then removed, so [0, 2] gives "(CALLTYPE IN (0,8,3,5)) ". Other
	 * directory values are ignored, and nothing is written unless 0, 1 or 2 is present.
	 */
	protected static boolean clauseDirectionForW4CB(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getDirectories()) && (callListFilters.getDirectories().contains(0) || callListFilters.getDirectories().contains(1) || callListFilters.getDirectories().contains(2))) {
			// each selected direction maps to a group of call types
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(").append(alias.getValue()).append("CALLTYPE IN (");
			if (callListFilters.getDirectories().contains(0))
				conditions.append("0,8,");
			if (callListFilters.getDirectories().contains(1))
				conditions.append("1,2,4,");
			if (callListFilters.getDirectories().contains(2))
				conditions.append("3,5,");
			conditions.deleteCharAt(conditions.length()-1);
			
			conditions.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Call direction values go unquoted into CALLDIRTYPE IN (...).
	 */
	protected static boolean clauseCallDirection(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getCallDirections())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(").append(alias.getValue()).append("CALLDIRTYPE IN (");
			for (int i=0; i<callListFilters.getCallDirections().size(); i++) {
				if (i > 0) conditions.append(",");
				conditions.append(callListFilters.getCallDirections().get(i));
			}
			conditions.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return addFirstAND;
	}

	/**
	 * Cities only count together with countries. With both lists, the row's country code and area
	 * code, each cast to varchar and concatenated, must equal COUNTRYCODE + CITYCODE of a city row
	 * for the listed cities; for country 49 and area 30 the left side is "4930". With countries
	 * alone, COUNTRYCODE must be in the list.
	 */
	private static boolean clauseCountryAndCity(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getCountries())) {
			if (!CollectionUtils.isEmpty(callListFilters.getCities())) {
				conditions.append(addFirstAND ? " AND " : "");
				
				conditions.append("CAST(").append(alias.getValue()).append("COUNTRYCODE AS varchar) + CAST(").append(alias.getValue()).append("AREACODE AS varchar) IN (SELECT COUNTRYCODE + CITYCODE FROM city WHERE CITYCODE IN (");
				for (int i=0; i<callListFilters.getCities().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getCities().get(i));
				}
				conditions.append(") AND ").append(alias.getValue()).append("COUNTRYCODE IN (");
				for (int i=0; i<callListFilters.getCountries().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getCountries().get(i));
				}
				conditions.append(")) ");
				addFirstAND = Boolean.TRUE;
			} else {
				conditions.append(addFirstAND ? " AND " : "");
				
				conditions.append("(").append(alias.getValue()).append("COUNTRYCODE IN (");
				for (int i=0; i<callListFilters.getCountries().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getCountries().get(i));
				}
				conditions.append(")) ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}

	/**
	 * Status 0 is ANDed with the other choices, while 1 to 4 are each written with a trailing " OR
	 * " that is trimmed afterwards. [0, 2] gives roughly " ( (ANSWERCODE in (20,30)) AND
	 * (LEGORDER=1 AND LEGCOUNT>1) )", with the alias text before the first column of each term.
	 */
	private static boolean clauseTransferStatus(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		// CALL TRANSFER FILTER:  0#TRANSFERRED; 1#NOT TRANSFERRED; 2#FIRST LEG; 3#MIDDLE LEG; 4#LAST LEG
		if (!CollectionUtils.isEmpty(callListFilters.getTransferStatus())) {
			conditions.append(addFirstAND ? " AND " : "").append(" ( ");		
				if (callListFilters.getTransferStatus().contains(0)) {
					conditions.append("(").append(alias.getValue()).append("ANSWERCODE in (20,30))");
					if (callListFilters.getTransferStatus().size() > 1) {
						conditions.append(" AND ");
					}					
				}
				if (callListFilters.getTransferStatus().contains(1))
					conditions.append("(").append(alias.getValue()).append("LEGCOUNT=1) OR ");
				if (callListFilters.getTransferStatus().contains(2))
					conditions.append("(").append(alias.getValue()).append("LEGORDER=1 AND LEGCOUNT>1) OR ");
				if (callListFilters.getTransferStatus().contains(3))
					conditions.append("(").append(alias.getValue()).append("LEGORDER>1 AND LEGORDER!=LEGCOUNT) OR ");
				if (callListFilters.getTransferStatus().contains(4))	
					conditions.append("(").append(alias.getValue()).append("LEGORDER>1 AND LEGORDER=LEGCOUNT) OR ");
				// The trim removes only the letters "OR" and leaves the space. It tests the whole
				// builder, which at this point ends with this clause's text.
				if (conditions.toString().endsWith("OR ")) {
					conditions.delete(conditions.length()-3, conditions.length()-1);
				}
				
				// Reached when 0 was given with other values none of which is 1 to 4; the trailing
				// AND is removed the same way.
				if (conditions.toString().endsWith(" AND ")) {
					conditions.delete(conditions.length()-4, conditions.length()-1);
				}
			conditions.append(" )");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * A null list, or one containing "0", adds nothing. "1" keeps rows with no video codec (NULL,
	 * '0' or '') and takes precedence over "2", which keeps rows with a video codec. Any other
	 * list becomes a quoted VIDEOCODEC IN list, so ["x"] gives " ( VIDEOCODEC IN ('x'))". Each
	 * branch returns true directly.
	 */
	private static boolean clauseCommunicationType(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (Objects.nonNull(callListFilters.getCommunicationType()) && !callListFilters.getCommunicationType().contains("0")) {
			
			if(callListFilters.getCommunicationType().contains("1")) {
				// IF "AUDIO" WAS SELECTED
					conditions.append(addFirstAND ? " AND " : "");
					conditions.append(" ( ").append(alias.getValue()).append("VIDEOCODEC is null OR ").append(alias.getValue()).append("VIDEOCODEC='0' OR ").append(alias.getValue()).append("VIDEOCODEC='' ) ");
					return true;

			}else if (callListFilters.getCommunicationType().contains("2")) {
				// IF "VIDEO" WAS SELECTED
					conditions.append(addFirstAND ? " AND " : "");
					conditions.append(" ( ").append(alias.getValue()).append("VIDEOCODEC != '0' AND ").append(alias.getValue()).append("VIDEOCODEC !='' ) ");
					return true;

			}else {
				// IF MULTIPLE CODEC WAS SELECTED
					conditions.append(addFirstAND ? " AND " : "");
					conditions.append(" ( ").append(alias.getValue()).append("VIDEOCODEC IN (");
					for (int i=0; i<callListFilters.getCommunicationType().size(); i++) {
						conditions.append("'").append(StringUtils.replace(callListFilters.getCommunicationType().get(i), "'", "''")).append("',");
					}
					conditions.deleteCharAt(conditions.length()-1).append("))");
					return true;

			}
			
		}

		return addFirstAND;
	}

	/**
	 * Null, or a value below 0, adds nothing. Any other value is an equality test, so 3 gives
	 * "(CAUSESOURCE = 3) ".
	 */
	private static boolean clauseCauseCodeSource(CallListReportRequest callListFilters, TableAliasEnums alias,
			StringBuilder conditions, boolean addFirstAND) {
		if(Objects.nonNull(callListFilters.getCauseCodeSource()) && callListFilters.getCauseCodeSource() > -1 ) {
			// source 0 also matches rows without a cause source
			if(callListFilters.getCauseCodeSource() == 0) {
				conditions.append(addFirstAND ? " AND " : "");
				conditions.append("((").append(alias.getValue()).append("CAUSESOURCE = 0 ").append(") or ( ").append(alias.getValue()).append("CAUSESOURCE is null ) )");
				addFirstAND = Boolean.TRUE;
			}else {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(").append(alias.getValue()).append("CAUSESOURCE = ").append(callListFilters.getCauseCodeSource()) .append(") ");	
			addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND ;
	}

	/**
	 * Checks only that both the city and country lists are non-null. The column is written as the
	 * !#SITEID#! token because the same text serves both internal tables; createWhereClause turns
	 * it into ENDSITEID or STARTERSITEID. Cities [30] with countries [49] give "(!#SITEID#! in
	 * (select SITEID from Sites where SITEAREACODE in (30) and  SITECOUNTRYCODE in (49)))".
	 */
	private static boolean clauseCityAndSiteFilter(CallListReportRequest callListFilters, TableAliasEnums alias,
			StringBuilder conditions, boolean addFirstAND) {
		if(Objects.nonNull(callListFilters.getCities()) &&  Objects.nonNull(callListFilters.getCountries())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			String siteAreCodes = StringUtils.join(callListFilters.getCities(), ",");
			String siteCountryCodes = StringUtils.join(callListFilters.getCountries(), ",");	
			conditions.append(alias.getValue()).append("!#SITEID#! in (select SITEID from Sites where SITEAREACODE in (").append(siteAreCodes).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(siteCountryCodes).append(")");
			addFirstAND = Boolean.TRUE;
			conditions.append("))");	
		}			
		return addFirstAND ;
	}

	/**
	 * Caller version for the internal report; it names STARTERSITEID directly instead of the token
	 * and reads citiesCaller and countriesCaller.
	 */
	private static boolean clauseCityAndSiteCallerFilter(CallListReportRequest callListFilters,
			TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (Objects.nonNull(callListFilters.getCitiesCaller())
				&& Objects.nonNull(callListFilters.getCountriesCaller())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			String siteAreCodes = StringUtils.join(callListFilters.getCitiesCaller(), ",");
			String siteCountryCodes = StringUtils.join(callListFilters.getCountriesCaller(), ",");
			conditions.append(alias.getValue()).append("STARTERSITEID in (select SITEID from Sites where SITEAREACODE in (").append(siteAreCodes).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(siteCountryCodes).append(")");
			conditions.append("))");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Callee version, on ENDSITEID, using citiesCallee and countriesCallee.
	 */
	private static boolean clauseCityAndSiteCalleeFilter(CallListReportRequest callListFilters,
			TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (Objects.nonNull(callListFilters.getCitiesCallee())
				&& Objects.nonNull(callListFilters.getCountriesCallee())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			String siteAreCodes = StringUtils.join(callListFilters.getCitiesCallee(), ",");
			String siteCountryCodes = StringUtils.join(callListFilters.getCountriesCallee(), ",");
			conditions.append(alias.getValue()).append("ENDSITEID in (select SITEID from Sites where SITEAREACODE in (").append(siteAreCodes)
					.append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(siteCountryCodes).append(")");
			conditions.append("))");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Each extension becomes a LIKE pattern on EXT after wildcard conversion, and the patterns are
	 * OR-joined: ["12*", "3?"] gives "((EXT LIKE '12%') OR (EXT LIKE '3_')) " after the alias
	 * text.
	 */
	protected static boolean clauseExtension(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensions())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensions().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("EXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensions().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Same pattern on STARTEREXT, for the internal starter table.
	 */
	private static boolean clauseExtensionInternalStarter(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensions())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensions().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("STARTEREXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensions().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Same pattern on ENDEXT, for the internal end table.
	 */
	private static boolean clauseExtensionInternalEnd(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensions())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensions().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("ENDEXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensions().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Internal report caller extensions, from extensionsCaller, matched on STARTEREXT.
	 */
	private static boolean clauseExtensionInternalCaller(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensionsCaller())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensionsCaller().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("STARTEREXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensionsCaller().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Internal report callee extensions, from extensionsCallee, matched on ENDEXT.
	 */
	private static boolean clauseExtensionInternalCallee(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensionsCallee())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensionsCallee().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("ENDEXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensionsCallee().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * -1 writes HUNTGROUPID > 0 and 0 writes HUNTGROUPID = 0, both inside an opened parenthesis.
	 * Positive ids add an IN list built from the full hunts list. The parenthesis is closed only
	 * if -1 or 0 opened it: [-1] gives "  ( HUNTGROUPID > 0  ) " and [7] alone gives "HUNTGROUPID
	 * IN (7) " after the alias text.
	 */
	public static boolean clauseHunt(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getHunts())) {
			boolean existsExceptHunts = false;

			// -1 selects any hunt group, 0 selects calls without a hunt group
			if(callListFilters.getHunts().contains(-1)) {
				conditions.append(addFirstAND ? " AND " : "");
				conditions.append("  ( HUNTGROUPID > 0 ");
				existsExceptHunts=true;
				addFirstAND = Boolean.TRUE;
			}
			if(callListFilters.getHunts().contains(0)) {
				// When -1 was already written, 0 joins it with OR inside the same parenthesis;
				// otherwise 0 opens the parenthesis itself.
				conditions.append(existsExceptHunts ? " OR " : (addFirstAND ? " AND " : "") + "  ( ");
				conditions.append("HUNTGROUPID = 0 ");
				existsExceptHunts=true;
				addFirstAND = Boolean.TRUE;
			}
			List<Integer> rawHunts = callListFilters.getHunts().stream().filter(p -> p > 0).toList();
			if(rawHunts.size() > 0) {
				if(existsExceptHunts) {
					conditions.append(" OR ");
				}
				else {
					conditions.append(addFirstAND ? " AND " : "");
				}
				conditions.append(alias.getValue()).append("HUNTGROUPID IN (");
				for (int i=0; i<callListFilters.getHunts().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getHunts().get(i));
				}
				conditions.append(") ");
			}
			if(existsExceptHunts) { conditions.append(" ) ");}

			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Entries whose telephone number does not fully match the pattern are dropped before anything
	 * is written; if none remain, no condition is added. Each kept entry becomes one parenthesised
	 * group, and the groups are OR-joined.
	 */
	protected static boolean clausePhoneNumber(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		List<PhoneNumber> phoneNumbers = new ArrayList<>();
		if (!CollectionUtils.isEmpty(callListFilters.getPhoneNumbers())) {
			phoneNumbers = callListFilters.getPhoneNumbers().stream()
					.filter(
							(number) -> number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
					).collect(Collectors.toList());
		}
		if (!CollectionUtils.isEmpty(phoneNumbers)) {
				

			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			for (int i=0; i<phoneNumbers.size(); i++) {
				boolean addAnd = false;
				if (i > 0) conditions.append(" OR ");	
						conditions.append("(");

						// A number starting with 0 is matched only as a suffix of DIALEDTELNO, and
						// the country and area codes are ignored: "0301*" gives "(DIALEDTELNO LIKE
						// '%0301%')" after the alias text.
						if(phoneNumbers.get(i).getTelNo() != null && phoneNumbers.get(i).getTelNo().startsWith("0")) {
							conditions.append("(").append(alias.getValue()).append("DIALEDTELNO LIKE '%").append(replaceParams(phoneNumbers.get(i).getTelNo())).append("')");
						}					
						else {					

							// Otherwise country code, area code and number are ANDed. A part that
							// is null or exactly "*" is left out. A part without wildcards is
							// compared for equality; one with * or ? becomes a LIKE, with the
							// country and area code columns cast to NVARCHAR.
							if (phoneNumbers.get(i).getCountryCode()!= null && !phoneNumbers.get(i).getCountryCode().equals("*")) {
								if (!phoneNumbers.get(i).getCountryCode().contains("*") && !phoneNumbers.get(i).getCountryCode().contains("?")) {
									conditions.append("(").append(alias.getValue()).append("COUNTRYCODE = '").append(StringUtils.replace(phoneNumbers.get(i).getCountryCode(), "'", "''")).append("')");
								} 
								else {
									conditions.append("(CAST(").append(alias.getValue()).append("COUNTRYCODE AS NVARCHAR) LIKE '").append(replaceParams(phoneNumbers.get(i).getCountryCode())).append("')");
								}
								addAnd = Boolean.TRUE;
							}
							if (phoneNumbers.get(i).getAreaCode()!= null && !phoneNumbers.get(i).getAreaCode().equals("*")) {
								conditions.append(addAnd ? " AND " : "");
								if (!phoneNumbers.get(i).getAreaCode().contains("*") && !phoneNumbers.get(i).getAreaCode().contains("?")) {
									conditions.append("(").append(alias.getValue()).append("AREACODE = '").append(StringUtils.replace(phoneNumbers.get(i).getAreaCode(), "'", "''")).append("')");
								} 
								else {
									conditions.append("(CAST(").append(alias.getValue()).append("AREACODE AS NVARCHAR) LIKE '").append(replaceParams(phoneNumbers.get(i).getAreaCode())).append("')");
								}
								addAnd = Boolean.TRUE;
							}
							if (phoneNumbers.get(i).getTelNo()!= null && !phoneNumbers.get(i).getTelNo().equals("*")) {
								conditions.append(addAnd ? " AND " : "");
								if (!phoneNumbers.get(i).getTelNo().contains("*") && !phoneNumbers.get(i).getTelNo().contains("?")) {
									// a number that cannot be parsed matches an empty TELNO
									try {
										// The number goes through Long.parseLong and back through
										// toString, so only its numeric value reaches the SQL
										// text, compared with the trimmed TELNO.
										Long telNumber = Long.parseLong(phoneNumbers.get(i).getTelNo());
										conditions.append("(LTRIM(RTRIM(").append(alias.getValue()).append("TELNO)) ").append(" = '").append(telNumber.toString()).append("') ");
									}catch (NumberFormatException e) {
										LoggerSupport.getLogger("FilterSelector").trace(e.getMessage());
										conditions.append("(LTRIM(RTRIM(").append(alias.getValue()).append("TELNO)) ").append(" = '").append("')");
									}
								} 
								else {
									conditions.append("(").append(alias.getValue()).append("TELNO LIKE '").append(replaceParams(phoneNumbers.get(i).getTelNo())).append("')");
								}
							}
						}
						conditions.append(")");	
			}
			conditions.append(")");				
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

    /**
     * For the internal starter table the number is matched against ENDEXT, the extension of the
     * called side. An entry of "*" becomes (1 = 1), which keeps every row: ["20*", "*"] gives
     * "((RTRIM(ENDEXT) LIKE '20%')  OR (1 = 1) )".
     */
    private static boolean clausePhoneNumberInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        Boolean phoneAdd;
        if (!(CollectionUtils.isEmpty(request.getPhoneNumbers()))) {
            condition.append(addFirstAND ? " AND " : "");
            // phoneAdd is true here, because the list was already checked to be non-empty.
            phoneAdd = request.getPhoneNumbers().size() > 0;
            condition.append(phoneAdd ? "(" : "");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                if (!request.getPhoneNumbers().get(i).getTelNo().equals("*")) {
                    condition.append("(RTRIM(").append(tableAlias.getValue()).append("ENDEXT) LIKE '").append(replaceParams(request.getPhoneNumbers().get(i).getTelNo())).append("') ");
                } else {
                    condition.append("(1 = 1) ");
                }
            }
            condition.append(phoneAdd ? ")" : "");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Mirror for the internal end table, matching STARTEREXT; each non-"*" term gets an extra pair
     * of parentheses.
     */
    private static boolean clausePhoneNumberInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        Boolean phoneAdd;
        if (!(CollectionUtils.isEmpty(request.getPhoneNumbers()))) {
            condition.append(addFirstAND ? " AND " : "");
            phoneAdd = request.getPhoneNumbers().size() > 0;
            condition.append(phoneAdd ? "(" : "");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                if (!request.getPhoneNumbers().get(i).getTelNo().equals("*")) {
                    condition.append("(");
                    condition.append("(RTRIM(").append(tableAlias.getValue()).append("STARTEREXT) LIKE '").append(replaceParams(request.getPhoneNumbers().get(i).getTelNo())).append("') ");
                    condition.append(")");
                } else {
                    condition.append("(1 = 1) ");
                }
            }
            condition.append(phoneAdd ? ")" : "");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches GROUPID against two unioned id lists. The first holds the group ids of telnumbers
     * rows (type 6 only with USERID 1, any other type always) whose own description, company
     * description or labels match a pattern. The second holds the user ids of type 3 rows that
     * match the same way. Patterns are case- and accent-insensitive LIKEs after wildcard
     * conversion.
     */
    protected static boolean clausePhoneDescription(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhoneDescriptions()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("GROUPID IN (SELECT GROUPID FROM telnumbers tn ");
            condition.append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ");
            condition.append("WHERE ((tn.TYPE = 6 AND tn.USERID = 1) OR tn.TYPE! = 6) AND (");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append("((tn.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ")
                        .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tnco.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tn.LABELS LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
            }
            condition.append(" ) UNION ALL SELECT USERID FROM Telnumbers tn ")
                    .append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ")
                    .append(" WHERE (tn.TYPE = 3) AND ( ");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append("((tn.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ")
                        .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tnco.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tn.LABELS LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI )) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * For the internal starter table the description filters the called side: ENDUSERID must
     * belong to a user whose FIRSTNAME matches one of the OR-joined patterns.
     */
    private static boolean clausePhoneDescriptionInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhoneDescriptions()))) {
            condition.append(addFirstAND ? " AND (" : "(");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append(tableAlias.getValue()).append("ENDUSERID IN (SELECT USERID ")
                        .append("FROM Users WHERE FIRSTNAME LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * End-table mirror, filtering STARTERUSERID by FIRSTNAME.
     */
    private static boolean clausePhoneDescriptionInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhoneDescriptions()))) {
            condition.append(addFirstAND ? " AND (" : "(");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append(tableAlias.getValue()).append("STARTERUSERID IN (SELECT USERID ")
                        .append("FROM Users WHERE FIRSTNAME LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * TELNOPREFIX LIKE patterns, OR-joined, so ["49*"] gives "(TELNOPREFIX LIKE '49%') ".
     */
    protected static boolean clausePhonePrefix(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhonePrefixes()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getPhonePrefixes().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append(tableAlias.getValue()).append("TELNOPREFIX LIKE '").append(replaceParams(request.getPhonePrefixes().get(i))).append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Restricts USERID to the viewer's own id when a viewer id is set.
     */
    private static boolean clauseUser(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getViewerUserId())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("USERID IN (")
                    .append(request.getViewerUserId()).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Viewer restriction on STARTERUSERID.
     */
    private static boolean clauseUserInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getViewerUserId())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (")
                    .append(request.getViewerUserId()).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Viewer restriction on ENDUSERID.
     */
    private static boolean clauseUserInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getViewerUserId())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (")
                    .append(request.getViewerUserId()).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * ENDUSERID IN the selected users for the waiting-for-callback end side. It checks only for
     * null, and waitingForCallbackInte calls it only with a non-empty list.
     */
    private static boolean clauseUserInternalEndW4cb(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++){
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
     * STARTERUSERID counterpart, called from waitingForCallbackInts under the same non-empty
     * check.
     */
    private static boolean clauseUserInternalStartW4cb(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++){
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
     * USERID IN the selected user ids, unquoted: [4, 9] gives "USERID IN (4,9) " after the alias
     * text.
     */
    protected static boolean clauseUsers(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getUsers()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("USERID IN (");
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
     * Waiting-for-callback rows are matched on UnitID instead of USERID, so [4, 9] gives " (UnitID
     * IN (4,9))".
     */
    protected static boolean clauseUnitIdPerson(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getUsers()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getUsers().get(i));
            }
            condition.append("))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * UnitID matches either a selected department id or a user whose default department is
     * selected. [2] gives " (UnitID IN (2 ) or UnitID in ( select USERID from Users where
     * DEFAULTDEPARTMENTID in ( 2 ))) ", with alias text only before the first UnitID.
     */
    protected static boolean clauseUnitIdDepartment(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getDepartments()))) {
            StringBuilder departmentList = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getDepartments().get(i));
            }
            condition.append(departmentList)
                    .append(" ) or UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in ( ")
                    .append(departmentList)
                    .append(" ))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Non-contact variant on the u user alias: keeps users whose default department is selected.
     * It returns text starting with " AND ", or an empty string when no departments are given.
     */
    protected static String clauseUnitIdDepartmentForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getDepartments()))) {
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 WHERE DEFAULTDEPARTMENTID IN ( ");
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
     * Same as the department variant, but on the users' DEFAULTSITEID.
     */
    protected static String clauseUnitIdSiteForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getSites()))) {
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 WHERE DEFAULTSITEID IN ( ");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getSites().get(i));
            }
            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }

    /**
     * Companies are resolved through the Sites row referenced by the outer user's DEFAULTSITEID.
     */
    protected static String clauseUnitIdCompanyForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getCompanies()))) {
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 JOIN Sites s ON s.SITEID = u.DEFAULTSITEID WHERE s.COMPANYID IN ( ");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getCompanies().get(i));
            }
            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }

    /**
     * Direct list of user ids on u.USERID.
     */
    protected static String clauseUnitIdUserForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getUsers()))) {
            departmentList.append(" AND u.USERID IN ( ");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getUsers().get(i));
            }
            departmentList.append(" ) ");
        }
        return departmentList.toString();
    }

    /**
     * Keeps users who have a Userextension row, joined on the outer user, whose EXTENSION matches
     * one of the OR-joined LIKE patterns.
     */
    protected static String clauseUnitIdExtensionForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getExtensions()))) {
            departmentList.append(" AND    u.USERID IN (SELECT u2.USERID FROM Users u2 JOIN Userextension ue ON ue.USERID = u.USERID WHERE  ");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                if (i > 0) {
                    departmentList.append(" OR ");
                }
                departmentList.append("ue.EXTENSION  LIKE '");
                departmentList.append(replaceParams(request.getExtensions().get(i)))
                        .append("'");
            }
            departmentList.append(" ) ");
        }
        return departmentList.toString();
    }

    /**
     * Site version of clauseUnitIdDepartment: UnitID is a selected site id, or a user whose
     * DEFAULTSITEID is selected.
     */
    protected static boolean clauseUnitIdSite(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getSites()))) {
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
                    .append(sitesList)
                    .append(" ))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Companies are matched at every unit level: UnitType 4 against the company ids themselves, 3
     * against their site ids, 2 against their department ids and 1 against users whose default
     * department belongs to them. Only the first UnitID carries the alias text.
     */
    protected static boolean clauseUnitIdCompany(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getCompanies()))) {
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
                    .append(" )) or (UnitType = 3 AND  UnitID in ( select SITEID from Sites where COMPANYID in ( ")
                    .append(companyList).append(" )))")
                    .append(" or (UnitType = 2 AND UnitID in ( select DEPARTMENTID from Department where COMPANYID in ( ")
                    .append(companyList).append(" ))) ")
                    .append(" or (UnitType = 1 AND UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in ( select DEPARTMENTID from Department where COMPANYID in ( ")
                    .append(companyList)
                    .append(" ))))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * MYSELF keeps the viewer's own UnitID; DEPEND_ME keeps the users listed under the viewer as
     * BOSSID in usersforboss, without the viewer. Other subscriber values, or a missing viewer id,
     * add nothing.
     */
    protected static boolean clauseUnitIdSubscribers(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
            if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append(tableAlias.getValue()).append("UnitID IN (").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append(tableAlias.getValue()).append("UnitID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Apply user filter when user (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     */
    private static boolean clauseUsersInternalStarter(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Writes STARTERUSERID IN the selected user ids, so [4] gives "STARTERUSERID IN (4) ".
        if (!CollectionUtils.isEmpty(myRequest.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsers().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply user filter when user (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if users not empty.
     */
    private static boolean clauseUsersInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
    	// Writes ENDUSERID IN the selected user ids.
    	if (!CollectionUtils.isEmpty(myRequest.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsers().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply department filter
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if departments not empty.
     */
    protected static boolean clauseDepartments(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // DEPARTMENTID IN the selected departments; used for the external tables.
        if (!CollectionUtils.isEmpty(myRequest.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("DEPARTMENTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartments().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply department filter when department (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments not empty.
     */
    private static boolean clauseDepartmentsInternalStarter(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // STARTERDEPTID IN the selected departments.
        if (!CollectionUtils.isEmpty(myRequest.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERDEPTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartments().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply department filter when department (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments not empty.
     */
    private static boolean clauseDepartmentsInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
    	// ENDDEPTID IN the selected departments.
    	if (!CollectionUtils.isEmpty(myRequest.getDepartments())) {
    		condition.append(addFirstAND ? " AND " : "");
    		condition.append(tableRef.getValue()).append("ENDDEPTID").append(" IN (");
    		for (int i = 0; i != myRequest.getDepartments().size(); i++) {
    			if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartments().get(i));
            }
    		condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
    	return addFirstAND;
    }

    /**
     * Apply site filter when site (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites not empty.
     */
    private static boolean clauseSites(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // STARTERSITEID IN the selected sites. externalLeg and the incoming and outgoing
        // waiting-for-callback builders call it as well, so the external tables are filtered on
        // STARTERSITEID too.
        if (!CollectionUtils.isEmpty(myRequest.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSites().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply site filter when site (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites not empty.
     */
    private static boolean clauseSitesInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
    	// ENDSITEID IN the selected sites.
    	if (!CollectionUtils.isEmpty(myRequest.getSites())) {
    		condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSites().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies not empty.
     */
    protected static boolean clauseCompanies(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {

        // COMPANYID IN the selected companies; used for the external tables.
        if (!CollectionUtils.isEmpty(myRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("COMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

    /**
     * Apply company filter for starter
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies not empty.
     */
    private static boolean clauseCompaniesInternalStarter(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // STARTERCOMPANYID IN the selected companies.
        if (!CollectionUtils.isEmpty(myRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter for caller
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies starter not empty.
     */
    private static boolean clauseCompaniesInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads the companiesStarter list rather than companies, so the internal report's caller
        // choice is separate from the general company filter.
        if (!CollectionUtils.isEmpty(myRequest.getCompaniesStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompaniesStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompaniesStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply sites filter for Caller
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites starter not empty.
     */
    private static boolean clauseSitesInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads sitesStarter for the caller side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getSitesStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSitesStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSitesStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply department filter for Caller (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments starter not empty.
     */
    private static boolean clauseDepartmentsInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads departmentsStarter for the caller side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getDepartmentsStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERDEPTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartmentsStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartmentsStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply users filter for Caller (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Users starter not empty.
     */
    private static boolean clauseUsersInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads usersStarter for the caller side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getUsersStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsersStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsersStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter for callee
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies end not empty.
     */
    private static boolean clauseCompaniesInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads companiesEnd for the callee side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getCompaniesEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDCOMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompaniesEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompaniesEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply sites filter for callee
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites end not empty.
     */
    private static boolean clauseSitesInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads sitesEnd for the callee side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getSitesEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSitesEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSitesEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply department filter for callee
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments end not empty.
     */
    private static boolean clauseDepartmentsInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads departmentsEnd for the callee side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getDepartmentsEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDDEPTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartmentsEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartmentsEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply users filter for callee (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Users end not empty.
     */
    private static boolean clauseUsersInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // Reads usersEnd for the callee side of the internal report.
        if (!CollectionUtils.isEmpty(myRequest.getUsersEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsersEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsersEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply phone description filter for customer based reports
     * @param myRequest Request filter on CallListReportRequest
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if phone descriptions not empty.
     */
    private static boolean clausePhoneDescriptionForCustomerBased(CallListReportRequest myRequest, StringBuilder condition, boolean addFirstAND) {
        // The text starts with the unaliased grid column: ["Sales*"] gives "grid in (select
        // GROUPID from Telnumbers tn where (tn.DESCRIPTION LIKE 'Sales%' COLLATE
        // SQL_Latin1_General_CP1_CI_AI))".
        if (!CollectionUtils.isEmpty(myRequest.getPhoneDescriptions())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("grid").append(" in (select GROUPID from Telnumbers tn where ");
            for (int i = 0; i != myRequest.getPhoneDescriptions().size(); i++) {
                if(i>0){
                    condition.append(" OR ");
                }
                condition.append("(tn.DESCRIPTION").append(" LIKE ")
                        .append("'").append(replaceParams(myRequest.getPhoneDescriptions().get(i))).append("' ")
                        .append("COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply phone number filter for customer based reports
     * @param myRequest Request filter on CallListReportRequest
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if phone numbers not empty.
     */
    private static boolean clausePhoneNumberForCustomerBased(CallListReportRequest myRequest, StringBuilder condition, boolean addFirstAND) {
        // Each full number is converted for wildcards and stripped of parentheses, then used
        // twice: as a LIKE on grid in #customerBased2, and as a LIKE on the concatenation of
        // COUNTRYCODE, AREACODE and TELNO in Telnumbers, limited to rows that have a GROUPID.
        // "(030) 12*" becomes '030 12%'.
        if (!CollectionUtils.isEmpty(myRequest.getPhoneNumbers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("grid").append(" in (select grid from #customerBased2 where grid like ");
            for (int i = 0; i != myRequest.getPhoneNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR grid like ");
                }
                condition.append("'").append(replaceParams(myRequest.getPhoneNumbers().get(i).getFullNumber()).replace("(", "").replace(")", "")).append("' ");
            }
            condition.append(" UNION select GROUPID from Telnumbers where ");
            condition.append("CONCAT(COUNTRYCODE,AREACODE,TELNO)").append(" like ");

            for (int i = 0; i != myRequest.getPhoneNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ").append("CONCAT(COUNTRYCODE,AREACODE,TELNO)").append(" like ");
                }
                condition.append("'").append(replaceParams(myRequest.getPhoneNumbers().get(i).getFullNumber()).replace("(", "").replace(")", "")).append("' ");
            }
            condition.append(" and GROUPID is not null)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter on End
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies not empty.
     */
    private static boolean clauseCompaniesInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        // ENDCOMPANYID IN the selected companies.
        if (!CollectionUtils.isEmpty(myRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDCOMPANYID").append(" " + " IN (");
            for (int i = 0; i != myRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply company name source and Apply company code source
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     * @param column Column
     *
     * @return Append condition to the current condition only if company sources not empty.
     */
    protected static boolean clauseCompanySrc(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                              boolean addFirstAND, String column) {

        // Selects COMPANY ids by name or code. Plain entries form the LIKE group, OR-joined;
        // entries starting with "!" form the NOT LIKE group, AND-joined; when both exist, the
        // groups are ANDed. Entries do not pass through replaceParams, so * and ? stay literal and
        // only the SQL wildcards % and _ work.
        if (!CollectionUtils.isEmpty(myRequest.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append(column)
                    .append(" IN ( SELECT COMPANYID FROM COMPANY WHERE  ( ");
            // Both groups start as "(", so a length above 1 means the group received a term.
            StringBuilder condition_1 = new StringBuilder("(");
            StringBuilder condition_2 = new StringBuilder("(");

            for (String companySrc : myRequest.getCompanySrc()) {
                if (companySrc.startsWith("!")) {
                    // Negation
                    appendSrcNotLikeCondition(condition_2, companySrc, "COMPANYNAME", "COMPANYCODE", true);
                } else {
                    appendSrcLikeCondition(condition_1, companySrc, "COMPANYNAME", "COMPANYCODE", true);
                }
            }

            if (condition_1.length() > 1 && condition_2.length() > 1) {
                condition_1.append(")");
                condition_2.append(")");
                condition
                        .append(condition_1)
                        .append(" AND ")
                        .append(condition_2);
            } else if (condition_1.length() > 1) {
                condition_1.append(")");
                condition.append(condition_1);

            } else if (condition_2.length() > 1) {
                condition_2.append(")");
                condition.append(condition_2);
            }

            // Closes the WHERE parenthesis and the IN subquery.
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

    /**
     * Apply site name source and Apply site code source
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     * @param column column
     *
     * @return Append condition to the current condition only if site sources not empty.
     */
    protected static boolean clauseSiteSrc(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                           boolean addFirstAND, String column) {

        // Site version with isCompanySrc false: name patterns get a "%, " prefix, so they match
        // only the text that follows a comma and space in SITENAME, while SITECODE is matched as
        // given.
        if (!CollectionUtils.isEmpty(myRequest.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append(column)
                    .append(" IN ( SELECT SITEID FROM Sites WHERE  ( ");
            StringBuilder condition_1 = new StringBuilder("(");
            StringBuilder condition_2 = new StringBuilder("(");

            for (String companySrc : myRequest.getSiteSrc()) {
                if (companySrc.startsWith("!")) {
                    // Negation
                    appendSrcNotLikeCondition(condition_2, companySrc, "SITENAME", "SITECODE", false);
                } else {
                    appendSrcLikeCondition(condition_1, companySrc, "SITENAME", "SITECODE", false);
                }
            }

            if (condition_1.length() > 1 && condition_2.length() > 1) {
                condition_1.append(")");
                condition_2.append(")");
                condition
                        .append(condition_1)
                        .append(" AND ")
                        .append(condition_2);
            } else if (condition_1.length() > 1) {
                condition_1.append(")");
                condition.append(condition_1);

            } else if (condition_2.length() > 1) {
                condition_2.append(")");
                condition.append(condition_2);
            }

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

    /**
     * Apply department name source and Apply department code source
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     * @param column column
     *
     * @return Append condition to the current condition only if department sources not empty.
     */
    protected static boolean clauseDepartmentSrc(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                 boolean addFirstAND, String column) {

        // Department version with isCompanySrc false, on DEPARTMENTNAME and DEPARTMENTCODE.
        if (!CollectionUtils.isEmpty(myRequest.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append(column)
                    .append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE  ( ");
            StringBuilder condition_1 = new StringBuilder("(");
            StringBuilder condition_2 = new StringBuilder("(");

            for (String companySrc : myRequest.getDepartmentSrc()) {
                if (companySrc.startsWith("!")) {
                    // Negation
                    appendSrcNotLikeCondition(condition_2, companySrc, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    appendSrcLikeCondition(condition_1, companySrc, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }

            if (condition_1.length() > 1 && condition_2.length() > 1) {
                condition_1.append(")");
                condition_2.append(")");
                condition
                        .append(condition_1)
                        .append(" AND ")
                        .append(condition_2);
            } else if (condition_1.length() > 1) {
                condition_1.append(")");
                condition.append(condition_1);

            } else if (condition_2.length() > 1) {
                condition_2.append(")");
                condition.append(condition_2);
            }

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

	/**
	 * User version, written inline on FIRSTNAME only. Entries starting with "!" lose that
	 * character and become NOT LIKE terms, and quotes are doubled. ["A%", "!B%"] gives roughly
	 * "(FIRSTNAME LIKE 'A%' ...) AND ( (FIRSTNAME NOT LIKE 'B%' ...) )" inside the USERS subquery.
	 */
	protected static boolean clauseUserSrc(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
									String columnName) {
		if (!CollectionUtils.isEmpty(request.getUserSrc())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT USERID FROM USERS WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");


			for (String src : request.getUserSrc()) {
				if (src.startsWith("!")) {
					if(notLikeCondition.length()>1){
						notLikeCondition.append(" AND ");
					}
					src = src.substring(1);
					notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
					if (src.strip().equals("_%") || src.strip().equals("%_")){
						notLikeCondition.append(" OR USERID = 0 ");// keeps the user with id 0 when every named user is excluded
					}
					notLikeCondition.append(") ");

				} else {
					if(likeCondition.length()>1){
						likeCondition.append(" OR ");
					}
					likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Internal report caller companies, read from companySrcStarter and built with the shared LIKE
	 * and NOT LIKE helpers; the caller passes STARTERCOMPANYID as the column.
	 */
	protected static boolean clauseCompanySrcStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
											  String columnName) {
		if (!CollectionUtils.isEmpty(request.getCompanySrcStarter())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT COMPANYID FROM COMPANY WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getCompanySrcStarter()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				} else {
					appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;

		}
		return addFirstAND;
	}

	/**
	 * Caller sites, from siteSrcStarter, with the "%, " name prefix.
	 */
	protected static boolean clauseSiteSrcStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
											String columnName) {
		if (!CollectionUtils.isEmpty(request.getSiteSrcStarter())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT SITEID FROM Sites WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getSiteSrcStarter()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
				} else {
					appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Caller departments, from departmentSrcStarter.
	 */
	protected static boolean clauseDepartmentSrcStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
												 String columnName) {
		if (!CollectionUtils.isEmpty(request.getDepartmentSrcStarter())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getDepartmentSrcStarter()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				} else {
					appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Caller users, from userSrcStarter, with the same inline FIRSTNAME logic as clauseUserSrc.
	 */
	protected static boolean clauseUserSrcStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
										   String columnName) {
		if (!CollectionUtils.isEmpty(request.getUserSrcStarter())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT USERID FROM USERS WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");


			for (String src : request.getUserSrcStarter()) {
				if (src.startsWith("!")) {
					if(notLikeCondition.length()>1){
						notLikeCondition.append(" AND ");
					}
					src = src.substring(1);
					notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
					if (src.strip().equals("_%") || src.strip().equals("%_")){
						notLikeCondition.append(" OR USERID = 0 ");// keeps the user with id 0 when every named user is excluded
					}
					notLikeCondition.append(") ");

				} else {
					if(likeCondition.length()>1){
						likeCondition.append(" OR ");
					}
					likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Callee companies, from companySrcEnd.
	 */
	protected static boolean clauseCompanySrcEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
										  String columnName) {
		if (!CollectionUtils.isEmpty(request.getCompanySrcEnd())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT COMPANYID FROM COMPANY WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getCompanySrcEnd()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				} else {
					appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Callee sites, from siteSrcEnd.
	 */
	protected static boolean clauseSiteSrcEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
									   String columnName) {
		if (!CollectionUtils.isEmpty(request.getSiteSrcEnd())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT SITEID FROM Sites WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getSiteSrcEnd()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
				} else {
					appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Callee departments, from departmentSrcEnd.
	 */
	protected static boolean clauseDepartmentSrcEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
											 String columnName){
		if (!CollectionUtils.isEmpty(request.getDepartmentSrcEnd())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getDepartmentSrcEnd()) {
				if (src.startsWith("!")) {
					appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				} else {
					appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Callee users, from userSrcEnd, with the inline FIRSTNAME logic.
	 */
	protected static boolean clauseUserSrcEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND,
									   String columnName) {
		if (!CollectionUtils.isEmpty(request.getUserSrcEnd())) {
			condition.append(addFirstAND ? " AND " : "")
					.append(tableAlias.getValue()).append(columnName).append(" IN ( SELECT USERID FROM USERS WHERE  ( ");

			StringBuilder likeCondition = new StringBuilder("(");
			StringBuilder notLikeCondition = new StringBuilder("(");

			for (String src : request.getUserSrcEnd()) {
				if (src.startsWith("!")) {
					if(notLikeCondition.length()>1){
						notLikeCondition.append(" AND ");
					}
					src = src.substring(1);
					notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
					if (src.strip().equals("_%") || src.strip().equals("%_")){
						notLikeCondition.append(" OR USERID = 0 ");// keeps the user with id 0 when every named user is excluded
					}
					notLikeCondition.append(") ");

				} else {
					if(likeCondition.length()>1){
						likeCondition.append(" OR ");
					}
					likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
				}
			}

			if( likeCondition.length() > 1 && notLikeCondition.length() > 1 ) {
				likeCondition.append(")");
				notLikeCondition.append(")");
				condition.append(likeCondition).append(" AND ").append(notLikeCondition);
			}else if(likeCondition.length() > 1){
				likeCondition.append(")");
				condition.append(likeCondition);
			}else if(notLikeCondition.length() > 1){
				notLikeCondition.append(")");
				condition.append(notLikeCondition);
			}
			condition.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	/**
	 * Statuses are written into an unaliased CallStatus IN list, with -1 expanding to 2,4,5: [1,
	 * -1] gives "(CallStatus IN (1,2,4,5)) ".
	 */
	protected static boolean clauseContactStatus(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(request.getContactStatus())) {

			condition.append(addFirstAND ? " AND " : "")
					.append("(")
					.append("CallStatus IN (");

			for (int i = 0; i<request.getContactStatus().size() ; i++) {
				if(i>0){
					condition.append(",");
				}
				condition.append(request.getContactStatus().get(i) == -1 ? "2,4,5" : request.getContactStatus().get(i));
			}

			condition.append(")) ");
			addFirstAND = Boolean.TRUE;

		}
		return addFirstAND;
	}

	/**
	 * MYSELF keeps the viewer's rows. DEPEND_ME keeps the rows of users under the viewer in
	 * usersforboss and also the viewer's own rows, unlike clauseUnitIdSubscribers. Viewer 12 with
	 * DEPEND_ME gives "(USERID IN (SELECT DISTINCT USERID FROM usersforboss WHERE BOSSID = 12) OR
	 * USERID = 12) ", alias text omitted.
	 */
	protected static boolean clauseSubscribers(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
			if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
				condition.append(addFirstAND ? " AND " : "")
						.append("(").append(tableAlias.getValue()).append("USERID IN (")
						.append(request.getViewerUserId()).append(")) ");
				addFirstAND = Boolean.TRUE;
			} else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
				condition.append(addFirstAND ? " AND " : "").append("(")
						.append(tableAlias.getValue()).append("USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
						.append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR ").append(tableAlias.getValue()).append("USERID = ")
						.append(request.getViewerUserId()).append(") ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}

	/**
	 * STARTERUSERID version of clauseSubscribers, including the viewer under DEPEND_ME.
	 */
	private static boolean clauseSubscribersInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
			if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
				condition.append(addFirstAND ? " AND " : "")
						.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (")
						.append(request.getViewerUserId()).append(")) ");
				addFirstAND = Boolean.TRUE;
			} else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
				condition.append(addFirstAND ? " AND " : "").append("(")
						.append(tableAlias.getValue()).append("STARTERUSERID IN (SELECT DISTINCT USERID FROM usersforboss ")
						.append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR STARTERUSERID = ")
						.append(request.getViewerUserId()).append(") ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}

	/**
	 * ENDUSERID version of clauseSubscribers.
	 */
	private static boolean clauseSubscribersInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
		if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
			if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
				condition.append(addFirstAND ? " AND " : "")
						.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (")
						.append(request.getViewerUserId()).append(")) ");
				addFirstAND = Boolean.TRUE;
			} else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
				condition.append(addFirstAND ? " AND " : "").append("(")
						.append(tableAlias.getValue()).append("ENDUSERID IN (SELECT DISTINCT USERID FROM usersforboss ")
						.append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR ENDUSERID = ")
						.append(request.getViewerUserId()).append(") ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}

    /**
     * Adds a clause filtering by the start and end time of day.
     */
    private static boolean clauseStartAndEndTime(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        // Needs a start time, an end time and a time type other than 0 and -2; those two types are
        // handled by clauseTimeType. The quoted values are compared with the time part of
        // STARTDATETIME.
        if (Objects.nonNull(request.getTimeStart())
                && Objects.nonNull(request.getTimeEnd())
                && Objects.nonNull(request.getTimeType())
                && request.getTimeType() != 0
                && request.getTimeType() != -2
        ) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ")
                    .append("BETWEEN '").append(sqlLiteral(request.getTimeStart())).append("' AND '").append(sqlLiteral(request.getTimeEnd())).append("') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Returns the text of a value for use inside a quoted SQL string literal.
     */
    private static String sqlLiteral(Object value) {
        // String.valueOf turns null into "null", and each single quote is doubled, so a'b becomes
        // a''b. The surrounding quotes are added by the caller.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Ranges are OR-joined BETWEEN tests with both ends inclusive, so two ranges give
     * "(STARTDATETIME BETWEEN 'a' AND 'b' OR STARTDATETIME BETWEEN 'c' AND 'd') ".
     */
    protected static boolean clauseDateRanges(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(tableAlias.getValue()).append(columnName.trim()).append(" BETWEEN '").append(sqlLiteral(request.getDateRanges().get(i).getStartDate())).append("' AND '").append(sqlLiteral(request.getDateRanges().get(i).getEndDate())).append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Adds a clause filtering by the date range; the concurrent reports also
     * match calls that overlap the range.
     */
    protected static boolean clauseDateTime(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        // For the three concurrent report ids a row matches when its start or its end falls in the
        // range, or when it starts before and ends after it; a call from 09:00 to 11:00 matches a
        // range from 10:00 to 10:30. These tests use STARTDATETIME and ENDDATETIME and ignore
        // columnName. Other reports test only columnName with BETWEEN.
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            if (!StringUtils.isBlank(request.getReportId())
                    && (request.getReportId().equals("concurrent-report-all")
                    || request.getReportId().equals("concurrent-report-site")
                    || request.getReportId().equals("concurrent-report-company"))) {
                condition.append(" ((").append(tableAlias.getValue()).append("STARTDATETIME").append(" BETWEEN ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND '").append(sqlLiteral(request.getDateEnd())).append("'")
                        .append(") OR (")
                        .append(tableAlias.getValue()).append("ENDDATETIME").append(" BETWEEN ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND '").append(sqlLiteral(request.getDateEnd())).append("'")
                        .append(")").append(
                                "OR"
                        ).append(" (").append(tableAlias.getValue()).append("STARTDATETIME").append(" < ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND ").append(tableAlias.getValue()).append("ENDDATETIME").append(" > ").append("'").append(sqlLiteral(request.getDateEnd())).append("'))");
                addFirstAND = Boolean.TRUE;

            } else {
                condition.append(" (").append(tableAlias.getValue()).append(columnName.trim()).append(" BETWEEN ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND '").append(sqlLiteral(request.getDateEnd())).append("') ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Adds the time-of-day filter chosen by the request's time type:
     * <p>
     * -2: from the start hour to the end of the day.
     * <p>
     * 0: a custom time range, which may wrap past midnight.
     * <p>
     * 1: hours 8 to 11 and 13 to 17 on week days 2 to 7.
     * <p>
     * 2: hours 0 to 7, 12 and 18 to 23 on every week day.
     * <p>
     * 3: whole days on week days 7 and 1.
     * <p>
     * Other values add no condition.
     */
    protected static boolean clauseTimeType(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        // Null or -1 adds nothing. Every other value opens " (" and sets the flag; each case below
        // closes that parenthesis.
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            switch (request.getTimeType()) {
                // Working hours on week days 2 to 7
                case 1:
                    // Week day numbers come from the database function dbo.getWeekDay. Each of the
                    // days 2 to 7 adds two hour ranges, 8 to 11 and 13 to 17, so hour 12 and hours
                    // from 18 on are left out.
                    for (var i = 2; i <= 7; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 8 AND 11)")
                                .append(") OR ")
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 13 AND 17)")
                                .append(")");

                    }
                    condition.append(" )");
                    break;

                // Off hours on every week day (2..7, then 1)
                case 2:
                    // (i - 1) % 7 + 1 maps i = 2..7 to days 2..7, and i = 8 to 7 % 7 + 1 = 1, so
                    // all seven days get the hours 0 to 7, 12 and 18 to 23.
                    for (var i = 2; i <= 8; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 7)")
                                .append(") OR ")
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 12 AND 12)")
                                .append(") OR ")
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 18 AND 23)")
                                .append(")");
                    }
                    condition.append(" )");
                    break;

                // Whole days on week days 7 and 1
                case 3:
                    condition
                            .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(7).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(1).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23)))");
                    break;

                // Compares only the hour, between the quoted start hour and 23, so a start hour of
                // 18 keeps hours 18 to 23.
                case -2:
                    condition.append("DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN ")
                            .append("'").append(request.getTimeStartHour().toString()).append("' AND ")
                            .append("'").append("23").append("')");
                    break;
                case 0:
                    // Times are zero-padded to HH:mm:ss, so 8, 5 and 0 give 08:05:00.
                    var startTime = String.format("%02d:%02d:%02d", request.getTimeStartHour(), request.getTimeStartMinute(), request.getTimeStartSecond());
                    var endTime = String.format("%02d:%02d:%02d", request.getTimeEndHour(), request.getTimeEndMinute(), request.getTimeEndSecond());
                    // The range wraps when the start hour is later than the end hour, or when the
                    // hours are equal and the start minute is later; seconds are not compared.
                    // 22:00 to 06:00 becomes two BETWEEN tests, up to 23:59:59 and from 00:00:00,
                    // while 10:30 to 10:45 stays one range.
                    if (request.getTimeStartHour() >= request.getTimeEndHour()
                            && !(request.getTimeStartHour().equals(request.getTimeEndHour()) && request.getTimeStartMinute() <= request.getTimeEndMinute())) {
                        // The range wraps past midnight
                        condition.append("(")
                                .append("CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) ").append("BETWEEN '").append(startTime).append("' AND '23:59:59'")
                                .append(" OR ")
                                .append("CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) ").append("BETWEEN '00:00:00' AND '").append(endTime).append("'")
                                .append("))");
                    } else {
                        condition.append("CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) ").append("BETWEEN '").append(startTime).append("' AND '").append(endTime).append("')");
                    }
                    break;
                default:
                    break;
            }

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Unlike the other personnel clauses it opens its own outer parenthesis, because negated notes
     * add OR alternatives that have to stay inside it. ["!x*"] gives roughly "(:USERID IN ((
     * SELECT U2.USERID FROM Users U2 WHERE ( (u2.NOTES ... NOT LIKE 'x%' ) ) ))  OR :USERID IS
     * NULL OR :USERID = 0 ) ", with alias text before each token.
     */
    private static boolean clauseUserNote(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            condition.append(addFirstAND ? " AND (" : "(");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < request.getUserNotes().size(); i++) {
                if (request.getUserNotes().get(i).strip().startsWith("!")) {//modify notes filter: when user enter "!" char then use sql NOT LIKE instead of NOT + LIKE
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '").append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
                    // "!?*" and "!*?" become NOT LIKE '_%' or '%_', which a NULL note never
                    // satisfies, so NULL notes are accepted explicitly.
                    if (request.getUserNotes().get(i).strip().equals("!?*")
                            || request.getUserNotes().get(i).strip().equals("!*?")
                    ) {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(request.getUserNotes().get(i))).append("' ");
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
            condition.append(" )) ");
            // A negated note also matches calls without a user
            var notStartChar = request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"));
            if (notStartChar) {
                condition.append(" OR ").append(tableAlias.getValue()).append(":USERID IS NULL");
                condition.append(" OR ").append(tableAlias.getValue()).append(":USERID = 0 ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Titles match as substrings: "lead" becomes LIKE '%lead%'. The :USERID token is rewritten
     * later by the section builder or create method that used this clause.
     */
    private static boolean clauseUserTitle(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getTitles().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(request.getTitles().get(i))).append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * User names match as case- and accent-insensitive substrings in the same way.
     */
    private static boolean clauseUsername(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserNames().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(request.getUserNames().get(i))).append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Employee record numbers match as substrings in the same way.
     */
    private static boolean clauseRecordNumber(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(request.getRecordNumbers().get(i))).append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Each boss id becomes its own IN test, and the tests are OR-joined.
     */
    private static boolean clauseDefaultBossId(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (").append(request.getDefaultBossIds().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * 1 keeps users with an open UserLogin row (LOGOUTDATETIME IS NULL), 0 keeps those without
     * one; other values and null add nothing.
     */
    private static boolean clauseLoggedIn(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (request.getLoggedIn() != null && (request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))) {
            if (request.getLoggedIn().equals(1)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(tableAlias.getValue() + ":USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }

            if (request.getLoggedIn().equals(0)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(tableAlias.getValue() + ":USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Both flags give " AND (  ( u.UPDATETYPE !=0 ... ) OR  ( u.UPDATETYPE =0 ... ) ) ", one flag
     * gives its filter alone after "AND ", and neither gives an empty string. Both filters exclude
     * user types 2 and 3.
     */
    private static String getAllExtensionsOrUsers(CallListReportRequest request) {
        List<String> filters = new ArrayList<>();

        if (request.getShowAllPersonnel() != null && request.getShowAllPersonnel() == 1) {
            filters.add("  ( u.UPDATETYPE !=0 AND not USERTYPE in (2,3)) ");
        }
        if (request.getShowAllExtensions() != null && request.getShowAllExtensions() == 1) {
            filters.add("  ( u.UPDATETYPE =0 AND not USERTYPE in (2,3)) ");
        }
        if (filters.size() == 2) {
            return " AND (" + String.join(" OR ", filters) + " ) ";
        } else {
            return filters.isEmpty() ? "" : "AND " + String.join(" AND ", filters);

        }

    }

    /**
     * Same shape as the user-type part of personnelInfo, but written directly on the USERID column
     * after the alias text.
     */
    private static boolean clauseUserType(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    // Filters STARTERUSERID by the requested user types
    private static boolean clauseUserTypeInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "STARTERUSERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                // Each type is a separate OR-joined IN test, as in clauseUserType.
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Filters ENDUSERID by the requested user types
    private static boolean clauseUserTypeInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "ENDUSERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Appends a LIKE clause matching the source by its name or code column.
     */
    protected static void appendSrcLikeCondition(StringBuilder condition, String srcString, String nameColumn, String codeColumn, boolean isCompanySrc) {
        // Terms are OR-joined; the builder starts as "(", so a length above 1 means a term already
        // exists. For a site "X" the term is "SITENAME LIKE '%, X' ... OR SITECODE LIKE 'X' ...",
        // and for a company the name pattern has no "%, " prefix.
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        condition
                .append(nameColumn).append(" LIKE '").append(isCompanySrc ? "" : "%, ")
                .append(sqlLiteral(srcString)).append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ").append(codeColumn)
                .append(" LIKE '").append(sqlLiteral(srcString)).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Appends a NOT LIKE clause excluding the source by its name and code
     * columns; the leading negation character of the source string is dropped.
     */
    protected static void appendSrcNotLikeCondition(StringBuilder condition, String srcString, String nameColumn, String codeColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" AND ");
        }
        // Drops the leading "!" and doubles single quotes; the same value is then used for both
        // the name test and the code test.
        srcString = srcString.substring(1).replace("'", "''");
        condition
                .append(" (").append(nameColumn).append(" NOT LIKE '")
                .append(isCompanySrc ? "" : "%, ").append(srcString)
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        // Excluding any non-empty source also keeps rows whose source id is 0
        if (srcString.strip().equals("_%") || srcString.strip().equals("%_")) {
            // The id column comes from the name column with NAME replaced by ID, so SITENAME gives
            // SITEID and COMPANYNAME gives COMPANYID.
            condition.append(" OR ").append(nameColumn.replace("NAME", "ID")).append(" = 0 ");
        }
        // The code test accepts NULL codes, because NOT LIKE alone is never true for NULL, and it
        // is ANDed with the name test. "!X" on sites gives roughly " (SITENAME NOT LIKE '%, X'
        // ...) AND ( SITECODE IS NULL OR SITECODE NOT LIKE 'X' ...) ".
        condition.append(") AND ( ").append(codeColumn).append(" IS NULL OR ").append(codeColumn).append(" NOT LIKE '").append(srcString).append("' COLLATE SQL_Latin1_General_CP1_CI_AI) ");

    }
	
}
