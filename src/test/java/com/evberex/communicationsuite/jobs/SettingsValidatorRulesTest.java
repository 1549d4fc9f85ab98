/*
 * Checks the settings request validators against the test database that JobTestSupport provides.
 * Each test signs in a fresh user, builds an entity, form map or property value, and passes it to
 * one validator. Some tests first insert rows through jdbcTemplate, such as a profile or a line,
 * so the validator's lookups have something to find. The tests then compare the returned error
 * keys or messages with exact sets, maps or lists. Expected message texts come from the English
 * "messages" bundle, so the assertions follow the bundle rather than fixed strings.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.validator.BatchUpdateValidator;
import com.evberex.communicationsuite.utilities.validator.PersonnelRequestValidator;
import com.evberex.communicationsuite.utilities.validator.PortGroupRequestValidator;
import com.evberex.communicationsuite.utilities.validator.PropertiesTypeValidator;
import com.evberex.communicationsuite.utilities.validator.ScheduledReportRequestValidator;
import com.evberex.communicationsuite.utilities.validator.SiteRequestValidator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the settings request validators (utilities/validator): empty or wrong fields that the
 * code checks for are refused, and well-formed ones pass.
 */
class SettingsValidatorRulesTest extends JobTestSupport {

    @Autowired
    private SiteRequestValidator siteValidator;

    @Autowired
    private PortGroupRequestValidator portGroupValidator;

    @Autowired
    private PersonnelRequestValidator personnelValidator;

    @Autowired
    private BatchUpdateValidator batchUpdateValidator;

    @Autowired
    private ScheduledReportRequestValidator scheduledReportValidator;

    @Autowired
    private PropertiesTypeValidator propertiesTypeValidator;

    /**
     * The same bundle instance is also passed into checkType, so expected and produced texts are
     * resolved from one source.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

    @BeforeEach
    void signInValidatorUser() {
        // The nanoTime suffix gives every test its own user name, so repeated sign-ins against the
        // same database never reuse a name.
        signIn("validator" + System.nanoTime(), 1);
    }

    @Test
    void siteWithOwnWorkTimesIsRefusedForBadHoursAndTimeout() {
        // Blank name, empty PBX list, negative timeout and a start hour after the end hour. Area
        // and country codes are never set, and the expected keys show they count as missing too;
        // "extension" is expected even though extStart is given.
        SiteEntity site = SiteEntity.builder().siteName("  ").extStart("100").pbxIDList(List.of())
                .workDaysDefineType((short) 2).workDays("1,2,3").timeout(-1).startWorkHour("17:00").endWorkHour("09:00").build();

        Map<Object, Object> errors = siteValidator.checkInsertProcess(site);

        assertEquals(Set.of("name", "area_code", "country_code", "extension", "pbx_list", "time_out", "work_hour"), errors.keySet());
        // Both hours are present, so work_hour carries only the start-after-end message, not the
        // missing-definitions one seen in the later site test.
        assertEquals(List.of(bundle.getString("starthour_bigger_end_hour_error")), errors.get("work_hour"));
    }

    @Test
    void personnelWithUnknownProfileIsRefusedWithItsErrors() throws Exception {
        // Profiles is not empty here, yet profile id 999999 is still expected to come back as
        // add_user_invalid_profile.
        jdbcTemplate.update("INSERT INTO Profiles (PROFILENAME) VALUES ('Operators')");
        UserProfileResponse personnel = UserProfileResponse.builder().fullName("*Ada").profileId("999999").userName("").build();

        Map<String, String> errors = personnelValidator.validate(personnel);

        // This validator returns message keys rather than bundle text. The empty userName adds no
        // entry, since the map must equal these four pairs exactly.
        assertEquals(Map.of("full_name", "add_user_invalid_full_name", "siteid", "add_user_empty_siteid",
                "departmentid", "add_user_empty_departmentid", "profile_id", "add_user_invalid_profile"), errors);
    }

    @Test
    void portGroupWithoutFieldsIsRefusedOnEachRequiredOne() {
        // A bare PortGroups with nothing set is expected to be refused on exactly these seven
        // keys, no more.
        Map<Object, Object> errors = portGroupValidator.checkInsertProcess(new PortGroups());

        assertEquals(Set.of("name", "area_code", "country_code", "site_id", "pbx_id", "price_group_id", "duration_delay"), errors.keySet());
    }

    @Test
    void batchUpdateRefusesNegativeFrequencyUnknownRunTypeAndBadTimes() {
        // Each value falls just outside what is accepted: frequency -1, run type 3, hour 24 in t1,
        // and a one-digit hour in t2.
        BatchUpdatesEntity wrong = BatchUpdatesEntity.builder().frequency(-1).runType((short) 3).t1("24:00").t2("9:30").build();
        // The boundary values 0, run type 2, 00:00 and 23:59 all pass, which fixes both ends of
        // the accepted ranges.
        BatchUpdatesEntity right = BatchUpdatesEntity.builder().frequency(0).runType((short) 2).t1("00:00").t2("23:59").build();

        assertEquals(Set.of("frequency", "run_type", "t1", "t2"), batchUpdateValidator.validateRequest(wrong).keySet());
        assertTrue(batchUpdateValidator.validateRequest(right).isEmpty());
    }

    @Test
    void scheduledReportFormNeedsQuarterHoursAndItsDependentFields() {
        LinkedMultiValueMap<String, String> waitsWithoutDelay = new LinkedMultiValueMap<>();
        // With wait_for_send_again set, dont_send_before and frequency become required; the test
        // expects a null error for each.
        waitsWithoutDelay.add("wait_for_send_again", "true");
        waitsWithoutDelay.add("last_time", "10:00");
        LinkedMultiValueMap<String, String> offQuarter = new LinkedMultiValueMap<>();
        // 20 is not a multiple of 15, so frequency is refused. 45 is a multiple of 15, so
        // dont_send_before passes, and the whole map holds only the frequency entry.
        offQuarter.add("frequency", "20");
        offQuarter.add("dont_send_before", "45");

        Map<Object, Object> missing = scheduledReportValidator.checkFromMap(waitsWithoutDelay);
        Map<Object, Object> wrong = scheduledReportValidator.checkFromMap(offQuarter);

        assertEquals(List.of(bundle.getString("DontSendBefore_null_error")), missing.get("dont_send_before"));
        assertEquals(List.of(bundle.getString("Frequency_null_error")), missing.get("frequency"));
        assertEquals(Map.of("frequency", List.of(bundle.getString("Frequency_valid_format_error"))), wrong);
    }

    @Test
    void propertyValuesAreCheckedByTheirType() {
        // In type 7, "1,1,8" yields two messages in this order: the duplicate 1 first, then 8 out
        // of range. Only the range message is prefixed with the property name.
        assertEquals(List.of(bundle.getString("Error_Already_Exist"), "Days" + bundle.getString("Error_Out_Of_Range")),
                propertiesTypeValidator.checkType((short) 7, "1,1,8", "Days", bundle));
        // The trailing comma leaves an empty item, which is reported as a value not given.
        assertEquals(List.of("Days" + bundle.getString("Error_Vs_Not_Given")), propertiesTypeValidator.checkType((short) 7, "1,2,", "Days", bundle));
        // The space after the comma is accepted, and the items need not be sorted.
        assertTrue(propertiesTypeValidator.checkType((short) 7, "7, 1", "Days", bundle).isEmpty());
        // Each wrong value of the other types yields exactly one message.
        assertEquals(1, propertiesTypeValidator.checkType((short) 0, "x", "Version", bundle).size());
        assertEquals(1, propertiesTypeValidator.checkType((short) 2, "-3", "Port", bundle).size());
        assertEquals(1, propertiesTypeValidator.checkType((short) 6, "2", "Flag", bundle).size());
        assertEquals(1, propertiesTypeValidator.checkType((short) 8, "9:30", "Start", bundle).size());
        assertEquals(1, propertiesTypeValidator.checkType((short) 9, "31/02/2021", "Since", bundle).size());
        assertEquals(1, propertiesTypeValidator.checkType((short) 11, "1.", "Rate", bundle).size());
        assertEquals(1, propertiesTypeValidator.checkType((short) 3, "", "Mail", bundle).size());
        assertTrue(propertiesTypeValidator.checkType((short) 3, "ops@company.example", "Mail", bundle).isEmpty());
        // A negative number passes for type 10.
        assertTrue(propertiesTypeValidator.checkType((short) 10, "-12", "Offset", bundle).isEmpty());
    }

    @Test
    void siteWithOwnWorkTimesButNoHoursOrTimeoutAsksForThemOnInsertAndPassesOnUpdate() {
        // Only the work-day type and days are set, with no hours and no timeout.
        SiteEntity site = SiteEntity.builder().workDaysDefineType((short) 2).workDays("1,2,3").build();

        Map<Object, Object> errors = siteValidator.checkInsertProcess(site);

        assertEquals(List.of(bundle.getString("missing_worktime_definitions")), errors.get("work_hour"));
        // Any stored site id will do for the update check; MAX just picks one, so Sites must hold
        // at least one row.
        Long siteId = jdbcTemplate.queryForObject("SELECT MAX(SITEID) FROM Sites", Long.class);
        // The same entity that fails on insert passes on update with no errors at all.
        assertTrue(siteValidator.checkUpdateProcess(siteId, site).isEmpty());
    }

    @Test
    void personnelUpdateIsRefusedForAnUnknownProfile() throws Exception {
        User user = signIn("profileEditor" + System.nanoTime(), 1);
        UserProfileResponse update = UserProfileResponse.builder().userId(user.getUserId().longValue()).profileId("999999").build();

        assertEquals("add_user_invalid_profile", personnelValidator.validateForUpdate(update).get("profile_id"));
    }

    @Test
    void personnelUpdateAddingABusinessNumberChecksItAgainstTheStoredSitesCompany() throws Exception {
        User user = signIn("gsmEditor" + System.nanoTime(), 1);
        // The line is stored under another company (the user's company id + 1000). The test
        // expects the spaced "+90 532 111 22 33" to be matched against the stored digits
        // '5321112233'.
        jdbcTemplate.update("INSERT INTO Lines (GSMNO, BILLDATE, COMPANYID) VALUES ('5321112233', '2999-01-01', ?)", user.getCompanyId() + 1000);
        UserProfileResponse update = UserProfileResponse.builder().userId(user.getUserId().longValue())
                .addTelNumbers(List.of(Map.of("telnumbers", "+90 532 111 22 33", "tmp_type", "10"))).build();

        Map<String, String> errors = personnelValidator.validateForUpdate(update);

        // The message is expected to name the owning company as the user's name followed by "
        // Company". The full error map is shown if the assertion fails.
        assertTrue(errors.get("tel_number").contains(user.getUserName() + " Company"), errors.toString());
    }

    @Test
    void propertyMailWithAHyphenedDomainPassesAndAWordIsNoCheckbox() {
        // A hyphen inside the mail domain is accepted.
        assertTrue(propertiesTypeValidator.checkType((short) 3, "ops@north-company.example", "Mail", bundle).isEmpty());
        // A word such as "yes" is refused for type 6 with the checkbox message alone.
        assertEquals(List.of(bundle.getString("Error_Only_Checkbox")), propertiesTypeValidator.checkType((short) 6, "yes", "Flag", bundle));
    }
}
