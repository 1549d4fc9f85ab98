/*
 * Builds one comparison grid out of several saved bill person-list favourite reports by calling
 * this application's own report API over HTTP and merging the rows by GSM number. The first
 * selected favourite leads. Its rows are fetched with its stored query string, and their GSM
 * numbers are added as a filter to every other favourite's query. Each fetched row is tagged with
 * its source report's description and grouped by GSM text. The groups then become either flat rows
 * or one summary row per number with per-report detail lists, as the combination method chooses.
 * Headers come from each response; the leading report's headers take its saved visibility
 * settings.
 */
package com.evberex.communicationsuite.services.reports.comparison.grid.bill.list;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.ComparisonReportCombinationMethod;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReport;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReportContent;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.services.interfaces.reports.comparison.generator.IComparisonReportGenerator;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.FileHelper;

import io.jsonwebtoken.lang.Collections;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Spring builds this bean through the constructor at the end of the class; both injected
 * dependencies are held in final fields.
 */
@Service
public class BillPersonListComparisonReportGenerator implements IComparisonReportGenerator, LoggerSupport {

    public static final String LOCALHOST = "localhost";
    /**
     * Property keys looked up in application.properties by getBaseUrl to build the loopback URL.
     */
    private static final String SERVER_PORT = "server.port";
    private static final String SERVER_SSL_ENABLED = "server.ssl.enabled";
    private final RestTemplate restTemplate;
    private final IFavouriteReportService favouriteReportService;

    @Override
    public GridResponse<ReportModel> generateComparisonReport(final ComparisonReport comparisonReport) {
        List<ComparisonReportContent> comparisonReportSelectedFavReports = comparisonReport.getSelectedReports();
        List<FavouriteReport> favouriteReports = new ArrayList<>();
        // Loading in selection order keeps favouriteReports and comparisonReportSelectedFavReports
        // aligned by index. getRemainingReportsGridResponses and prepareAndGetHeadersMap both rely
        // on that pairing.
        comparisonReportSelectedFavReports.forEach(comparisonReportContent ->
                favouriteReports.add(favouriteReportService.show(comparisonReportContent.getFavouriteReportId(), false, null))
        );

        FavouriteReport leadingReport = favouriteReports.get(0);
        // The saved parameters must be a map holding "query_string"; if that key is absent,
        // toString throws NullPointerException.
        Map<String, Object> leadingReportParameters = (Map<String, Object>) leadingReport.getParameters();
        GridResponse<BillListPersonReport> leadingReportGridResponse = getLeadingReportGridResponse(comparisonReport.getReportUrl(),
                leadingReportParameters.get("query_string").toString(), comparisonReportSelectedFavReports.get(0).getDescription());
        // In fetched rows the gsmNo cell is a map with a "text" entry. Joining those texts, for
        // example "5321" and "5332", gives the filter "5321,5332". Leading data with no rows gives
        // an empty filter.
        String gsmNoFilterString = leadingReportGridResponse.getData().stream().map(row -> {
            Map<String, Object> gsmNoActionObject = (Map<String, Object>) row.getGsmNo();
            return gsmNoActionObject.get("text").toString();
        }).collect(Collectors.joining(","));
        List<GridResponse<BillListPersonReport>> remainingReportsGridResponseList = getRemainingReportsGridResponses(comparisonReport.getReportUrl(), gsmNoFilterString, comparisonReportSelectedFavReports, favouriteReports);
        // A new mutable list is needed because addAll runs on it and the leading response list
        // must not be changed.
        List<BillListPersonReport> allReportsData = new ArrayList<>(leadingReportGridResponse.getData());
        remainingReportsGridResponseList.forEach(gridResponse ->
                allReportsData.addAll(gridResponse.getData()));

        // groupingBy yields a HashMap, so group order does not follow input order. Inside a group,
        // leading-report rows come first because they were added to allReportsData first.
        Map<String, List<BillListPersonReport>> groupedData = allReportsData
                .stream()
                .collect(
                        Collectors.groupingBy(
                                data -> {
                                    Map<String, Object> gsmNoActionObject = (Map<String, Object>) data.getGsmNo();
                                    return gsmNoActionObject.get("text").toString();
                                }
                        )
                );

        // rowDetail is only filled in the two sub-details modes. In separate-rows mode it stays
        // empty and the response gets null details.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<BillListPersonReport> responseData = new ArrayList<>();
        // rowName, headers
        Map<String, List<Attribute>> rowNameToHeaderMap = prepareAndGetHeadersMap(comparisonReportSelectedFavReports, leadingReportParameters, leadingReportGridResponse, remainingReportsGridResponseList);
        if (comparisonReport.getCombinationMethod().equals(ComparisonReportCombinationMethod.EACH_REPORT_ON_SEPARATE_ROWS.getValue())) {
            // In separate-rows mode each flat row needs a label for its source report. A 300-wide
            // "rowName" column is appended to the leading header list, which is also the list
            // returned as the response headers.
            Attribute rowNameAttr = Attribute.builder()
                    .text("")
                    .tooltip("")
                    .value("rowName")
                    .align("left")
                    .format("string")
                    .visible(1)
                    .width(300)
                    .build();
            rowNameToHeaderMap.get(comparisonReportSelectedFavReports.get(0).getDescription()).add(rowNameAttr);
        }
        prepareResponseData(groupedData, rowNameToHeaderMap, rowDetail, responseData, comparisonReport.getCombinationMethod());
        // The raw ArrayList carries BillListPersonReport rows into the ReportModel-typed response.
        // The total counts flat rows in separate-rows mode and one row per GSM number in the
        // sub-details modes.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList(responseData))
                .details(Collections.isEmpty(rowDetail) ? null : rowDetail)
                .headers(rowNameToHeaderMap.get(comparisonReportSelectedFavReports.get(0).getDescription()))
                .meta(Meta.builder().total(Long.valueOf(responseData.size())).build())
                .build();
    }

    /**
     * Sends a GET to the base URL plus the stored query string, with the caller's token. Jackson
     * turns the body map into a typed grid, and every row is stamped with the first selected
     * report's description. That label later selects the header list and fills the first detail
     * cell.
     */
    private GridResponse<BillListPersonReport> getLeadingReportGridResponse(final String comparisonReportUrl, final String queryString, final String comparisonReportDescription) {
        ObjectMapper objectMapper = new ObjectMapper();
        final String baseUrl = getBaseUrl(comparisonReportUrl);
        ResponseEntity<Map> leadingReportResponseEntity = restTemplate.exchange(
                baseUrl + queryString,
                HttpMethod.GET,
                getHttpEntity(),
                Map.class);
        GridResponse<BillListPersonReport> leadingReportGridResponse = objectMapper.convertValue(leadingReportResponseEntity.getBody(), new TypeReference<GridResponse<BillListPersonReport>>() {
        });
        leadingReportGridResponse.getData().forEach(row -> row.setRowName(comparisonReportDescription));
        return leadingReportGridResponse;
    }

    private List<GridResponse<BillListPersonReport>> getRemainingReportsGridResponses(final String comparisonReportUrl, final String gsmNoFilterString, final List<ComparisonReportContent> comparisonReportSelectedFavReports, final List<FavouriteReport> favouriteReports) {
        ObjectMapper objectMapper = new ObjectMapper();
        final String baseUrl = getBaseUrl(comparisonReportUrl);
        List<GridResponse<BillListPersonReport>> remainingReportsGridResponseList = new ArrayList<>();
        // Starts at 1 because index 0 is the leading report, already fetched. The same index i
        // picks the favourite and its description.
        for (int i = 1; i < favouriteReports.size(); i++) {
            FavouriteReport favouriteReport = favouriteReports.get(i);
            Map<String, Object> favouriteReportParameters = (Map<String, Object>) favouriteReport.getParameters();
            String queryParams = favouriteReportParameters.get("query_string").toString();
            ResponseEntity<Map> reportResponseEntity = restTemplate.exchange(
                    baseUrl + prepareQueryParam(queryParams, gsmNoFilterString),
                    HttpMethod.GET,
                    getHttpEntity(),
                    Map.class);
            GridResponse<BillListPersonReport> reportGridResponse = objectMapper.convertValue(reportResponseEntity.getBody(), new TypeReference<GridResponse<BillListPersonReport>>() {
            });
            // Copied into an effectively final local so the lambda can capture it.
            int index = i;
            reportGridResponse.getData().forEach(row -> row.setRowName(comparisonReportSelectedFavReports.get(index).getDescription()));
            remainingReportsGridResponseList.add(reportGridResponse);
        }
        return remainingReportsGridResponseList;
    }

    /**
     * Fills rowDetail and responseData in place. A combination method that matches none of the
     * three values leaves both empty, so the response has no rows and a total of 0.
     */
    private void prepareResponseData(final Map<String, List<BillListPersonReport>> groupedData, final Map<String, List<Attribute>> rowNameToHeaderMap,
                                     final List<List<List<String>>> rowDetail, final List<BillListPersonReport> responseData, final Integer combinationMethod) {
        if (combinationMethod.equals(ComparisonReportCombinationMethod.EACH_REPORT_ON_SEPARATE_ROWS.getValue())) {
            // Rows are mutated in place: the firstName and gsmNo maps become plain strings before
            // each row is emitted unchanged otherwise.
            groupedData.keySet().forEach(key ->
                    groupedData.get(key).forEach(data -> {
                        // action cells hold a map with a "text" entry; keep only the text
                        Map<String, Object> firstNameObject = (Map<String, Object>) data.getFirstName();
                        String firstName = firstNameObject.get("text").toString();
                        data.setFirstName(firstName);
                        Map<String, Object> gsmNoObject = (Map<String, Object>) data.getGsmNo();
                        String gsmNo = gsmNoObject.get("text").toString();
                        data.setGsmNo(gsmNo);
                        responseData.add(data);
                    }));
        } else if (combinationMethod.equals(ComparisonReportCombinationMethod.REPORTS_AS_SUB_DETAILS_AND_SHOW_COLUMN_TOTALS_IN_MAIN_ROW.getValue())) {
            // For each GSM number, the main row is built from the group's first row, which is the
            // leading report's row when one exists. The main row is added before its details so
            // that responseData's last element is this row during the inner loop.
            groupedData.keySet().forEach(key -> {
                // This first-row name is reused in every detail line of the group instead of each
                // row's own firstName.
                Map<String, Object> firstNameObject = (Map<String, Object>) groupedData.get(key).get(0).getFirstName();
                String firstName = firstNameObject.get("text").toString();
                responseData.add(BillListPersonReport.builder()
                        .gsmNo(key)
                        .firstName(firstName)
                        .title(groupedData.get(key).get(0).getTitle())
                        .organization(groupedData.get(key).get(0).getOrganization())
                        .lineType(groupedData.get(key).get(0).getLineType())
                        .build());
                List<List<String>> detailList = new ArrayList<>();
                groupedData.get(key).forEach(data -> {
                    // Positions 1 to 11 of the row's own header list are read as firstName, title,
                    // organization, lineCount, lineType, billDate, cost, calculatedCost,
                    // domesticCostLimit, itemCost and itemDiscountedCost. A shorter list throws
                    // IndexOutOfBoundsException. A visible value of 1 or 2 shows the cell; any
                    // other value shows "-". For example, visible 0 on header 2 puts "-" where the
                    // title would be.
                    List<Attribute> headers = rowNameToHeaderMap.get(data.getRowName());
                    List<String> detail = new ArrayList<>();
                    detail.add(data.getRowName());
                    detail.add(!headers.get(1).getVisible().equals(1) && !headers.get(1).getVisible().equals(2) ? "-" : firstName);
                    detail.add(!headers.get(2).getVisible().equals(1) && !headers.get(2).getVisible().equals(2) ? "-" : data.getTitle());
                    detail.add(!headers.get(3).getVisible().equals(1) && !headers.get(3).getVisible().equals(2) ? "-" : data.getOrganization());
                    detail.add(!headers.get(4).getVisible().equals(1) && !headers.get(4).getVisible().equals(2) ? "-" : data.getLineCount());
                    detail.add(!headers.get(5).getVisible().equals(1) && !headers.get(5).getVisible().equals(2) ? "-" : data.getLineType());
                    detail.add(!headers.get(6).getVisible().equals(1) && !headers.get(6).getVisible().equals(2) ? "-" : data.getBillDate());
                    detail.add(!headers.get(7).getVisible().equals(1) && !headers.get(7).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getCost()) ? data.getCost() : null));
                    // Totals are added to the main row whether or not the column is visible. Costs
                    // "10.50" and "4.25" from two reports leave the main row cost at "14.75".
                    responseData.get(responseData.size() - 1).setCost(
                            addAmounts(data.getCost(), responseData.get(responseData.size() - 1).getCost()));
                    detail.add(!headers.get(8).getVisible().equals(1) && !headers.get(8).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getCalculatedCost()) ? data.getCalculatedCost().toString() : null));
                    responseData.get(responseData.size() - 1).setCalculatedCost(
                            addAmounts(data.getCalculatedCost(), responseData.get(responseData.size() - 1).getCalculatedCost()));
                    detail.add(!headers.get(9).getVisible().equals(1) && !headers.get(9).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getDomesticCostLimit()) ? data.getDomesticCostLimit().toString() : null));
                    responseData.get(responseData.size() - 1).setDomesticCostLimit(
                            addAmounts(data.getDomesticCostLimit(), responseData.get(responseData.size() - 1).getDomesticCostLimit()));
                    detail.add(!headers.get(10).getVisible().equals(1) && !headers.get(10).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getItemCost()) ? data.getItemCost() : null));
                    responseData.get(responseData.size() - 1).setItemCost(
                            addAmounts(data.getItemCost(), responseData.get(responseData.size() - 1).getItemCost()));
                    detail.add(!headers.get(11).getVisible().equals(1) && !headers.get(11).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getItemDiscountedCost()) ? data.getItemDiscountedCost() : null));
                    responseData.get(responseData.size() - 1).setItemDiscountedCost(
                            addAmounts(data.getItemDiscountedCost(), responseData.get(responseData.size() - 1).getItemDiscountedCost()));
                    detailList.add(detail);
                });
                rowDetail.add(detailList);
            });
        } else if (combinationMethod.equals(ComparisonReportCombinationMethod.REPORTS_AS_SUB_DETAILS_AND_DO_NOT_SHOW_COLUMN_TOTALS_IN_MAIN_ROW.getValue())) {
            groupedData.keySet().forEach(key -> {
                Map<String, Object> firstNameObject = (Map<String, Object>) groupedData.get(key).get(0).getFirstName();
                String firstName = firstNameObject.get("text").toString();
                responseData.add(BillListPersonReport.builder()
                        .gsmNo(key)
                        .firstName(firstName)
                        .title(groupedData.get(key).get(0).getTitle())
                        .organization(groupedData.get(key).get(0).getOrganization())
                        .lineType(groupedData.get(key).get(0).getLineType())
                        .build());
                List<List<String>> detailList = new ArrayList<>();
                groupedData.get(key).forEach(data -> {
                    List<Attribute> headers = rowNameToHeaderMap.get(data.getRowName());
                    List<String> detail = new ArrayList<>();
                    detail.add(data.getRowName());
                    detail.add(!headers.get(1).getVisible().equals(1) && !headers.get(1).getVisible().equals(2) ? "-" : firstName);
                    detail.add(!headers.get(2).getVisible().equals(1) && !headers.get(2).getVisible().equals(2) ? "-" : data.getTitle());
                    detail.add(!headers.get(3).getVisible().equals(1) && !headers.get(3).getVisible().equals(2) ? "-" : data.getOrganization());
                    detail.add(!headers.get(4).getVisible().equals(1) && !headers.get(4).getVisible().equals(2) ? "-" : data.getLineCount());
                    detail.add(!headers.get(5).getVisible().equals(1) && !headers.get(5).getVisible().equals(2) ? "-" : data.getLineType());
                    detail.add(!headers.get(6).getVisible().equals(1) && !headers.get(6).getVisible().equals(2) ? "-" : data.getBillDate());
                    detail.add(!headers.get(7).getVisible().equals(1) && !headers.get(7).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getCost()) ? data.getCost().toString() : null));
                    detail.add(!headers.get(8).getVisible().equals(1) && !headers.get(8).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getCalculatedCost()) ? data.getCalculatedCost().toString() : null));
                    detail.add(!headers.get(9).getVisible().equals(1) && !headers.get(9).getVisible().equals(2) ? "-" : (Objects.nonNull(data.getDomesticCostLimit()) ? data.getDomesticCostLimit().toString() : null));
                    detailList.add(detail);
                });
                rowDetail.add(detailList);
            });
        }
    }

    /**
     * Forwards the current request's token from ContextManager unchanged as the Authorization
     * header, so the loopback calls run as the same caller. The entity has no body.
     */
    private HttpEntity<String> getHttpEntity() {
        String authorizationHeader = ContextManager.get().getToken();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Authorization", authorizationHeader);
        return new HttpEntity<>(httpHeaders);
    }

    private String getBaseUrl(final String comparisonReportUrl) {
        Path path = Paths.get(System.getProperty("user.dir"), "application.properties");
        final ResourceBundle options = FileHelper.getResourceFile(path);

        // Assertions run only with -ea; without it, a null bundle fails at the next line with
        // NullPointerException.
        assert options != null;
        final String port = options.getString(SERVER_PORT);
        final boolean isSSl;
        try {
            isSSl = Boolean.parseBoolean(options.getString(SERVER_SSL_ENABLED));
        } catch (MissingResourceException e) {
            getLogger().error("Application Property " + SERVER_SSL_ENABLED + " not found.");
            return "http://" + LOCALHOST + ":" + port + "/api/" + comparisonReportUrl + "?";
        }
        return (isSSl ? "https" : "http") + "://" + LOCALHOST + ":" + port + "/api/" + comparisonReportUrl + "?";
    }


    /**
     * Decodes the stored query, then puts the leading numbers first in gsm_no. For example,
     * "gsm_no=555" becomes "gsm_no=5321,5332,555"; without gsm_no, "&gsm_no=5321,5332" is
     * appended. String.replace rewrites every "gsm_no=" occurrence.
     */
    private String prepareQueryParam(String queryParams, final String gsmNoFilterString) {
        queryParams = URLDecoder.decode(queryParams, StandardCharsets.UTF_8);
        if (queryParams.contains("gsm_no=")) {
            queryParams = queryParams.replace("gsm_no=", "gsm_no=" + gsmNoFilterString + ",");
        } else {
            queryParams = queryParams.concat("&gsm_no=" + gsmNoFilterString);
        }
        // The first per_page value is forced to 1500. A query with no per_page keeps the server's
        // default page size.
        Pattern pattern = Pattern.compile("per_page=\\d+");
        Matcher matcher = pattern.matcher(queryParams);
        queryParams = matcher.replaceFirst("per_page=1500");
        return queryParams;
    }

    /**
     * Leading headers are copied from its response. For each saved visibility entry i, header i
     * takes that visible value, loses its filter and turns unsortable, so a visibility list longer
     * than the headers throws. Headers of remaining response i are stored as returned under the
     * description of selection i + 1.
     */
    private Map<String, List<Attribute>> prepareAndGetHeadersMap(final List<ComparisonReportContent> comparisonReportContents, final Map<String, Object> leadingReportParameters,
                                                                 final GridResponse<BillListPersonReport> leadingGridResponse,
                                                                 final List<GridResponse<BillListPersonReport>> remainingGridResponses) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, List<Attribute>> rowNameToHeaderMap = new HashMap<>();
        List<Attribute> leadingReportHeaders = objectMapper.convertValue(leadingGridResponse.getHeaders(), new TypeReference<List<Attribute>>() {
        });
        List<Map<String, Integer>> leadingReportVisibility = (List<Map<String, Integer>>) leadingReportParameters.get("visibility");
        for (int i = 0; i < leadingReportVisibility.size(); i++) {
            leadingReportHeaders.get(i).setVisible(leadingReportVisibility.get(i).get("visible"));
            leadingReportHeaders.get(i).setFilter(null);
            leadingReportHeaders.get(i).setSortable(false);
        }
        rowNameToHeaderMap.put(comparisonReportContents.get(0).getDescription(), leadingReportHeaders);
        for (int i = 0; i < remainingGridResponses.size(); i++) {
            rowNameToHeaderMap.put(comparisonReportContents.get(i + 1).getDescription(), objectMapper.convertValue(remainingGridResponses.get(i).getHeaders(), new TypeReference<List<Attribute>>() {
            }));
        }

        // Clears the actions of the leading firstName and gsmNo headers, matching the plain-text
        // cells made in prepareResponseData. When no such header exists, the fallback Attribute is
        // changed and discarded.
        Attribute firstNameAttr = rowNameToHeaderMap.get(comparisonReportContents.get(0).getDescription()).stream().filter(attribute -> attribute.getValue().equals("firstName")).findFirst().orElse(new Attribute());
        firstNameAttr.setAction(null);
        Attribute gsmNoAttr = rowNameToHeaderMap.get(comparisonReportContents.get(0).getDescription()).stream().filter(attribute -> attribute.getValue().equals("gsmNo")).findFirst().orElse(new Attribute());
        gsmNoAttr.setAction(null);

        return rowNameToHeaderMap;
    }

    /**
     * Parses both sides as BigDecimal, treating null as 0; the first call for a column passes a
     * null total because the main row starts without amounts. A non-numeric string throws
     * NumberFormatException. toPlainString keeps the sum free of exponent notation, so null plus
     * "3.10" gives "3.10".
     */
    private static String addAmounts(final Object value, final Object total) {
        // The list shows a missing domestic cost limit as "-"; it adds nothing.
        BigDecimal valueAmount = new BigDecimal(Objects.nonNull(value) && !"-".equals(value) ? value.toString() : "0");
        BigDecimal totalAmount = new BigDecimal(Objects.nonNull(total) && !"-".equals(total) ? total.toString() : "0");
        return valueAmount.add(totalAmount).toPlainString();
    }

    public BillPersonListComparisonReportGenerator(final RestTemplate restTemplate, final IFavouriteReportService favouriteReportService) {
        this.restTemplate = restTemplate;
        this.favouriteReportService = favouriteReportService;
    }

}
