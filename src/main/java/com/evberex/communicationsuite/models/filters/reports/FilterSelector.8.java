package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

public class FilterSelector extends Formatter implements LoggerSupport {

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
						.append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR USERID = ")
						.append(request.getViewerUserId()).append(") ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}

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
}
