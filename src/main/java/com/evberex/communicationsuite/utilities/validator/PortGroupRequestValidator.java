/*
 * Validates port group requests before an insert or an update, returning a map from a response
 * field name to a one-element list of localized messages, where an empty map means the request
 * passed. The insert check treats each checked field as required and looks up the site, PBX, name
 * and price group through the repositories, while the update check only tests the site, name and
 * price group when present. Messages come from the "messages" bundle in the locale of the user
 * held by ContextManager, so that user must be set before either method is called.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPbxRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPortGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * @implNote This class is used to valid the PortGroup request.
 */
@Service
public class PortGroupRequestValidator {

    /**
     * Repositories for the site, PBX and port group lookups, all set once by the constructor.
     */
    private ISettingsSiteRepository siteRepository;
    private IPbxRepository pbxRepository;
    private ISettingsPortGroupRepository portGroupRepository;

    /**
     * Method for checking insert process
     * @param portGroup {PortGroups}
     * @return map of field names to error messages
     */
    public Map<Object, Object> checkInsertProcess(PortGroups portGroup) {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        // Check name
        if (Objects.isNull(portGroup.getPortGroupName()) ||
                (Objects.nonNull(portGroup.getPortGroupName()) && portGroup.getPortGroupName().length() < 5)) {
            // A null name, or one shorter than 5 characters such as "abcd", gets the length
            // message.
            ArrayList<String> nameError = new ArrayList<String>();
            nameError.add(bundle.getString("portgroup_name_error"));
            result.put("name",nameError);
        }
        // Check unique
        if (Objects.nonNull(portGroup.getPortGroupName()) &&
                portGroupRepository.doesNameExists(portGroup.getPortGroupName(), null)) {
            // Passes null as the second argument; because put replaces the earlier entry, a short
            // name that is also taken ends with only the uniqueness message.
            ArrayList<String> nameError = new ArrayList<String>();
            nameError.add(bundle.getString("portgroup_unique_error"));
            result.put("name",nameError);
        }
        // Check areaCode
        if (Objects.isNull(portGroup.getAreaCode())) {
            ArrayList<String> areaCodeError = new ArrayList<String>();
            areaCodeError.add(bundle.getString("areacode_null_error"));
            result.put("area_code",areaCodeError);
        }
        // Check countryCode
        if (Objects.isNull(portGroup.getCountryCode())) {
            ArrayList<String> countryCodeError = new ArrayList<String>();
            countryCodeError.add(bundle.getString("countrycode_null_error"));
            result.put("country_code",countryCodeError);
        }
        // Check siteId
        if (Objects.isNull(portGroup.getSiteId()) || (Objects.nonNull(portGroup.getSiteId()) &&
                !siteRepository.isSiteActive(Long.parseLong(portGroup.getSiteId().toString())))) {
            // A null site id or an inactive site fails; the id goes through its string form into
            // Long.parseLong, so it must hold a whole number.
            ArrayList<String> siteIdError = new ArrayList<String>();
            siteIdError.add(bundle.getString("active_site_required"));
            result.put("site_id",siteIdError);
        }
        // Check pbxId
        if (Objects.isNull(portGroup.getPbxId()) ||
                (Objects.nonNull(portGroup.getPbxId()) && !pbxRepository.checkSiteValidity(portGroup.getPbxId(),
                        portGroup.getSiteId()))) {
            // The PBX is checked together with the site id, which is passed along even when it is
            // null and already reported.
            ArrayList<String> pbxError = new ArrayList<String>();
            pbxError.add(bundle.getString("related_pbx_required"));
            result.put("pbx_id",pbxError);
        }
        // Check price_group_id
        if (Objects.isNull(portGroup.getPriceGroupId()) ||
                (Objects.nonNull(portGroup.getPriceGroupId()) &&
                        !portGroupRepository.doesPriceGroupExists(portGroup.getPriceGroupId()))) {
            // Fails when the price group id is null or the repository does not know it.
            ArrayList<String> priceGroupError = new ArrayList<String>();
            priceGroupError.add(bundle.getString("price_group_not_valid"));
            result.put("price_group_id",priceGroupError);
        }
        // Check durationDelay
        if (Objects.isNull(portGroup.getDurationDelay())) {
            ArrayList<String> durationDelayError = new ArrayList<String>();
            durationDelayError.add(bundle.getString("duration_delay_null_error"));
            result.put("duration_delay",durationDelayError);
        }
        return result;
    }

    /**
     * Method for checking update process
     * @param portGroup {PortGroups}
     * @return map of field names to error messages
     */
    public Map<Object, Object> checkUpdateProcess(PortGroups portGroup) {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));

        // Check siteId
        if (Objects.nonNull(portGroup.getSiteId()) &&
                !siteRepository.isSiteActive(Long.parseLong(portGroup.getSiteId().toString()))) {
            // On update a missing site id is accepted, and only a given id must point to an active
            // site.
            ArrayList<String> siteIdError = new ArrayList<String>();
            siteIdError.add(bundle.getString("active_site_required"));
            result.put("site_id",siteIdError);
        }
        // Check unique name
        if (Objects.nonNull(portGroup.getPortGroupName()) && portGroupRepository.doesNameExists(portGroup.getPortGroupName(),
                portGroup.getPortGroupNo())) {
            // Unlike insert, passes the port group number instead of null as the second argument
            // of the name lookup.
            ArrayList<String> nameError = new ArrayList<String>();
            nameError.add(bundle.getString("portgroup_unique_error"));
            result.put("name",nameError);
        }
        // Check price_group_id
        if (Objects.nonNull(portGroup.getPriceGroupId()) &&
                !portGroupRepository.doesPriceGroupExists(portGroup.getPriceGroupId())) {
            // A missing price group id is accepted here; only a given id that the repository does
            // not know fails.
            ArrayList<String> priceGroupError = new ArrayList<String>();
            priceGroupError.add(bundle.getString("price_group_not_valid"));
            result.put("price_group_id",priceGroupError);
        }
        // No length, area code, country code, PBX or duration delay checks run on update.
        return result;
    }

    /**
     * Constructor of the PortGroupRequestValidator class
     * @param siteRepository {ISettingsSiteRepository}
     * @param pbxRepository {IPbxRepository}
     * @param portGroupRepository {ISettingsPortGroupRepository}
     */
    public PortGroupRequestValidator(final ISettingsSiteRepository siteRepository, final IPbxRepository pbxRepository,
                                     final ISettingsPortGroupRepository portGroupRepository) {
        this.siteRepository = siteRepository;
        this.pbxRepository = pbxRepository;
        this.portGroupRepository = portGroupRepository;
    }

}
