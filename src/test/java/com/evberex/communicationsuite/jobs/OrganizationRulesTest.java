package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rules of the organization settings: a site whose work times are defined on the site itself
 * (define type 2) keeps its own hours, days and time-out.
 */
class OrganizationRulesTest extends JobTestSupport {

    @Autowired
    private IWorkTimeRepository workTimeRepository;

    @Test
    void siteWithOwnWorkTimesKeepsThem() {
        jdbcTemplate.update("INSERT INTO Worktimes VALUES (3901, '08:00', '17:00', '1,2,3,4,5', 30, 4, 0, 0, 0)");
        SiteEntity site = SiteEntity.builder().companyId(3901).workDaysDefineType((short) 2)
                .startWorkHour("07:30").endWorkHour("15:30").workDays("1,2,3,4").timeout(45).build();

        workTimeRepository.insertRecordForSite(39011, site);

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT STARTTIME, ENDTIME, WORKDAYS, TIMEOUT, SOURCESITEID FROM Worktimes WHERE UNITID = 39011 AND UNITTYPE = 3");
        assertEquals("07:30|15:30|1,2,3,4|45|39011", row.get("STARTTIME") + "|" + row.get("ENDTIME") + "|" + row.get("WORKDAYS") + "|" + row.get("TIMEOUT") + "|" + row.get("SOURCESITEID"));
    }
}
