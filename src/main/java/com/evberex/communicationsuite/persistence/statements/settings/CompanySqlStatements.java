/*
 * SQL text and one query builder for finding the companies a user may see. The fixed queries
 * gather sites from the user's active extensions and default site and map them to companies
 * through Sites. getCompanyByPermissionId assembles a Company select piece by piece from the
 * permission type and an OrganizationFilterRequest. It returns a StringBuilder with a :userId
 * placeholder whenever a user-based filter was added, and the caller must bind it.
 */
package com.evberex.communicationsuite.persistence.statements.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;

import java.util.Objects;

public class CompanySqlStatements {

	/**
	 * UNION ALL can list the same site twice, and DISTINCT removes the duplicate company. A site
	 * missing from Sites gives a NULL COMPANYID through the LEFT JOIN.
	 */
	public static final String USER_AUTHORIZED_COMPANIES = "SELECT DISTINCT(Sites.COMPANYID) FROM "
			+ "( "
			+ "SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
			+ "UNION ALL "
			+ "SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
			+ ") tbl "
			+ "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID";

	/**
	 * Same as USER_AUTHORIZED_COMPANIES, except that extension rows whose EXTENSION is '-1' are
	 * left out.
	 */
	public static final String USER_AUTHORIZED_COMPANIES_DEFAULT = "SELECT DISTINCT(Sites.COMPANYID) FROM "
			+ "( "
			+ "SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION != '-1' "
			+ "UNION ALL "
			+ "SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
			+ ") tbl "
			+ "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID";

	/**
	 * Only '-1' extension rows count here, and each company ID is negated. For example, a site in
	 * company 7 yields -7.
	 */
	public static final String USER_NEGATIVE_COMPANIES = "SELECT DISTINCT -S.COMPANYID AS COMPANYID FROM userextension ue "
			+ "LEFT JOIN Sites S ON ue.SITEID = S.SITEID "
			+ "WHERE ue.USERID = :userId AND ue.EXTENSION = '-1' ";

	public static StringBuilder getCompanyByPermissionId(PermissionTypeEnums permissionTypeEnums,
			OrganizationFilterRequest organizationFilterRequest) {
		StringBuilder query = new StringBuilder();
		// Administrators see every company except ID 0 and are limited only by the optional
		// filters. Other users are also limited to their own companies or their subordinates'
		// companies.
		if (permissionTypeEnums.equals(PermissionTypeEnums.ADMINISTRATOR)) {
			query.append("SELECT * FROM Company AS c WITH (NOLOCK) " + "WHERE COMPANYID!=0 "
					+ "AND STATUS IN (1");
			// hideSelected true gives STATUS IN (1). Otherwise the result is IN (1,0), which also
			// includes status 0 companies.
			if (!organizationFilterRequest.getHideSelected()) {
				query.append(",0");
			}
			query.append(") ");

			if ((Objects.nonNull(organizationFilterRequest.getSearchText())
					&& !organizationFilterRequest.getSearchText().equals(""))) {
				// Single quotes are doubled so the search text cannot leave the SQL literal
				String searchText = organizationFilterRequest.getSearchText().replace("'", "''");
				// Matches code, description or name anywhere in the text, ignoring case and
				// accents. With quotes doubled, O'Neil becomes '%O''Neil%'. Any % or _ the user
				// types still acts as a LIKE wildcard.
				query.append("AND (c.COMPANYCODE LIKE ('%"
						+ searchText
						+ "%') COLLATE SQL_Latin1_General_CP1_CI_AI OR c.DESCRIPTION LIKE ('%"
						+ searchText
						+ "%') COLLATE SQL_Latin1_General_CP1_CI_AI OR c.COMPANYNAME LIKE ('%"
						+ searchText + "%') COLLATE SQL_Latin1_General_CP1_CI_AI )");
			}
			if (Objects.nonNull(organizationFilterRequest.getSubscribers()) &&
					organizationFilterRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
				// Keeps companies owning a site that is the default site or an active extension
				// site of an active user whose BOSSID is :userId.
				query.append(" AND COMPANYID IN (")
						.append(" SELECT DISTINCT COMPANYID FROM Sites s WITH (NOLOCK) WHERE SITEID IN " +
								"(SELECT DEFAULTSITEID AS SITEID " +
								"  FROM Users u WITH (NOLOCK)" +
								" JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps" +
								" ON emps.USERID = u.USERID AND u.STATUS=1" +
								"   UNION" +
								"   SELECT SITEID" +
								"   FROM Userextension ue WITH (NOLOCK)" +
								" JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) " +
								"emps ON emps.USERID = ue.USERID AND ue.STATUS=1)) ");
			}
		} else {
			query.append("SELECT * FROM Company WHERE COMPANYID!=0 ");
			if (Objects.nonNull(organizationFilterRequest.getSubscribers()) &&
					organizationFilterRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
				query.append(" AND COMPANYID IN (")
						.append(" SELECT DISTINCT COMPANYID FROM Sites s WITH (NOLOCK) WHERE SITEID IN " +
								"(SELECT DEFAULTSITEID AS SITEID " +
								"  FROM Users u WITH (NOLOCK)" +
								" JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps" +
								" ON emps.USERID = u.USERID AND u.STATUS=1" +
								"   UNION" +
								"   SELECT SITEID" +
								"   FROM Userextension ue WITH (NOLOCK)" +
								" JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) " +
								"emps ON emps.USERID = ue.USERID AND ue.STATUS=1)) ");
			}else {
				// Without DEPEND_ME, a non-administrator sees companies of departments on their
				// active extensions plus the company of their own default site.
				query.append(" AND COMPANYID IN ")
						.append("(SELECT DISTINCT COMPANYID FROM Department " +
								"WHERE STATUS = 1 AND DEPARTMENTID IN " +
								"(SELECT DISTINCT DEPARTMENTID FROM Userextension " +
								"WHERE STATUS = 1 AND USERID = :userId) " +
								"UNION ALL SELECT Sites.COMPANYID " +
								"FROM Sites WHERE SITEID IN " +
								"(SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1)) ");
			}
			// In this branch the status filter comes after the company filter. The leading space
			// separates it from the closing parenthesis before it.
			query.append(" AND STATUS IN (1");
			if (!organizationFilterRequest.getHideSelected()) {
				query.append(",0");
			}
			query.append(") ");

			if ((Objects.nonNull(organizationFilterRequest.getSearchText())
					&& !organizationFilterRequest.getSearchText().equals(""))) {
				// Single quotes are doubled so the search text cannot leave the SQL literal
				String searchText = organizationFilterRequest.getSearchText().replace("'", "''");
				query.append("AND (Company.COMPANYCODE LIKE ('%"
						+ searchText
						+ "%') COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.DESCRIPTION LIKE ('%"
						+ searchText
						+ "%') COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.COMPANYNAME LIKE ('%"
						+ searchText + "%') COLLATE SQL_Latin1_General_CP1_CI_AI )");
			}
		}
		// Each earlier fragment ends with a space or a closing parenthesis, so ORDER BY needs no
		// leading space.
		query.append("ORDER BY COMPANYNAME ASC");

		return query;
	}

	/**
	 * The inner JOIN drops sites whose company is missing, and only companies with an ID above
	 * :min_company_id are returned.
	 */
	public static final String USER_AUTHORIZED_COMPANY_NAMES = "SELECT DISTINCT(co.COMPANYNAME) FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID JOIN Company co ON co.COMPANYID = Sites.COMPANYID AND co.COMPANYID > :min_company_id ";
}
