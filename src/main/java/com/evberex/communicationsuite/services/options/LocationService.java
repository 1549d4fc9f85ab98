/*
 * Supplies country and city option lists as value/text maps. findCountries puts Turkey (code 90)
 * first with a fixed label and aliases, then adds every other country from the repository, named
 * in the user's language. getCityList turns country-code strings into City query objects.
 * findCities takes those objects and loads each country's cities in turn, concatenating them.
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.models.options.Country;
import com.evberex.communicationsuite.repositories.interfaces.options.ILocationRepository;
import com.evberex.communicationsuite.services.interfaces.options.ILocationService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LocationService implements ILocationService {

    private ILocationRepository locationRepository;

    @Override
    public List<HashMap<String, Object>> findCountries(boolean noToken) {
        List<HashMap<String, Object>> countryList = new ArrayList<>();
        List<Country> countries = this.locationRepository.findCountries();
        int defaultCountryCode = 90;
        // With noToken true the user context is never read and the language is fixed to "tr".
        // Otherwise the language comes from the context's user.
        String userLanguage = noToken == true ? "tr": ContextManager.get().getUser().getLocale();

        // Add the default country (Turkey) first
        countryList.add(createCountryMap(defaultCountryCode,
                userLanguage.equals("en") ? "TURKEY" : "Türkiye",
                "türkiye,turkey"));

        // Iterate over the countries list and add them to the output list
        for (Country country : countries) {
            // The repository's row for code 90 is skipped so that Turkey appears once, as the
            // fixed first entry.
            if (defaultCountryCode != country.getCountryCode()) {
                // Only the exact language "en" selects English names; every other language uses
                // getCountryName.
                String displayName = userLanguage.equals("en") ? country.getEn() : country.getCountryName();
                countryList.add(createCountryMap(country.getCountryCode(), displayName, country.getAliases()));
            }
        }

        return countryList;
    }

    private HashMap<String, Object> createCountryMap(int code, String name, String alias) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("value", code);
        map.put("text", name);
        // The "find" key is left out when a country has no aliases, so consumers must tolerate its
        // absence.
        if (alias != null) {
            map.put("find", alias);
        }
        return map;
    }

    @Override
    public List<HashMap<String, Object>> findCities(List<City> countries) {
        List<HashMap<String, Object>> cityList = new ArrayList<>();
        for(int i=0;i<countries.size();i++){
            // Makes one repository call per requested country; the output follows the input order.
            List<City> cities = this.locationRepository.findCities(countries.get(i).getCountry());
            for(int j=0; j<cities.size(); j++) {
                City city = cities.get(j);
                HashMap<String, Object> cityMap = new HashMap<>();
                // An empty city code becomes 0, "06" becomes 6, and a non-numeric code throws
                // NumberFormatException.
                cityMap.put("value", city.getCityCode().length()>0? Integer.parseInt(city.getCityCode()) : 0);
                cityMap.put("text",city.getCityName());
                cityList.add(cityMap);
            }
        }
        return cityList;
    }

    @Override
    public List<City> getCityList(List<String> list) {
        List<City> countries = new ArrayList<>();
        for(int i=0;i<list.size();i++){
            City city = new City();
            // Only the country field is set; for example, "90" becomes country 90, while a
            // non-numeric string throws NumberFormatException.
            city.setCountry(Integer.parseInt(list.get(i)));
            countries.add(city);
        }
        return countries;
    }

    public LocationService(final ILocationRepository locationRepository){
        this.locationRepository = locationRepository;
    }
}
