/*
 * Widens a bill list request's GSM number filter with the numbers returned by saved favourite
 * reports. For each favourite id, filterReportByFavParam loads the saved report, parses its stored
 * query string into a form map with parseFavQueryString, fills in outer filters with
 * addOuterReportFiltersToInnerReport, then picks a repository by the favourite's url. It maps the
 * form into that report's request type, runs it, and merges the returned GSM numbers into the
 * request. The request is changed in place across iterations, so a later favourite whose saved
 * query has no gsm_no is filtered by the numbers merged from earlier ones.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsAllRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsGsmRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.AllGsmReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.BillListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.TravelsReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.CurrentUsageReportRequestMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose collaborators are all injected through the Lombok-generated constructor.
 */
@Service
@AllArgsConstructor
public class BillReportsNestedReportFilterUtility implements LoggerSupport {

    /**
     * The repositories run the nested reports, and the mappers turn a favourite's form map into
     * each report's request type.
     */
    private ITravelsAllRepository travelsAllRepository;
    private ISettingsGsmRepository settingsGsmRepository;
    private AllGsmReportRequestMapper allGsmReportRequestMapper;
    private IFavouriteReportRepository favouriteReportRepository;
    private IBillPersonReportRepository billPersonReportRepository;
    private TravelsReportRequestMapper travelsReportRequestMapper;
    private BillListReportRequestMapper billListReportRequestMapper;
    private IBillPersonListReportRepository billPersonListReportRepository;
    private CurrentUsageReportRequestMapper currentUsageReportRequestMapper;
    private ICurrentUsageReportRepository currentUsageReportRepository;

    /**
     * For each favourite id, reruns that saved report with the outer request's filters and adds
     * the GSM numbers it returns to request.gsmNo. A null or empty id list leaves the request
     * unchanged. Numbers already on the request stay first, and duplicates keep their first
     * position. Any failure inside the try is logged and rethrown as a BadRequestException, so the
     * caller does not run the report with a partial GSM filter.
     */
    public void filterReportByFavParam(List<Integer> gsmReportsFavReportIds, BillListReportRequest request) throws BadRequestException {
        // The current user comes from the request context, and its locale selects the "messages"
        // bundle that is passed to every nested report repository.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A null or empty id list skips the loop, so request.gsmNo is left exactly as it was.
        if (!Objects.isNull(gsmReportsFavReportIds) && !gsmReportsFavReportIds.isEmpty()) {
            for (Integer fReportId : gsmReportsFavReportIds) {
                FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user, fReportId, false, null);
                // The favourite is judged invalid by a null id, not a null object, and this throw
                // happens outside the try, so the warning in the catch block is not logged for it.
                if (Objects.isNull(favouriteReport.getId())) throw new BadRequestException("Invalid parameter");
                try {
                    Map<String, String> form = parseFavQueryString(favouriteReport);
                    // Map.replace only acts when per_page is already a key, even one with a null
                    // value. It forces the nested report to return every row instead of one page,
                    // and a saved query without per_page keeps the repository's own paging.
                    form.replace("per_page", String.valueOf(Integer.MAX_VALUE));
                    // Values already in the saved query win, and outer filters only fill keys the
                    // favourite does not set.
                    addOuterReportFiltersToInnerReport(form, request);

                    // Urls are compared case-insensitively, and a url matching none of the
                    // branches adds nothing and is skipped without error.
                    if (favouriteReport.getUrl().equalsIgnoreCase("settings/personnel/gsm-no/list") || favouriteReport.getUrl().equalsIgnoreCase("settings/personnel/gsm-no/details")) {
                        AllGsmLinesRequest allGsmLinesRequest = allGsmReportRequestMapper.map(form);
                        List<AllGsmLines> allGsmLines = settingsGsmRepository.listAllGsmLines(allGsmLinesRequest, bundle, false);

                        // Existing numbers come first and distinct keeps each first occurrence.
                        // For example, ["5551","5552"] merged with report numbers ["5552","5553"]
                        // gives ["5551","5552","5553"]. The GSM number here is converted with
                        // toString, and null numbers are dropped. Stream.toList returns an
                        // unmodifiable list.
                        List<String> mergedGsmNoList = Stream.concat(Optional.ofNullable(request.getGsmNo())
                                                        .orElseGet(List::of).stream(),
                                                allGsmLines.stream()
                                                        .map(AllGsmLines::getGsmNo)
                                                        .filter(Objects::nonNull)
                                                        .map(Object::toString))
                                .distinct()
                                .toList();
                        request.setGsmNo(mergedGsmNoList);

                    } else if (favouriteReport.getUrl().equalsIgnoreCase("report/current-usage/list/person") || favouriteReport.getUrl().equalsIgnoreCase("report/current-usage/details/person")) {
                        CurrentUsageReportRequest currentUsageReportRequest = currentUsageReportRequestMapper.map(form);
                        // A url containing "details" runs the detailed current usage query, and
                        // the list url runs the list query with different flags.
                        List<CurrentUsage> currentUsageData = (favouriteReport.getUrl().contains("details")) ?
                                currentUsageReportRepository.getCurrentUsage(bundle, currentUsageReportRequest, false, false) :
                                currentUsageReportRepository.getCurrentUsageList(bundle, currentUsageReportRequest, true, false);

                        List<String> mergedGsmNoList = Stream.concat(
                                Optional.ofNullable(request.getGsmNo())
                                        .orElseGet(List::of)
                                        .stream(),
                                currentUsageData.stream()
                                        .map(CurrentUsage::getGsmNo)
                                        .filter(Objects::nonNull)
                        ).distinct().toList();
                        request.setGsmNo(mergedGsmNoList);

                    } else if (favouriteReport.getUrl().equalsIgnoreCase("report/travels/list/all") || favouriteReport.getUrl().equalsIgnoreCase("report/travels/details/all")) {
                        OrganizationGsm organizationGsmRequest = travelsReportRequestMapper.map(form);
                        // The list url runs the travels query with showDetails 0 and the details
                        // url with 1.
                        int showDetails = favouriteReport.getUrl().equalsIgnoreCase("report/travels/list/all") ? 0 : 1;
                        List<TravelsReportResponse> travelsData =
                                travelsAllRepository.getTravelsAll(organizationGsmRequest, showDetails);

                        List<String> mergedGsmNoList = Stream.concat(
                                Optional.ofNullable(request.getGsmNo())
                                        .orElseGet(List::of)
                                        .stream(),
                                travelsData.stream()
                                        .map(TravelsReportResponse::getGsmNo)
                                        .filter(Objects::nonNull)
                        ).distinct().toList();
                        request.setGsmNo(mergedGsmNoList);

                    } else if (favouriteReport.getUrl().equalsIgnoreCase("report/bill/list/person")) {
                        BillListReportRequest billListReportRequest = billListReportRequestMapper.map(form);
                        List<BillListPersonReport> billListReportList = billPersonListReportRepository.getBillList(bundle, billListReportRequest, false);

                        // The GSM number cell on a bill row is an object. Only ActionableData
                        // cells contribute, through their text, and cells of other types or with
                        // null text are dropped.
                        List<String> mergedGsmNoList = Stream.concat(
                                Optional.ofNullable(request.getGsmNo())
                                        .orElseGet(List::of)
                                        .stream(),
                                billListReportList.stream()
                                        .map(BillListPersonReport::getGsmNo)
                                        .filter(Objects::nonNull)
                                        .filter(ActionableData.class::isInstance)
                                        .map(ActionableData.class::cast)
                                        .map(ActionableData::getText)
                                        .filter(Objects::nonNull)
                        ).distinct().toList();
                        request.setGsmNo(mergedGsmNoList);

                    } else if (favouriteReport.getUrl().equalsIgnoreCase("report/bill/details/person")) {
                        BillListReportRequest billListReportRequest = billListReportRequestMapper.map(form);
                        List<BillDetailPersonReport> billListReportList = billPersonReportRepository.getBillList(bundle, billListReportRequest, false, false);

                        // Same extraction as the bill list branch, applied to the detailed person
                        // rows.
                        List<String> mergedGsmNoList = Stream.concat(
                                Optional.ofNullable(request.getGsmNo())
                                        .orElseGet(List::of)
                                        .stream(),
                                billListReportList.stream()
                                        .map(BillDetailPersonReport::getGsmNo)
                                        .filter(Objects::nonNull)
                                        .filter(ActionableData.class::isInstance)
                                        .map(ActionableData.class::cast)
                                        .map(ActionableData::getText)
                                        .filter(Objects::nonNull)
                        ).distinct().toList();
                        request.setGsmNo(mergedGsmNoList);
                    }
                } catch (Exception e) {
                    // The remaining favourite ids are never processed.
                    getLogger().warn("Favourite Report not found or has malformed parameters.", e);
                    // The caller must not run the report with the partially merged GSM numbers.
                    throw new BadRequestException("Invalid parameter");
                }
            }
        }
    }

    /**
     * For each outer filter that is non-null and whose key the form lacks, writes the values
     * joined with commas. For example, companies [3, 7] becomes company=3,7. An empty list still
     * writes an empty string under the key, which blocks any later default for that key.
     */
    private void addOuterReportFiltersToInnerReport(Map<String, String> form, BillListReportRequest request) {

        if (Objects.nonNull(request.getUserNotes()) && !form.containsKey("user_notes"))
            form.put("user_notes", request.getUserNotes().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getCompanies()) && !form.containsKey("company"))
            form.put("company", request.getCompanies().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getDepartments()) && !form.containsKey("department"))
            form.put("department", request.getDepartments().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getSites()) && !form.containsKey("site"))
            form.put("site", request.getSites().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getUsers()) && !form.containsKey("user"))
            form.put("user", request.getUsers().stream().map(Object::toString).collect(Collectors.joining(",")));

        // logged_in is a single value, so it is written with toString instead of being joined.
        if (Objects.nonNull(request.getLoggedIn()) && !form.containsKey("logged_in"))
            form.put("logged_in", request.getLoggedIn().toString());

        if (Objects.nonNull(request.getTitles()) && !form.containsKey("title"))
            form.put("title", request.getTitles().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getUserNames()) && !form.containsKey("user_name"))
            form.put("user_name", request.getUserNames().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getRecordNumbers()) && !form.containsKey("record_number"))
            form.put("record_number", request.getRecordNumbers().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getDefaultBossIds()) && !form.containsKey("default_boss_id"))
            form.put("default_boss_id", request.getDefaultBossIds().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getUserType()) && !form.containsKey("user_type"))
            form.put("user_type", request.getUserType().stream().map(Object::toString).collect(Collectors.joining(",")));

        // Because request.gsmNo grows as favourites are processed, this passes every number merged
        // so far to the nested report.
        if (Objects.nonNull(request.getGsmNo()) && !form.containsKey("gsm_no"))
            form.put("gsm_no", request.getGsmNo().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getLineType()) && !form.containsKey("line_type"))
            form.put("line_type", request.getLineType().stream().map(Object::toString).collect(Collectors.joining(",")));

        if (Objects.nonNull(request.getGsmNotes()) && !form.containsKey("gsm_notes"))
            form.put("gsm_notes", request.getGsmNotes().stream().map(Object::toString).collect(Collectors.joining(",")));
    }

    /**
     * Serializes the favourite's parameters to JSON and reads their query_string entry through
     * Formatter, then splits it into a name-to-value map. The map is mutable, which lets the
     * caller add and replace keys.
     */
    public Map<String, String> parseFavQueryString(FavouriteReport favouriteReport) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        String qString = Formatter.getValue(mapper.writeValueAsString(favouriteReport.getParameters())).get("query_string").toString();

        // Spring's tokenizer trims each token and drops empty ones, so "a=1&&b=2" yields two
        // pairs.
        String[] pairs = StringUtils.tokenizeToStringArray(qString, "&");
        // A later pair with the same name overwrites an earlier one in this map.
        Map<String, String> result = new HashMap<>(pairs.length);

        for (String pair : pairs) {
            // Only the first '=' splits the pair, so "a=b=c" maps a to "b=c".
            int idx = pair.indexOf('=');
            if (idx == -1) {
                // A bare name with no '=' is stored with a null value. It still counts as present
                // for containsKey and replace.
                result.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), null);
            } else {
                String name = URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8);
                // URLDecoder turns '+' into a space and decodes %XX escapes as UTF-8. A malformed
                // escape throws IllegalArgumentException, which filterReportByFavParam turns into
                // a BadRequestException.
                String value = URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
                result.put(name, value);
            }
        }
        return result;
    }

}
