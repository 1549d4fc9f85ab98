/*
 * Declares fetching all PortGroup entries, with no filter or language argument.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.PortGroup;

import java.util.List;

public interface IPortGroupService {

    List<PortGroup> findAll();
}
