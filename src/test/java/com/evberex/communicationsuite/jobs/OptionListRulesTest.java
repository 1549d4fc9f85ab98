/*
 * Checks rules of the option lists on rows added by each test, named with a "Jt " prefix so seed
 * rows can be filtered out. The operator list is read with and without a type. The no-token
 * country list is read without signing in. Bill item type counts are read once without parameters
 * and once with "last" = "2", over lines billed now and four months ago.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.options.LocationController;
import com.evberex.communicationsuite.controllers.options.bill.BillItemTypeInfoController;
import com.evberex.communicationsuite.controllers.options.types.OperatorListController;
import com.evberex.communicationsuite.models.options.Operators;
import com.evberex.communicationsuite.models.settings.BillItemTypes;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the option lists: the operator list narrowed by its type, and the country list of the
 * no-token page, which has no user and so names the countries in Turkish.
 */
class OptionListRulesTest extends JobTestSupport {

    @Autowired
    private OperatorListController operatorListController;

    @Autowired
    private LocationController locationController;

    @Test
    void operatorsAreNarrowedByTypeOnlyWhenOneIsGiven() {
        signIn("operatorpicker", 1);
        // Operators 9001 and 9002 have type 2 and 9003 has type 1, so a type filter of "2" should
        // keep only the first two.
        jdbcTemplate.update("INSERT INTO Operator (OPERATORID, NAME, TYPE) VALUES (9001, 'Jt Mobile A', 2)");
        jdbcTemplate.update("INSERT INTO Operator (OPERATORID, NAME, TYPE) VALUES (9002, 'Jt Mobile B', 2)");
        jdbcTemplate.update("INSERT INTO Operator (OPERATORID, NAME, TYPE) VALUES (9003, 'Jt Fixed', 1)");
        OperatorListController controller = AopTestUtils.getTargetObject(operatorListController);

        List<String> mobile = names(controller.getOperatorList(Map.of("type", "2"), new MockHttpServletRequest(), null).getBody());
        // With an empty parameter map no type filter is applied, and all three appear, in the
        // order they were inserted.
        List<String> all = names(controller.getOperatorList(Map.of(), new MockHttpServletRequest(), null).getBody());

        assertEquals(Arrays.asList("Jt Mobile A", "Jt Mobile B"), mobile);
        assertEquals(Arrays.asList("Jt Mobile A", "Jt Mobile B", "Jt Fixed"), all);
    }

    @Test
    void theNoTokenCountryListIsInTurkish() {
        // COUNTRYNAME holds the Turkish name and EN the English one; the list must show only the
        // former.
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, EN) VALUES (49, 'Almanya', 'GERMANY')");
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, EN) VALUES (33, 'Fransa', 'FRANCE')");

        List<HashMap<String, Object>> countries = AopTestUtils.<LocationController>getTargetObject(locationController).index2().getBody();

        List<Object> names = countries.stream().map(country -> country.get("text")).collect(Collectors.toList());
        // "Türkiye" is expected as the first entry even though it is not one of the rows inserted
        // here.
        assertEquals("Türkiye", names.get(0));
        assertTrue(names.containsAll(Arrays.asList("Almanya", "Fransa")));
        assertFalse(names.contains("GERMANY"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Object body) {
        List<Operators> operators = ((Map<String, List<Operators>>) body).get("data");
        // Keeps only names starting with "Jt ", so seeded operators do not affect the list
        // comparison.
        return operators.stream().map(Operators::getName).filter(name -> name.startsWith("Jt ")).collect(Collectors.toList());
    }

    @Autowired
    private BillItemTypeInfoController billItemTypeInfoController;

    @Test
    @SuppressWarnings("unchecked")
    void billItemTypeInfoWithoutAnIdCountsEveryItemType() {
        signIn("itemtypecounter", 1);
        jdbcTemplate.update("INSERT INTO Lines (GSMNO, BILLDATE) VALUES ('5320000001', ?)", LocalDate.now());
        Integer lineId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Lines", Integer.class);
        // Two items on the same line share LEVEL1 and LEVEL3 but have item types 1 and 2.
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, ITEMTYPEID) VALUES (?, 'Jt Calls', 'Voice', 1), (?, 'Jt Calls', 'Voice', 2)", lineId, lineId);

        Map<String, Object> body = AopTestUtils.<BillItemTypeInfoController>getTargetObject(billItemTypeInfoController)
                .getBillItemTypes(Map.of(), new MockHttpServletRequest()).getBody();

        List<Integer> counts = ((List<BillItemTypes>) body.get("data")).stream()
                .filter(type -> "Jt Calls".equals(type.getLevel1())).map(BillItemTypes::getCount).collect(Collectors.toList());
        // Without an id, both items fall into one "Jt Calls" entry with count 2.
        assertEquals(List.of(2), counts);
    }

    @Test
    @SuppressWarnings("unchecked")
    void billItemTypeInfoCountsOnlyTheItemsBilledInTheLastMonthsAsked() {
        signIn("itemtypemonths", 1);
        jdbcTemplate.update("INSERT INTO Lines (GSMNO, BILLDATE) VALUES ('5320000002', ?)", LocalDate.now());
        Integer recentLine = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Lines", Integer.class);
        // The old line's bill date lies four months back, outside a two-month window.
        jdbcTemplate.update("INSERT INTO Lines (GSMNO, BILLDATE) VALUES ('5320000003', ?)", LocalDate.now().minusMonths(4));
        Integer oldLine = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Lines", Integer.class);
        // One item goes on the recent line and two on the old line.
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, ITEMTYPEID) VALUES (?, 'Jt Sms', 'Text', 1), (?, 'Jt Sms', 'Text', 1), (?, 'Jt Sms', 'Text', 1)",
                recentLine, oldLine, oldLine);

        Map<String, Object> body = AopTestUtils.<BillItemTypeInfoController>getTargetObject(billItemTypeInfoController)
                .getBillItemTypes(Map.of("last", "2"), new MockHttpServletRequest()).getBody();

        List<Integer> counts = ((List<BillItemTypes>) body.get("data")).stream()
                .filter(type -> "Jt Sms".equals(type.getLevel1())).map(BillItemTypes::getCount).collect(Collectors.toList());
        // With last = 2, only the recent line's item counts, which gives 1 rather than 3.
        assertEquals(List.of(1), counts);
    }
}
