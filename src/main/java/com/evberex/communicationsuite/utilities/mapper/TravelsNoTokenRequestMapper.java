/*
 * Builds a TravelsNoTokenEntity from a request map, copying each key only when its text is
 * non-empty. Whitespace in the email and GSM values is normalized, and the locale is limited to
 * "en" or "tr". Any exception during conversion is turned into a BadRequestException with a
 * Turkish message.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TravelsNoTokenRequestMapper implements Mapper<TravelsNoTokenEntity, Map<String, Object>>, LoggerSupport {

    @Override
    public TravelsNoTokenEntity map(Map<String, Object> params) throws BadRequestException {

        // The error bundle is fixed to Turkish, whatever locale the request asks for.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("tr"));
        TravelsNoTokenEntity request = new TravelsNoTokenEntity();

        try {
            if (Objects.nonNull(params.get("email")) && StringUtils.hasLength(params.get("email").toString()))
                request.setEmail(params.get("email").toString().replaceAll("\\s+", " ").replace("\u00A0", " "));

            if (Objects.nonNull(params.get("gsm")) && StringUtils.hasLength(params.get("gsm").toString()))
                request.setGsm(params.get("gsm").toString().replaceAll("\\s+", " ").replace("\u00A0", " "));

            if (Objects.nonNull(params.get("note")) && StringUtils.hasLength(params.get("note").toString()))
                request.setNote(params.get("note").toString());

            if (Objects.nonNull(params.get("start")) && StringUtils.hasLength(params.get("start").toString()))
                request.setStartDate(params.get("start").toString());

            if (Objects.nonNull(params.get("end")) && StringUtils.hasLength(params.get("end").toString()))
                request.setEndDate(params.get("end").toString());

            if (Objects.nonNull(params.get("country")) && StringUtils.hasLength(params.get("country").toString()))
                request.setCountryCode(Integer.valueOf(params.get("country").toString()));

            if (Objects.nonNull(params.get("locale")) && StringUtils.hasLength(params.get("locale").toString())) {
                request.setLocale(params.get("locale").toString().strip());

                // The comparison is case-sensitive after strip: " en " becomes "en" and is kept,
                // while "EN" or "de" falls back to "tr", as does a missing locale.
                if (!request.getLocale().equals("en") && !request.getLocale().equals("tr"))
                    request.setLocale("tr");
            } else
                request.setLocale("tr");

        } catch (Exception e) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        return request;
    }
}
