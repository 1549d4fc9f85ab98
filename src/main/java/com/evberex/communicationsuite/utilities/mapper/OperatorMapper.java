/*
 * Copies operator fields from a single-valued form map into a new Operators object. operatorId and
 * type are parsed as integers, while name, telNo, url and areaCode are taken as strings; keys that
 * are absent or empty leave the matching field unset.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.options.Operators;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class OperatorMapper implements Mapper<Operators, Map<String, String>>, LoggerSupport {
    @Override
    public Operators map(Map<String, String> mapForm) throws BadRequestException {
        Operators request = new Operators();
        // hasLength already returns false for null, so a missing key and an empty value are
        // treated alike.
        if (Objects.nonNull(mapForm.get("operatorId")) && StringUtils.hasLength(mapForm.get("operatorId"))) {
            request.setOperatorId(Integer.parseInt(mapForm.get("operatorId")));
        }
        if (Objects.nonNull(mapForm.get("name")) && StringUtils.hasLength(mapForm.get("name"))) {
            request.setName(mapForm.get("name"));
        }
        if (Objects.nonNull(mapForm.get("telNo")) && StringUtils.hasLength(mapForm.get("telNo"))) {
            request.setTelNo(mapForm.get("telNo"));
        }
        if (Objects.nonNull(mapForm.get("url")) && StringUtils.hasLength(mapForm.get("url"))) {
            request.setUrl(mapForm.get("url"));
        }
        if (Objects.nonNull(mapForm.get("areaCode")) && StringUtils.hasLength(mapForm.get("areaCode"))) {
            request.setAreaCode(mapForm.get("areaCode"));
        }
        // A non-numeric operatorId or type throws NumberFormatException, an unchecked exception
        // apart from the declared BadRequestException.
        if (Objects.nonNull(mapForm.get("type")) && StringUtils.hasLength(mapForm.get("type"))) {
            request.setType(Integer.parseInt(mapForm.get("type")));
        }
        return request;
    }
}
