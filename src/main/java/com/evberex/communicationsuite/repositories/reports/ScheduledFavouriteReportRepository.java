/*
 * Maintains the ScheduledFavouriteReport link table, which ties a scheduled report to the
 * favourite reports it runs, through a shared NamedParameterJdbcTemplate. Both save overloads
 * replace links wholesale. They delete every row for the scheduled report and then insert one row
 * per favourite id, so a caller must always pass the full list. The list-based save also flags
 * each favourite as scheduled. For a single-favourite update it may also rename that favourite
 * through FavouriteReportRepository, using getScheduledFavouriteReport to count the existing
 * links.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledFavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.repositories.interfaces.reports.IScheduledFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.FavouriteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The Scheduled favourite report repository.
 */
@Repository
public class ScheduledFavouriteReportRepository implements
		IScheduledFavouriteReportRepository, LoggerSupport {

	/**
	 * Runs every statement here, and all SQL binds its values through named placeholders from a
	 * MapSqlParameterSource.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * Used only by the list-based save, to load a favourite and save it again when its name or
	 * description follows the scheduled report.
	 */
	private FavouriteReportRepository favouriteReportRepository;

	/**
	 * Instantiates a new Scheduled favourite report repository.
	 *
	 * @param namedParameterJdbcTemplate the named parameter jdbc template
	 * @param favouriteReportRepository  the favourite report repository
	 */
	public ScheduledFavouriteReportRepository(
			final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
			final FavouriteReportRepository favouriteReportRepository) {

		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
		this.favouriteReportRepository = favouriteReportRepository;

	}

	@Override
	public void save(ArrayList<Object> favouriteIds, long scheduledId) {

		// The delete runs before any insert, so the ids passed in become the complete set of
		// links, and an empty list leaves the scheduled report with no links.
		String query = "DELETE FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = :scheduledId";

		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		mapSqlParameterSource.addValue("scheduledId", scheduledId);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapSqlParameterSource));
		namedParameterJdbcTemplate.update(query, mapSqlParameterSource);

		for (Object f : favouriteIds) {

			// One parameter source is reused. scheduledId stays bound from the delete and
			// favouriteId is overwritten on each pass, so every insert pairs the same scheduled id
			// with the current element.
			mapSqlParameterSource.addValue("favouriteId", f);

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapSqlParameterSource));
			namedParameterJdbcTemplate
					.update("INSERT INTO ScheduledFavouriteReport (SCHEDULEDREPORTID, FAVOURITEREPORTID) VALUES (:scheduledId, :favouriteId)",
							mapSqlParameterSource);
		}

		getLogger().info("Joint report created. Scheduled Report ID : "
				+ scheduledId);
	}

	@Override
	public void removeAllScheduledFav(Long id) {
		// Same delete as the first step of both saves, but with no logging and nothing inserted
		// afterwards.
		String query = " DELETE FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = :id  ";
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		mapSqlParameterSource.addValue("id", id);

		namedParameterJdbcTemplate.update(query, mapSqlParameterSource);

	}

	@Override
	public void save(List<String> favouriteReportIdList, ScheduledReport scheduledReport, ScheduledReport oldScheduledReport, boolean isUpdate) {
		StringBuilder query;
		Context cxt = ContextManager.get();
		String loginType = cxt.getLoginType();

		// Clearing first means the ORDER values written below always restart at 1 for the current
		// list.
		query = new StringBuilder("DELETE FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = :scheduledId");

		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		mapSqlParameterSource.addValue("scheduledId", scheduledReport.getId());
		// The login type is bound here for every call, but only the new-schedule branch puts :app
		// into the UPDATE. An unused named parameter in the source does not affect the other
		// statements.
		mapSqlParameterSource.addValue("app", loginType);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapSqlParameterSource));
		namedParameterJdbcTemplate.update(query.toString(), mapSqlParameterSource);

		for (int i = 0; i < favouriteReportIdList.size(); i++) {
			mapSqlParameterSource.addValue("favouriteId", favouriteReportIdList.get(i));
			// ORDER is the one-based list position, so for ["12", "7"] the rows are (id, 12, 1)
			// and (id, 7, 2).
			mapSqlParameterSource.addValue("order", i + 1);

			query = new StringBuilder("INSERT INTO ScheduledFavouriteReport (SCHEDULEDREPORTID, FAVOURITEREPORTID, [ORDER]) VALUES (:scheduledId, :favouriteId, :order)");

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapSqlParameterSource));
			namedParameterJdbcTemplate.update(query.toString(), mapSqlParameterSource);

			// Every linked favourite gets SCHEDULEDREPORT = 1. The WHERE clause is appended after
			// the branch below, which may first add another column.
			query = new StringBuilder("UPDATE FavouriteReport SET SCHEDULEDREPORT = 1 ");

			// On an update with exactly one favourite, that favourite may be renamed. On a new
			// schedule the favourite is also stamped with the login type. An update with several
			// favourites only sets the flag.
			if (isUpdate && favouriteReportIdList.size() == 1) {
				FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(cxt.getUser(), Integer.parseInt(favouriteReportIdList.get(0)), true, null);
				// This runs after the insert above, so the count includes the row just written,
				// and a size of 1 means no other favourite is linked.
				List<ScheduledFavouriteReport> scheduledFavouriteReports = getScheduledFavouriteReport(scheduledReport.getId(), null);

				// The favourite is changed only when it is the sole link and the current user is
				// the one who added it.
				if (scheduledFavouriteReports.size() == 1 && cxt.getUser().getUserId().intValue() == favouriteReport.getAddUserId().longValue()) {
					// Proceeds only if the favourite's name or description still equals the old
					// scheduled report's value, ignoring case.
					if (favouriteReport.getName().equalsIgnoreCase(oldScheduledReport.getName()) || favouriteReport.getDescription().equalsIgnoreCase(oldScheduledReport.getDescription())) {
						ObjectMapper objectMapper = new ObjectMapper();

						try {
							// Parameters are serialised to a JSON string before saving. If that
							// fails, only a warning is logged and the favourite is still saved
							// with its parameters unchanged.
							String params = objectMapper.writeValueAsString(favouriteReport.getParameters());

							favouriteReport.setParameters(params);
						} catch (JsonProcessingException e) {
							e.printStackTrace();
							getLogger().warn(String.format("Favourite report parameters for Id %s is broken.", favouriteReport.getId().toString()));
						}

						// Only a field that matched is carried over, so if just the name matched,
						// the description keeps its own value.
						if (favouriteReport.getDescription().equalsIgnoreCase(oldScheduledReport.getDescription())) {
							favouriteReport.setDescription(scheduledReport.getDescription());
						}
						if (favouriteReport.getName().equalsIgnoreCase(oldScheduledReport.getName())) {
							favouriteReport.setName(scheduledReport.getName());
						}

						favouriteReportRepository.save(favouriteReport);
					}
				}
			} else if (!isUpdate) {
				query.append(", APPLICATION = :app ");
			}

			query.append("WHERE ID = :favouriteId");

			namedParameterJdbcTemplate.update(query.toString(), mapSqlParameterSource);
		}

		getLogger().info("Joint report created. Scheduled Report ID : " + scheduledReport.getId());
	}

	@Override
	public List<Integer> getFavouriteReportIdByScheduledReportId(Integer scheduledId) {
		String query = "SELECT FAVOURITEREPORTID FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = :id";

		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("id", scheduledId);

		try {
			// Yields one Integer per linked favourite, in the order the database returns them, or
			// an empty list when there are no links.
			return namedParameterJdbcTemplate.queryForList(query, param, Integer.class);
		} catch (EmptyResultDataAccessException e) {
			return new ArrayList<>();
		}
	}

	@Override
	public List<ScheduledFavouriteReport> getScheduledFavouriteReport(Long scheduledReportId, Long favouriteReportId) {
		String whereClause = "";
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

		// When both ids are given, the query narrows to that one pair. When only scheduledReportId
		// is given, it lists that schedule's links. Otherwise it filters on the favourite id
		// alone, even when that id is null.
		if (Objects.nonNull(scheduledReportId) && Objects.nonNull(favouriteReportId)) {
			whereClause = " WHERE SCHEDULEDREPORTID = :scheduledId AND FAVOURITEREPORTID = :favouriteId";
			mapSqlParameterSource.addValue("scheduledId", scheduledReportId);
			mapSqlParameterSource.addValue("favouriteId", favouriteReportId);
		} else if (Objects.nonNull(scheduledReportId)) {
			whereClause = " WHERE SCHEDULEDREPORTID = :scheduledId";
			mapSqlParameterSource.addValue("scheduledId", scheduledReportId);
		} else {
			whereClause = " WHERE FAVOURITEREPORTID = :favouriteId";
			mapSqlParameterSource.addValue("favouriteId", favouriteReportId);
		}

		String query = "SELECT * FROM ScheduledFavouriteReport " + whereClause;
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapSqlParameterSource));

		// Each row becomes a ScheduledFavouriteReport built from ID, FAVOURITEREPORTID and
		// SCHEDULEDREPORTID only, and the ORDER column is not read.
		return namedParameterJdbcTemplate.query(query, mapSqlParameterSource,
				(rs, rowNum) -> ScheduledFavouriteReport.builder()
						.id(rs.getLong("ID"))
						.favouriteReportId(rs.getLong("FAVOURITEREPORTID"))
						.scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
						.build());
	}
}
