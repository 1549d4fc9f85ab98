/*
 * Provides the full city list and an Integer code lookup by city name within a supplied list.
 */
package com.evberex.communicationsuite.services.interfaces.cityService;

import com.evberex.communicationsuite.models.options.City;

import java.util.List;

public interface ICityService {

    List<City> getAllCity();

    Integer getCityCodeByCityName(List<City> cityList, String cityName);

}
