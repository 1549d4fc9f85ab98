/*
 * Declares Properties reads by key, by key list and by key pattern, key-based writes, bulk updates
 * from maps, and dedicated accessors for a maximum telephone length and a report timeout.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPropertiesRepository {
    List<Properties> findAll();

    /**
     * Takes a list of String-to-String maps and answers with a boxed Boolean, which may be null
     * unlike a primitive.
     */
    Boolean update(List<Map<String, String>> objects);

    List<Map<String, Object>> getDbPropertyList();

    Integer getMaxTelLength();

    Properties findByKey(String key);

    /**
     * Both parameter and result use the concrete ArrayList type, so a caller holding another List
     * implementation must copy it into an ArrayList first.
     */
    ArrayList<Properties> findByKeys(ArrayList<String> keys);

    void updateByKey(String key, String value);

    void createIfNotExistOrUpdate(String key, String value);

    /**
     * Returns an array of Strings for a single key, unlike findByKey, which returns one Properties
     * object.
     */
    String[] getValuesByKey(String key);

    List<Properties> getPropertiesByKeyLike(String key);

    void alterVersion(Properties entity);

    Properties getEncryptedValueByKey(String key);

    Integer getReportTimeoutSeconds();

    void deleteReportTimeout();
}
