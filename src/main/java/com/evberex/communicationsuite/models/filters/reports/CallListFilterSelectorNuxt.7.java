package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/**
 * Builds the SQL condition fragments for internal and external call list filters.
 */
public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {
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
		addFirstAND = clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPARTMENTID");
		addFirstAND = clauseUsersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");
		addFirstAND = clauseExtensionInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
		addFirstAND = clauseUserTypeInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);

		LoggerSupport.getLogger("FilterSelector").trace("internalEndLeg: " + condition);

		return condition;
	}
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
}
