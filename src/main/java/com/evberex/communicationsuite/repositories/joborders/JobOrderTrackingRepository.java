/*
 * Reads and updates tracking rows in the GSMLogs table with named-parameter SQL in SQL Server
 * dialect. trackOrder searches rows from the past week whose NOTES contain a tracking id.
 * updateOrder stamps T1, T2 and INFO on rows chosen by id. updateOrderForCromeExtension and
 * getOrderStatus instead match rows whose NOTES begin with a prefix built from the context user's
 * trimmed name and the tracking code, so both need ContextManager to hold a user when called.
 * updateOrderForCromeExtension checks that prefix before it writes anything.
 */
package com.evberex.communicationsuite.repositories.joborders;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.GsmLogs;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JobOrderTrackingRepository implements LoggerSupport {
	private NamedParameterJdbcTemplate parameterJdbcTemplate;

	/**
	 * Returns an empty list both when nothing matches and when the query throws, because the catch
	 * block swallows every exception; callers cannot tell a failure from no match.
	 */
	public List<GsmLogs> trackOrder(String trackId, boolean fetchAll) {
		// Wraps the id in % on both sides so it matches anywhere in NOTES; a null trackId becomes
		// the text null, giving %null%.
		MapSqlParameterSource params = new MapSqlParameterSource("note", "%" + trackId + "%");
		// With fetchAll false the SQL becomes select top 1 * ...; with no ORDER BY, the single row
		// is whichever the database returns first. Only rows from the last seven days up to now
		// are searched.
		String query = "select " + (fetchAll ? "" : " top 1 ") +
			" * from GSMLogs where DATETIME BETWEEN DATEADD(DD, -7, GETDATE()) AND GETDATE() AND NOTES like :note";
		getLogger().info("query {}", query);
		getLogger().debug("parameter: {}", getParameterString(params));
		try {
			return parameterJdbcTemplate.query(query,
				params,
				(rs, rowNum) -> GsmLogs.builder()
					.id(rs.getInt("ID"))
					.gsm(rs.getObject("GSMNO") == null ? null : rs.getString("GSMNO"))
					.dateTime(rs.getObject("DATETIME") == null ? null : rs.getString("DATETIME"))
					.userId(rs.getInt("USERID"))
					.operationCode(rs.getObject("OPERATIONCODE") == null ? null : rs.getString("OPERATIONCODE"))
					.operationDetail(rs.getObject("OPERATIONDETAIL") == null ? null : rs.getString("OPERATIONDETAIL"))
					.notes(rs.getString("NOTES") == null ? null : rs.getString("NOTES"))
					.processTime(rs.getObject("PROCESSTIME") == null ? null : rs.getString("PROCESSTIME"))
					.completionTime(rs.getObject("COMPLETIONTIME") == null ? null : rs.getString("COMPLETIONTIME"))
					.t1(rs.getObject("T1") == null ? null : rs.getString("T1"))
					.t2(rs.getObject("T2") == null ? null : rs.getString("T2"))
					.info(rs.getObject("INFO") == null ? null : rs.getString("INFO"))
					.build()
			);
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Builds the SET clause from the two inputs and returns the JDBC update count. It returns 0
	 * without touching the database when neither input adds an assignment.
	 */
	public Integer updateOrder(List<Integer> ids, boolean isDelivered, String complated) {
		MapSqlParameterSource params = new MapSqlParameterSource("ids", ids);
		String query = "update GSMLogs set ";
		if (isDelivered) {
			query += " T1 = getdate() ";
		}
		if (complated != null) {
			if (complated.equalsIgnoreCase("reset")) {
				// The comma is needed only when the T1 assignment came first; for example,
				// isDelivered true with reset gives set T1 = getdate() , T2 = null, INFO = null.
				query += (isDelivered ? "," : "") + " T2 = null, INFO = null ";
			}
			if (complated.equalsIgnoreCase("all") || complated.equalsIgnoreCase("partial")) {
				// INFO stores the caller's own casing, so ALL and all are both accepted and kept
				// as given; any other complated value adds nothing.
				query += (isDelivered ? "," : "") + " T2 = getdate(), INFO = '" + complated + "' ";
			}
		}
		// Comparing against the untouched prefix shows that no assignment was added, for example
		// isDelivered false with complated null.
		if (query.equals("update GSMLogs set ")) {
			return 0;
		}
		// NamedParameterJdbcTemplate expands the ids list into one placeholder per element inside
		// IN.
		query += " where ID in (:ids) ";
		getLogger().info("query {}", query);
		getLogger().debug("parameter: {}", getParameterString(params));
		return parameterJdbcTemplate.update(query, params);
	}

	/**
	 * Throws BadRequestException unless the ownership check passes. It then sets T1 and T2 from
	 * the supplied date_time on rows whose NOTES begin with the user's prefix.
	 */
	public void updateOrderForCromeExtension(Map<String, Object> data) throws BadRequestException {
		MapSqlParameterSource params = new MapSqlParameterSource();
		// The check looks only at rows processed since midnight three days ago whose NOTES contain
		// the tracking code anywhere, and it answers OK when that row's NOTES begin with the full
		// prefix. If no row qualifies, queryForObject throws EmptyResultDataAccessException rather
		// than BadRequestException.
		String controlQuery = "SELECT TOP 1 CASE WHEN NOTES LIKE :code + '%'  THEN 'OK' " +
			" ELSE 'ERROR' END AS STATUS  FROM GSMLogs WHERE NOTES LIKE '%' + :trackingCode + '%' AND " +
			" PROCESSTIME >= CAST(CONVERT(date, DATEADD(DAY, -3, GETDATE())) AS datetime)";

		params.addValue("trackingCode", data.get("tracking_code"));
		// The prefix is a fixed label, the user's trimmed name, and the tracking code in
		// parentheses; a user named A with code 123 matches NOTES that start with the label
		// followed by A (123).
		params.addValue("code", "Gönderen:" + ContextManager.get().getUser().getName().trim() + " (" + data.get("tracking_code") + ")");

		// Only the sender of the order may update it
		if (Objects.requireNonNull(parameterJdbcTemplate.queryForObject(controlQuery, params, String.class)).
				equalsIgnoreCase("ERROR")) {
			throw new BadRequestException("Bu talimat için işlem yapamazsınız.");
		}

		StringBuilder query = new StringBuilder("UPDATE GSMLogs SET ");

		// delivered stamps only T1 and overwrites any earlier value.
		if (data.containsKey("status") && data.get("status").toString().equalsIgnoreCase("delivered")) {
			query.append(" T1 = :dateTime ");
		}
		// partial and completed keep an existing T1 and fill it only when it is null, then set T2.
		if (data.containsKey("status") && (data.get("status").toString().equalsIgnoreCase("partial") ||
				data.get("status").toString().equalsIgnoreCase("completed"))) {
			query.append(" T1 = CASE WHEN T1 IS NULL THEN :dateTime ELSE T1 END, ");
			query.append(" T2 = :dateTime ");
		}
		// Unlike the check, the update has no date window and applies to every row whose NOTES
		// start with the prefix, not only the row that was checked.
		query.append("WHERE NOTES LIKE :code + '%' ");
		params.addValue("dateTime", data.get("date_time"));

		getLogger().info("query {}", query);
		getLogger().debug("parameter: {}", getParameterString(params));
		parameterJdbcTemplate.update(query.toString(), params);
	}

	/**
	 * Returns the status code as text, taken from the first row whose NOTES begin with the same
	 * user prefix that updateOrderForCromeExtension uses.
	 */
	public String getOrderStatus(String trackingCode) {
		MapSqlParameterSource params = new MapSqlParameterSource("code", "Gönderen:"
				+ ContextManager.get().getUser().getName().trim() + " (" + trackingCode + ")");
		// 0: completed or unknown, 1: not delivered yet, 2: delivered but not completed
		String query = "SELECT " +
				" CASE WHEN T2 IS NOT NULL THEN 0 " +
				" WHEN T1 IS NULL THEN 1 " +
				" WHEN T1 IS NOT NULL AND T2 IS NULL THEN 2 " +
				"ELSE 0 END AS STATUS FROM " +
				"(SELECT TOP 1 NOTES, T1, T2 FROM GSMLogs WHERE NOTES LIKE" +
				" :code + '%') A";
		try{
			// For a row with T1 set and T2 null, the CASE yields 2, which comes back as the string
			// 2.
			return parameterJdbcTemplate.queryForObject(query, params, String.class);
		}catch (EmptyResultDataAccessException e){
			// No matching row maps to 0, the same value a completed row yields.
			return "0";
		}
	}

	/**
	 * Every query reuses the template injected here; the class holds no other state.
	 */
	public JobOrderTrackingRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
		this.parameterJdbcTemplate = parameterJdbcTemplate;
	}
}
