/*
 * Checks the billing settings controllers against the test database. Each test signs in through
 * JobTestSupport and seeds rows with jdbcTemplate. It then unwraps the controller proxy with
 * AopTestUtils and calls the handler directly with a MockHttpServletRequest and a parameter map.
 * Results are read back from the response body map under the keys company, general and data, or,
 * for the edit, from the DiscountDefinitions table itself.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.BillItemTypesController;
import com.evberex.communicationsuite.controllers.settings.DiscountDefinitionsController;
import com.evberex.communicationsuite.models.settings.Discounts;
import com.evberex.communicationsuite.models.settings.BillItemTypes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tariffs and billing settings; the bill item types of a company and the general ones,
 * each with its count of distinct bill items; and the busiest bill items for a new discount.
 */
class BillingSettingsJobTest extends JobTestSupport {

    /**
     * Injected as Spring proxies; each test calls getTargetObject so the handler runs on the bean
     * itself, skipping any advice the proxy would apply.
     */
    @Autowired
    private BillItemTypesController billItemTypesController;

    @Autowired
    private DiscountDefinitionsController discountDefinitionsController;

    @Test
    void listsCompanyAndGeneralBillItemTypes() {
        signIn("billAdmin42", 4201);
        // Takes the highest company id already in the table, so the company rows below attach to
        // an existing company whose id the test does not need to know in advance.
        Integer companyId = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        grant(4201, "settings.bill-item-types", 6, 6);
        jdbcTemplate.update("INSERT INTO Operator (OPERATORID, NAME, TYPE) VALUES (4201, 'turkcell', 2)");
        jdbcTemplate.update("INSERT INTO BillItemTypes ([ORDER], COMPANYID, DESCRIPTION, LEVEL1, OPERATORID) VALUES (1, ?, 'Roaming', 'Abroad', 4201)", companyId);
        // Read straight after the insert, MAX(ID) is the identity of the Roaming row, which the
        // bill items below point at through ITEMTYPEID.
        Integer roamingId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM BillItemTypes", Integer.class);
        // Rows with COMPANYID 0 are expected under general; Voice has the lower ORDER, which is
        // why the last assertion expects it first.
        jdbcTemplate.update("INSERT INTO BillItemTypes ([ORDER], COMPANYID, DESCRIPTION, LEVEL1, OPERATORID) VALUES (2, 0, 'Voice', 'Calls', 4201)");
        jdbcTemplate.update("INSERT INTO BillItemTypes ([ORDER], COMPANYID, DESCRIPTION, LEVEL1, OPERATORID) VALUES (3, 0, 'Data', 'Internet', 4201)");
        // Three items of the Roaming type but only two distinct LEVEL3 values, Germany twice and
        // France once, so the expected item count of 2 counts distinct items, not rows.
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, ITEMTYPEID) VALUES (1, 'Abroad', 'Germany', ?)", roamingId);
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, ITEMTYPEID) VALUES (2, 'Abroad', 'Germany', ?)", roamingId);
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, ITEMTYPEID) VALUES (3, 'Abroad', 'France', ?)", roamingId);
        BillItemTypesController controller = AopTestUtils.getTargetObject(billItemTypesController);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/settings/bill-item-types");
        // MockHttpServletRequest leaves the servlet path empty unless it is set, so it is given
        // explicitly alongside the request URI.
        request.setServletPath("/settings/bill-item-types");

        ResponseEntity<Map<String, Object>> response = controller.getBillItemTypes(request, Map.of("companyId", companyId.toString()));

        // The body is a raw map, so each list is cast unchecked; a missing key gives null, and the
        // size assertions then fail with a NullPointerException.
        List<BillItemTypes> company = (List<BillItemTypes>) response.getBody().get("company");
        List<BillItemTypes> general = (List<BillItemTypes>) response.getBody().get("general");
        assertEquals(1, company.size());
        assertEquals(2, company.get(0).getItemCount());
        assertEquals(2, general.size());
        assertEquals("Voice", general.get(0).getDescription());
    }

    @Test
    void discountInfoWithoutADiscountListsTheBusiestBillItems() {
        signIn("discountReader42", 4202);
        // No ITEMTYPEID is set; Mobile appears twice and Landline once, so with top 1 only Mobile
        // with a count of 2 should come back.
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3) VALUES (1, 'Calls', 'Mobile')");
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3) VALUES (2, 'Calls', 'Mobile')");
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3) VALUES (3, 'Calls', 'Landline')");
        DiscountDefinitionsController controller = AopTestUtils.getTargetObject(discountDefinitionsController);

        ResponseEntity<Map<String, Object>> response = controller.getDiscountInfo(Map.of("top", "1"), new MockHttpServletRequest());

        List<Discounts> busiest = (List<Discounts>) response.getBody().get("data");
        // Joining level and count into one string lets a single assertion check both fields of the
        // top entry.
        assertEquals("Mobile|2", busiest.get(0).getLevel3() + "|" + busiest.get(0).getCount());
    }

    @Test
    void companyLevelReaderListsTheBillItemTypesOfItsCompany() {
        signIn("billCompany42", 4203);
        Integer companyId = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        // Same setup as the first test but with grant arguments 5, 5 and no bill items; only the
        // description of the company type is checked here.
        grant(4203, "settings.bill-item-types", 5, 5);
        jdbcTemplate.update("INSERT INTO Operator (OPERATORID, NAME, TYPE) VALUES (4203, 'turkcell', 2)");
        jdbcTemplate.update("INSERT INTO BillItemTypes ([ORDER], COMPANYID, DESCRIPTION, LEVEL1, OPERATORID) VALUES (1, ?, 'Roaming', 'Abroad', 4203)", companyId);
        BillItemTypesController controller = AopTestUtils.getTargetObject(billItemTypesController);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/settings/bill-item-types");
        request.setServletPath("/settings/bill-item-types");

        ResponseEntity<Map<String, Object>> response = controller.getBillItemTypes(request, Map.of("companyId", companyId.toString()));

        List<BillItemTypes> company = (List<BillItemTypes>) response.getBody().get("company");
        assertEquals("Roaming", company.get(0).getDescription());
    }

    @Test
    void editOfAPercentDiscountWithAllThreeTypesIsSaved() {
        signIn("discountAdmin42", 4204);
        grant(4204, "settings.discounts", 6, 6);
        // Seeded with TYPE3 2 and RATIO 0.1, so the edit below changes both values.
        jdbcTemplate.update("INSERT INTO DiscountDefinitions ([ORDER], COMPANIES, DEFINITION, LEVEL1, LEVEL3, DISCOUNTTYPE, RATIO, TYPE1, TYPE2, TYPE3) "
                + "VALUES (1, ',1,', 'Calls', 'Calls', 'Mobile', 1, 0.1, 1, 2, 2)");
        Integer discountId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM DiscountDefinitions", Integer.class);
        DiscountDefinitionsController controller = AopTestUtils.getTargetObject(discountDefinitionsController);
        // The URI carries the id while the servlet path stops at /settings/discounts; the id also
        // reaches the handler as its own argument.
        MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/settings/discounts/" + discountId);
        request.setServletPath("/settings/discounts");

        ResponseEntity<?> response = controller.editDiscounts(request,
                Map.of("discountType", "1", "discountValue", "0.25", "type1", "1", "type2", "2", "type3", "3"), discountId);

        // Besides the 200 status, TYPE3 is read back from the table to prove the third type was
        // stored as 3 rather than only accepted.
        assertEquals(200, response.getStatusCodeValue());
        assertEquals(3, jdbcTemplate.queryForObject("SELECT TYPE3 FROM DiscountDefinitions WHERE ID = ?", Integer.class, discountId));
    }
}
