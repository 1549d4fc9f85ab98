package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/**
 * Builds SQL filter conditions for call list reports.
 */
//  @Formatter:off 	
@SuppressWarnings("Duplicates")
public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

	private static String toIdLiteral(Object value) {
		if (value == null) {
			return "NULL";
		}
		return Long.toString(Long.parseLong(String.valueOf(value).strip()));
	}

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

	private static boolean withDataCallNoteHeaderInnerQuery(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
		if (Objects.nonNull(request.getNoteHeader())) {

			if ((request.getNoteHeader().size() == 1) && request.getNoteHeader().contains("0")) {
				return addFirstWITH;
			}

			condition.append(addFirstWITH ? "WITH " : ", ");
			condition.append(" callNoteHeader (NOTEID) AS (SELECT NOTEID FROM NewNotes WHERE TITLE IN (");

			for (String header : request.getNoteHeader()) {
				if (Boolean.FALSE.equals(header.equals("0"))) {
					condition.append("'" +  header.replace("'", "''") + "',");
				}
			}

			condition.deleteCharAt(condition.length()-1);
			condition.append(")) ");

			addFirstWITH = Boolean.FALSE;
		}
		return addFirstWITH;
	}
	//  @Formatter:on 	

	//  @Formatter:off 	
	protected static boolean clauseUserSrcEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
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
}
