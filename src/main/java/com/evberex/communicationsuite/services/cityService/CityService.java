/*
 * Lists cities from the repository and resolves a city name to its code within a list that the
 * caller passes in.
 */
package com.evberex.communicationsuite.services.cityService;

import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.repositories.interfaces.city.ICityRepository;
import com.evberex.communicationsuite.services.interfaces.cityService.ICityService;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class CityService implements ICityService {

    private ICityRepository cityRepository;

    @Override
    public List<City> getAllCity() {
        return cityRepository.getAllCity();
    }

    @Override
    public Integer getCityCodeByCityName(List<City> list, String cityName) {
        Locale trk = new Locale("en_US");
        // Both the searched name and each city's name pass through
        // Formatter.turkishCharacterToEnglishLowerCase before an equalsIgnoreCase comparison, so
        // names that this formatter maps to the same text match. The first match in list order
        // wins.
        Optional<City> city = list.stream()
                .filter(city1 -> Formatter.turkishCharacterToEnglishLowerCase(cityName).equalsIgnoreCase(Formatter.turkishCharacterToEnglishLowerCase(city1.getCityName())))
                .findFirst();

        // Returns null rather than throwing when the list is empty or no city matches.
        return city.map(City::getCityCodeAsInteger).orElse(null);
    }

    public CityService(final ICityRepository cityRepository) {
        this.cityRepository = cityRepository;
    }
}
