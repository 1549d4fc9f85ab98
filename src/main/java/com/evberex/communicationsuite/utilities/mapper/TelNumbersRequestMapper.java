/*
 * Turns a multi-valued form into a TelNumbersRequest, reading only the first value of each key.
 * Keys whose list is null, or whose first value is null or empty, are skipped. Numeric fields are
 * parsed with Integer.parseInt, label and line count get explicit defaults, and the number type is
 * derived from the company id when the form gives no type.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.enums.TelNumberType;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class TelNumbersRequestMapper implements Mapper<TelNumbersRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public TelNumbersRequest map(MultiValueMap<String, String> mapForm) {
        TelNumbersRequest request = new TelNumbersRequest();
        // Each check guards both a missing key and an empty first value, so an empty field leaves
        // the request field untouched instead of failing the parse.
        if (Objects.nonNull(mapForm.get("description")) && !StringUtils.isEmpty(mapForm.get("description").get(0)))
            request.setDescription(mapForm.get("description").get(0));
        if (Objects.nonNull(mapForm.get("site_id")) && !StringUtils.isEmpty(mapForm.get("site_id").get(0)))
            request.setSiteId(Integer.parseInt(mapForm.get("site_id").get(0)));
        if (Objects.nonNull(mapForm.get("tmp_type")) && !StringUtils.isEmpty(mapForm.get("tmp_type").get(0)))
            request.setTempType(Integer.parseInt(mapForm.get("tmp_type").get(0)));
        if (Objects.nonNull(mapForm.get("country_code")) && !StringUtils.isEmpty(mapForm.get("country_code").get(0)))
            request.setCountryCode(mapForm.get("country_code").get(0));
        if (Objects.nonNull(mapForm.get("area_code")) && !StringUtils.isEmpty(mapForm.get("area_code").get(0))) {
            request.setAreaCode(mapForm.get("area_code").get(0));
            // A single-space area code passes the emptiness check above and is stored as "0"
            // instead.
            if(request.getAreaCode().equals(" ") || request.getAreaCode().isEmpty()){
                request.setAreaCode("0");
            }
        }
        if (Objects.nonNull(mapForm.get("tel_number")) && !StringUtils.isEmpty(mapForm.get("tel_number").get(0)))
            request.setTelNumber(mapForm.get("tel_number").get(0));
        // A missing label is set to null explicitly, and a missing line count defaults to 1.
        if (Objects.nonNull(mapForm.get("label")) && !StringUtils.isEmpty(mapForm.get("label").get(0)))
            request.setLabel(mapForm.get("label").get(0));
        else
            request.setLabel(null);
        if (Objects.nonNull(mapForm.get("line_count")) && !StringUtils.isEmpty(mapForm.get("line_count").get(0)))
            request.setLineCount(Integer.parseInt(mapForm.get("line_count").get(0)));
        else
            request.setLineCount(1);
        if (Objects.nonNull(mapForm.get("company_id")) && !StringUtils.isEmpty(mapForm.get("company_id").get(0)))
            request.setCompanyId(Integer.parseInt(mapForm.get("company_id").get(0)));
        if (Objects.nonNull(mapForm.get("phonebook_company_id")) && !StringUtils.isEmpty(mapForm.get("phonebook_company_id").get(0)))
            request.setPhoneCompanyId(Integer.parseInt(mapForm.get("phonebook_company_id").get(0)));
        if (Objects.nonNull(mapForm.get("company_name")) && !StringUtils.isEmpty(mapForm.get("company_name").get(0))) {
            request.setCompanyName(mapForm.get("company_name").get(0));
        }
        if (Objects.nonNull(mapForm.get("formatted_number")) && !StringUtils.isEmpty(mapForm.get("formatted_number").get(0)))
            request.setFormattedNumber(mapForm.get("formatted_number").get(0));
        // An explicit type wins. Otherwise the company id decides it: 0 means a private number, -1
        // means a company number for a user without a company, and a positive id means a company
        // number. Any other negative id leaves the type unset.
        if (Objects.nonNull(mapForm.get("type")) && !StringUtils.isEmpty(mapForm.get("type").get(0))) {
            request.setType(Integer.parseInt(mapForm.get("type").get(0)));
        } else if (request.getCompanyId().equals(0)) {
            //private tel number
            request.setType(TelNumberType.PRIVATE.getValue());
        }else if (request.getCompanyId().equals(-1)) {
            //company tel number and user has no company
            request.setType(TelNumberType.COMPANY.getValue());
            // The -1 marker only selects the type, so the stored company id is reset to 0, as for
            // a private number.
            request.setCompanyId(0);
        } else if (request.getCompanyId() > 0) {
            request.setType(TelNumberType.COMPANY.getValue());

        }
        return request;
    }
}
