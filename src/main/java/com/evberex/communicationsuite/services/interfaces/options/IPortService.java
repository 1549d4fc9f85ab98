/*
 * Declares fetching ports as GenericFilterModal items for a list of integer domain ids.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.GenericFilterModal;

import java.util.List;

public interface IPortService {

    List<GenericFilterModal> getPorts(List<Integer> domains);
}
