package com.evberex.communicationsuite.services.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.engine.IEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.cdruploader.ICdrUploaderService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.PropertiesTypeValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * Represents a services to processes the request related to the {@link Properties}
 */
@Service
@RequiredArgsConstructor
public class PropertiesService implements IPropertiesService, LoggerSupport {
    /**
     * Holders assigned by Lombok's generated constructor; the class itself never reassigns them.
     */
    private final IEngineRepository engineRepository;
    private final ICdrUploaderService cdrUploaderService;
    private final IPropertiesRepository propertiesRepository;
    private final IPermissionsRepository permissionsRepository;
    private final PropertiesTypeValidator propertiesTypeValidator;

    /**
     * Gets all system {@link Properties} if the user has the necessary permissions
     * <p>
     *
     * @return All system {@link Properties}
     */
    @Override
    public Map<String, Object> findAll() {
        Map<String, Object> response;
        User user = ContextManager.get().getUser();
        // The bundle is built before the permission check so that the denial message is in the
        // user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Integer userId = user.getUserId();
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(userId, "settings.properties");
        // A null read flag is treated the same as zero, so the request is denied.
        if (!Objects.isNull(permissionEntity.getReadF()) && permissionEntity.getReadF() > 0) {
            response = new HashMap<>();
            response.put("data", propertiesRepository.findAll());
            return response;
        }
        throw new AuthorizedException(bundle.getString("Unauthorized"));
    }

    /**
     * Update {@link Properties} if the user has the necessary permissions
     * <p>
     *
     * @param propertiesList The {@link Properties} new values
     * @return The {@link Properties} updated
     */
    @Override
    public Map<String, Object> update(List<Map<String, String>> propertiesList) {
        Map<String, Object> response = new HashMap<>();
        Integer userId = ContextManager.get().getUser().getUserId();
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(userId, "settings.properties");
        // Only write levels at or above the administrator ordinal may update; lower levels fail
        // before anything is written.
        if (permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            throw new AuthorizedException();
        }
        // An empty list returns a map with no "data" key, and the SMTP flag is left unchanged.
        if (propertiesList.isEmpty()) {
            return response;
        }
        if (!propertiesList.isEmpty()) {
            propertiesRepository.update(propertiesList);
        }

        // If any submitted map carries one of these keys, the uploader is told the SMTP settings
        // changed. The labelled break stops after the first match, so the flag is set once per
        // call.
        List<String> smtpProperties = new ArrayList<>(Arrays.asList("SmtpFrom", "SmtpPass", "SmtpPort", "SmtpSendInterval",
                "SmtpUseAuthorization", "SmtpUser", "SmtpUseSsl", "SmtpHost"));
        outer:
        for (Map<String, String> stringStringMap : propertiesList) {
            for (String properties : smtpProperties) {
                if (stringStringMap.containsKey(properties)) {
                    cdrUploaderService.setIsSMTPPropChanged(true);
                    break outer;
                }
            }
        }
        response.put("data", propertiesList);
        return response;
    }

    /**
     * Gets the value of the {@link Properties} for complete TEL numbers
     * <p>
     *
     * @return The value of the {@link Properties}
     */
    @Override
    public Integer getMaxTelLength() {
        return propertiesRepository.getMaxTelLength();
    }

    /**
     * Get the Properties by key
     *
     * @param key Properties primary key
     * @return Current object of the properties
     */
    @Override
    public Properties getByKey(String key) {
        // Lookup is passed straight to the repository with no permission check.
        return propertiesRepository.findByKey(key);
    }

    /**
     * Get the Properties by keys
     *
     * @param keys Properties primary key
     * @return Current object of the properties
     */
    @Override
    public ArrayList<Properties> getByKeys(ArrayList<String> keys) {
        return propertiesRepository.findByKeys(keys);
    }

    /**
     * Gets the values of the {@link Properties}.
     *
     * @param key {@link Properties} key.
     * @return The values of the {@link Properties}.
     */
    @Override
    @Cacheable(value = "propertiesPValues", key = "'key_' + #key", cacheManager = "Guava24HourCacheManager")
    public String[] getValuesByKey(String key) {
        // Results are cached per key as "key_" + key for the lifetime set by the named cache
        // manager. Changed values stay stale until deleteValuesByKeyCacheValues runs.
        return propertiesRepository.getValuesByKey(key);
    }

    /**
     * The body is intentionally empty; the annotation clears every entry in the
     * "propertiesPValues" cache when this is called.
     */
    @Override
    @CacheEvict(value = "propertiesPValues", allEntries = true, cacheManager = "Guava24HourCacheManager")
    public void deleteValuesByKeyCacheValues() {
        // Evicting cache on update of propertiesPValues cache Manager
    }

    /**
     * Checks the values of the {@link Properties} form
     *
     * @param propertiesList Form values
     * @return The error list
     */
    @Override
    public Map<String, Object> checkFormValues(List<Map<String, String>> propertiesList) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        List<Map<String, Object>> dbPropertyList = propertiesRepository.getDbPropertyList();
        Map<String, ArrayList<String>> errors = new HashMap<>();
        Map<String, Object> response = new HashMap<>();

        // This loop mutates the caller's list. Entries with no known type are removed, and values
        // of type 7 are rewritten in place.
        for (int i = 0; i < propertiesList.size(); i++) {
            Map<String, String> property = propertiesList.get(i);
            // Entries whose key is not among the stored properties get a null type and are dropped
            // below.
            Short type = getType(propertiesList.get(i).get("key"), dbPropertyList);

            //in case when some properties are hidden in messageBundle for current language
            if (type == null) {
                propertiesList.remove(i);
                // Stepping back keeps the index on the element that shifted into the removed slot.
                i--;
                continue;
            }

            ArrayList<String> error = propertiesTypeValidator.checkType(type, property.get("value"), property.get("key"), resourceBundle);
            if (Boolean.FALSE.equals(error.isEmpty())) errors.put(property.get("key"), error);
            // Once any entry has produced an error, later entries are still validated, but their
            // side effects below are skipped.
            if (errors.size() != 0) continue;
            if (property.get("key").equals("CBEngineRunInterval"))
                engineRepository.setFrequency(1, Integer.parseInt(property.get("value")));
            // Values of type 7 are stored in ascending numeric order, for example "1,5,4,2"
            // becomes "1,2,4,5".
            if (getType(property.get("key"), dbPropertyList) == 7)
                property.put("value", daySorting(property.get("value")));
        }

        response.put("errors", errors);
        return response;
    }

    /**
     * Gets the type of the key
     *
     * @param keyRequest property key
     * @return property type
     */
    public Short getType(String keyRequest, List<Map<String, Object>> dbPropertyList) {
        Short type = null;
        // The loop does not stop at the first match, so a duplicated key yields the type of the
        // last row. PTYPE must hold a Short for the cast to succeed.
        for (Short i = 0; i < dbPropertyList.size(); i++) {
            if (dbPropertyList.get(i).get("PKEY").toString().trim().equals(keyRequest))
                type = (Short) (dbPropertyList.get(i)).get("PTYPE");
        }
        return type;
    }

    /**
     * Day sorting algorithm
     *
     * @param days "1,5,4,2" etc
     * @return "1,2,4,5"
     */
    public String daySorting(String days) {
        // Items are compared numerically, so "10,9" becomes "9,10". A non-numeric item throws
        // NumberFormatException. An empty input yields one empty item and returns "".
        String[] dayList = days.split(",");
        int n = dayList.length;
        String temp = "";
        for (int i = 0; i < n; i++) {
            for (int j = 1; j < (n - i); j++) {
                if (Integer.parseInt(dayList[j - 1]) > Integer.parseInt(dayList[j])) {
                    temp = dayList[j - 1];
                    dayList[j - 1] = dayList[j];
                    dayList[j] = temp;
                }
            }
        }
        StringBuilder sortedStr = new StringBuilder();
        for (String a : dayList)
            sortedStr.append(a).append(",");
        // Removes the trailing separator added by the loop above.
        if (sortedStr.toString().endsWith(","))
            sortedStr.deleteCharAt(sortedStr.length() - 1);
        return sortedStr.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getLicenseProperties() {
        Properties property = propertiesRepository.getEncryptedValueByKey("licenseKey");

        // Returns null both when no license row exists and when its value is not parseable JSON;
        // parse errors are logged, not rethrown.
        if (property == null) return null;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            Map<String, Object> map = objectMapper.readValue(property.getValue(), Map.class);
            return map;
        } catch (Exception e) {
            getLogger().error("Error parsing license info: ", e);
            return null;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Cacheable(value = "propertiesLicense", cacheManager = "Guava24HourCacheManager")
    public String getLicenseExpiration() throws BadRequestException {
        // The result is cached as a single entry with no key. A thrown exception is not cached, so
        // a missing license is re-read on every call until one exists.
        Map<String, Object> license = getLicenseProperties();
        if (Objects.isNull(license) || !license.containsKey("expiryDate")) {
            throw new BadRequestException("No License Info Found");
        }
        return license.get("expiryDate").toString();
    }

    /**
     * The body is intentionally empty; the annotation clears the cached expiry so the next call
     * re-reads the license.
     */
    @Override
    @CacheEvict(value = "propertiesLicense", allEntries = true, cacheManager = "Guava24HourCacheManager")
    public void deleteLicenseExpirationCacheValues() {
        // Evicting cache on update of propertiesLicense cache Manager
    }

}
