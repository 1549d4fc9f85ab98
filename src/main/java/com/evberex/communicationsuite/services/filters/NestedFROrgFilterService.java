/*
 * Turns a user's saved favourite report into a filtered result list. filterReportByFavParam checks
 * view permission, loads the favourite, and decodes its stored query string into a multi-value
 * form with parseFavQueryString. It maps that form onto one of three request types chosen by the
 * report URL, then narrows it with the inherited filterRequest for the user and page. A repository
 * picked by URL and filter type runs the request. A missing id, a denied permission, or a failure
 * while parsing, mapping or filtering yields null.
 */
package com.evberex.communicationsuite.services.filters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportRequest;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.filter.INestedFavFilterRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.factory.filter.NestedFavFilterRepositoryFactory;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.MobileStatusRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * inherits existing properties from OrgRequestEditorService layer
 */
@Service
@SuperBuilder
@Getter
@EqualsAndHashCode(callSuper = true)
public class NestedFROrgFilterService extends OrgRequestEditorService implements LoggerSupport {

    private IFavouriteReportRepository favouriteReportRepository;
    /**
     * Each mapper turns the decoded form into one request type, and the report URL decides which
     * one runs.
     */
    private CallListReportRequestMapper callListReportRequestMapper;
    private PersonnelListRequestMapper personnelListRequestMapper;
    private MobileStatusRequestMapper mobileStatusRequestMapper;
    /**
     * Supplies the repository that runs the final query, chosen from the report URL and the filter
     * type.
     */
    private NestedFavFilterRepositoryFactory nestedFavFilterRepositoryFactory;

    /**
     * Spring injects every dependency. The first five go to the parent, and the rest are kept in
     * this class's fields.
     */
    @Autowired
    public NestedFROrgFilterService(IPermissionsService permissionsService,
                                    ISettingsSiteService siteService,
                                    ISettingsCompanyService companyService,
                                    ISettingsDepartmentService departmentService,
                                    MiscService miscServiceArg,
                                    IFavouriteReportRepository favouriteReportRepositoryArg,
                                    CallListReportRequestMapper callListReportRequestMapperArg,
                                    PersonnelListRequestMapper personnelListRequestMapperArg,
                                    MobileStatusRequestMapper mobileStatusRequestMapperArg,
                                    NestedFavFilterRepositoryFactory nestedFavFilterRepositoryFactoryArg)
    {
        // The parent receives the permission service and the site, company and department
        // services.
        super(permissionsService, siteService, companyService,
                departmentService, miscServiceArg);
        favouriteReportRepository = favouriteReportRepositoryArg;
        callListReportRequestMapper = callListReportRequestMapperArg;
        personnelListRequestMapper = personnelListRequestMapperArg;
        mobileStatusRequestMapper = mobileStatusRequestMapperArg;
        nestedFavFilterRepositoryFactory = nestedFavFilterRepositoryFactoryArg;
    }

    @Override
    public NestedFavFilterEntity filterReportByFavParam(User user, Integer fReportId,
                                                        Integer filterType)
    {
        // A null id returns before any repository call, so the permission check never receives
        // null.
        if (Objects.isNull(fReportId)) {
            return null;
        }

        //Check authorization of favorites reports
        if (Boolean.FALSE.equals(favouriteReportRepository.hasAuthToView(user.getUserId(), fReportId))) {
            // The isDebugEnabled guard avoids building the String.format message when debug
            // logging is off.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("User does not have view permission of requested Favourite Report"
                                + " (favorite report id: %s).", fReportId));
            }
            // A denied permission returns null just as a missing id does, so callers cannot tell
            // the two apart.
            return null;
        }

        //Retrieve the target favorite report by favorite report id
        FavouriteReport favouriteReport =
                favouriteReportRepository.getFavouriteById(user, fReportId, false, null);
        // The URL drives both the repository choice and the mapper choice below.
        String url = favouriteReport.getUrl();
        INestedFavFilterRepository<ReportRequest> dynamicFavFilterRepository =
                nestedFavFilterRepositoryFactory.getRepository(url, filterType);
        ReportRequest request;
        try {
            // Parsing runs inside the try, so malformed JSON or a bad encoding becomes a null
            // result instead of an exception.
            final var form = parseFavQueryString(favouriteReport);

            // The exact mobile match must come before the prefix regex, because
            // "settings/personnel/mobile" also matches ^settings/personnel/.*, so swapping the
            // branches would send mobile reports to the personnel mapper. The hasLength checks
            // keep a null URL away from equals and matches.
            if (StringUtils.hasLength(url) && url.equals("settings/personnel/mobile")) {
                request = mobileStatusRequestMapper.map(form);
                filterRequest(user, (MobileStatusRequest) request, getPageId(url));
            } else if ((StringUtils.hasLength(url) && url.matches("^settings/personnel/.*"))) {
                request = personnelListRequestMapper.map(form);
                filterRequest(user, (PersonnelListReportRequest) request, getPageId(url));
            } else {
                // Any other URL, including a null or empty one, is treated as a call-list report.
                request = callListReportRequestMapper.map(form);
                filterRequest(user, (CallListReportRequest) request, getPageId(url));
            }
        } catch (Exception e) {
            // Every exception is caught here, including a ClassCastException if a mapper returns
            // an unexpected type.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Favourite Report not found or has malformed parameters.");
            }
            return null;
        }

        // Reaching this line means the request was mapped and filtered above, because every other
        // path has already returned.
        return dynamicFavFilterRepository.getList(request, url, filterType);
    }

    /**
     * Convert the query string parameter in favoriteReport
     * favoriteReport contain below json object,
     * "parameters": {"query_string": "xxx"},
     * "xxx" is the target query string
     *
     * @return a decoded Map containing parameters
     */
    public MultiValueMap<String, String> parseFavQueryString(FavouriteReport favouriteReport)
            throws UnsupportedEncodingException, JsonProcessingException {
        // The parameters are serialised back to JSON for getValue, and its result is indexed by
        // "query_string". If that key is absent, toString throws NullPointerException, which the
        // caller's catch turns into null.
        final var mapper = new ObjectMapper();
        final var queryString =
                getValue(mapper.writeValueAsString(favouriteReport.getParameters()))
                        .get("query_string").toString();
        // tokenizeToStringArray trims each token and drops empty ones, so "a=1&&b=2" yields two
        // pairs.
        final var pairs = StringUtils.tokenizeToStringArray(queryString, "&");
        // LinkedMultiValueMap keeps insertion order and repeated names, so "id=1&id=2" gives id ->
        // [1, 2].
        MultiValueMap<String, String> result = new LinkedMultiValueMap<>(pairs.length);
        for (String pair : pairs) {
            // Only the first '=' splits a pair, so "q=a=b" gives the name q and the value "a=b".
            int idx = pair.indexOf('=');
            if (idx == -1) {
                // A bare name with no '=' is stored with a null value.
                result.add(URLDecoder.decode(pair, "UTF-8"), null);
            } else {
                String name = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                // URLDecoder turns '+' into a space and %XX into a character, so "a+b%26c" becomes
                // "a b&c".
                String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                result.add(name, value);
            }
        }
        // Names repeat in the map as often as they appeared in the query string.
        return result;
    }

}
