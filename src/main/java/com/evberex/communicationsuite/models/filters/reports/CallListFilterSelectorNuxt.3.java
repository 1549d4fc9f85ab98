package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.util.CollectionUtils;

public class CallListFilterSelectorNuxt  extends Formatter implements LoggerSupport {

	/**
     * @description :: UserType Filter
     */
	private static boolean clauseUserTypeWithPlaceholder(CallListReportNuxtRequest request,
			TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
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
				condition.append(addFirstAND ? " AND " : "");
				condition.append("  ( HUNTGROUPID = 0 ");
				existsExceptHunts = true;
				addFirstAND = Boolean.TRUE;
			}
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
			if (existsExceptHunts){
				condition.append(" ) ");
			}
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
	}

	private static boolean clauseCallNoteBody(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
			StringBuilder condition, boolean addFirstAND) {
		if (Objects.nonNull(request.getNoteBody()) && !request.getNoteBody().isEmpty() ) {
            condition.append(addFirstAND ? " AND " : "");
            boolean containsSpecialPattern = true;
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
		if (!CollectionUtils.isEmpty(request.getCallStatus()) && !(request.getCallStatus().contains(10) && request.getCallStatus().contains(0))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
			// Without status 0, each requested status gets its own condition
			if (!request.getCallStatus().contains(0)) {
				for (Integer callStatus : request.getCallStatus()) {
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
		
		if (Objects.nonNull(request.getCustomFieldNuxt())) {
			Map<String, List<CdrFieldNuxt>> groupByColumnName = request.getCustomFieldNuxt().stream()
					.collect(Collectors.groupingBy(CdrFieldNuxt::getColumnName));
			for (Map.Entry<String, List<CdrFieldNuxt>> entry : groupByColumnName.entrySet()) {
				condition.append(addFirstAND ? " AND " : "");
				if(entry.getKey().equals("CDRFIELDNUMBERA") || entry.getKey().equals("CDRFIELDNUMBERB") ) {
					condition.append("(");
					for (int i = 0; i < entry.getValue().size(); i++) {
						if(i > 0) {
							condition.append(" AND "); 
						}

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
								&& entry.getValue().get(i).getColumnValue().contains("-")) {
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
					condition.append(")");
					continue;
				} else {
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
		if (Objects.nonNull(request.getCauseCode())) {
            if (!CollectionUtils.isEmpty(request.getCauseCode().getCauseCodes())) {
                condition.append(addFirstAND ? " AND " : "").append("(");
				if (request.getCauseCode().getExcept().intValue() == 0) {
					for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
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

	private static String numericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

}
