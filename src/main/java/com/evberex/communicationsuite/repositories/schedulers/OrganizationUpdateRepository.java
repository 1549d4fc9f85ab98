/*
 * Runs two fixed T-SQL maintenance statements through the injected JdbcTemplate, logging each at
 * trace level: one rebuilds the WorkTimes table and indexes, the other backfills missing user
 * creation times.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IOrganizationUpdateRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class OrganizationUpdateRepository implements IOrganizationUpdateRepository, LoggerSupport {

	private JdbcTemplate jdbcTemplate;

	@Override
	public void runExec() {
		// One batch: the procedure runs first, then every index on WorkTimes is rebuilt.
		String query = "EXEC CreateWorkTimesTable ALTER INDEX ALL ON WorkTimes REBUILD ";
		getLogger().trace("QUERY:: " + query);
		this.jdbcTemplate.update(query);
	}

	@Override
	public void updateNullValuesForCreateDatetime() {
		// Only active users (STATUS=1) with null CREATEDATETIME change; they get their earliest
		// non-null Userextension STARTDATE (rank 1), or UPDATEDON when none exists.
		String query = "UPDATE U SET U.CREATEDATETIME=CASE WHEN TOTAL=1 AND STARTDATE IS NOT NULL THEN  STARTDATE ELSE U.UPDATEDON END "
				+ "FROM Users U LEFT JOIN (SELECT USERID,STARTDATE , DENSE_RANK() OVER(PARTITION BY USERID ORDER BY STARTDATE)TOTAL "
				+ "FROM Userextension WHERE STARTDATE IS NOT NULL ) A ON A.USERID=U.USERID AND A.TOTAL=1 WHERE CREATEDATETIME IS NULL AND STATUS=1 ";
		getLogger().trace("QUERY:: " + query);
		jdbcTemplate.update(query);
	}

	public OrganizationUpdateRepository(JdbcTemplate jdbcTemplate) {
		super();
		this.jdbcTemplate = jdbcTemplate;
	}

}
