/*
 * Turns a flat map of form strings into a BillListReportRequest for the bill list report. The base
 * mapper fills the shared fields first. Then each known key that is present and non-empty is
 * split, stripped, escaped with ReportUtility and parsed into typed lists, min/max range pairs,
 * flags or tariff include/exclude groups. Cross-field checks tie the bill cost formulas to the
 * number of type and bill item entries. The request is then merged with its favourite report
 * request, and the type filter flags are computed on the merged result.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.reports.favourite.FavouriteReportRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * A Spring bean whose input is a string-keyed form map and whose output is a
 * BillListReportRequest. The services given to the constructor are passed straight on to
 * BaseReportRequestMapper.
 */
@Component
public class BillListReportRequestMapper extends BaseReportRequestMapper<BillListReportRequest, Map<String, String>> {

    private FavouriteReportRepository favouriteReportRepository;
    public BillListReportRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService,favouriteReportService);
    }

    /**
     * Every error raised inside the try block ends as one BadRequestException carrying the
     * Invalid_Request message. This includes the localized BadRequestException and
     * UnprocessableEntityException thrown here, parse failures and JSON errors.
     */
    @Override
    public BillListReportRequest map(Map<String, String> mapForm) throws BadRequestException {

        // The message bundle follows the locale of the user in the current context. It falls back
        // to English when there is no context, and it supplies every error text below.
        ResourceBundle bundle;
        if(ContextManager.get() != null){
             bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        }else{
             bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        // The base class builds the request and fills the common fields before this method adds
        // the bill list fields. So a later merge sees both sets.
        BillListReportRequest request = super.map(mapForm);

        try {
            // A comma-separated list is stripped, escaped and parsed as shorts, for example "1, 2"
            // becomes [1, 2]. A value that is not numeric or is outside the short range (above
            // 32767) throws NumberFormatException, which the final catch reports as
            // Invalid_Request.
            if (Objects.nonNull(mapForm.get("type1")) && StringUtils.hasLength(mapForm.get("type1"))) {
                request.setType1(new ArrayList<>(Arrays.stream(mapForm.get("type1").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Short::parseShort).toList()));
            }
            if (Objects.nonNull(mapForm.get("type2")) && StringUtils.hasLength(mapForm.get("type2"))) {
                request.setType2(new ArrayList<>(Arrays.stream(mapForm.get("type2").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Short::parseShort).toList()));
            }

            if (Objects.nonNull(mapForm.get("type3")) && StringUtils.hasLength(mapForm.get("type3"))) {
                request.setType3(new ArrayList<>(Arrays.stream(mapForm.get("type3").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Short::parseShort).toList()));
            }

            // Bill items stay as strings. Each entry is only stripped and escaped, and no number
            // parsing is done.
            if (Objects.nonNull(mapForm.get("billitems")) && StringUtils.hasLength(mapForm.get("billitems"))) {
                request.setBillItem(new ArrayList<>(Arrays.stream(mapForm.get("billitems").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString).toList()));
            }

            if (Objects.nonNull(mapForm.get("full_date")) && StringUtils.hasLength(mapForm.get("full_date"))) {
                // full_date must be a plain integer. Any other text fails in Integer.parseInt and
                // ends as Invalid_Request.
                request.setFullDate(Integer.parseInt(mapForm.get("full_date")));
            }

            if (Objects.nonNull(mapForm.get("line_type")) && StringUtils.hasLength(mapForm.get("line_type"))) {
                request.setLineType(new ArrayList<>(Arrays.stream(mapForm.get("line_type").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Integer::parseInt).toList()));
            }

            if (Objects.nonNull(mapForm.get("gsm_no")) && StringUtils.hasLength(mapForm.get("gsm_no"))) {
                // Unlike the other lists, each number is escaped but not stripped, so spaces
                // around the commas stay part of the value.
                String[] splitGsmNo = mapForm.get("gsm_no").split(",");
                List<String> lineGsmNo = new ArrayList<>();
                for (String gsmNo : splitGsmNo) {
                    gsmNo = ReportUtility.escapeString(gsmNo);
                    // The user wildcards are swapped after escaping: * becomes % and ? becomes _.
                    // For example "5*" becomes "5%".
                    gsmNo = gsmNo.replace("*", "%").replace("?", "_");
                    lineGsmNo.add(gsmNo);
                }
                request.setGsmNo(lineGsmNo);
            }

            if (Objects.nonNull(mapForm.get("data_unit")) && StringUtils.hasLength(mapForm.get("data_unit"))) {
                // data_unit is one value, not a list. It is stripped and escaped and stored as is.
                request.setDataUnit(ReportUtility.escapeString(mapForm.get("data_unit").strip()));
            }

            if (Objects.nonNull(mapForm.get("internal_voice")) && StringUtils.hasLength(mapForm.get("internal_voice"))) {
                // The raw text is kept on the request, and the escaped text is handed to
                // ReportHelper.rangeParser. The code reads index 0 as the minimum and index 1 as
                // the maximum. An empty result is rejected, and the same pattern repeats for each
                // usage range filter below.
                request.setInternalVoice(mapForm.get("internal_voice"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInternalVoice()));
                // An empty parse result means the range text could not be read. The check must run
                // before get(0) and get(1), which would otherwise fail on an empty list.
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setInternalVoiceMin(data.get(0));
                request.setInternalVoiceMax(data.get(1));

            }

            if (Objects.nonNull(mapForm.get("domestic_voice")) && StringUtils.hasLength(mapForm.get("domestic_voice"))) {
                request.setDomesticVoice(mapForm.get("domestic_voice"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getDomesticVoice()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setDomesticVoiceMin(data.get(0));
                request.setDomesticVoiceMax(data.get(1));

            }

            if (Objects.nonNull(mapForm.get("domestic_sms")) && StringUtils.hasLength(mapForm.get("domestic_sms"))) {
                request.setDomesticSms(mapForm.get("domestic_sms"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getDomesticSms()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setDomesticSmsMin(data.get(0));
                request.setDomesticSmsMax(data.get(1));
            }

            if (Objects.nonNull(mapForm.get("domestic_internet")) && StringUtils.hasLength(mapForm.get("domestic_internet"))) {
                request.setDomesticInternet(mapForm.get("domestic_internet"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getDomesticInternet()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setDomesticInternetMin(data.get(0));
                request.setDomesticInternetMax(data.get(1));

            }

            if (Objects.nonNull(mapForm.get("roaming_voice")) && StringUtils.hasLength(mapForm.get("roaming_voice"))) {
                request.setRoamingVoice(mapForm.get("roaming_voice"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getRoamingVoice()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setRoamingVoiceMin(data.get(0));
                request.setRoamingVoiceMax(data.get(1));

            }


            if (Objects.nonNull(mapForm.get("roaming_sms")) && StringUtils.hasLength(mapForm.get("roaming_sms"))) {
                request.setRoamingSms(mapForm.get("roaming_sms"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getRoamingSms()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setRoamingSmsMin(data.get(0));
                request.setRoamingSmsMax(data.get(1));
            }


            if (Objects.nonNull(mapForm.get("roaming_internet")) && StringUtils.hasLength(mapForm.get("roaming_internet"))) {
                request.setRoamingInternet(mapForm.get("roaming_internet"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getRoamingInternet()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setRoamingInternetMin(data.get(0));
                request.setRoamingInternetMax(data.get(1));
            }


            if (Objects.nonNull(mapForm.get("international_voice")) && StringUtils.hasLength(mapForm.get("international_voice"))) {
                request.setInternalVoice(mapForm.get("international_voice"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInternalVoice()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setInternationalVoiceMin(data.get(0));
                request.setInternationalVoiceMax(data.get(1));

            }

            if (Objects.nonNull(mapForm.get("international_sms")) && StringUtils.hasLength(mapForm.get("international_sms"))) {
                request.setInternationalSms(mapForm.get("international_sms"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInternationalSms()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setInternationalSmsMin(data.get(0));
                request.setInternationalSmsMax(data.get(1));
            }

            // days_abroad follows the same range pattern: the raw text is stored, then the parsed
            // minimum and maximum are set.
            if (Objects.nonNull(mapForm.get("days_abroad")) && StringUtils.hasLength(mapForm.get("days_abroad"))) {
                request.setDaysAbroad(mapForm.get("days_abroad"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getDaysAbroad()));
                if(data.size()==0){
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setDaysAbroadMin(data.get(0));
                request.setDaysAbroadMax(data.get(1));
            }

            // The type_1/2/3 lists are parsed as Integer, unlike type1/2/3 which use Short. A -1
            // entry in them affects typeFilterPresent.
            if(Objects.nonNull(mapForm.get("type_1")) && StringUtils.hasLength(mapForm.get("type_1"))){
                request.setType1BF(new ArrayList<>(Arrays.stream(mapForm.get("type_1").split(",")).map(String::strip).map(ReportUtility::escapeString).map(Integer::parseInt).toList()));
            }
            if(Objects.nonNull(mapForm.get("type_2")) && StringUtils.hasLength(mapForm.get("type_2"))){
                request.setType2BF(new ArrayList<>(Arrays.stream(mapForm.get("type_2").split(",")).map(String::strip).map(ReportUtility::escapeString).map(Integer::parseInt).toList()));
            }
            if(Objects.nonNull(mapForm.get("type_3")) && StringUtils.hasLength(mapForm.get("type_3"))){
                request.setType3BF(new ArrayList<>(Arrays.stream(mapForm.get("type_3").split(",")).map(String::strip).map(ReportUtility::escapeString).map(Integer::parseInt).toList()));
            }

            if(Objects.nonNull(mapForm.get("bill_item")) && StringUtils.hasLength(mapForm.get("bill_item"))){
                // Bill items for the per-column formulas are comma-separated strings, stripped and
                // escaped.
                List<String> billItems = new ArrayList<>(Arrays.stream(mapForm.get("bill_item").split(",")).map(String::strip).map(ReportUtility::escapeString).toList());
                // Padding happens only when type1BF is set and there are fewer bill items than
                // type entries. It then appends as many empty strings as type1BF has entries. For
                // example, 2 items and 3 types give 5 items, the last three empty.
                if (request.getType1BF() != null && billItems.size() < request.getType1BF().size()){
                    billItems.addAll(new ArrayList<String>(Collections.nCopies(request.getType1BF().size(), "")));
                }
                request.setBillItemBF(billItems);
            }

            if(Objects.nonNull(mapForm.get("bill_cost")) && StringUtils.hasLength(mapForm.get("bill_cost"))){
                // Cost formulas are split on semicolons, and each entry has its commas replaced
                // with dots before parsing, so "10,5" is read as "10.5". Index 0 becomes min, 1
                // becomes max, and notPattern is true only when index 2 is exactly "true". An
                // entry that parses to an empty list becomes null.
                request.setBillCostBF(new ArrayList<>(Arrays.stream(mapForm.get("bill_cost").split(";")).map(String::strip).map(ReportUtility::escapeString).map(cost -> {
                    List<String> parsedCost = ReportHelper.rangeParser(cost.replace(",", "."));
                    if (CollectionUtils.isEmpty(parsedCost)) {
                        return null;
                    }
                    return ValueFilters.builder()
                            .min(parsedCost.get(0))
                            .max(parsedCost.get(1))
                            .notPattern(parsedCost.get(2).equals("true"))
                            .build();
                }).toList()));
                // A null entry or a minimum with any letter makes the formula set invalid.
                // contains(null) is tested first so the anyMatch never calls getMin on a null
                // entry.
                if(!request.getBillCostBF().isEmpty() && (request.getBillCostBF().contains(null) || request.getBillCostBF().stream().anyMatch(s -> Pattern.compile("[a-zA-Z]+").matcher(s.getMin()).find()))){
                    throw new UnprocessableEntityException(bundle.getString("invalid_formula"));
                }
            }

            if(Objects.nonNull(mapForm.get("join_operator")) && StringUtils.hasLength(mapForm.get("join_operator"))){
                // Join operators are kept as stripped, escaped strings in the order given.
                request.setJoinOpBF(new ArrayList<>(Arrays.stream(mapForm.get("join_operator").split(",")).map(String::strip).map(ReportUtility::escapeString).toList()));
            }

            // When both are set, there must be exactly one cost formula per type_1 entry. For
            // example, 3 types and 2 formulas is rejected.
            if(!CollectionUtils.isEmpty(request.getType1BF()) && !CollectionUtils.isEmpty(request.getBillCostBF()) && request.getBillCostBF().size() != request.getType1BF().size()){
                throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
            }

            // Without type_1 entries, the number of cost formulas must instead match the number of
            // bill items. The padding above therefore only affects the type_1 case.
            if(!CollectionUtils.isEmpty(request.getBillItemBF()) && !CollectionUtils.isEmpty(request.getBillCostBF()) && request.getBillCostBF().size() != request.getBillItemBF().size() && CollectionUtils.isEmpty(request.getType1BF())){
                throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
            }

            if(Objects.nonNull(mapForm.get("detail_filter_functions")) && StringUtils.hasLength(mapForm.get("detail_filter_functions"))){
                // The three detail filter keys are each comma-split, stripped and escaped into
                // their own lists.
                request.setDetailFilterFunctions(new ArrayList<>(Arrays.stream(mapForm.get("detail_filter_functions").split(",")).map(String::strip).map(ReportUtility::escapeString).toList()));
            }


            if(Objects.nonNull(mapForm.get("detail_filter_columns")) && StringUtils.hasLength(mapForm.get("detail_filter_columns"))){
                request.setDetailFilterColumns(new ArrayList<>(Arrays.stream(mapForm.get("detail_filter_columns").split(",")).map(String::strip).map(ReportUtility::escapeString).toList()));
            }

            if(Objects.nonNull(mapForm.get("detail_filter_values")) && StringUtils.hasLength(mapForm.get("detail_filter_values"))){
                request.setDetailFilterValues(new ArrayList<>(Arrays.stream(mapForm.get("detail_filter_values").split(",")).map(String::strip).map(ReportUtility::escapeString).toList()));
            }

            if(Objects.nonNull(mapForm.get("domestic")) && StringUtils.hasLength(mapForm.get("domestic"))){
                // domestic, international and roaming are parsed as plain integers. Non-numeric
                // text ends as Invalid_Request.
                request.setDomestic(Integer.parseInt(mapForm.get("domestic")));
            }

            if(Objects.nonNull(mapForm.get("international")) && StringUtils.hasLength(mapForm.get("international"))){
                request.setInternational(Integer.parseInt(mapForm.get("international")));
            }

            if(Objects.nonNull(mapForm.get("roaming")) && StringUtils.hasLength(mapForm.get("roaming"))){
                request.setRoaming(Integer.parseInt(mapForm.get("roaming")));
            }



            // The column is accepted only if it is a person value filter column, or an
            // organisation bill item column while a type filter is set. The type filter is worked
            // out here from the values mapped so far, before the merge below.
            if(Objects.nonNull(mapForm.get("custom_date_column")) && StringUtils.hasLength(mapForm.get("custom_date_column")) && ( BillReportsUtility.BILL_DETAILS_PERSON_VALUE_FILTER_COLUMNS.contains(mapForm.get("custom_date_column")) || (typeFilterPresent(request) && BillReportsUtility.BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS.contains(mapForm.get("custom_date_column"))))){
                // The column is taken from the form as given, after the membership checks above.
                request.setCustomDateColumn(mapForm.get("custom_date_column"));

                // A sort string that mentions the custom date column is cleared to an empty
                // string, so the request is not sorted on that column.
                if (StringUtils.hasLength(request.getSort()) && request.getSort().contains(request.getCustomDateColumn())) {
                    request.setSort("");
                }
            }
            //TARİFF VERİLERİ

            if (Objects.nonNull(mapForm.get("tariffValues")) && StringUtils.hasLength(mapForm.get("tariffValues"))) {

                // A value that begins with '%' is treated as percent-encoded and decoded as UTF-8
                // before JSON parsing. Any other value is parsed as raw JSON. Malformed JSON
                // throws and ends as Invalid_Request.
                String tariffValuesString = mapForm.get("tariffValues").startsWith("%") ?
                        URLDecoder.decode(mapForm.get("tariffValues"), StandardCharsets.UTF_8) :
                        mapForm.get("tariffValues");
                JSONArray tariffValuesArray = new JSONArray(tariffValuesString);
                List<TariffeValue> tariffValuesList = new ArrayList<>();

                // Each array element is one tariff group. Fresh include, exclude and count lists
                // are built for every group so groups never share entries.
                for (int i = 0; i < tariffValuesArray.length(); i++) {
                    JSONObject tariffValueObj = tariffValuesArray.getJSONObject(i);

// Listeyi başlat
                    List<Integer> includes = new ArrayList<>();
                    List<Integer> excludes = new ArrayList<>();
                    List<Integer> counts = new ArrayList<>();

// Eğer JSON nesnesinde 'include' alanı varsa, listeye ekleyelim

                    if (tariffValueObj.has("include")) {
                        // Each include object is read separately. id and count are optional and
                        // are checked one by one.
                        JSONArray includeArray = tariffValueObj.getJSONArray("include");
                        for (int j = 0; j < includeArray.length(); j++) {
                            JSONObject includeObj = includeArray.getJSONObject(j);
                            // An include with a positive id may not carry a count above 1. For
                            // example, {"id":5,"count":2} is rejected, while {"id":0,"count":2} or
                            // {"id":5,"count":1} pass.
                            if(includeObj.has("id") && includeObj.getInt("id")>0 ){
                                if(includeObj.has("count")  && includeObj.getInt("count")>1){
                                    throw new IllegalArgumentException("Invalid Parameter");
                                }

                            }

                            if (includeObj.has("id")) {
                                int includeId = includeObj.getInt("id");
                                includes.add(includeId);
                            }
                            if (includeObj.has("count")) {
                                int count = includeObj.getInt("count");
                                // Counts are collected separately from ids. A position in counts
                                // matches the same position in includes only when every include
                                // object has both keys.
                                counts.add(count);
                            }


                        }


                    }
// Eğer JSON nesnesinde 'exclude' alanı varsa, değerleri listeye ekle

                    if (tariffValueObj.has("exclude")) {
                        // Excludes take only the id of each object. Any count on an exclude is
                        // ignored.
                        JSONArray excludeArray = tariffValueObj.getJSONArray("exclude");

                        for (int j = 0; j < excludeArray.length(); j++) {
                            JSONObject excludeObj = excludeArray.getJSONObject(j);
                            if (excludeObj.has("id")) {
                                int excludeId = excludeObj.getInt("id");
                                excludes.add(excludeId);
                            }
                        }
                    }

                    // A group is kept only if it has at least one include or exclude id. Counts
                    // alone do not keep it.
                    if (!includes.isEmpty() || !excludes.isEmpty()) {
                        TariffeValue tariffValue = TariffeValue.builder()
                                .includes(includes)
                                .excludes(excludes)
                                .count(counts)
                                .build();
                        tariffValuesList.add(tariffValue);
                    }

                }
                // tariffValues is set only when at least one group survived. Otherwise the request
                // field keeps whatever the base mapping left there.
                if (!tariffValuesList.isEmpty()) {
                    request.setTariffValues(tariffValuesList);
                }

            }

            if(Objects.nonNull(mapForm.get("show_types_in_columns")) && StringUtils.hasLength(mapForm.get("show_types_in_columns"))){
                // Only the integer 1 gives true, and any other integer gives false. Non-numeric
                // text fails in parseInt and ends as Invalid_Request; the same rule holds for
                // includeAllLines and show_discounts.
                request.setShowTypesInColumns(Integer.parseInt(mapForm.get("show_types_in_columns"))==1?true:false);
            }

            if(Objects.nonNull(mapForm.get("includeAllLines")) && StringUtils.hasLength(mapForm.get("includeAllLines"))){
                request.setIncludeAllLines(Integer.parseInt(mapForm.get("includeAllLines"))==1 ? true : false);
            }

            if(Objects.nonNull(mapForm.get("show_discounts")) && StringUtils.hasLength(mapForm.get("show_discounts"))){
                request.setShowDiscounts(Integer.parseInt(mapForm.get("show_discounts"))==1 ? true : false);
            }
            if (Objects.nonNull(mapForm.get("data_limit")) && StringUtils.hasLength(mapForm.get("data_limit"))) {
                // The value is trimmed before the checks, so " - " still counts as the lone dash.
                String valueStr = mapForm.get("data_limit").trim();

                // A lone "-" selects lines with no data limit and sets no range. Any other text
                // containing a dash is rejected in the final else.
                if ("-".equals(valueStr)) {
                    request.setDataLimitNull(true);
                } else if (!valueStr.contains("-")) {
                    // Only digits and the characters <, > and : may appear. For example "10:20"
                    // and ">5" pass, while "1.5" or "abc" are rejected before range parsing.
                    if (!valueStr.matches("^[0-9<>:]+$")) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }

                    List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString(valueStr));
                    if (range.size() == 0) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                    // Both bounds go through validateNotNegative, which rejects a bound whose
                    // remaining digits and dots do not form a number.
                    validateNotNegative(range.get(0), bundle);
                    validateNotNegative(range.get(1), bundle);
                    request.setDataLimitMin(range.get(0));
                    request.setDataLimitMax(range.get(1));
                } else {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            }

            // voice_limit uses the same rules as data_limit: a lone dash sets the null flag, and
            // other input must pass the character check, parse to a range and pass the bound
            // checks.
            if (Objects.nonNull(mapForm.get("voice_limit")) && StringUtils.hasLength(mapForm.get("voice_limit"))) {
                String valueStr = mapForm.get("voice_limit").trim();

                if ("-".equals(valueStr)) {
                    request.setVoiceLimitNull(true);
                    // Eğer valueStr içinde '-' karakteri varsa ve diğerleri geçerliyse bu bir hatadır
                } else if (!valueStr.contains("-")) {
                    // Burada valueStr'in sadece sayılar ve ':', '>', '<' karakterlerini içerdiğini kontrol edebiliriz
                    if (!valueStr.matches("^[0-9<>:]+$")) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }

                    List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString(valueStr));
                    if (range.size() == 0) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                    validateNotNegative(range.get(0), bundle);
                    validateNotNegative(range.get(1), bundle);
                    request.setVoiceLimitMin(range.get(0));
                    request.setVoiceLimitMax(range.get(1));
                } else {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            }

            if (Objects.nonNull(mapForm.get("gsm_reports")) && StringUtils.hasLength(mapForm.get("gsm_reports"))) {
                // The ids of the chosen favourite GSM reports are parsed as integers from a
                // comma-separated list.
                request.setGsmReportsFavReportIds(new ArrayList<>(Arrays.stream(mapForm.get("gsm_reports").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Integer::parseInt).toList()));
            }

            if (Objects.nonNull(mapForm.get("gsm_notes")) && StringUtils.hasLength(mapForm.get("gsm_notes"))) {
                // Notes are split on a literal pipe (escaped because split takes a regex). They
                // are not stripped or escaped, so a note may contain commas and spaces.
                request.setGsmNotes(new ArrayList<>(Arrays.asList(mapForm.get("gsm_notes").split("\\|"))));

            }

            // The domestic cost limit follows the same dash, character and bound rules as the data
            // and voice limits.
            if(Objects.nonNull(mapForm.get("domestic_cost_limit")) && StringUtils.hasLength(mapForm.get("domestic_cost_limit"))){


                String valueStr = mapForm.get("domestic_cost_limit").trim();

                if ("-".equals(valueStr)) {
                    request.setDomesticCostLimitNull(true);
                    // Eğer valueStr içinde '-' karakteri varsa ve diğerleri geçerliyse bu bir hatadır
                } else if (!valueStr.contains("-")) {
                    // Burada valueStr'in sadece sayılar ve ':', '>', '<' karakterlerini içerdiğini kontrol edebiliriz
                    if (!valueStr.matches("^[0-9<>:]+$")) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }

                    List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString(valueStr));
                    if (range.size() == 0) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                    validateNotNegative(range.get(0), bundle);
                    validateNotNegative(range.get(1), bundle);
                    request.setDomesticCostLimitMin(range.get(0));
                    request.setDomesticCostLimitMax(range.get(1));
                } else {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }

            }

            // The request built here is merged with its favourite report request. A non-null
            // result replaces the request, so later steps work on the merged values.
            BillListReportRequest overriddenRequest = this.mergeRequests(request.getFavoriteReportRequest(), request,request.getClass());
            if (Objects.nonNull(overriddenRequest)) request = overriddenRequest;
            // Computed after the merge, so types that come only from the favourite report count.
            // The custom date column check above used the pre-merge values.
            request.setHasTypeFilter(typeFilterPresent(request));

            // hasType123Filter looks only at the type1/2/3 short lists. Unlike hasTypeFilter, it
            // ignores bill items and the per-column lists.
            request.setHasType123Filter(Objects.nonNull(request.getType1()) || Objects.nonNull(request.getType2()) || Objects.nonNull(request.getType3()));

            return request;
        } catch (Exception e) {
            // The specific causes are not passed on; the caller always receives the
            // Invalid_Request text in the user's locale.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }


    }

    /**
     * True when any type1/2/3 list exists, when billItem or billItemBF is non-empty, or when a
     * type_1/2/3 list exists without a -1 entry. For example, type1BF [-1] or [3, -1] alone gives
     * false, while [3] gives true.
     */
    private boolean typeFilterPresent(BillListReportRequest request) {
        return Objects.nonNull(request.getType1()) || Objects.nonNull(request.getType2()) || Objects.nonNull(request.getType3())
                || !CollectionUtils.isEmpty(request.getBillItem())
                || (Objects.nonNull(request.getType1BF()) && !request.getType1BF().contains(-1)) || (Objects.nonNull(request.getType2BF()) && !request.getType2BF().contains(-1)) || (Objects.nonNull(request.getType3BF()) && !request.getType3BF().contains(-1))
                || !CollectionUtils.isEmpty(request.getBillItemBF());
    }

    /**
     * All characters other than digits and dots are removed before parsing. For example "<5" is
     * read as 5.0 and passes, while "1.2.3" fails to parse and is rejected with
     * Invalid_parameter_set.
     */
    private void validateNotNegative(String numberStr, ResourceBundle bundle) throws BadRequestException {
        try {
            float value = Float.parseFloat(numberStr.replaceAll("[^0-9.]", ""));
            if (value < 0) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        } catch (NumberFormatException e) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }
    }

}
