/*
 * Copies up to four string fields from a form map into a new TariffsCurrentUsages. The name and
 * packageName fields are set only for non-empty values, while tariffName and content are set for
 * any non-null value, so an empty string passes through for those two.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.TariffsCurrentUsages;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TariffsCurrentUsagesRequestMapper implements Mapper<TariffsCurrentUsages, Map<String, String>>, LoggerSupport {


    @Override
    public TariffsCurrentUsages map(Map<String, String> mapForm) throws BadRequestException {
        // The bundle uses the context user's locale, or English when no context is set.
        ResourceBundle bundle;
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        TariffsCurrentUsages request = new TariffsCurrentUsages();
        if (Objects.nonNull(mapForm.get("name")) && StringUtils.hasLength(mapForm.get("name")))
            request.setName(mapForm.get("name"));
        if (Objects.nonNull(mapForm.get("packageName")) && StringUtils.hasLength(mapForm.get("packageName")))
            request.setPackageName(mapForm.get("packageName"));
        // Unlike name and packageName, this field and content are not length-checked, so an empty
        // string is copied as it is.
        if (Objects.nonNull(mapForm.get("tariffName")))
            request.setTariffName(mapForm.get("tariffName"));
        if (Objects.nonNull(mapForm.get("content")))
            request.setContent(mapForm.get("content"));
        return request;
    }


}
