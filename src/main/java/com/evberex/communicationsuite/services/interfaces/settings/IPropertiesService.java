/*
 * Declares access to stored properties: reading all of them, bulk updates from string maps,
 * lookups by one or many keys, form value checks and license-related values.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPropertiesService {
    Map<String, Object> findAll();

    Map<String, Object> update(List<Map<String, String>> values);

    Integer getMaxTelLength();

    Properties getByKey(String key);

    ArrayList<Properties> getByKeys(ArrayList<String> key);

    String[] getValuesByKey(String key);

    /**
     * Named as the clearing counterpart to getValuesByKey; it takes no arguments.
     */
    void deleteValuesByKeyCacheValues();

    Map<String, Object> checkFormValues(List<Map<String, String>> row);

    Map<String, Object> getLicenseProperties();

    /**
     * The only method here declared to throw BadRequestException;
     * deleteLicenseExpirationCacheValues below is its matching clear method.
     */
    String getLicenseExpiration() throws BadRequestException;

    void deleteLicenseExpirationCacheValues();
}
