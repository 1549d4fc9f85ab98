/*
 * Tests the travel flow against the database that JobTestSupport provides. Each test signs a user
 * in, seeds the rows it needs through jdbcTemplate, then calls one of three pieces: the clipboard
 * controller, the no-token repository or the travel parser service. It then checks the returned
 * map, the stored Travels row or the filled form. The controller is unwrapped with AopTestUtils,
 * so its method runs on the target bean and not through the Spring proxy.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.travels.TravelsParseClipboardController;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsNoTokenRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import com.evberex.communicationsuite.models.entities.Alarm.TravelFormEntity;
import com.evberex.communicationsuite.services.TravelInfoParserService;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A travel request pasted from the clipboard parsed into its dates, GSM number and the
 * country of the travel.
 */
class TravelsJobTest extends JobTestSupport {

    @Autowired
    private TravelsParseClipboardController controller;

    @Autowired
    private ITravelsNoTokenRepository noTokenRepository;

    @Test
    void parsesTheClipboardText() {
        // The current user must exist before the controller runs; the returned User is not needed
        // here.
        signIn("traveller", 3601);
        // Each country carries comma-separated aliases; the text says Germany, so the expected
        // code 49 comes from the row whose aliases include germany.
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (49, 'Almanya', 'almanya, germany, deutschland', 'Germany')");
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (33, 'Fransa', 'fransa, france', 'France')");
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (90, 'Türkiye', 'türkiye, turkey', 'Turkey')");
        // Every field is on its own line after a label. The dates are day.month.year, and the GSM
        // keeps its leading 0 and its spaces.
        String text = "Travel request\nStart date: 12.01.2027\nEnd date: 19.01.2027\nGSM: 0532 123 45 67\nDestination country: Germany";

        ResponseEntity<?> response = AopTestUtils.<TravelsParseClipboardController>getTargetObject(controller).parseClipboard(text);

        // Every part was found, so the status is 200; TravelsRulesTest shows 422 when parts are
        // missing.
        assertEquals(200, response.getStatusCodeValue());
        Map<?, ?> parsed = (Map<?, ?>) response.getBody();
        // Dates come back as ISO strings: 12.01.2027 becomes 2027-01-12.
        assertEquals("2027-01-12", parsed.get("start"));
        assertEquals("2027-01-19", parsed.get("end"));
        assertEquals(49, parsed.get("country"));
        // 0532 123 45 67 loses its spaces and its leading 0, which leaves the ten digits
        // 5321234567.
        assertEquals("5321234567", parsed.get("gsmNo"));
    }

    @Test
    void storesAConfirmedFormTravelOfACreatorWithoutATravelsRight() {
        // The creator has no right on the travels page: the travel is stored as pending approval.
        User creator = signIn("form_creator", 3602);
        // Registers the number as a line of the creator before the travel for that number is
        // inserted.
        jdbcTemplate.update("INSERT INTO AllGSMLines (GSMNO, LINETYPE, USERID) VALUES ('5321230001', 1, ?)", creator.getUserId());

        noTokenRepository.insertTravels(TravelsNoTokenEntity.builder().gsm("5321230001").startDate("2027-02-01")
                .endDate("2027-02-05").countryCode(49).createUserId(String.valueOf(creator.getUserId())).build());

        // queryForObject throws unless exactly one Travels row has this number, so this also
        // checks that one row was stored.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT STATUS FROM Travels WHERE GSMNO = '5321230001'", Integer.class));
    }

    @Autowired
    private TravelInfoParserService travelInfoParserService;

    @Test
    void readsTheStartDateOfATableWhoseEndDateColumnComesFirst() {
        // LinkedHashMap keeps insertion order, so the End date column is met before the Start date
        // column when the row is read.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("End date", "19.01.2027");
        row.put("Start date", "12.01.2027");
        TravelFormEntity form = new TravelFormEntity();

        // Empty error map, English messages bundle and no permitted companies; the form is filled
        // in place.
        travelInfoParserService.fillFormFromTableData(row, form, new HashMap<>(), ResourceBundle.getBundle("messages", Locale.ENGLISH), List.of());

        assertEquals(LocalDate.of(2027, 1, 12), form.getStartDate());
        assertEquals(LocalDate.of(2027, 1, 19), form.getEndDate());
    }

    @Test
    void leavesATableEmailOfAUserOutsideThePermittedCompaniesUnresolved() {
        // The outsider owns a GSM line, so the lookup fails on company permission and not on a
        // missing line.
        User outsider = signIn("travel_outsider", 3603);
        jdbcTemplate.update("INSERT INTO AllGSMLines (GSMNO, LINETYPE, USERID) VALUES ('5321230004', 1, ?)", outsider.getUserId());
        // Signing in a second user makes the insider the current user for the rest of the test.
        signIn("travel_insider", 3604);
        // The highest company id is the only permitted one in the call below.
        Integer permitted = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        TravelFormEntity form = new TravelFormEntity();
        Map<String, String> errors = new HashMap<>();

        travelInfoParserService.fillFormFromTableData(Map.of("Email", "travel_outsider@company.example"), form, errors,
                ResourceBundle.getBundle("messages", Locale.ENGLISH), List.of(permitted));

        // No GSM is set on the form, and the lookup failure is reported under the gsmNo key.
        assertNull(form.getGsmNo());
        assertEquals("Not found GSM no", errors.get("gsmNo"));
    }
}
