/*
 * Runs the frequent search for the current user and reworks the returned rows before handing them
 * back. search takes the user from ContextManager, maps the form into a SearchRequest, picks a
 * search mode and queries IReportSearchRepository with the user's "frequent.search" read
 * permission. The rows then pass, in order, through phone masking (skipped for administrator or
 * company "phonebook" permission), formatIfTelnumber and sortAndGroup. Rows are changed in place
 * through setText1.
 */
package com.evberex.communicationsuite.services.frequent;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.frequent.SearchRequest;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.interfaces.frequent.IReportSearchService;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.SearchRequestMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class ReportSearchService implements IReportSearchService {
    private IReportSearchRepository reportSearchRepository;
    private IPermissionsRepository permissionsRepository;

    @Override
    public List<SearchResponse> search(MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        SearchRequestMapper mapper = new SearchRequestMapper();

        Integer readRight = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "frequent.search");

        // Mode 1 is the default; mode 2 is chosen only when searchIn is 1 and all three search
        // strings are all digits or contain %, * or ?. For example "123", "5%" and "?7" give 2,
        // while "123", "abc" and "9" stay 1, and an empty string also keeps 1 because [0-9]+ needs
        // at least one digit.
        Integer searchFor = 1;
        SearchRequest searchRequest = mapper.map(form);
        if(searchRequest.getSearchIn().equals(1)) {
            if((searchRequest.getSearchString1().matches("[0-9]+") || searchRequest.getSearchString1().contains("%")||
                    searchRequest.getSearchString1().contains("*")||searchRequest.getSearchString1().contains("?")) &&
                (searchRequest.getSearchString2().matches("[0-9]+") || searchRequest.getSearchString2().contains("%")||
                    searchRequest.getSearchString2().contains("*")||searchRequest.getSearchString2().contains("?")) &&
                        (searchRequest.getSearchString3().matches("[0-9]+") || searchRequest.getSearchString3().contains("%")||
                                searchRequest.getSearchString3().contains("*")||searchRequest.getSearchString3().contains("?")))
                searchFor =2;
        }

        List<SearchResponse> data =  reportSearchRepository.search(searchRequest, user, readRight, searchFor);

        // Masking uses a separate permission for the "phonebook" page: below administrator or
        // company level, each type "4" row has the last four characters of text1 replaced, so "+1
        // (212) 5551234" becomes "+1 (212) 555****".
        Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        if(readPermission != PermissionTypeEnums.ADMINISTRATOR.getValue() && readPermission != PermissionTypeEnums.COMPANY.getValue()){
            for (SearchResponse response : data) {
                if (response.getType().equals("4")) {
                    String phoneNumberStr = response.getText1();
                    StringBuilder builder = new StringBuilder(phoneNumberStr);
                    builder.replace(phoneNumberStr.length() - 4, phoneNumberStr.length(), "****");
                    response.setText1(builder.toString());
                }
            }
        }
        // Masking runs first, so the asterisks count toward the length that formatIfTelnumber
        // compares with the repository's maximum local length.
        data = formatIfTelnumber(data, reportSearchRepository.getMaxLocalTelLength());

        data = ReportSearchService.sortAndGroup(data);
        return data;
    }

    //Data first group according to type, then sorted according text and add to a list
    public static List<SearchResponse> sortAndGroup(List<SearchResponse> data) {
        // Each type's list is replaced by a copy sorted on getText after
        // Formatter.turkishCharacterToEnglishLowerCase converts it; text1 is not part of the key.
        Map<String, List<SearchResponse>> groupedByType = data.stream().collect(Collectors.groupingBy(SearchResponse::getType));

        groupedByType.forEach((type, list) -> {
            groupedByType.put(type,  list.stream().
                    sorted(Comparator.comparing(item -> (Formatter.turkishCharacterToEnglishLowerCase(item.getText())))).
                    collect(Collectors.toList()));
        });

        // Rows of one type stay together, but groups follow the map's iteration order, which
        // groupingBy does not define, so they are not ordered by type.
        return groupedByType.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    /*
     * Telephone numbers in the entities from phonebook are formatted according to their lengths.
     * However, telephone numbers that have 1 or 2 digit less than max length parsed and leading zeros should be added.
     * Only local and internal numbers will be formatted
     */
    private List<SearchResponse> formatIfTelnumber(List<SearchResponse> data, Integer maxLength){
        // The returned list has the same rows at the same positions; type "3" and "4" rows are the
        // same objects, rewritten in place.
        List<SearchResponse> formattedData = new ArrayList<>();
        for(int i=0; i<data.size(); i++){
            SearchResponse object = data.get(i);
            if(object.getType().equals("4") || object.getType().equals("3")){
                String telnumber = object.getText1();
                // Expects text1 shaped like "+CC (AREA) NUMBER" with single spaces: countrCode
                // runs from "+" (or from position 0) to just before the space ahead of "(", and
                // tel starts two characters after ")"; a value without parentheses makes these
                // substring calls throw.
                String countrCode = telnumber.substring(Math.max(telnumber.indexOf("+"), 0), telnumber.indexOf('(')-1);
                String areaCode = telnumber.substring(telnumber.indexOf("("), telnumber.indexOf(')')+1);
                String tel = telnumber.substring(telnumber.indexOf(")")+2);
                // Only numbers one or two digits short are zero-padded: with maxLength 7, "55512"
                // becomes "0055512", while "5551" stays unchanged.
                if(maxLength - tel.trim().length() == 2 || maxLength - tel.trim().length() == 1){
                    while (tel.length() < maxLength){
                        tel = "0"+tel;
                    }
                }
                // A country code "0" and an area code "(0)" are dropped, so "0 (0) 123456" with
                // maxLength 7 becomes " 0123456", leading space included.
                telnumber = (!countrCode.equals("0") ? countrCode :"") +
                        (!areaCode.equals("(0)") ?  " "+areaCode : "") +
                        " " + tel;
                object.setText1(telnumber);
                formattedData.add(i, object);
            } else{
                formattedData.add(i, data.get(i));
            }
        }
        return formattedData;
    }

    public ReportSearchService(final IReportSearchRepository reportSearchRepository,
                               final IPermissionsRepository permissionsRepository){
        this.reportSearchRepository = reportSearchRepository;
        this.permissionsRepository = permissionsRepository;
    }
}
