/*
 * Seeds port groups, countries and cities, then reads them through PortGroupController.index and
 * both LocationController.index overloads on the objects behind their AOP proxies. The trunk
 * labels are built as the name followed by "(+country area)", and the list is sorted by name. The
 * country list puts code 90 first. The city list for a country leaves out the CITYTYPE 2 row.
 * Option values come back as numbers even where the codes are stored as text.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.options.LocationController;
import com.evberex.communicationsuite.controllers.options.types.PortGroupController;
import com.evberex.communicationsuite.models.options.PortGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Option lists. The trunk (port group) list labelled with its dialling codes, the country
 * list in the user's language with Turkey first, and the cities of the chosen countries.
 */
class OptionListJobTest extends JobTestSupport {

    @Autowired
    private PortGroupController portGroupController;

    @Autowired
    private LocationController locationController;

    @Test
    void listsPortGroupsCountriesAndCities() {
        signIn("optionreader", 1);
        // Trunk B is inserted before Trunk A, so the A-first result shows the list is sorted by
        // name and not by insertion.
        jdbcTemplate.update("INSERT INTO Portgroups (PORTGROUPNAME, COUNTRYCODE, AREACODE, STATUS) VALUES ('Trunk B', '90', '212', 1)");
        jdbcTemplate.update("INSERT INTO Portgroups (PORTGROUPNAME, COUNTRYCODE, AREACODE, STATUS) VALUES ('Trunk A', '44', '20', 1)");
        // Only Turkey and the United Kingdom have ALIASES; Germany's NULL is checked later.
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (90, 'Türkiye', 'turkey', 'TURKEY')");
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (49, 'Almanya', NULL, 'GERMANY')");
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (44, 'İngiltere', 'uk', 'UNITED KINGDOM')");
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME, CITYTYPE) VALUES (44, '20', 'London', 1)");
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME, CITYTYPE) VALUES (44, '161', 'Manchester', 1)");
        // A CITYTYPE 2 row, which the city list is expected to leave out.
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME, CITYTYPE) VALUES (44, '7', 'Mobile', 2)");
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME, CITYTYPE) VALUES (49, '30', 'Berlin', 1)");
        PortGroupController portGroups = AopTestUtils.getTargetObject(portGroupController);
        LocationController locations = AopTestUtils.getTargetObject(locationController);

        List<PortGroup> trunks = portGroups.index().getBody();
        List<HashMap<String, Object>> countries = locations.index().getBody();
        // The overload that takes country codes returns only the cities of country 44.
        List<HashMap<String, Object>> cities = locations.index(Arrays.asList("44")).getBody();

        assertEquals(Arrays.asList("Trunk A (+44 20)", "Trunk B (+90 212)"), trunks.stream().map(PortGroup::getText).collect(Collectors.toList()));
        // TURKEY leads even though it is not first alphabetically; GERMANY then comes before
        // UNITED KINGDOM.
        assertEquals(Arrays.asList("TURKEY", "GERMANY", "UNITED KINGDOM"), values(countries, "text"));
        assertEquals(Arrays.asList(90, 49, 44), values(countries, "value"));
        // Germany, whose ALIASES is NULL, gets no "find" key.
        assertEquals(false, countries.get(1).containsKey("find"));
        assertEquals(Arrays.asList("London", "Manchester"), values(cities, "text"));
        // The city codes stored as the strings '20' and '161' come back as the numbers 20 and 161.
        assertEquals(Arrays.asList(20, 161), values(cities, "value"));
    }

    /**
     * Picks one key from each option map, keeping the list order, so order and content are checked
     * together.
     */
    private static List<Object> values(List<HashMap<String, Object>> options, String key) {
        return options.stream().map(option -> option.get(key)).collect(Collectors.toList());
    }
}
