/*
 * Declares port group management: listing by filter and language, fetching a definition, deleting
 * groups or single ports, adding and editing groups, changing a port's group, and attaching port
 * info.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.settings.PortInfo;

import java.util.List;
import java.util.Map;

public interface ISettingsPortGroupService {
    Map<String, List<Map<String, Object>>> getPortGroup (PortGroups filters, String language) ;

    /**
     * Takes a primitive long id, so null cannot be passed, unlike the Long ids of the delete
     * methods.
     */
    Map<Object, Object> getPortGroupDefinition (long id) throws BadRequestException;

    void deletePortGroup(Long id, String language) throws BadRequestException;

    void deletePort(Long id, String language) throws BadRequestException;

    void addPortGroup(PortGroups portGroup) throws BadRequestException, UnprocessableEntityException;

    void editPortGroup(Integer id, PortGroups portGroups) throws BadRequestException, UnprocessableEntityException;

    /**
     * Takes the port id, the target group id and the acting user id, and may throw
     * BadRequestException.
     */
    void changePortGroup(Long portId, Long portGroupId, Integer userId, String language) throws BadRequestException;

    /**
     * The only method here that returns a String; its id is an Integer.
     */
    String addPortInfo(Integer id, PortInfo portInfo, String language) throws BadRequestException;
}
