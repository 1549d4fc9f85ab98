package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.City;

import java.util.HashMap;
import java.util.List;

/**
 * This interface contains methods for Location Service.
 */
public interface ILocationService {

    /**
     * Function : findCountries()
     *
     * @return countries
     */
    List<HashMap<String, Object>> findCountries(boolean isAccessRights);

    /**
     * Function : findCities
     *
     * @return cities
     */
    List<HashMap<String, Object>> findCities(List<City> cities);

    /**
     * Function : getCityList
     *
     * @return cityList
     */
    List<City> getCityList(List<String> cities);

}
