/*
 * Declares one lookup returning a String for a String key.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

public interface IValueFilterRepository {
    String getValueSet(String key);
}
