/*
 * Declares one method that takes no arguments and returns a list of City values.
 */
package com.evberex.communicationsuite.repositories.interfaces.city;

import com.evberex.communicationsuite.models.options.City;

import java.util.List;

public interface ICityRepository {
    List<City> getAllCity();
}
