/*
 * Copies import settings from the first value of each form key into an ImportOrganizationRequest,
 * parsing the ids and options as ints and keeping column_json as raw text.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class ImportRequestMapper implements Mapper<ImportOrganizationRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public ImportOrganizationRequest map(MultiValueMap<String, String> mapForm) {
        ImportOrganizationRequest request = new ImportOrganizationRequest();

        if (Objects.nonNull(mapForm.get("import_id")) &&
                !StringUtils.isEmpty(mapForm.get("import_id").get(0))) {
            request.setImportId(Integer.parseInt(mapForm.get("import_id").get(0)));
        }

        if (Objects.nonNull(mapForm.get("column_match")) &&
                !StringUtils.isEmpty(mapForm.get("column_match").get(0))) {
            // column_match is parsed as a number and stored through setColumnMatched. Non-numeric
            // input here or in any other int field throws NumberFormatException out of map.
            request.setColumnMatched(Integer.parseInt(mapForm.get("column_match").get(0)));
        }

        if (Objects.nonNull(mapForm.get("process_type")) &&
                !StringUtils.isEmpty(mapForm.get("process_type").get(0))) {
            // process_type falls back to 1 when missing or empty, so the request always carries a
            // progressType. Every other field stays as the constructor left it when its key is
            // absent.
            request.setProgressType(Integer.parseInt(mapForm.get("process_type").get(0)));
        } else {
            request.setProgressType(1);
        }

        if (Objects.nonNull(mapForm.get("column_match_id")) &&
                !StringUtils.isEmpty(mapForm.get("column_match_id").get(0))) {
            request.setColumnMatchId(Integer.parseInt(mapForm.get("column_match_id").get(0)));
        }

        if (Objects.nonNull(mapForm.get("column_json")) &&
            !StringUtils.isEmpty(mapForm.get("column_json").get(0))) {
            // The JSON text is passed on unparsed, so malformed JSON is not detected at this
            // point.
            request.setColumnJson(mapForm.get("column_json").get(0));
        }

        return request;
    }
}
