/*
 * Finds hunt members that are waiting in status 2 and whose REACTIVATEAT falls in the last whole
 * minute. A caller can then pass those members to reactivateHuntMemberApp, which sets them back to
 * status 1 and clears REACTIVATEAT. The update takes a single hunt id from the list, so the
 * members are grouped per hunt before they are passed in.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.repositories.interfaces.IHuntMemberReactivationEngineRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class HuntMemberReactivationEngineRepository implements IHuntMemberReactivationEngineRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    @Override
    public List<HuntMember> getMembersToBeReactivated() {
        // Both bounds are sent as formatted strings, so the database converts them before
        // comparing them with REACTIVATEAT.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // Son bir dakika icindeki kayitlar alinir.
        // Aldigimiz dakikanin tam saati 00 saniyede
        LocalDateTime now = LocalDateTime.now();
        // With now at 10:15:42.7, the window is 10:14:00.000 to 10:15:00.000, inclusive at both
        // ends. A run at 10:16 then covers 10:15:00 again, so a member reactivating exactly on a
        // minute can be picked up twice.
        String reactivateDate = dtf.format(now.withSecond(0).withNano(0));
        String reactivateDateMinuteBefore = dtf.format(now.minusMinutes(1).withSecond(0).withNano(0));
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("reactivateDate", reactivateDate);
        param.addValue("reactivateDateMinuteBefore", reactivateDateMinuteBefore);
        String query = " SELECT HUNTID, EXTENSION " +
                "FROM HuntMembers " +
                "WHERE (REACTIVATEAT <= :reactivateDate AND REACTIVATEAT >= :reactivateDateMinuteBefore) AND STATUS = 2 ";
        getLogger().debug("QUERY:: "+ query);
        getLogger().debug(getParameterString(param));
        try {
            // Each row becomes a HuntMember that carries only the hunt id and the extension.
            return jdbcTemplateNamed.query(query,param,((rs, rw) -> HuntMember.builder()
                    .huntId(Long.valueOf(rs.getInt("HUNTID")))
                    .extension(rs.getString("EXTENSION"))
                    .build()));
        } catch (EmptyResultDataAccessException emptyResultDataAccessException){
            return null;
        }
    }

    @Override
    public Integer reactivateHuntMemberApp(List<HuntMember> huntMembers) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        List<String> huntMemberExtensionList = huntMembers.stream().map(HuntMember::getExtension).collect(Collectors.toList());
        // The first member's hunt id is used for the whole list. The list must be non-empty
        // (get(0)), and every extension is matched under that one hunt.
        param.addValue("huntId", huntMembers.get(0).getHuntId());
        // The named template expands the list into IN (?, ?, …), one placeholder per extension.
        param.addValue("extensions", huntMemberExtensionList);
        // This sets any member with a status other than 0 to 1, not only members in status 2. It
        // returns the number of rows changed.
        String query = "UPDATE HuntMembers SET STATUS = 1, REACTIVATEAT = NULL WHERE HUNTID = :huntId AND EXTENSION IN (:extensions) AND STATUS != 0";
        return jdbcTemplateNamed.update(query, param);
    }

    public HuntMemberReactivationEngineRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }
}
