package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.PortGroup;

import java.util.List;

/**
 * findAll : method to return List of Port groups
 */

public interface IPortGroupRepository {

    /**
     * Takes no arguments; any selection of port groups happens in the caller.
     */
    List<PortGroup> findAll();

}
