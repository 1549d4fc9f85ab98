/*
 * Declares shared helpers for file-based imports. They check the columns of an uploaded
 * MultipartFile, store the file under an import id and type, verify target folders, build an
 * export stream, report stored errors, read database column metadata and clear temporary data.
 * Most methods are keyed by the import id, so that id ties an uploaded file to its later error
 * report and cleanup.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;

public interface ISettingsImportUtilService {

    /**
     * Returns the column check as JSON for the uploaded file against the given import id.
     */
    JSONObject columnCheck(MultipartFile file, Integer importId) throws RequestErrorResponse;

    /**
     * Returns a String built from the stored file, and fails with RequestErrorResponse.
     */
    String saveImportFile(MultipartFile file, Integer importId, Integer importType) throws RequestErrorResponse;

    /**
     * Returns nothing, so any problem with the folder or the named files can surface only as a
     * RequestErrorResponse.
     */
    void checkFolderExists(Map<String, String> fileNamesParams, String folderPath) throws RequestErrorResponse;

    /**
     * The isXls flag picks between two output formats, and showErrors with errorMessage selects
     * whether error content goes into the returned bytes.
     */
    ByteArrayOutputStream importExportService(Integer importType, boolean isXls, boolean showErrors, String errorMessage) throws UnprocessableEntityException;

    JSONObject showErrorsByImportId(Integer importId, boolean startColumn, boolean hasLine) throws UnprocessableEntityException;

    JSONArray getDBColumnNames(Integer importId);

    /**
     * Returns void, so its results can only reach the caller through the three JSONArrays passed
     * in, and callers must supply the arrays it fills.
     */
    void getDbBundledArrays(JSONArray userImportColumnNames, JSONArray userImportDbNames, JSONArray userImportColumnTypes, Integer importId);

    void removeTempByImportId(Integer importId);

}
