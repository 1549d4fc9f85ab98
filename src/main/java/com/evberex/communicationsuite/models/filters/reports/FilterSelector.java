package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;

// Builds the WHERE clauses for call-list reports: waiting-for-callback, incoming, outgoing,
// internal and non-contact filters.
public class FilterSelector extends Formatter implements LoggerSupport {
  
	/**
	 * This builds the waiting-for-callback clause set. A fragment gets " WHERE " only when its
	 * builder returned text. Direction and status always get a value, a single space when empty.
	 * The other setters are called only when their fragment is non-empty.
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
            // A single space is used rather than leaving the field unset, so direction always has
            // a value.
            clauses.setDirection(new StringBuilder(" "));
		}
		
		//process waiting for callback option
		tmpStr = waitingForCallback(request);
		// When empty, the waiting-for-callback clause is left as the clauses object's default.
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
            // Like direction, an empty status becomes a single space, never unset.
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
		
		return clauses;
}
	
	/**
	 * Prepare the where clause for call list filter, incoming, outgoing, internal starter and internal end
	 * 
	 * @param 			request
	 * @return 			CallReportWhereClauses object
	 */
	public static CallReportWhereClauses createWhereClause(CallListReportRequest request) {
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
		
		Boolean hideCallCount = false;
		
		//process waiting for callback option
		StringBuilder tmpStr = waitingForCallback(request);
		// A waiting-for-callback clause is set only when the builder produced something.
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
            // When no status filter applies, status gets a single space, as in the
            // waiting-for-callback variant.
            clauses.setWaitingForCallbackStatus(new StringBuilder(" "));
		}
		
		//process a external leg-based options (applies to IN/OUT-going calls)
		tmpStr = externalLeg(request);
		if (tmpStr.length() != 0) {
			// Filters are written against the TableAliasEnums.ALL alias and then copied once per
			// target table by swapping in that table's alias. String.replaceAll reads the first
			// argument as a regular expression and the second as a replacement pattern, so '$' and
			// '\' in the alias values are special characters.
			incomingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
			outgoingLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
			// Any leg-based filter turns hideCallCount on. The external leg step and the shared
			// leg step are the only places that set it.
			hideCallCount = true;
		}
		
		//------------------------------   
  		//format clause for the OC tab if the given internal call value is greater than 1.
  		
  		if(Objects.nonNull(request.getInternalCallValue())  && (request.getInternalCallValue() > 1)) {	  			
  			// This runs after the external leg step and adds to the same leg builders. The
  			// given-value clause therefore lands on incoming and outgoing only, and ends up beside
  			// any external leg filter.
  			clauseInternalCallGivenValueForOC(request, TableAliasEnums.OUT_GOING, outgoingLegSTR, false);
  			clauseInternalCallGivenValueForOC(request, TableAliasEnums.IN_COMING, incomingLegSTR, false);
  		}
  		//------------------------------
		
		//process a external call-based options (applies to IN/OUT-going calls)
		tmpStr = externalCall(request);
		if (tmpStr.length() != 0) {
			// External call filters go to incoming and outgoing only. The internal tables get
			// their own call builders below.
			incomingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
			outgoingCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
		}
		
		//process b leg-based options (applies to internal starter calls)
		tmpStr = internalStarterLeg(request);
		if (tmpStr.length() != 0) {
			// The "!#SITEID#!" token gets the other party's site column. Internal starter clauses
			// compare against ENDSITEID, and internal end clauses compare against STARTERSITEID.
			internalStartLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
		}
		
		//process b call-based options (applies to internal starter calls)
		tmpStr = internalStarterCall(request);
		if (tmpStr.length() != 0) {
			internalStartCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()).replaceAll("!#SITEID#!", "ENDSITEID"));
		}
		
		//process c leg-based options (applies to internal end calls)
		tmpStr = internalEndLeg(request);
		if (tmpStr.length() != 0) {			
			internalEndLegSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
		}
		
		//process c call-based options (applies to internal end calls)
		tmpStr = internalEndCall(request);
		if (tmpStr.length() != 0) {
			internalEndCallSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_END.getValue()).replaceAll("!#SITEID#!", "STARTERSITEID"));
		}
		
		//internal calls report
		tmpStr = internalReportFilters(request);
		if (tmpStr.length() != 0) {
			// The internal report uses only its own filters plus the shared ones, never the
			// external or starter/end ones.
			internalReportSTR.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL.getValue()));
		}
		
		//Call Note
		tmpStr =  withData(request);
		// The call note WITH text is stored even when empty, unlike the filtered clauses.
		clauses.setWithData(tmpStr);
		
		//process shared Leg-based options
		tmpStr = sharedLeg(request);
		if (tmpStr.length() != 0) {
			// The shared leg filter goes to all five targets. " AND " is added only when the
			// target already holds a condition, so no builder starts with a dangling connector.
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
			// The ":USERID" token becomes USERID for incoming and outgoing calls, STARTERUSERID
			// for internal starter calls and ENDUSERID for internal end calls.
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
		
		
		// Incoming and outgoing are set even when no filter applies, so callers get an empty
		// builder for them. Internal starter, internal end and internal stay unset when empty.
		clauses.setIncoming(conditionIncoming);
		clauses.setOutgoing(conditionOutgoing);
		clauses.setHideCallCount(hideCallCount);
		
		// These are trace-level only, and print an empty string for any clause left unset.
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
		// Everything after this is glued on with no separator. Each non-empty fragment has to
		// bring its own leading connector and spacing.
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
		
		StringBuilder tmpStrUser = new StringBuilder();
		// The user clauses are built against the USER alias with the final flag set to true. They
		// collect into their own builder before being joined to the base condition.
		clauseUserNote(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseUserTitle(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseUsername(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseRecordNumber(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseDefaultBossId(request, TableAliasEnums.USER, tmpStrUser, true);
		clauseLoggedIn(request, TableAliasEnums.USER, tmpStrUser, true);
		
		tmpStr.append(depQuery);
		// Here ":USERID" is turned into ".USERID". The two call-list builders replace the same
		// token with bare column names instead.
		tmpStr.append(tmpStrUser.toString().replaceAll(":USERID", ".USERID"));
		
		clauses.setUser(tmpStr);
		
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
				final StringBuilder condition = new StringBuilder();
				// The flag returned by the header step is passed into the body step. The body part
				// therefore knows whether the header part already wrote to the shared builder.
				boolean addFirstWith = true;
				// Both parts are written against the ALL alias.
				addFirstWith = withDataCallNoteHeaderInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
				addFirstWith = withDataCallNoteBodyInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
				LoggerSupport.getLogger("FilterSelector").trace("withData: " + condition);
				return condition;	
			}
	
}
