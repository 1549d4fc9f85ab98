/*
 * Builds a Discounts object from a loosely typed map of form values, copying each recognised key
 * only when its value is present and its text form is non-empty. Text fields are copied as they
 * are, numeric fields go through Integer.parseInt or Double.parseDouble, and companyIds is split
 * from list-style text into integers. Keys are handled independently, so a missing key leaves its
 * field as Discounts starts it. A value that fails to parse throws out of map, and no partial
 * result is returned.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.Discounts;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DiscountRequestMapper implements Mapper<Discounts, Map<String, Object>>, LoggerSupport {

    @Override
    public Discounts map(Map<String, Object> mapForm) {
        Discounts request = new Discounts();

        if (Objects.nonNull(mapForm.get("companies")) &&
            StringUtils.hasLength(mapForm.get("companies").toString())) {
            request.setCompanies(mapForm.get("companies").toString());
        }

        if (Objects.nonNull(mapForm.get("description")) &&
            StringUtils.hasLength(mapForm.get("description").toString())) {
            request.setDescription(mapForm.get("description").toString());
        }

        if (Objects.nonNull(mapForm.get("level1")) &&
            StringUtils.hasLength(mapForm.get("level1").toString())) {
            request.setLevel1(mapForm.get("level1").toString());
        }

        if (Objects.nonNull(mapForm.get("level3")) &&
            StringUtils.hasLength(mapForm.get("level3").toString())) {
            request.setLevel3(mapForm.get("level3").toString());
        }

        if (Objects.nonNull(mapForm.get("type1")) &&
            StringUtils.hasLength(mapForm.get("type1").toString())) {
            request.setType1(Integer.parseInt(mapForm.get("type1").toString()));
        }

        if (Objects.nonNull(mapForm.get("type2")) &&
            StringUtils.hasLength(mapForm.get("type2").toString())) {
            request.setType2(Integer.parseInt(mapForm.get("type2").toString()));
        }

        if (Objects.nonNull(mapForm.get("type3")) &&
            StringUtils.hasLength(mapForm.get("type3").toString())) {
            request.setType3(Integer.parseInt(mapForm.get("type3").toString()));
        }

        if (Objects.nonNull(mapForm.get("discountType")) &&
            StringUtils.hasLength(mapForm.get("discountType").toString())) {
            request.setDiscountType(Integer.parseInt(mapForm.get("discountType").toString()));
        }

        if (Objects.nonNull(mapForm.get("order")) &&
            StringUtils.hasLength(mapForm.get("order").toString())) {
            request.setOrder(Integer.parseInt(mapForm.get("order").toString()));
        }

        if (Objects.nonNull(mapForm.get("id")) &&
            StringUtils.hasLength(mapForm.get("id").toString())) {
            request.setId(Integer.parseInt(mapForm.get("id").toString()));
        }

        if (Objects.nonNull(mapForm.get("top")) &&
            StringUtils.hasLength(mapForm.get("top").toString())) {
            request.setTop(Integer.parseInt(mapForm.get("top").toString()));
        }
        if (Objects.nonNull(mapForm.get("companyIds")) &&
            StringUtils.hasLength(mapForm.get("companyIds").toString())) {
            // value arrives as a bracketed list text, e.g. "[1, 2, 3]"
            String[] splittedCompanyId = mapForm.get("companyIds").toString()
                    .substring(1, mapForm.get("companyIds").toString().length() - 1)
                    .split(", ");
            // The first and last characters are cut off whatever they are, then the rest is split
            // on a comma followed by one space: "[4, 9]" gives "4" and "9", so the list is [4, 9].
            // A value written "[4,9]" stays a single piece "4,9" and fails to parse. A List value
            // also works, because its toString gives this bracketed form.
            List<Integer> companyIdList = new ArrayList<>();
            for (String s : splittedCompanyId) {
                // an empty list "[]" leaves a single empty element, which gives no id
                if (splittedCompanyId.length == 1 && s.isEmpty()) {
                    continue;
                }
                // trim removes stray whitespace around each piece, so "[4,  9]" splits into "4"
                // and " 9" and still yields [4, 9].
                companyIdList.add(Integer.parseInt(s.trim()));
            }
            request.setCompanyIds(companyIdList);
        }

        if (Objects.nonNull(mapForm.get("companyId")) &&
            StringUtils.hasLength(mapForm.get("companyId").toString())) {
            request.setCompanyId(Integer.parseInt(mapForm.get("companyId").toString()));
        }
        if (Objects.nonNull(mapForm.get("discountValue")) &&
            StringUtils.hasLength(mapForm.get("discountValue").toString())) {
            // discountValue is the only field read as a double, so "12.5" is kept as 12.5 instead
            // of failing as an int parse would.
            request.setDiscountValue(Double.parseDouble(mapForm.get("discountValue").toString()));
        }

        if (Objects.nonNull(mapForm.get("validThrough")) &&
            StringUtils.hasLength(mapForm.get("validThrough").toString())) {
            // validThrough is stored as text with no date parsing or format check.
            request.setValidThrough(mapForm.get("validThrough").toString());
        }

        if (Objects.nonNull(mapForm.get("tariffId")) &&
            StringUtils.hasLength(mapForm.get("tariffId").toString())) {
            request.setTariffId(Integer.parseInt(mapForm.get("tariffId").toString()));
        }

        return request;
    }
}
