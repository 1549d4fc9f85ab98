/*
 * Turns up to three search strings, plus search-field and page-size keys, into a SearchRequest.
 * Wildcard syntax is rewritten into SQL LIKE-style patterns along the way. Missing keys get
 * defaults: empty search strings, searchIn 0 and a page size of 10.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.frequent.SearchRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.List;
import java.util.Objects;

import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class SearchRequestMapper implements Mapper<SearchRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public SearchRequest map(MultiValueMap<String, String> mapForm) {
        SearchRequest searchRequest = new SearchRequest();

        if(mapForm.containsKey("searchstr1") && Objects.nonNull(mapForm.get("searchstr1")) && !StringUtils.isEmpty(mapForm.get("searchstr1").get(0))){
            String tmp = mapForm.get("searchstr1").get(0);
            // * becomes %, ? becomes _, and brackets are dropped: "ab*c?" gives "ab%c_".
            tmp = tmp.replace("*", "%").replace("?", "_").replace("[", "").replace("]", "");
            // A string that opens with a quote but does not close with one has that quote turned
            // into % and a % appended: "\"abc" gives "%abc%". A fully quoted "\"abc\"" is left as
            // is.
            if (tmp.startsWith("\"") && !tmp.endsWith("\"")) {
                tmp = tmp.replaceFirst("\"", "%");
                tmp = tmp.concat("%");
            }
            searchRequest.setSearchString1(tmp);
        }
        else {
            searchRequest.setSearchString1("");
        }
        if(mapForm.containsKey("searchstr2") && Objects.nonNull(mapForm.get("searchstr2")) && !StringUtils.isEmpty(mapForm.get("searchstr2").get(0))){
            String tmp = mapForm.get("searchstr2").get(0);
            // The same rewriting rules as for searchstr1 apply here.
            tmp = tmp.replace("*", "%").replace("?", "_").replace("[", "").replace("]", "");
            if (tmp.startsWith("\"") && !tmp.endsWith("\"")) {
                tmp = tmp.replaceFirst("\"", "%");
                tmp = tmp.concat("%");
            }
            searchRequest.setSearchString2(tmp);
        }
        else {
            searchRequest.setSearchString2("");
        }
        if(mapForm.containsKey("searchstr3") && Objects.nonNull(mapForm.get("searchstr3")) && !StringUtils.isEmpty(mapForm.get("searchstr3").get(0))){
            String tmp = mapForm.get("searchstr3").get(0);
            // The same rewriting rules as for searchstr1 apply here.
            tmp = tmp.replace("*", "%").replace("?", "_").replace("[", "").replace("]", "");
            if (tmp.startsWith("\"") && !tmp.endsWith("\"")) {
                tmp = tmp.replaceFirst("\"", "%");
                tmp = tmp.concat("%");
            }
            searchRequest.setSearchString3(tmp);
        }
        else {
            searchRequest.setSearchString3("");
        }
        if(Objects.nonNull(mapForm.get("searchfor")) && !StringUtils.isEmpty(mapForm.get("searchfor").get(0))){
            // Brackets are stripped before parsing, so "[2]" gives 2; non-numeric text throws
            // NumberFormatException.
            searchRequest.setSearchIn(Integer.parseInt(mapForm.get("searchfor").get(0).replace("[", "").replace("]", "")));
        }
        else {
            searchRequest.setSearchIn(0);
        }
        if(mapForm.containsKey("pagination") && Objects.nonNull(mapForm.get("pagination")) && !StringUtils.isEmpty(mapForm.get("pagination").get(0))){
            // Brackets are stripped here too, so "[25]" sets a page size of 25.
            searchRequest.setPagination(Integer.parseInt(mapForm.get("pagination").get(0).replace("[", "").replace("]", "")));
        }
        else {
            searchRequest.setPagination(10);
        }
        // "row_count", when given, takes precedence over "pagination"
        if(Objects.nonNull(mapForm.get("row_count")) && !StringUtils.isEmpty(mapForm.get("row_count").get(0))){
            // Unlike pagination, brackets are not stripped here, so "[25]" fails to parse.
            searchRequest.setPagination(Integer.parseInt(mapForm.get("row_count").get(0)));
        }
        return searchRequest;
    }
}
