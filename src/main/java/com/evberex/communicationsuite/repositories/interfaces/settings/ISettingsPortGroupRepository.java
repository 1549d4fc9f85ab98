/*
 * Declares port group operations: filtered listing by area and organisation, deletion, price group
 * and port lookups, add and edit, port assignment, batch update records on port or trunk changes,
 * and existence checks for price groups and names.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.settings.PortInfo;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public interface ISettingsPortGroupRepository {
    List<PortGroups> getPortGroups(Integer areaId, Integer orgId, PortGroups portGroup);

    /**
     * deletePortGroup and deletePort both take a Long named portGroupId and return an Integer.
     */
    Integer deletePortGroup(Long portGroupId);

    Integer deletePort(Long portGroupId);

    String getPriceGroupName(long priceGroupId);

    /**
     * Returns each row as a String-to-Object map rather than a typed model, so callers read
     * columns by key.
     */
    List<Map<String, Object>> getPortIdAndNo(long portGroupId);

    PortInfo getPortInfoById(long portId);

    /**
     * The only group lookup with a checkUsage flag; it takes a primitive long id.
     */
    PortGroups getPortGroup(long portGroupId, boolean checkUsage);

    void addPortGroup(PortGroups portGroup);

    boolean doesPriceGroupExists(Integer priceGroupId);

    void editPortGroup(Integer portGroupId, PortGroups portGroup);

    /**
     * The only member declaring BadRequestException; it returns a boolean and takes a
     * ResourceBundle for message text.
     */
    boolean addPortInfo(PortInfo portInfo, PortGroups portGroup, ResourceBundle messages) throws BadRequestException;

    void updatePortGroupOfAPort(PortInfo portInfo, PortGroups portGroup);

    void addBatchUpdateOnChangeGroupOfPort(Integer portGroupId);

    void addBatchUpdateOnEditTrunk(Integer portGroupId);

    /**
     * Takes a name with a Long group id, so the check can be scoped by that id.
     */
    boolean doesNameExists(String name, Long portGroupId);
}
