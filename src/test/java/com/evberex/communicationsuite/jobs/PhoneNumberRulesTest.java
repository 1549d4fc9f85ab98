/*
 * Checks the static splitter and two instance validators of PhoneNumberFormat against concrete
 * inputs. extractCountryAndAreaCodeFromPhone returns a TelNumberEntity holding country, area and
 * subscriber number, or null when it cannot split the input. assertParts compares all three fields
 * at once. validateNumberWithRegex and validateNumber run on one instance built with a null
 * argument.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of utilities/PhoneNumberFormat that the phone book and the mobile notes rest on: splitting
 * a typed number into country, area and number, and the number checks.
 */
class PhoneNumberRulesTest {

    /**
     * Used only by the validator tests; the splitter is static and needs no instance.
     */
    private final PhoneNumberFormat format = new PhoneNumberFormat(null);

    @Test
    void splitsTurkishLandlineAndMobileNumbers() {
        assertParts(90, 212, 5551234L, PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("+90 (212) 555 12 34", "TR"));
        // The region is null here, yet the test still expects country 90, and the leading 0 of
        // 0532 does not appear in the area 532.
        assertParts(90, 532, 1234567L, PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("0532 123 45 67", null));
    }

    @Test
    void splitsNumbersWhoseInternationalFormHasFourOrThreeParts() {
        // "+90 850 222 1111" and "+44 20 7946 0958" have four parts, "+49 30 12345678" three.
        assertParts(90, 850, 2221111L, PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("0850 222 1111", "TR"));
        assertParts(44, 20, 79460958L, PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("020 7946 0958", "GB"));
        // The area keeps no leading 0 in any region: 020 gives 20 and 030 gives 30, and the
        // subscriber parts keep their full eight digits.
        assertParts(49, 30, 12345678L, PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("030 12345678", "DE"));
    }

    @Test
    void givesNoPartsForEmptyOrUnparsableInput() {
        // Input that cannot be split gives null rather than an entity with empty fields, so
        // callers must check for null.
        assertNull(PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("", "TR"));
        assertNull(PhoneNumberFormat.extractCountryAndAreaCodeFromPhone("abc", "TR"));
    }

    @Test
    void validatesASingleNumberByRegionAndCharacters() {
        assertTrue(format.validateNumberWithRegex("0532 123 45 67"));
        assertTrue(format.validateNumberWithRegex("+90 (212) 555-12-34"));
        // too short to be a valid Turkish number
        assertFalse(format.validateNumberWithRegex("0212 555"));
        // valid once libphonenumber maps the letters, but letters are not allowed
        assertFalse(format.validateNumberWithRegex("0532 ABC 4567"));
    }

    @Test
    void refusesVanityNumbers() {
        assertTrue(format.validateNumber("+90 532 123 45 67"));
        assertFalse(format.validateNumber("+1 800 FLOWERS"));
    }

    /**
     * The expected values are boxed so that they compare by equals with the getters. Because the
     * last parameter is Long, callers must write the number with an L suffix, since an int literal
     * cannot box to Long. A null parts fails with NullPointerException at the first getter.
     */
    private static void assertParts(Integer country, Integer area, Long number, TelNumberEntity parts) {
        assertEquals(country, parts.getCountryCode());
        assertEquals(area, parts.getAreaCode());
        assertEquals(number, parts.getTelNo());
    }
}
