/*
 * Declares one lookup that takes a list of Integer port ids and returns GenericFilterModal
 * entries.
 */
package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.GenericFilterModal;

import java.util.List;

public interface IPortRepository {

    List<GenericFilterModal> getPorts(List<Integer> portIds);
}
