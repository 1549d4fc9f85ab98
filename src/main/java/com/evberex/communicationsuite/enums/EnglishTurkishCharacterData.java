/*
 * Implements Passay's CharacterData as an enum: each constant pairs an error code with the string
 * of characters a character rule counts, and the getters return both unchanged.
 */
package com.evberex.communicationsuite.enums;

import org.passay.CharacterData;
import org.passay.EnglishCharacterData;

/**
 * Passay character sets that also count the Turkish letters (ç, ğ, ı, İ, ö, ş, ü), so a password
 * such as "Şifre" meets the lower and upper case rules. Error codes are Passay's own, so the
 * messages bundle resolves them under the same keys as the English sets.
 */
public enum EnglishTurkishCharacterData implements CharacterData {

    LOWER_CASE("INSUFFICIENT_LOWERCASE", "abcçdefgğhıijklmnoöpqrsştuüvwxyz"),

    UPPER_CASE("INSUFFICIENT_UPPERCASE", "ABCÇDEFGĞHIİJKLMNOÖPQRSŞTUÜVWXYZ"),

    DIGIT("INSUFFICIENT_DIGIT", "0123456789"),

    /**
     * Built from UPPER_CASE and LOWER_CASE, which works only because both constants are declared,
     * and so constructed, before this one.
     */
    ALPHABETICAL("INSUFFICIENT_ALPHABETICAL", UPPER_CASE.getCharacters() + LOWER_CASE.getCharacters()),

    /**
     * The special set is Passay's English one, taken as is.
     */
    SPECIAL("INSUFFICIENT_SPECIAL", EnglishCharacterData.Special.getCharacters());

    private final String errorCode;

    private final String characters;

    EnglishTurkishCharacterData(final String errorCode, final String characters) {
        this.errorCode = errorCode;
        this.characters = characters;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getCharacters() {
        return characters;
    }
}
