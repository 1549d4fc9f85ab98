/*
 * Declares two list lookups for location options. One returns Country models with no filter, and
 * the other returns City models filtered by an Integer country id.
 */
package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.models.options.Country;

import java.util.List;

/****************************************************************************
 * Interface for performing SELECT operation on Country and City table
 *****************************************************************************/

public interface ILocationRepository {

    List<Country> findCountries();

    List<City> findCities(Integer countryId);
}
