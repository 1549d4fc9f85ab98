/*
 * Turns an uploaded organization import file into in-memory rows that the import services check
 * before saving. convertList picks a reader from the service class it is given. Each reader opens
 * importfiles/<importId>.csv or .xlsx, copies the header row into a header list, and fills one
 * Temporary Control entity per data row. Interactive uploads locate values through the request's
 * column mapping JSON; accounts whose username contains "(Organization Updater)" locate them by
 * fixed upper-case header names instead. After reading, each convert routine prunes old files from
 * the import folder and returns a two-element list: the header first, the entity LinkedList
 * second. findIndexColumn separately ranks the key columns present in a file's column list.
 */
package com.evberex.communicationsuite.utilities.importOrganization;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPersonnelEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.telnumbers.TemporaryControlPhonebookEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.settings.organization.imports.PhonebookImportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportDepartmentService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPackageUsageService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPersonnelService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportUsageReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneUsageReportService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.univocity.parsers.common.TextParsingException;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Holds only static methods and no fields, so concurrent calls share nothing but the import folder
 * on disk. Every file path below uses a prefix whose repeated "./" segments and doubled slashes
 * all resolve to importfiles under the process working directory; for example importId 42 with a
 * CSV upload is read from ./importfiles/42.csv.
 */
public class ImportControlConvertOrganization {

    // gelen service class'ına göre import dosyasındaki verileri ilgili entity listesine çevirip döner
    public static List<Object> convertList(Class<?> c, ImportOrganizationRequest request) throws RequestErrorResponse {
        // isAssignableFrom is true when c is the named class or one of its supertypes, and the
        // branches are tested in this order with the first match winning. Passing
        // SettingsImportPersonnelService.class fails the department and phonebook tests and
        // reaches the personnel reader. Passing Object.class would select departments, because
        // Object is a supertype of every class.
        if (c.isAssignableFrom(SettingsImportDepartmentService.class)) {
            return convertListDepartmentEntity(request);
        } else if (c.isAssignableFrom(PhonebookImportService.class)) {
            return convertListPhonebookEntity(request);
        } else if (c.isAssignableFrom(SettingsImportPersonnelService.class)) {
            return convertListPersonnelEntity(request);
        } else if (c.isAssignableFrom(SettingsImportBillReportService.class)) {
            return convertListBillReportEntity(request);
        } else if (c.isAssignableFrom(SettingsImportVodafoneBillReportService.class)) {
            return convertListVodafoneBillReportEntity(request);
        } else if (c.isAssignableFrom(SettingsImportUsageReportService.class)) {
            return convertListUsageReportEntity(request);
        } else if (c.isAssignableFrom(SettingsImportVodafoneUsageReportService.class)) {
            return convertListVodafoneUsageReportEntity(request);
        } else if (c.isAssignableFrom(SettingsImportPackageUsageService.class)) {
            return convertListPackageUsageEntity(request);
        } else {
            // The site reader is the fallback, so any class that matches none of the eight tests
            // above ends up here, including one unrelated to imports.
            return convertListSiteEntity(request);
        }
    }

    /**
     * Only three rankings exist. Department and personnel services have their own key lists; every
     * other class, phonebook and report services included, is ranked by the site keys SITECODE and
     * SITENAME.
     */
    public static Integer findIndexColumn(Class<?> c, JSONArray columnToJSONArray) {
        if (c.isAssignableFrom(SettingsImportDepartmentService.class)) {
            return findIndexColumnDepartment(columnToJSONArray);
        } else if (c.isAssignableFrom(SettingsImportPersonnelService.class)) {
            return findIndexColumnPersonnel(columnToJSONArray);
        } else {
            return findIndexColumnSite(columnToJSONArray);
        }
    }

    /**
     * Dosyadan gelen kolonlar arasında bulunan en büyük anahtar kolon indexini döner.
     *
     * @param columnToJSONArray dosyadan gelen column bilgileri jsonArray halinde gelir.
     */
    public static Integer findIndexColumnDepartment(JSONArray columnToJSONArray) {
        // The result starts at 0, so an empty column array, or one with none of the keys, returns
        // 0, the same value as when only the lowest-ranked key is present.
        Integer result = 0;
        // Each array element must be a JSONObject, because getJSONObject throws JSONException
        // otherwise. One element may carry several keys, and each key is tested on its own.
        for (int i = 0; i < columnToJSONArray.length(); i++) {
            if (columnToJSONArray.getJSONObject(i).has("DEPARTMENTCODE")) {
                // DEPARTMENTCODE ranks 0. Taking the maximum with 0 cannot raise the result, so
                // this key alone leaves the answer at 0.
                result = Math.max(result, 0);
            }
            if (columnToJSONArray.getJSONObject(i).has("DEPARTMENTNAME")) {
                // DEPARTMENTNAME ranks 1. For [{"DEPARTMENTCODE":...},{"DEPARTMENTNAME":...}] the
                // result is 1, and reversing the elements gives the same value because Math.max
                // keeps the highest rank seen.
                result = Math.max(result, 1);
            }
        }
        // The returned value is boxed, but it is never null; it lies in the range 0 to 1.
        return result;
    }

    /**
     * Dosyadan gelen kolonlar arasında bulunan en büyük anahtar kolon indexini döner.
     *
     * @param columnToJSONArray dosyadan gelen column bilgileri jsonArray halinde gelir.
     */
    public static Integer findIndexColumnSite(JSONArray columnToJSONArray) {
        // The result starts at 0, so a column list without SITENAME yields 0 whether or not
        // SITECODE is present.
        Integer result = 0;
        for (int i = 0; i < columnToJSONArray.length(); i++) {
            if (columnToJSONArray.getJSONObject(i).has("SITECODE")) {
                result = Math.max(result, 0);
            }
            if (columnToJSONArray.getJSONObject(i).has("SITENAME")) {
                // SITENAME ranks 1. Any element holding it lifts the result to 1, and later
                // elements cannot lower it again.
                result = Math.max(result, 1);
            }
        }
        return result;
    }

    /**
     * Dosyadan gelen kolonlar arasında bulunan en büyük anahtar kolon indexini döner.
     *
     * @param columnToJSONArray dosyadan gelen column bilgileri jsonArray halinde gelir.
     */
    public static Integer findIndexColumnPersonnel(JSONArray columnToJSONArray) {
        // The ranks run 0 to 2 in the order employee record number, first name, username. The
        // returned value is the highest rank whose key appears anywhere in the array.
        Integer result = 0;
        for (int i = 0; i < columnToJSONArray.length(); i++) {
            if (columnToJSONArray.getJSONObject(i).has("EMPLOYEERECORDNUMBER")) {
                result = Math.max(result, 0);
            }
            if (columnToJSONArray.getJSONObject(i).has("FIRSTNAME")) {
                // FIRSTNAME ranks 1. A list with EMPLOYEERECORDNUMBER and FIRSTNAME returns 1.
                result = Math.max(result, 1);
            }
            if (columnToJSONArray.getJSONObject(i).has("USERNAME")) {
                // USERNAME ranks 2 and dominates the others. [{"FIRSTNAME":...},{"USERNAME":...}]
                // returns 2, and so does an array whose only element is {"USERNAME":...}.
                result = Math.max(result, 2);
            }
        }
        return result;
    }


    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve departmentEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board departmentEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes departmentEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListDepartmentEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // The reader is chosen from the current request's user, taken from ContextManager, so this
        // must run on a request that carries a user; a missing context or user would fail before
        // any file is read.
        User user = ContextManager.get().getUser();
        // The automated-client mode is inferred from the username text alone. Any name containing
        // "(Organization Updater)" uses the fixed-header CSV reader and ignores both the file
        // extension and the column mapping JSON.
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlDepartmentEntity> departmentEntityList = new LinkedList<>();

        // The extension is resolved before the client test, so even an automated client needs a
        // file in the import folder whose name starts with the importId; otherwise
        // getFileExtension throws RequestErrorResponse here.
        String extension = getFileExtension(request);
        if (isClient) {
            importCsvAutoUpdateDepartments(request, header, departmentEntityList);
        } else {
            // Only ".csv", in any letter case, goes to the CSV reader. Any other extension goes to
            // the Excel reader, which always opens <importId>.xlsx.
            if (extension.equalsIgnoreCase(".csv")) {
                importCsvDepartments(request, header, departmentEntityList);
            } else {
                importExcelDepartments(request, header, departmentEntityList);
            }
        }
        // Pruning runs only after the reader has finished with the current file. If a reader
        // throws, this line is never reached and nothing is pruned.
        removeOldImports();
        // The returned list holds the header names at index 0 and the entity LinkedList at index
        // 1. Both are filled in place by the reader that ran.
        result.add(header);
        result.add(departmentEntityList);
        return result;
    }

    /**
     * Reads the first sheet of importfiles/<importId>.xlsx with Apache POI. It takes the header
     * row located by ImportGenericUtils.getHeaderIndex and appends one
     * TemporaryControlDepartmentEntity per row below it to departmentEntityList. Field values are
     * found through the db_column mapping. The header list is filled before the row loop because
     * every value lookup receives it.
     */
    private static void importExcelDepartments(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlDepartmentEntity> departmentEntityList) throws RequestErrorResponse {
        Workbook wb = null;
        Map<String, String> errors = new HashMap<>();

        // The repeated "./" segments and doubled slashes normalise to ./importfiles/ relative to
        // the working directory.
        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File myFile = new File(path + request.getImportId() + ".xlsx");
        // The column JSON must be a JSON object with a db_column array. Malformed text or a
        // missing key throws org.json's JSONException, which is not converted into
        // RequestErrorResponse.
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        // The workbook is fully built while the stream is open. Try-with-resources then closes the
        // stream, and the workbook itself is closed after the rows are read. Any IOException on
        // open or read becomes RequestErrorResponse with the text under the "message" key.
        try (FileInputStream fis = new FileInputStream(myFile)) {
            wb = WorkbookFactory.create(fis);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while reading excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading excel file.");
        }

        // Only the sheet at index 0 is read; any further sheets in the workbook are ignored.
        Sheet sheet = wb.getSheetAt(0);
        // Everything above the returned row index is skipped, so title or note rows at the top of
        // a sheet do not become entities.
        int headerIndex = ImportGenericUtils.getHeaderIndex(sheet);

        // getLastCellNum is one past the last cell index, so a header row with cells A to D gives
        // 4 and j runs 0 to 3. Each header cell is read as a string and stripped, so " Code " is
        // stored as "Code".
        for (int j = 0; j < sheet.getRow(headerIndex).getLastCellNum(); j++) {
            header.add(sheet.getRow(headerIndex).getCell(j).getStringCellValue().strip());
        }
        String departmentName, departmentCode, description, timeout, workDays, workHours, companyName;
        // getLastRowNum is the zero-based index of the last row, hence the +1 to include it. With
        // the header at row 0 and the last row at 5, rows 1 to 5 are visited.
        for (int i = headerIndex + 1; i < sheet.getLastRowNum() + 1; i++) {
            // A new entity is made for every visited row, including missing rows. That keeps
            // entity k matched to sheet row headerIndex + 1 + k.
            TemporaryControlDepartmentEntity departmentEntity = new TemporaryControlDepartmentEntity();
            if (sheet.getRow(i) != null) {
                // These lookups depend only on the mapping, not on row i, so every row fills the
                // same set of fields. A null result means the key is not mapped, and that field is
                // left unset on the entity.
                departmentName = ImportGenericUtils.getRowWithRegex(dbColumn, "DEPARTMENTNAME");
                departmentCode = ImportGenericUtils.getRowWithRegex(dbColumn, "DEPARTMENTCODE");
                description = ImportGenericUtils.getRowWithRegex(dbColumn, "DESCRIPTION");
                timeout = ImportGenericUtils.getRowWithRegex(dbColumn, "TIMEOUT");
                workDays = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKDAYS");
                workHours = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKHOURS");
                companyName = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANYNAME");
                if (departmentName != null) {
                    // The mapped expression is replaced by the value resolved from row i through
                    // the header. Empty or null-like results become null. A non-empty name first
                    // goes through formatSiteAndDepartmentName and then replaceSelectedCell.
                    departmentName = ImportGenericUtils.findColumnValueWithConditionAndRegex(departmentName, header, sheet, i);
                    departmentEntity.setDepartmentName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(departmentName)) ? null : ImportGenericUtils.replaceSelectedCell(ImportGenericUtils.formatSiteAndDepartmentName(departmentName), sheet));
                }
                if (departmentCode != null) {
                    departmentCode = ImportGenericUtils.findColumnValueWithConditionAndRegex(departmentCode, header, sheet, i);
                    // Codes are not name-formatted: only replaceSelectedCell is applied, so the
                    // code text is kept apart from that step.
                    departmentEntity.setDepartmentCode(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(departmentCode)) ? null : ImportGenericUtils.replaceSelectedCell(departmentCode, sheet));
                }
                if (description != null) {
                    description = ImportGenericUtils.findColumnValueWithConditionAndRegex(description, header, sheet, i);
                    departmentEntity.setDescription(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(description)) ? null : ImportGenericUtils.replaceSelectedCell(description, sheet));
                }
                if (workDays != null) {
                    workDays = ImportGenericUtils.findColumnValueWithConditionAndRegex(workDays, header, sheet, i);
                    departmentEntity.setWorkDays(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workDays)) ? null : ImportGenericUtils.replaceSelectedCell(workDays, sheet));
                }
                if (workHours != null) {
                    workHours = ImportGenericUtils.findColumnValueWithConditionAndRegex(workHours, header, sheet, i);
                    // ASCII letters are removed before the emptiness test. "09:00-18:00 hrs"
                    // becomes "09:00-18:00 " with the space kept, and "n/a" becomes "/".
                    workHours = workHours.replaceAll("[a-zA-Z]", "");
                    departmentEntity.setWorkHours(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workHours)) ? null : ImportGenericUtils.replaceSelectedCell(workHours, sheet));
                }
                if (companyName != null) {
                    companyName = ImportGenericUtils.findColumnValueWithConditionAndRegex(companyName, header, sheet, i);
                    departmentEntity.setCompanyName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(companyName)) ? null : ImportGenericUtils.replaceSelectedCell(companyName, sheet));
                }
                if (timeout != null) {
                    timeout = ImportGenericUtils.findColumnValueWithConditionAndRegex(timeout, header, sheet, i);
                    // Timeout is stored through the text setter with no numeric parsing here, so a
                    // value such as "30s" reaches the entity unchanged.
                    departmentEntity.setTimeoutAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(timeout)) ? null : ImportGenericUtils.replaceSelectedCell(timeout, sheet));
                }
            }
            departmentEntityList.add(departmentEntity);
        }

        // A close failure happens after every row was read, yet it still aborts with
        // RequestErrorResponse. The convert method then never returns the filled list.
        try {
            wb.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while closing excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while closing excel file.");
        }

    }

    /**
     * Applies the same db_column mapping as the Excel reader to importfiles/<importId>.csv parsed
     * by univocity. File row 0 is always the header, with no header search, and every later row
     * yields one entity. Values skip the replaceSelectedCell step; only department names go
     * through formatSiteAndDepartmentName.
     */
    private static void importCsvDepartments(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlDepartmentEntity> departmentEntityList) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        // file_column must exist in the JSON, because getJSONArray throws JSONException when the
        // key is missing.
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        List<String[]> data;
        try {

            CsvParserSettings settings = new CsvParserSettings();
            // Auto-detection is off and ";" is forced, so a comma-separated file is read as a
            // single column per line and no mapped column is found in it.
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Raises univocity's per-value length limit to 2,000,000 characters. A longer value
            // throws TextParsingException, which the outer catch handles.
            settings.setMaxCharsPerColumn(2000000);

            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // parseAll loads every row into memory at once as a String[] per row. Under
                // univocity's defaults an empty unquoted value comes back as null.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // data.get(0) is taken as the header row. An empty file leaves data empty, and this call
        // then throws IndexOutOfBoundsException. String.valueOf turns a null header cell into the
        // text "null".
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        String departmentName, departmentCode, description, timeout, workDays, workHours, companyName;
        // Starts at 1 to skip the header, so entity k matches file row k + 1.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlDepartmentEntity departmentEntity = new TemporaryControlDepartmentEntity();
            if (data.get(i) != null) {
                departmentName = ImportGenericUtils.getRowWithRegex(dbColumn, "DEPARTMENTNAME");
                departmentCode = ImportGenericUtils.getRowWithRegex(dbColumn, "DEPARTMENTCODE");
                description = ImportGenericUtils.getRowWithRegex(dbColumn, "DESCRIPTION");
                timeout = ImportGenericUtils.getRowWithRegex(dbColumn, "TIMEOUT");
                workDays = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKDAYS");
                workHours = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKHOURS");
                companyName = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANYNAME");
                if (departmentName != null) {
                    // The value comes from the current row's String[] located through the header
                    // list. Unlike the Excel reader, no replaceSelectedCell step follows.
                    departmentName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(departmentName, header, data.get(i));
                    departmentEntity.setDepartmentName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(departmentName)) ? null : ImportGenericUtils.formatSiteAndDepartmentName(departmentName));
                }
                if (departmentCode != null) {
                    departmentCode = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(departmentCode, header, data.get(i));
                    departmentEntity.setDepartmentCode(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(departmentCode)) ? null : departmentCode);
                }
                if (description != null) {
                    description = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(description, header, data.get(i));
                    departmentEntity.setDescription(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(description)) ? null : description);
                }
                if (workDays != null) {
                    workDays = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(workDays, header, data.get(i));
                    departmentEntity.setWorkDays(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workDays)) ? null : workDays);
                }
                if (workHours != null) {
                    workHours = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(workHours, header, data.get(i));
                    // Letters are stripped as in the Excel reader, so "8-17 h" becomes "8-17 ".
                    // The strip runs before the emptiness test, so a letters-only value ends up
                    // null.
                    workHours = workHours.replaceAll("[a-zA-Z]", "");
                    departmentEntity.setWorkHours(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workHours)) ? null : workHours);
                }
                if (companyName != null) {
                    companyName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(companyName, header, data.get(i));
                    departmentEntity.setCompanyName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(companyName)) ? null : companyName);
                }
                if (timeout != null) {
                    timeout = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(timeout, header, data.get(i));
                    departmentEntity.setTimeoutAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(timeout)) ? null : timeout);
                }
            }
            // Rows are appended even when the null check above fails, keeping the list length
            // equal to the number of data rows.
            departmentEntityList.add(departmentEntity);
        }

    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve siteEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board siteEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes siteEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListSiteEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // The site variant follows the same flow as departments: the user-name check, then the
        // extension, then the reader, then pruning and the two-element result.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlSiteEntity> siteEntities = new LinkedList<>();

        // A missing upload throws here before any reader runs, even for an automated client.
        String extension = getFileExtension(request);
        if (isClient) {
            importCsvAutoUpdateSites(request, header, siteEntities);
        } else {
            // Any extension other than ".csv", in any case, is handled as an .xlsx workbook.
            if (extension.equalsIgnoreCase(".csv")) {
                importCsvSites(request, header, siteEntities);
            } else {
                importExcelSites(request, header, siteEntities);
            }
        }
        // Files created within the last hour, including the one just read, survive this pass.
        removeOldImports();
        result.add(header);
        result.add(siteEntities);
        return result;
    }

    /**
     * Reads site rows from the first sheet of <importId>.xlsx in the same way as the department
     * Excel reader. The entity names differ from the file keys: COUNTRYCODE fills country,
     * AREACODE fills city, PBXINUSE fills pbxs, EXTENSIONRANGE fills extensionRange and
     * PHONENUMBERS fills telNumbers. UNIFIEDUNDEFINEDUSERS gets a default when it is not mapped.
     */
    private static void importExcelSites(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlSiteEntity> siteEntities) throws RequestErrorResponse {
        Workbook wb = null;
        Map<String, String> errors = new HashMap<>();

        // Uses the same normalised ./importfiles/ location as the other readers.
        File myFile = new File(".//.//.//.//.//.//.//.//.//importfiles/" + request.getImportId() + ".xlsx");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        // file_column must be present or getJSONArray throws before the workbook is opened.
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        try (FileInputStream fis = new FileInputStream(myFile)) {
            wb = WorkbookFactory.create(fis);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while reading excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading excel file.");
        }

        // Only the first sheet is read.
        Sheet sheet = wb.getSheetAt(0);
        int headerIndex = ImportGenericUtils.getHeaderIndex(sheet);

        // Header text is stripped so the lookups below compare trimmed names.
        for (int j = 0; j < sheet.getRow(headerIndex).getLastCellNum(); j++) {
            header.add(sheet.getRow(headerIndex).getCell(j).getStringCellValue().strip());
        }
        String siteName, siteCode, description, timeout, workDays, workHours, companyName, countryCode, areaCode, pbxInUse, extRange, unifiedUndefinedUsers, phoneNumbers;
        // The range is inclusive of getLastRowNum, so the last data row is processed.
        for (int i = headerIndex + 1; i < sheet.getLastRowNum() + 1; i++) {
            TemporaryControlSiteEntity siteEntity = new TemporaryControlSiteEntity();
            if (sheet.getRow(i) != null) {
                // All thirteen lookups read only the mapping, so each row has the same set of
                // populated fields. A key missing from db_column leaves its field unset on every
                // entity.
                siteName = ImportGenericUtils.getRowWithRegex(dbColumn, "SITENAME");
                siteCode = ImportGenericUtils.getRowWithRegex(dbColumn, "SITECODE");
                timeout = ImportGenericUtils.getRowWithRegex(dbColumn, "TIMEOUT");
                workDays = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKDAYS");
                workHours = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKHOURS");
                companyName = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANYNAME");
                countryCode = ImportGenericUtils.getRowWithRegex(dbColumn, "COUNTRYCODE");
                areaCode = ImportGenericUtils.getRowWithRegex(dbColumn, "AREACODE");
                pbxInUse = ImportGenericUtils.getRowWithRegex(dbColumn, "PBXINUSE");
                extRange = ImportGenericUtils.getRowWithRegex(dbColumn, "EXTENSIONRANGE");
                unifiedUndefinedUsers = ImportGenericUtils.getRowWithRegex(dbColumn, "UNIFIEDUNDEFINEDUSERS");
                phoneNumbers = ImportGenericUtils.getRowWithRegex(dbColumn, "PHONENUMBERS");
                description = ImportGenericUtils.getRowWithRegex(dbColumn, "DESCRIPTION");
                if (companyName != null) {
                    companyName = ImportGenericUtils.findColumnValueWithConditionAndRegex(companyName, header, sheet, i);
                    siteEntity.setCompanyName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(companyName)) ? null : ImportGenericUtils.replaceSelectedCell(companyName, sheet));
                }
                if (siteName != null) {
                    siteName = ImportGenericUtils.findColumnValueWithConditionAndRegex(siteName, header, sheet, i);
                    // Site names get formatSiteAndDepartmentName before replaceSelectedCell, the
                    // same two steps used for department names.
                    siteEntity.setSiteName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(siteName)) ? null : ImportGenericUtils.replaceSelectedCell(ImportGenericUtils.formatSiteAndDepartmentName(siteName), sheet));
                }
                if (siteCode != null) {
                    siteCode = ImportGenericUtils.findColumnValueWithConditionAndRegex(siteCode, header, sheet, i);
                    siteEntity.setSiteCode(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(siteCode)) ? null : ImportGenericUtils.replaceSelectedCell(siteCode, sheet));
                }
                if (description != null) {
                    description = ImportGenericUtils.findColumnValueWithConditionAndRegex(description, header, sheet, i);
                    siteEntity.setDescription(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(description)) ? null : ImportGenericUtils.replaceSelectedCell(description, sheet));
                }
                if (countryCode != null) {
                    countryCode = ImportGenericUtils.findColumnValueWithConditionAndRegex(countryCode, header, sheet, i);
                    // The file key COUNTRYCODE lands in the entity's country field; the names
                    // differ, so a search by field name will not find it.
                    siteEntity.setCountry(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(countryCode)) ? null : ImportGenericUtils.replaceSelectedCell(countryCode, sheet));
                }
                if (areaCode != null) {
                    areaCode = ImportGenericUtils.findColumnValueWithConditionAndRegex(areaCode, header, sheet, i);
                    // AREACODE is stored as the entity's city.
                    siteEntity.setCity(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(areaCode)) ? null : ImportGenericUtils.replaceSelectedCell(areaCode, sheet));
                }
                if (pbxInUse != null) {
                    pbxInUse = ImportGenericUtils.findColumnValueWithConditionAndRegex(pbxInUse, header, sheet, i);
                    // PBXINUSE is stored through setPbxs as raw text.
                    siteEntity.setPbxs(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(pbxInUse)) ? null : ImportGenericUtils.replaceSelectedCell(pbxInUse, sheet));
                }
                if (extRange != null) {
                    extRange = ImportGenericUtils.findColumnValueWithConditionAndRegex(extRange, header, sheet, i);
                    siteEntity.setExtensionRange(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(extRange)) ? null : ImportGenericUtils.replaceSelectedCell(extRange, sheet));
                }
                if (unifiedUndefinedUsers != null) {
                    unifiedUndefinedUsers = ImportGenericUtils.findColumnValueWithConditionAndRegex(unifiedUndefinedUsers, header, sheet, i);
                    // A mapped column with an empty cell gives null, which differs from the
                    // unmapped case below.
                    siteEntity.setUnifiedUnDefinedUserString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(unifiedUndefinedUsers)) ? null : ImportGenericUtils.replaceSelectedCell(unifiedUndefinedUsers, sheet));
                } else {
                    // When UNIFIEDUNDEFINEDUSERS is not mapped at all, the site gets "1". So an
                    // unmapped column yields "1" while an empty mapped cell yields null.
                    siteEntity.setUnifiedUnDefinedUserString("1");
                }
                if (phoneNumbers != null) {
                    phoneNumbers = ImportGenericUtils.findColumnValueWithConditionAndRegex(phoneNumbers, header, sheet, i);
                    siteEntity.setTelNumbers(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(phoneNumbers)) ? null : ImportGenericUtils.replaceSelectedCell(phoneNumbers, sheet));
                }
                if (workHours != null) {
                    workHours = ImportGenericUtils.findColumnValueWithConditionAndRegex(workHours, header, sheet, i);
                    // Letters are stripped before the emptiness check, so a cell such as "closed"
                    // becomes "" and ends up null.
                    workHours = workHours.replaceAll("[a-zA-Z]", "");
                    siteEntity.setWorkHours(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workHours)) ? null : ImportGenericUtils.replaceSelectedCell(workHours, sheet));
                }
                if (workDays != null) {
                    workDays = ImportGenericUtils.findColumnValueWithConditionAndRegex(workDays, header, sheet, i);
                    siteEntity.setWorkDays(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workDays)) ? null : ImportGenericUtils.replaceSelectedCell(workDays, sheet));
                }
                if (timeout != null) {
                    timeout = ImportGenericUtils.findColumnValueWithConditionAndRegex(timeout, header, sheet, i);
                    siteEntity.setTimeoutAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(timeout)) ? null : ImportGenericUtils.replaceSelectedCell(timeout, sheet));
                }
            }

            // Missing sheet rows still add an empty site entity, so list positions follow sheet
            // rows.
            siteEntities.add(siteEntity);
        }

        try {
            // The workbook is closed only after all rows have been read into entities; a failure
            // here aborts the whole import.
            wb.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while closing excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while closing excel file.");
        }

    }

    /**
     * The CSV counterpart of the site Excel reader. It uses the same key-to-field mapping and the
     * same "1" default for an unmapped UNIFIEDUNDEFINEDUSERS, reads the header from file row 0,
     * and applies no replaceSelectedCell step.
     */
    private static void importCsvSites(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlSiteEntity> siteEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        List<String[]> data;
        try {

            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Each value may be up to 2,000,000 characters; a longer one surfaces as
            // TextParsingException.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);
            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // The whole file is parsed into memory, decoded as UTF-8.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty file makes data.get(0) throw IndexOutOfBoundsException; a null header cell is
        // stored as "null".
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        String siteName, siteCode, description, timeout, workDays, workHours, companyName, countryCode, areaCode, pbxInUse, extRange, unifiedUndefinedUsers, phoneNumbers;
        // Data rows start at index 1; entity k corresponds to file row k + 1.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlSiteEntity siteEntity = new TemporaryControlSiteEntity();
            if (data.get(i) != null) {
                siteName = ImportGenericUtils.getRowWithRegex(dbColumn, "SITENAME");
                siteCode = ImportGenericUtils.getRowWithRegex(dbColumn, "SITECODE");
                timeout = ImportGenericUtils.getRowWithRegex(dbColumn, "TIMEOUT");
                workDays = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKDAYS");
                workHours = ImportGenericUtils.getRowWithRegex(dbColumn, "WORKHOURS");
                companyName = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANYNAME");
                countryCode = ImportGenericUtils.getRowWithRegex(dbColumn, "COUNTRYCODE");
                areaCode = ImportGenericUtils.getRowWithRegex(dbColumn, "AREACODE");
                pbxInUse = ImportGenericUtils.getRowWithRegex(dbColumn, "PBXINUSE");
                extRange = ImportGenericUtils.getRowWithRegex(dbColumn, "EXTENSIONRANGE");
                unifiedUndefinedUsers = ImportGenericUtils.getRowWithRegex(dbColumn, "UNIFIEDUNDEFINEDUSERS");
                phoneNumbers = ImportGenericUtils.getRowWithRegex(dbColumn, "PHONENUMBERS");
                description = ImportGenericUtils.getRowWithRegex(dbColumn, "DESCRIPTION");
                if (companyName != null) {
                    companyName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(companyName, header, data.get(i));
                    siteEntity.setCompanyName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(companyName)) ? null : companyName);
                }
                if (siteName != null) {
                    siteName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(siteName, header, data.get(i));
                    // Only site names are formatted with formatSiteAndDepartmentName; the other
                    // site fields keep the resolved text as is.
                    siteEntity.setSiteName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(siteName)) ? null : ImportGenericUtils.formatSiteAndDepartmentName(siteName));
                }
                if (siteCode != null) {
                    siteCode = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(siteCode, header, data.get(i));
                    siteEntity.setSiteCode(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(siteCode)) ? null : siteCode);
                }
                if (description != null) {
                    description = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(description, header, data.get(i));
                    siteEntity.setDescription(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(description)) ? null : description);
                }
                if (countryCode != null) {
                    countryCode = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(countryCode, header, data.get(i));
                    // As in the Excel reader, COUNTRYCODE fills country and AREACODE fills city.
                    siteEntity.setCountry(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(countryCode)) ? null : countryCode);
                }
                if (areaCode != null) {
                    areaCode = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(areaCode, header, data.get(i));
                    siteEntity.setCity(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(areaCode)) ? null : areaCode);
                }
                if (pbxInUse != null) {
                    pbxInUse = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(pbxInUse, header, data.get(i));
                    siteEntity.setPbxs(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(pbxInUse)) ? null : pbxInUse);
                }
                if (extRange != null) {
                    extRange = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(extRange, header, data.get(i));
                    siteEntity.setExtensionRange(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(extRange)) ? null : extRange);
                }
                if (unifiedUndefinedUsers != null) {
                    unifiedUndefinedUsers = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(unifiedUndefinedUsers, header, data.get(i));
                    siteEntity.setUnifiedUnDefinedUserString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(unifiedUndefinedUsers)) ? null : unifiedUndefinedUsers);
                } else {
                    // An unmapped UNIFIEDUNDEFINEDUSERS defaults to "1", while a mapped but empty
                    // cell gives null.
                    siteEntity.setUnifiedUnDefinedUserString("1");
                }
                if (phoneNumbers != null) {
                    phoneNumbers = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(phoneNumbers, header, data.get(i));
                    siteEntity.setTelNumbers(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(phoneNumbers)) ? null : phoneNumbers);
                }
                if (workHours != null) {
                    workHours = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(workHours, header, data.get(i));
                    // The letters are removed before the emptiness test, so "9-18 Mon" becomes
                    // "9-18 ".
                    workHours = workHours.replaceAll("[a-zA-Z]", "");
                    siteEntity.setWorkHours(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workHours)) ? null : workHours);
                }
                if (workDays != null) {
                    workDays = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(workDays, header, data.get(i));
                    siteEntity.setWorkDays(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(workDays)) ? null : workDays);
                }
                if (timeout != null) {
                    timeout = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(timeout, header, data.get(i));
                    siteEntity.setTimeoutAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(timeout)) ? null : timeout);
                }
            }
            // One entity is added per data row, so the list size equals data.size() minus 1.
            siteEntities.add(siteEntity);
        }
    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve personnelEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board personnelEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes personnelEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListPersonnelEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // The same dispatch as sites and departments: the automated client gets the fixed-header
        // CSV reader, and other users get CSV or Excel by extension.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlPersonnelEntity> personnelEntityList = new LinkedList<>();

        // Throws RequestErrorResponse when no file in the import folder starts with the importId.
        String extension = getFileExtension(request);
        if (isClient) {
            importCsvAutoUpdatePersonnel(request, header, personnelEntityList);
        } else {
            // A ".csv" match is case-insensitive; every other extension is read as .xlsx.
            if (extension.equalsIgnoreCase(".csv")) {
                importCsvPersonnel(request, header, personnelEntityList);
            } else {
                importExcelPersonnel(request, header, personnelEntityList);
            }
        }
        // Pruning happens only after a successful read.
        removeOldImports();
        result.add(header);
        result.add(personnelEntityList);
        return result;
    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve BillReportEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board BillReportEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes BillReportEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListBillReportEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // Bill reports are read only for automated clients. Any other user gets an empty header
        // and empty entity list back, yet old imports are still pruned. No extension lookup is
        // made, so a missing file surfaces as a CSV read error.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlBillReportEntity> billReportEntityList = new LinkedList<>();

        // Only the CSV format is supported for this report type.
        if (isClient) {
            importCsvAutoUpdateBillReport(request, header, billReportEntityList);
        }

        // Runs for both outcomes, so even a non-client call deletes files older than an hour.
        removeOldImports();
        result.add(header);
        result.add(billReportEntityList);
        return result;
    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve VodafoneBillReportEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board VodafoneBillReportEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes VodafoneBillReportEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListVodafoneBillReportEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // Behaves like the bill report variant: only automated clients read the file, and any
        // other user receives two empty lists.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlVodafoneBillReportEntity> billReportEntityList = new LinkedList<>();

        // The Vodafone bill reader uses BILLINGPERIOD for the bill date and also reads DISCOUNT.
        if (isClient) {
            importCsvAutoUpdateVodafoneBillReport(request, header, billReportEntityList);
        }

        removeOldImports();
        result.add(header);
        result.add(billReportEntityList);
        return result;
    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve UsageReportEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board UsageReportEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes UsageReportEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListUsageReportEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // Usage reports are read only for automated clients; any other user receives an empty
        // header and empty list.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlUsageReportEntity> usageReportEntityList = new LinkedList<>();

        // The CSV must use the fixed upper-case header names expected by the usage reader.
        if (isClient) {
            importCsvAutoUpdateUsageReport(request, header, usageReportEntityList);
        }
        removeOldImports();
        result.add(header);
        result.add(usageReportEntityList);
        return result;
    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve VodafoneUsageReportEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board VodafoneUsageReportEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes VodafoneUsageReportEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListVodafoneUsageReportEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // Vodafone usage reports are read only for automated clients; any other caller gets empty
        // lists.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlVodafoneUsageReportEntity> vodafoneUsageReportEntityList = new LinkedList<>();

        // The file must be ./importfiles/<importId>.csv; there is no Excel alternative for this
        // report.
        if (isClient) {
            importCsvAutoUpdateVodafoneUsageReport(request, header, vodafoneUsageReportEntityList);
        }

        removeOldImports();
        result.add(header);
        result.add(vodafoneUsageReportEntityList);
        return result;
    }

    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve PackageUsageEntity listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board PackageUsageEntity halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes PackageUsageEntity which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListPackageUsageEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // Package usage is read only for automated clients; any other user gets an empty header
        // and list.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlPackageUsageEntity> packageUsageEntityList = new LinkedList<>();

        // The package reader derives formatted numbers and a package type from the raw text as it
        // reads.
        if (isClient) {
            importCsvAutoUpdatePackageUsage(request, header, packageUsageEntityList);
        }

        removeOldImports();
        result.add(header);
        result.add(packageUsageEntityList);
        return result;
    }
    /**
     * Reads personnel rows from the first sheet of <importId>.xlsx through the db_column mapping.
     * Names feed setPersonnelName, BUSINESSMOBILE feeds officeTel, PRIVATEMOBILE feeds mobileTel,
     * LOCALE feeds language and EXTENSIONS feeds extensionNames. Only this reader normalises
     * hunt-group user types. Unlike the other Excel readers, a failure to close the workbook is
     * only printed and the filled list is kept.
     */
    private static void importExcelPersonnel(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPersonnelEntity> personnelEntities) throws RequestErrorResponse {
        Workbook wb = null;
        DataFormatter formatter = new DataFormatter();
        Map<String, String> errors = new HashMap<>();

        // The same normalised ./importfiles/ location as the other readers, always with the .xlsx
        // suffix.
        File myFile = new File(".//.//.//.//.//.//.//.//.//importfiles/" + request.getImportId() + ".xlsx");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        // file_column must exist, because getJSONArray throws JSONException when it is missing.
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        try (FileInputStream fis = new FileInputStream(myFile)) {
            wb = WorkbookFactory.create(fis);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while reading excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading excel file.");
        }
        // Only sheet 0 is read; the header row inside it is located next.
        Sheet sheet = wb.getSheetAt(0);
        int headerIndex = ImportGenericUtils.getHeaderIndex(sheet);

        // Stripped header text is what the mapped expressions are resolved against.
        for (int j = 0; j < sheet.getRow(headerIndex).getLastCellNum(); j++) {
            header.add(sheet.getRow(headerIndex).getCell(j).getStringCellValue().strip());
        }
        String firstName, employeeRecordNumber, manager, companyName, email, locale, extensions,
                businessMobile, privateMobile, homeNumber, directNumber, otherNumber, siteName, departmentName,
                title, username, profileName, userType, huntGroup, updateDate, notes;
        // The inclusive upper bound makes sure the sheet's last row becomes an entity.
        for (int i = headerIndex + 1; i < sheet.getLastRowNum() + 1; i++) {
            TemporaryControlPersonnelEntity personnelEntity = new TemporaryControlPersonnelEntity();
            if (sheet.getRow(i) != null) {
                // All 21 keys are looked up per row from the mapping alone, so the set of filled
                // fields is identical for every row.
                siteName = ImportGenericUtils.getRowWithRegex(dbColumn, "SITENAME");
                departmentName = ImportGenericUtils.getRowWithRegex(dbColumn, "DEPARTMENTNAME");
                firstName = ImportGenericUtils.getRowWithRegex(dbColumn, "FIRSTNAME");
                employeeRecordNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "EMPLOYEERECORDNUMBER");
                title = ImportGenericUtils.getRowWithRegex(dbColumn, "TITLE");
                manager = ImportGenericUtils.getRowWithRegex(dbColumn, "MANAGER");
                companyName = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANYNAME");
                username = ImportGenericUtils.getRowWithRegex(dbColumn, "USERNAME");
                profileName = ImportGenericUtils.getRowWithRegex(dbColumn, "PROFILENAME");
                email = ImportGenericUtils.getRowWithRegex(dbColumn, "EMAIL");
                locale = ImportGenericUtils.getRowWithRegex(dbColumn, "LOCALE");
                extensions = ImportGenericUtils.getRowWithRegex(dbColumn, "EXTENSIONS");
                businessMobile = ImportGenericUtils.getRowWithRegex(dbColumn, "BUSINESSMOBILE");
                privateMobile = ImportGenericUtils.getRowWithRegex(dbColumn, "PRIVATEMOBILE");
                homeNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "HOMENUMBER");
                directNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "DIRECTNUMBER");
                otherNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "OTHERNUMBER");
                userType = ImportGenericUtils.getRowWithRegex(dbColumn, "USERTYPE");
                huntGroup = ImportGenericUtils.getRowWithRegex(dbColumn, "HUNTGROUP");
                updateDate = ImportGenericUtils.getRowWithRegex(dbColumn, "UPDATEDATE");
                notes = ImportGenericUtils.getRowWithRegex(dbColumn, "NOTES");

                if (companyName != null) {
                    companyName = ImportGenericUtils.findColumnValueWithConditionAndRegex(companyName, header, sheet, i);
                    personnelEntity.setCompanyName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(companyName)) ? null : ImportGenericUtils.replaceSelectedCell(companyName, sheet));
                }
                if (siteName != null) {
                    siteName = ImportGenericUtils.findColumnValueWithConditionAndRegex(siteName, header, sheet, i);
                    // Site and department names both go through formatSiteAndDepartmentName before
                    // replaceSelectedCell, matching the site and department imports.
                    personnelEntity.setSite(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(siteName)) ? null : ImportGenericUtils.replaceSelectedCell(ImportGenericUtils.formatSiteAndDepartmentName(siteName), sheet));
                }
                if (departmentName != null) {
                    departmentName = ImportGenericUtils.findColumnValueWithConditionAndRegex(departmentName, header, sheet, i);
                    personnelEntity.setDepartment(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(departmentName)) ? null : ImportGenericUtils.replaceSelectedCell(ImportGenericUtils.formatSiteAndDepartmentName(departmentName), sheet));
                }
                if (firstName != null) {
                    firstName = ImportGenericUtils.findColumnValueWithConditionAndRegex(firstName, header, sheet, i);
                    // The FIRSTNAME mapping is stored as the personnel name.
                    personnelEntity.setPersonnelName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(firstName)) ? null : ImportGenericUtils.replaceSelectedCell(firstName, sheet));
                }
                if (employeeRecordNumber != null) {
                    employeeRecordNumber = ImportGenericUtils.findColumnValueWithConditionAndRegex(employeeRecordNumber, header, sheet, i);
                    personnelEntity.setEmployeeNumber(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(employeeRecordNumber)) ? null : ImportGenericUtils.replaceSelectedCell(employeeRecordNumber, sheet));
                }
                if (title != null) {
                    title = ImportGenericUtils.findColumnValueWithConditionAndRegex(title, header, sheet, i);
                    personnelEntity.setTitle(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(title)) ? null : ImportGenericUtils.replaceSelectedCell(title, sheet));
                }
                if (manager != null) {
                    manager = ImportGenericUtils.findColumnValueWithConditionAndRegex(manager, header, sheet, i);
                    personnelEntity.setManager(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(manager)) ? null : ImportGenericUtils.replaceSelectedCell(manager, sheet));
                }
                if (username != null) {
                    username = ImportGenericUtils.findColumnValueWithConditionAndRegex(username, header, sheet, i);
                    personnelEntity.setUsername(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(username)) ? null : ImportGenericUtils.replaceSelectedCell(username, sheet));
                }
                if (profileName != null) {
                    profileName = ImportGenericUtils.findColumnValueWithConditionAndRegex(profileName, header, sheet, i);
                    personnelEntity.setProfileAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(profileName)) ? null : ImportGenericUtils.replaceSelectedCell(profileName, sheet));
                }
                if (email != null) {
                    email = ImportGenericUtils.findColumnValueWithConditionAndRegex(email, header, sheet, i);
                    personnelEntity.setEmail(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(email)) ? null : ImportGenericUtils.replaceSelectedCell(email, sheet));
                }
                if (locale != null) {
                    locale = ImportGenericUtils.findColumnValueWithConditionAndRegex(locale, header, sheet, i);
                    // LOCALE is kept as the entity's language text.
                    personnelEntity.setLanguage(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(locale)) ? null : ImportGenericUtils.replaceSelectedCell(locale, sheet));
                }
                if (extensions != null) {
                    extensions = ImportGenericUtils.findColumnValueWithConditionAndRegex(extensions, header, sheet, i);
                    // EXTENSIONS is stored as a single text value through setExtensionNames, with
                    // no splitting here.
                    personnelEntity.setExtensionNames(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(extensions)) ? null : ImportGenericUtils.replaceSelectedCell(extensions, sheet));
                }
                if (businessMobile != null) {
                    businessMobile = ImportGenericUtils.findColumnValueWithConditionAndRegex(businessMobile, header, sheet, i);
                    // BUSINESSMOBILE goes into officeTel; the entity field name does not follow
                    // the file key.
                    personnelEntity.setOfficeTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(businessMobile)) ? null : ImportGenericUtils.replaceSelectedCell(businessMobile, sheet));
                }
                if (privateMobile != null) {
                    privateMobile = ImportGenericUtils.findColumnValueWithConditionAndRegex(privateMobile, header, sheet, i);
                    // PRIVATEMOBILE is stored as mobileTel.
                    personnelEntity.setMobileTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(privateMobile)) ? null : ImportGenericUtils.replaceSelectedCell(privateMobile, sheet));
                }
                if (homeNumber != null) {
                    homeNumber = ImportGenericUtils.findColumnValueWithConditionAndRegex(homeNumber, header, sheet, i);
                    personnelEntity.setHomeTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(homeNumber)) ? null : ImportGenericUtils.replaceSelectedCell(homeNumber, sheet));
                }
                if (directNumber != null) {
                    directNumber = ImportGenericUtils.findColumnValueWithConditionAndRegex(directNumber, header, sheet, i);
                    personnelEntity.setDirectTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(directNumber)) ? null : ImportGenericUtils.replaceSelectedCell(directNumber, sheet));
                }
                if (otherNumber != null) {
                    otherNumber = ImportGenericUtils.findColumnValueWithConditionAndRegex(otherNumber, header, sheet, i);
                    personnelEntity.setOthersTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(otherNumber)) ? null : ImportGenericUtils.replaceSelectedCell(otherNumber, sheet));
                }
                if (userType != null) {
                    userType = ImportGenericUtils.findColumnValueWithConditionAndRegex(userType, header, sheet, i);
                    personnelEntity.setUserTypeAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(userType)) ? null : ImportGenericUtils.replaceSelectedCell(userType, sheet));
                    // The check reads the value just set, so null or empty types skip
                    // normalisation.
                    if (!StringUtils.isEmpty(personnelEntity.getUserTypeAsString())) {
                        // Comparison ignores case: "HUNT", "hunt" and "hunt grup" all become "Hunt
                        // Group", while "Hunt Group" itself is left as is.
                        if (personnelEntity.getUserTypeAsString().equalsIgnoreCase("hunt") || personnelEntity.getUserTypeAsString().equalsIgnoreCase("Hunt Grup")) {
                            personnelEntity.setUserTypeAsString("Hunt Group");
                        }
                    }
                }
                if (huntGroup != null) {
                    huntGroup = ImportGenericUtils.findColumnValueWithConditionAndRegex(huntGroup, header, sheet, i);
                    personnelEntity.setHuntGroup(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(huntGroup)) ? null : ImportGenericUtils.replaceSelectedCell(huntGroup, sheet));
                }
                if (updateDate != null) {
                    updateDate = ImportGenericUtils.findColumnValueWithConditionAndRegex(updateDate, header, sheet, i);
                    personnelEntity.setUpdateDateAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(updateDate)) ? null : ImportGenericUtils.replaceSelectedCell(updateDate, sheet));
                }
                if (notes != null) {
                    notes = ImportGenericUtils.findColumnValueWithConditionAndRegex(notes, header, sheet, i);
                    // Empty notes become "" rather than null, unlike every other personnel field.
                    personnelEntity.setNotes(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(notes)) ? "" : ImportGenericUtils.replaceSelectedCell(notes, sheet));
                }
            }
            personnelEntities.add(personnelEntity);
        }
        // A close failure is only printed here; it does not throw, so the filled list is still
        // returned to the caller.
        try {
            wb.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The CSV counterpart of the personnel Excel reader, with the same keys and field mapping and
     * the header taken from file row 0. It does not normalise hunt-group user types, so "hunt"
     * from a CSV stays "hunt".
     */
    private static void importCsvPersonnel(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPersonnelEntity> personnelEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        // file_column must be present in the JSON or getJSONArray throws.
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        List<String[]> data;
        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            // The delimiter is fixed to ";"; detection is turned off.
            settings.getFormat().setDelimiter(';');
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);
            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Parses all rows at once as UTF-8; empty unquoted values arrive as null under
                // univocity's defaults.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty CSV makes data.get(0) throw IndexOutOfBoundsException.
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        String firstName, employeeRecordNumber, manager, companyName, email, locale, extensions,
                businessMobile, privateMobile, homeNumber, directNumber, otherNumber, siteName, departmentName,
                title, username, profileName, userType, huntGroup, updateDate, notes;
        // Index 0 is the header, so data rows start at 1 and entity k matches row k + 1.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlPersonnelEntity personnelEntity = new TemporaryControlPersonnelEntity();
            if (data.get(i) != null) {
                // The mapping lookups do not depend on the row, so each entity gets the same
                // mapped fields.
                siteName = ImportGenericUtils.getRowWithRegex(dbColumn, "SITENAME");
                departmentName = ImportGenericUtils.getRowWithRegex(dbColumn, "DEPARTMENTNAME");
                firstName = ImportGenericUtils.getRowWithRegex(dbColumn, "FIRSTNAME");
                employeeRecordNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "EMPLOYEERECORDNUMBER");
                title = ImportGenericUtils.getRowWithRegex(dbColumn, "TITLE");
                manager = ImportGenericUtils.getRowWithRegex(dbColumn, "MANAGER");
                companyName = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANYNAME");
                username = ImportGenericUtils.getRowWithRegex(dbColumn, "USERNAME");
                profileName = ImportGenericUtils.getRowWithRegex(dbColumn, "PROFILENAME");
                email = ImportGenericUtils.getRowWithRegex(dbColumn, "EMAIL");
                locale = ImportGenericUtils.getRowWithRegex(dbColumn, "LOCALE");
                extensions = ImportGenericUtils.getRowWithRegex(dbColumn, "EXTENSIONS");
                businessMobile = ImportGenericUtils.getRowWithRegex(dbColumn, "BUSINESSMOBILE");
                privateMobile = ImportGenericUtils.getRowWithRegex(dbColumn, "PRIVATEMOBILE");
                homeNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "HOMENUMBER");
                directNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "DIRECTNUMBER");
                otherNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "OTHERNUMBER");
                userType = ImportGenericUtils.getRowWithRegex(dbColumn, "USERTYPE");
                huntGroup = ImportGenericUtils.getRowWithRegex(dbColumn, "HUNTGROUP");
                updateDate = ImportGenericUtils.getRowWithRegex(dbColumn, "UPDATEDATE");
                notes = ImportGenericUtils.getRowWithRegex(dbColumn, "NOTES");

                if (companyName != null) {
                    companyName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(companyName, header, data.get(i));
                    personnelEntity.setCompanyName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(companyName)) ? null : companyName);
                }
                if (siteName != null) {
                    siteName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(siteName, header, data.get(i));
                    // Site and department names are formatted; the other personnel fields are kept
                    // as resolved.
                    personnelEntity.setSite(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(siteName)) ? null : ImportGenericUtils.formatSiteAndDepartmentName(siteName));
                }
                if (departmentName != null) {
                    departmentName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(departmentName, header, data.get(i));
                    personnelEntity.setDepartment(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(departmentName)) ? null : ImportGenericUtils.formatSiteAndDepartmentName(departmentName));
                }
                if (firstName != null) {
                    firstName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(firstName, header, data.get(i));
                    // FIRSTNAME fills the personnel name field.
                    personnelEntity.setPersonnelName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(firstName)) ? null : firstName);
                }
                if (employeeRecordNumber != null) {
                    employeeRecordNumber = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(employeeRecordNumber, header, data.get(i));
                    personnelEntity.setEmployeeNumber(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(employeeRecordNumber)) ? null : employeeRecordNumber);
                }
                if (title != null) {
                    title = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(title, header, data.get(i));
                    personnelEntity.setTitle(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(title)) ? null : title);
                }
                if (manager != null) {
                    manager = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(manager, header, data.get(i));
                    personnelEntity.setManager(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(manager)) ? null : manager);
                }
                if (username != null) {
                    username = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(username, header, data.get(i));
                    personnelEntity.setUsername(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(username)) ? null : username);
                }
                if (profileName != null) {
                    profileName = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(profileName, header, data.get(i));
                    personnelEntity.setProfileAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(profileName)) ? null : profileName);
                }
                if (email != null) {
                    email = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(email, header, data.get(i));
                    personnelEntity.setEmail(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(email)) ? null : email);
                }
                if (locale != null) {
                    locale = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(locale, header, data.get(i));
                    personnelEntity.setLanguage(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(locale)) ? null : locale);
                }
                if (extensions != null) {
                    extensions = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(extensions, header, data.get(i));
                    personnelEntity.setExtensionNames(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(extensions)) ? null : extensions);
                }
                if (businessMobile != null) {
                    businessMobile = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(businessMobile, header, data.get(i));
                    // BUSINESSMOBILE and PRIVATEMOBILE map to officeTel and mobileTel, as in the
                    // Excel reader.
                    personnelEntity.setOfficeTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(businessMobile)) ? null : businessMobile);
                }
                if (privateMobile != null) {
                    privateMobile = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(privateMobile, header, data.get(i));
                    personnelEntity.setMobileTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(privateMobile)) ? null : privateMobile);
                }
                if (homeNumber != null) {
                    homeNumber = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(homeNumber, header, data.get(i));
                    personnelEntity.setHomeTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(homeNumber)) ? null : homeNumber);
                }
                if (directNumber != null) {
                    directNumber = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(directNumber, header, data.get(i));
                    personnelEntity.setDirectTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(directNumber)) ? null : directNumber);
                }
                if (otherNumber != null) {
                    otherNumber = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(otherNumber, header, data.get(i));
                    personnelEntity.setOthersTel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(otherNumber)) ? null : otherNumber);
                }
                if (userType != null) {
                    userType = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(userType, header, data.get(i));
                    // The type text is stored as read, with no "Hunt Group" normalisation.
                    personnelEntity.setUserTypeAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(userType)) ? null : userType);
                }
                if (huntGroup != null) {
                    huntGroup = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(huntGroup, header, data.get(i));
                    personnelEntity.setHuntGroup(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(huntGroup)) ? null : huntGroup);
                }
                if (updateDate != null) {
                    updateDate = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(updateDate, header, data.get(i));
                    personnelEntity.setUpdateDateAsString(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(updateDate)) ? null : updateDate);
                }
                if (notes != null) {
                    notes = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(notes, header, data.get(i));
                    // Empty notes become "" rather than null, as in the Excel reader.
                    personnelEntity.setNotes(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(notes)) ? "" : notes);
                }
            }
            // Entities are appended for every data row, even when the null check fails.
            personnelEntities.add(personnelEntity);
        }

    }


    /**
     * Bu metod request ile birlikte gelen jsonObject içerisindeki veriyi userın dosyasına göre alır ve dbColumn
     * yapısına aktarır. Gelen dbColumn içerisinde bulunan veriyi header ve phonebookEntities listi ile birlikte user
     * dosyasından aldığı verilere göre düzenler. İmport edilen board phonebookEntities halinde döner.
     *
     * @param request is ImportOrganizationRequest contains importId, columnJSON, organization type
     * @return is a List type includes phonebookEntities which is edited by user file, dbColumn and entity list
     */
    private static List<Object> convertListPhonebookEntity(ImportOrganizationRequest request) throws RequestErrorResponse {
        // Phonebook imports follow the same user-name and extension dispatch as sites, departments
        // and personnel.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<Object> result = new ArrayList<>();
        List<String> header = new ArrayList<>();
        LinkedList<TemporaryControlPhonebookEntity> phonebookEntityList = new LinkedList<>();

        // A missing import file throws RequestErrorResponse here for every user type.
        String extension = getFileExtension(request);
        if (isClient) {
            importCsvAutoUpdatePhonebook(request, header, phonebookEntityList);
        } else {
            // Only ".csv" in any case uses the CSV reader; every other extension opens
            // <importId>.xlsx.
            if (extension.equalsIgnoreCase(".csv")) {
                importCsvPhonebook(request, header, phonebookEntityList);
            } else {
                importExcelPhonebook(request, header, phonebookEntityList);
            }
        }
        // Pruning follows the read and keeps files younger than an hour.
        removeOldImports();
        result.add(header);
        result.add(phonebookEntityList);
        return result;
    }

    /**
     * Reads phonebook rows with five fields (NAME, COMPANY, LABEL, PHONENUMBER and PHONEBOOK) from
     * the first sheet of <importId>.xlsx. It differs from the other Excel readers by testing
     * mappings with StringUtils.isEmpty, so an empty mapping string is treated like an absent one.
     */
    private static void importExcelPhonebook(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPhonebookEntity> phonebookEntities) throws RequestErrorResponse {
        Workbook wb = null;
        Map<String, String> errors = new HashMap<>();

        File myFile = new File(".//.//.//.//.//.//.//.//.//importfiles/" + request.getImportId() + ".xlsx");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        // file_column must exist in the JSON, or getJSONArray throws JSONException.
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        try (FileInputStream fis = new FileInputStream(myFile)) {
            wb = WorkbookFactory.create(fis);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while reading excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading excel file.");
        }
        // Only the first sheet is used, and the header row is located inside it.
        Sheet sheet = wb.getSheetAt(0);
        int headerIndex = ImportGenericUtils.getHeaderIndex(sheet);
        // The stripped header names are what the mapped expressions resolve against.
        for (int j = 0; j < sheet.getRow(headerIndex).getLastCellNum(); j++) {
            header.add(sheet.getRow(headerIndex).getCell(j).getStringCellValue().strip());
        }
        String phonebook, name, label, company, phoneNumber;
        // The range includes getLastRowNum, so the sheet's last row is processed.
        for (int i = headerIndex + 1; i < sheet.getLastRowNum() + 1; i++) {
            TemporaryControlPhonebookEntity phonebookEntity = new TemporaryControlPhonebookEntity();
            if (sheet.getRow(i) != null) {
                name = ImportGenericUtils.getRowWithRegex(dbColumn, "NAME");
                company = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANY");
                label = ImportGenericUtils.getRowWithRegex(dbColumn, "LABEL");
                phoneNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "PHONENUMBER");
                phonebook = ImportGenericUtils.getRowWithRegex(dbColumn, "PHONEBOOK");

                // Skipping on an empty string as well as null means a mapping of "" leaves the
                // name unset instead of being resolved.
                if (!StringUtils.isEmpty(name)) {
                    name = ImportGenericUtils.findColumnValueWithConditionAndRegex(name, header, sheet, i);
                    phonebookEntity.setName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(name)) ? null : ImportGenericUtils.replaceSelectedCell(name, sheet));
                }
                if (!StringUtils.isEmpty(company)) {
                    company = ImportGenericUtils.findColumnValueWithConditionAndRegex(company, header, sheet, i);
                    phonebookEntity.setCompany(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(company)) ? null : ImportGenericUtils.replaceSelectedCell(company, sheet));
                }
                if (!StringUtils.isEmpty(label)) {
                    label = ImportGenericUtils.findColumnValueWithConditionAndRegex(label, header, sheet, i);
                    phonebookEntity.setLabel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(label)) ? null : ImportGenericUtils.replaceSelectedCell(label, sheet));
                }
                if (!StringUtils.isEmpty(phoneNumber)) {
                    phoneNumber = ImportGenericUtils.findColumnValueWithConditionAndRegex(phoneNumber, header, sheet, i);
                    phonebookEntity.setPhoneNumber(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(phoneNumber)) ? null : ImportGenericUtils.replaceSelectedCell(phoneNumber, sheet));
                }
                if (!StringUtils.isEmpty(phonebook)) {
                    phonebook = ImportGenericUtils.findColumnValueWithConditionAndRegex(phonebook, header, sheet, i);
                    phonebookEntity.setPhonebook(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(phonebook)) ? null : ImportGenericUtils.replaceSelectedCell(phonebook, sheet));
                }
            }
            // Empty entities from missing rows keep the list aligned with sheet rows.
            phonebookEntities.add(phonebookEntity);
        }

        // A close failure aborts with RequestErrorResponse even though the rows were read.
        try {
            wb.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errors.put("message", "Error occurred while closing excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while closing excel file.");
        }
    }

    /**
     * The CSV counterpart of the phonebook Excel reader. It uses the same five keys and the same
     * empty-string test on the mapping, with the header in file row 0.
     */
    private static void importCsvPhonebook(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPhonebookEntity> phonebookEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        JSONArray dbColumn = columnJson.getJSONArray("db_column");
        JSONArray columnToJSONArray = columnJson.getJSONArray("file_column");
        ImportGenericUtils.getTrueHeader(columnToJSONArray);
        List<String[]> data;
        try {

            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Values longer than 2,000,000 characters make parseAll throw TextParsingException.
            settings.setMaxCharsPerColumn(2000000);

            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Reads all rows into memory at once as UTF-8.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty file makes data.get(0) throw, and null header cells become the text "null".
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        String phonebook, name, label, company, phoneNumber;
        // Entity k matches file row k + 1 because the header occupies row 0.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlPhonebookEntity phonebookEntity = new TemporaryControlPhonebookEntity();
            if (data.get(i) != null) {
                name = ImportGenericUtils.getRowWithRegex(dbColumn, "NAME");
                company = ImportGenericUtils.getRowWithRegex(dbColumn, "COMPANY");
                label = ImportGenericUtils.getRowWithRegex(dbColumn, "LABEL");
                phoneNumber = ImportGenericUtils.getRowWithRegex(dbColumn, "PHONENUMBER");
                phonebook = ImportGenericUtils.getRowWithRegex(dbColumn, "PHONEBOOK");
                // As in the Excel reader, an empty mapping string counts as unmapped.
                if (!StringUtils.isEmpty(name)) {
                    name = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(name, header, data.get(i));
                    phonebookEntity.setName(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(name)) ? null : name);
                }
                if (!StringUtils.isEmpty(company)) {
                    company = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(company, header, data.get(i));
                    phonebookEntity.setCompany(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(company)) ? null : company);
                }
                if (!StringUtils.isEmpty(label)) {
                    label = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(label, header, data.get(i));
                    phonebookEntity.setLabel(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(label)) ? null : label);
                }
                if (!StringUtils.isEmpty(phoneNumber)) {
                    phoneNumber = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(phoneNumber, header, data.get(i));
                    phonebookEntity.setPhoneNumber(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(phoneNumber)) ? null : phoneNumber);
                }
                if (!StringUtils.isEmpty(phonebook)) {
                    phonebook = ImportGenericUtils.findColumnValueWithConditionAndRegexForCSV(phonebook, header, data.get(i));
                    phonebookEntity.setPhonebook(StringUtils.isEmpty(ImportGenericUtils.getNullEmptyElement(phonebook)) ? null : phonebook);
                }
            }
            // Each data row adds exactly one entity, so the list size is data.size() minus 1.
            phonebookEntities.add(phonebookEntity);
        }
    }

    /**
     * Finds the uploaded file in the import folder by name prefix and returns its extension,
     * including the dot. It throws RequestErrorResponse when no file matches or when the match has
     * no dot in its name.
     */
    private static String getFileExtension(ImportOrganizationRequest request) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();
        // The same ./importfiles/ folder the readers open, reached through the repeated "./"
        // segments.
        File f = new File(".//.//.//.//.//.//.//.//.//importfiles/");
        // The filter keeps names that start with the importId's string form. listFiles returns
        // null when the folder does not exist, and ArrayUtils.isEmpty treats that null like an
        // empty result.
        File[] matchingFiles = f.listFiles((dir, name) -> name.startsWith(request.getImportId().toString()));
        // Only the first match is used; listFiles gives no guaranteed order, so with several
        // matches any one of them may be chosen.
        if (!ArrayUtils.isEmpty(matchingFiles) && !Objects.isNull(matchingFiles[0])) {
            File file = matchingFiles[0];
            String fileName = file.getName();
            if (!StringUtils.isEmpty(fileName) && fileName.contains(".")) {
                // Takes everything from the last dot on, so "42.xlsx" gives ".xlsx" and
                // "42.backup.csv" gives ".csv".
                return fileName.substring(fileName.lastIndexOf('.'));
            } else {
                // A matching name without a dot, such as "42", has no usable extension and is
                // rejected.
                errors.put("message", "Unknown or unspecified file content-type");
                throw new RequestErrorResponse(errors, "Unknown or unspecified file content-type");
            }
        } else {
            // With no match the caller gets this error even when the upload would have been a CSV.
            errors.put("message", "Error occurred while reading excel file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading excel file.");
        }
    }

    /**
     * Bu metod import klasöründe bir saatten önce oluşturulmuş dosyaları siler.
     */
    private static void removeOldImports() {
        // Scans the import folder and deletes each file whose creation time falls before a cutoff
        // one hour earlier than now, in the system default time zone.
        try {
            File folder = new File(".//.//.//.//.//.//.//.//.//importfiles");
            // listFiles is copied into a LinkedList so entries can be removed by index while
            // looping.
            LinkedList<File> listOfFiles = new LinkedList<>(Arrays.asList(folder.listFiles()));
            // The index is not advanced after a deletion, because remove(i) shifts the next file
            // into position i; it only moves on when a file is kept.
            for (int i = 0; i < listOfFiles.size() - 1; ) {
                // When the file system does not record creation time,
                // BasicFileAttributes.creationTime falls back to an implementation default such as
                // the last-modified time.
                BasicFileAttributes attributes = Files.readAttributes(listOfFiles.get(i).toPath(), BasicFileAttributes.class);
                LocalDateTime ldt = LocalDateTime.ofInstant(attributes.creationTime().toInstant(),
                        ZoneId.systemDefault());
                // The cutoff is recomputed on each pass. A file created 61 minutes ago is deleted,
                // while one created 59 minutes ago, such as the file just imported, survives.
                LocalDateTime lt = LocalDateTime.now().minusHours(1L);
                if (ldt.isBefore(lt)) {
                    listOfFiles.get(i).delete();
                    listOfFiles.remove(i);
                } else {
                    i++;
                }
            }
        } catch (IOException ioe) {
            // An IOException on one file's attributes stops the scan, and it is only printed, so
            // the convert method still returns normally.
            ioe.printStackTrace();
        }
    }

    /**
     * The fixed-header reader used for automated clients. It parses <importId>.csv and finds each
     * field by exact, case-sensitive header name, such as "FIRSTNAME", with no mapping JSON. Each
     * non-empty value is passed through ReportUtility.escapeSingleQuotes. Entities are added only
     * for non-null rows.
     */
    private static void importCsvAutoUpdatePersonnel(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPersonnelEntity> personnelEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        // The suffix is always .csv for automated clients, whatever extension the earlier lookup
        // found.
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // The same ";" delimiter and 2,000,000-character limit as the interactive CSV readers.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);
            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // All rows are parsed at once as UTF-8.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty file makes data.get(0) throw IndexOutOfBoundsException before any index is
        // computed.
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        // indexOf gives the first column whose header equals the key exactly, or -1 when no column
        // matches. A header of "SiteName" or " SITENAME" is not found, and that field stays unset
        // on every entity.
        int siteNameIndex = Arrays.asList(data.get(0)).indexOf("SITENAME");
        int departmentNameIndex = Arrays.asList(data.get(0)).indexOf("DEPARTMENTNAME");
        int firstNameIndex = Arrays.asList(data.get(0)).indexOf("FIRSTNAME");
        int employeeRecordNumberIndex = Arrays.asList(data.get(0)).indexOf("EMPLOYEERECORDNUMBER");
        int titleIndex = Arrays.asList(data.get(0)).indexOf("TITLE");
        int managerIndex = Arrays.asList(data.get(0)).indexOf("MANAGER");
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");
        int userNameIndex = Arrays.asList(data.get(0)).indexOf("USERNAME");
        int profileNameIndex = Arrays.asList(data.get(0)).indexOf("PROFILENAME");
        int emailIndex = Arrays.asList(data.get(0)).indexOf("EMAIL");
        int localeIndex = Arrays.asList(data.get(0)).indexOf("LOCALE");
        int extensionsIndex = Arrays.asList(data.get(0)).indexOf("EXTENSIONS");
        int businessMobileIndex = Arrays.asList(data.get(0)).indexOf("BUSINESSMOBILE");
        int privateMobileIndex = Arrays.asList(data.get(0)).indexOf("PRIVATEMOBILE");
        int homeNumberIndex = Arrays.asList(data.get(0)).indexOf("HOMENUMBER");
        int directNumberIndex = Arrays.asList(data.get(0)).indexOf("DIRECTNUMBER");
        int otherNumberIndex = Arrays.asList(data.get(0)).indexOf("OTHERNUMBER");
        int userTypeIndex = Arrays.asList(data.get(0)).indexOf("USERTYPE");
        int huntGroupIndex = Arrays.asList(data.get(0)).indexOf("HUNTGROUP");
        int updateDateIndex = Arrays.asList(data.get(0)).indexOf("UPDATEDATE");
        int notesIndex = Arrays.asList(data.get(0)).indexOf("NOTES");

        // Row 0 is the header; each later row is read by the fixed indices found above.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlPersonnelEntity personnelEntity = new TemporaryControlPersonnelEntity();
            if (data.get(i) != null) {
                // Each data row needs at least as many cells as the largest index used, otherwise
                // the array access throws ArrayIndexOutOfBoundsException. A null or "" cell
                // becomes null before escaping.
                if (companyNameIndex >= 0) {
                    personnelEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex]));
                }
                if (siteNameIndex >= 0) {
                    personnelEntity.setSite(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[siteNameIndex]) ? null : data.get(i)[siteNameIndex]));
                }
                if (departmentNameIndex >= 0) {
                    personnelEntity.setDepartment(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[departmentNameIndex]) ? null : data.get(i)[departmentNameIndex]));
                }
                if (firstNameIndex >= 0) {
                    personnelEntity.setPersonnelName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[firstNameIndex]) ? null : data.get(i)[firstNameIndex]));
                }
                if (titleIndex >= 0) {
                    personnelEntity.setTitle(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[titleIndex]) ? null : data.get(i)[titleIndex]));
                }
                if (emailIndex >= 0) {
                    personnelEntity.setEmail(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[emailIndex]) ? null : data.get(i)[emailIndex]));
                }
                if (employeeRecordNumberIndex >= 0) {
                    personnelEntity.setEmployeeNumber(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[employeeRecordNumberIndex]) ? null : data.get(i)[employeeRecordNumberIndex]));
                }
                if (managerIndex >= 0) {
                    personnelEntity.setManager(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[managerIndex]) ? null : data.get(i)[managerIndex]));
                }
                if (userNameIndex >= 0) {
                    personnelEntity.setUsername(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[userNameIndex]) ? null : data.get(i)[userNameIndex]));
                }
                if (profileNameIndex >= 0) {
                    personnelEntity.setProfileAsString(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[profileNameIndex]) ? null : data.get(i)[profileNameIndex]));
                }
                if (localeIndex >= 0) {
                    personnelEntity.setLanguage(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[localeIndex]) ? null : data.get(i)[localeIndex]));
                }
                if (extensionsIndex >= 0) {
                    personnelEntity.setExtensionNames(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[extensionsIndex]) ? null : data.get(i)[extensionsIndex]));
                }
                if (businessMobileIndex >= 0) {
                    personnelEntity.setOfficeTel(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[businessMobileIndex]) ? null : data.get(i)[businessMobileIndex]));
                }
                if (privateMobileIndex >= 0) {
                    personnelEntity.setMobileTel(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[privateMobileIndex]) ? null : data.get(i)[privateMobileIndex]));
                }
                if (homeNumberIndex >= 0) {
                    personnelEntity.setHomeTel(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[homeNumberIndex]) ? null : data.get(i)[homeNumberIndex]));
                }
                if (directNumberIndex >= 0) {
                    personnelEntity.setDirectTel(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[directNumberIndex]) ? null : data.get(i)[directNumberIndex]));
                }
                if (otherNumberIndex >= 0) {
                    personnelEntity.setOthersTel(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[otherNumberIndex]) ? null : data.get(i)[otherNumberIndex]));
                }
                if (userTypeIndex >= 0) {
                    personnelEntity.setUserTypeAsString(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[userTypeIndex]) ? null : data.get(i)[userTypeIndex]));
                }
                if (huntGroupIndex >= 0) {
                    personnelEntity.setHuntGroup(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[huntGroupIndex]) ? null : data.get(i)[huntGroupIndex]));
                }
                if (updateDateIndex >= 0) {
                    personnelEntity.setUpdateDateAsString(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[updateDateIndex]) ? null : data.get(i)[updateDateIndex]));
                }
                if (notesIndex >= 0) {
                    // Empty notes become "" before escaping, matching the interactive readers.
                    personnelEntity.setNotes(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[notesIndex]) ? "" : data.get(i)[notesIndex]));
                }
                // The add sits inside the null check, so a null row adds nothing and positions
                // then no longer map one-to-one to file rows.
                personnelEntities.add(personnelEntity);
            }
        }

    }

    /**
     * Reads departments for automated clients from <importId>.csv by the exact header names
     * DEPARTMENTNAME, DEPARTMENTCODE, DESCRIPTION, TIMEOUT, WORKDAYS, WORKHOURS and COMPANYNAME.
     * Every non-empty value passes through ReportUtility.escapeSingleQuotes, and no name
     * formatting is applied.
     */
    private static void importCsvAutoUpdateDepartments(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlDepartmentEntity> departmentEntityList) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {

            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Values longer than 2,000,000 characters make parsing fail with TextParsingException.
            settings.setMaxCharsPerColumn(2000000);

            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // File row 0 is copied as the header; null cells become the text "null".
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }

        // Each index is -1 when the exact upper-case name is absent, and that field is then
        // skipped for every row.
        int departmentNameIndex = Arrays.asList(data.get(0)).indexOf("DEPARTMENTNAME");
        int departmentCodeIndex = Arrays.asList(data.get(0)).indexOf("DEPARTMENTCODE");
        int descriptionIndex = Arrays.asList(data.get(0)).indexOf("DESCRIPTION");
        int timeoutIndex = Arrays.asList(data.get(0)).indexOf("TIMEOUT");
        int workDaysIndex = Arrays.asList(data.get(0)).indexOf("WORKDAYS");
        int workHoursIndex = Arrays.asList(data.get(0)).indexOf("WORKHOURS");
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");

        // Data rows start at 1; null rows are skipped entirely.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlDepartmentEntity departmentEntity = new TemporaryControlDepartmentEntity();
            if (data.get(i) != null) {
                // A null or empty cell becomes null before escaping; otherwise the raw cell text
                // is used.
                if (departmentNameIndex >= 0) {
                    departmentEntity.setDepartmentName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[departmentNameIndex]) ? null : data.get(i)[departmentNameIndex]));
                }
                if (departmentCodeIndex >= 0) {
                    departmentEntity.setDepartmentCode(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[departmentCodeIndex]) ? null : data.get(i)[departmentCodeIndex]));
                }
                if (descriptionIndex >= 0) {
                    departmentEntity.setDescription(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[descriptionIndex]) ? null : data.get(i)[descriptionIndex]));
                }
                if (workDaysIndex >= 0) {
                    departmentEntity.setWorkDays(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[workDaysIndex]) ? null : data.get(i)[workDaysIndex]));
                }
                if (workHoursIndex >= 0) {
                    // Letters are removed after the emptiness test, so "closed" gives "" rather
                    // than null, while "9-18 h" gives "9-18 ".
                    departmentEntity.setWorkHours(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[workHoursIndex]) ? null : data.get(i)[workHoursIndex].replaceAll("[a-zA-Z]", "")));
                }
                if (companyNameIndex >= 0) {
                    departmentEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex]));
                }
                if (timeoutIndex >= 0) {
                    departmentEntity.setTimeoutAsString(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[timeoutIndex]) ? null : data.get(i)[timeoutIndex]));
                }
                if (departmentNameIndex >= 0) {
                    departmentEntity.setDepartmentName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[departmentNameIndex]) ? null : data.get(i)[departmentNameIndex]));
                }

                // Only non-null rows are added, so the list can be shorter than the number of data
                // rows.
                departmentEntityList.add(departmentEntity);
            }
        }
    }

    /**
     * Reads sites for automated clients by the exact upper-case headers of the site file. It keeps
     * the site field mapping (COUNTRYCODE to country, AREACODE to city, PBXINUSE to pbxs) and the
     * "1" default when UNIFIEDUNDEFINEDUSERS is absent. Unlike the personnel and department auto
     * readers, it adds an entity for every data row.
     */
    private static void importCsvAutoUpdateSites(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlSiteEntity> siteEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // The same parser settings as every other CSV reader here.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);
            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // The file is decoded as UTF-8 and fully loaded.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty CSV throws at data.get(0); the header list receives every first-row cell.
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }

        // The indices come from an exact, case-sensitive match on the header row; a missing name
        // gives -1.
        int siteNameIndex = Arrays.asList(data.get(0)).indexOf("SITENAME");
        int siteCodeIndex = Arrays.asList(data.get(0)).indexOf("SITECODE");
        int timeoutIndex = Arrays.asList(data.get(0)).indexOf("TIMEOUT");
        int workDaysIndex = Arrays.asList(data.get(0)).indexOf("WORKDAYS");
        int workHoursIndex = Arrays.asList(data.get(0)).indexOf("WORKHOURS");
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");
        int countryCodeIndex = Arrays.asList(data.get(0)).indexOf("COUNTRYCODE");
        int areaCodeIndex = Arrays.asList(data.get(0)).indexOf("AREACODE");
        int pbxInUseIndex = Arrays.asList(data.get(0)).indexOf("PBXINUSE");
        int extRangeIndex = Arrays.asList(data.get(0)).indexOf("EXTENSIONRANGE");
        int unifiedUndefinedUsersIndex = Arrays.asList(data.get(0)).indexOf("UNIFIEDUNDEFINEDUSERS");
        int phoneNumbersIndex = Arrays.asList(data.get(0)).indexOf("PHONENUMBERS");
        int descriptionIndex = Arrays.asList(data.get(0)).indexOf("DESCRIPTION");

        // Each data row after the header produces one entity.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlSiteEntity siteEntity = new TemporaryControlSiteEntity();
            if (data.get(i) != null) {
                if (companyNameIndex >= 0) {
                    siteEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex]));
                }
                if (siteNameIndex >= 0) {
                    siteEntity.setSiteName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[siteNameIndex]) ? null : data.get(i)[siteNameIndex]));
                }
                if (siteCodeIndex >= 0) {
                    siteEntity.setSiteCode(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[siteCodeIndex]) ? null : data.get(i)[siteCodeIndex]));
                }
                if (descriptionIndex >= 0) {
                    siteEntity.setDescription(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[descriptionIndex]) ? null : data.get(i)[descriptionIndex]));
                }
                if (countryCodeIndex >= 0) {
                    siteEntity.setCountry(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[countryCodeIndex]) ? null : data.get(i)[countryCodeIndex]));
                }
                if (areaCodeIndex >= 0) {
                    siteEntity.setCity(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[areaCodeIndex]) ? null : data.get(i)[areaCodeIndex]));
                }
                if (pbxInUseIndex >= 0) {
                    siteEntity.setPbxs(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[pbxInUseIndex]) ? null : data.get(i)[pbxInUseIndex]));
                }
                if (extRangeIndex >= 0) {
                    siteEntity.setExtensionRange(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[extRangeIndex]) ? null : data.get(i)[extRangeIndex]));
                }
                if (unifiedUndefinedUsersIndex >= 0) {
                    // A present but empty UNIFIEDUNDEFINEDUSERS cell gives null rather than the
                    // default.
                    siteEntity.setUnifiedUnDefinedUserString(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[unifiedUndefinedUsersIndex]) ? null : data.get(i)[unifiedUndefinedUsersIndex]));
                } else {
                    // The column is absent from the header, so every site gets "1".
                    siteEntity.setUnifiedUnDefinedUserString("1");
                }

                if (phoneNumbersIndex >= 0) {
                    siteEntity.setTelNumbers(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[phoneNumbersIndex]) ? null : data.get(i)[phoneNumbersIndex]));
                }
                if (workHoursIndex >= 0) {
                    // Letters are stripped only from non-empty cells and after the emptiness test,
                    // so "closed" ends as "" rather than null.
                    siteEntity.setWorkHours(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[workHoursIndex]) ? null : data.get(i)[workHoursIndex].replaceAll("[a-zA-Z]", "")));
                }
                if (workDaysIndex >= 0) {
                    siteEntity.setWorkDays(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[workDaysIndex]) ? null : data.get(i)[workDaysIndex]));
                }
                if (timeoutIndex >= 0) {
                    siteEntity.setTimeoutAsString(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[timeoutIndex]) ? null : data.get(i)[timeoutIndex]));
                }
            }
            // Added outside the null check, so null rows still contribute an empty entity.
            siteEntities.add(siteEntity);
        }
    }

    /**
     * Reads phonebook rows for automated clients by the exact headers NAME, COMPANY, LABEL,
     * PHONENUMBER and PHONEBOOK. It escapes each non-empty value and adds one entity per data row.
     */
    private static void importCsvAutoUpdatePhonebook(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPhonebookEntity> phonebookEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {

            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Values are limited to 2,000,000 characters per cell.
            settings.setMaxCharsPerColumn(2000000);

            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // All rows are parsed into memory in one step.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // data.get(0) must exist; an empty file throws IndexOutOfBoundsException here.
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }

        // "NAME" must match a header cell exactly; a header such as "Name" leaves nameIndex at -1.
        int nameIndex = Arrays.asList(data.get(0)).indexOf("NAME");
        int companyIndex = Arrays.asList(data.get(0)).indexOf("COMPANY");
        int labelIndex = Arrays.asList(data.get(0)).indexOf("LABEL");
        int phoneNumberIndex = Arrays.asList(data.get(0)).indexOf("PHONENUMBER");
        int phonebookIndex = Arrays.asList(data.get(0)).indexOf("PHONEBOOK");

        // Row 0 is skipped as the header.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlPhonebookEntity phonebookEntity = new TemporaryControlPhonebookEntity();
            if (data.get(i) != null) {
                if (nameIndex >= 0) {
                    // Rows with fewer cells than nameIndex + 1 throw
                    // ArrayIndexOutOfBoundsException.
                    phonebookEntity.setName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[nameIndex]) ? null : data.get(i)[nameIndex]));
                }
                if (companyIndex >= 0) {
                    phonebookEntity.setCompany(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyIndex]) ? null : data.get(i)[companyIndex]));
                }
                if (labelIndex >= 0) {
                    phonebookEntity.setLabel(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[labelIndex]) ? null : data.get(i)[labelIndex]));
                }
                if (phoneNumberIndex >= 0) {
                    phonebookEntity.setPhoneNumber(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[phoneNumberIndex]) ? null : data.get(i)[phoneNumberIndex]));
                }
                if (phonebookIndex >= 0) {
                    phonebookEntity.setPhonebook(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[phonebookIndex]) ? null : data.get(i)[phonebookIndex]));
                }
            }
            // Sits outside the null check, so the list length equals data.size() minus 1.
            phonebookEntities.add(phonebookEntity);
        }
    }

    /**
     * Reads bill report rows for automated clients from <importId>.csv by exact upper-case
     * headers. AMOUNT is stored as cost, and LEVEL1 and LEVEL3 are read, with no LEVEL2 column.
     * Values are kept as escaped text with no numeric parsing.
     */
    private static void importCsvAutoUpdateBillReport(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlBillReportEntity> temporaryControlBillReportEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // The same ";" delimiter and per-value limit as the other readers.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // The file is parsed fully into memory as UTF-8.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }
        // An empty file throws at data.get(0) before any index is looked up.
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        // A missing header name yields -1, and that field is then skipped for every row.
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");
        int gsmNoIndex = Arrays.asList(data.get(0)).indexOf("GSMNO");
        int lineTypeIndex = Arrays.asList(data.get(0)).indexOf("LINETYPE");
        int billDateIndex = Arrays.asList(data.get(0)).indexOf("BILLDATE");
        int level1Index = Arrays.asList(data.get(0)).indexOf("LEVEL1");
        int level3Index = Arrays.asList(data.get(0)).indexOf("LEVEL3");
        // The AMOUNT column feeds setCost; the file key and entity field names differ.
        int amountIndex = Arrays.asList(data.get(0)).indexOf("AMOUNT");
        int vatIndex = Arrays.asList(data.get(0)).indexOf("VAT");
        // Data rows start after the header; null rows are skipped.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlBillReportEntity billReportEntity = new TemporaryControlBillReportEntity();
            if (data.get(i) != null) {
                if (companyNameIndex >= 0) {
                    billReportEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex]));
                }
                if (gsmNoIndex >= 0) {
                    billReportEntity.setGsmNo(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[gsmNoIndex]) ? null : data.get(i)[gsmNoIndex]));
                }
                if (lineTypeIndex >= 0) {
                    billReportEntity.setLineType(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[lineTypeIndex]) ? null : data.get(i)[lineTypeIndex]));
                }
                if (billDateIndex >= 0) {
                    billReportEntity.setBillDate(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[billDateIndex]) ? null : data.get(i)[billDateIndex]));
                }
                if (level1Index >= 0) {
                    billReportEntity.setLevel1(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[level1Index]) ? null : data.get(i)[level1Index]));
                }
                if (level3Index >= 0) {
                    billReportEntity.setLevel3(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[level3Index]) ? null : data.get(i)[level3Index]));
                }
                if (amountIndex >= 0) {
                    billReportEntity.setCost(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[amountIndex]) ? null : data.get(i)[amountIndex]));
                }
                if (vatIndex >= 0) {
                    billReportEntity.setVat(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[vatIndex]) ? null : data.get(i)[vatIndex]));
                }
                // Only non-null rows are added.
                temporaryControlBillReportEntities.add(billReportEntity);
            }
        }
    }

    /**
     * Reads Vodafone bill rows for automated clients by exact upper-case headers. BILLINGPERIOD is
     * stored as billDate and AMOUNT as cost, with DISCOUNT and VAT kept as escaped text.
     */
    private static void importCsvAutoUpdateVodafoneBillReport(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlVodafoneBillReportEntity> temporaryControlVodafoneBillReportEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();

        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Values beyond 2,000,000 characters cause TextParsingException, reported as a CSV
            // read error.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Parses the full UTF-8 file into memory.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }
        // An empty CSV makes data.get(0) throw IndexOutOfBoundsException.
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");
        int gsmNoIndex = Arrays.asList(data.get(0)).indexOf("GSMNO");
        int typeIndex = Arrays.asList(data.get(0)).indexOf("TYPE");
        // The header BILLINGPERIOD supplies the bill date; a file using BILLDATE here would leave
        // the date unset.
        int billDateIndex = Arrays.asList(data.get(0)).indexOf("BILLINGPERIOD");
        int billItem1Index = Arrays.asList(data.get(0)).indexOf("BILLITEM1");
        int billItem2Index = Arrays.asList(data.get(0)).indexOf("BILLITEM2");
        // The AMOUNT column feeds setCost below.
        int amountIndex = Arrays.asList(data.get(0)).indexOf("AMOUNT");
        int discountIndex = Arrays.asList(data.get(0)).indexOf("DISCOUNT");
        int vatIndex = Arrays.asList(data.get(0)).indexOf("VAT");

        // Row 0 is the header; null rows are skipped.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlVodafoneBillReportEntity billReportEntity = new TemporaryControlVodafoneBillReportEntity();
            if (data.get(i) != null) {
                if (companyNameIndex >= 0) {
                    billReportEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex]));
                }
                if (gsmNoIndex >= 0) {
                    billReportEntity.setGsmNo(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[gsmNoIndex]) ? null : data.get(i)[gsmNoIndex]));
                }
                if (typeIndex >= 0) {
                    billReportEntity.setType(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[typeIndex]) ? null : data.get(i)[typeIndex]));
                }
                if (billDateIndex >= 0) {
                    billReportEntity.setBillDate(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[billDateIndex]) ? null : data.get(i)[billDateIndex]));
                }
                if (billItem1Index >= 0) {
                    billReportEntity.setBillItem1(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[billItem1Index]) ? null : data.get(i)[billItem1Index]));
                }
                if (billItem2Index >= 0) {
                    billReportEntity.setBillItem2(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[billItem2Index]) ? null : data.get(i)[billItem2Index]));
                }
                if (amountIndex >= 0) {
                    billReportEntity.setCost(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[amountIndex]) ? null : data.get(i)[amountIndex]));
                }
                if (discountIndex >= 0) {
                    billReportEntity.setDiscount(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[discountIndex]) ? null : data.get(i)[discountIndex]));
                }
                if (vatIndex >= 0) {
                    billReportEntity.setVat(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[vatIndex]) ? null : data.get(i)[vatIndex]));
                }
                // Added only for non-null rows.
                temporaryControlVodafoneBillReportEntities.add(billReportEntity);
            }
        }
    }

    /**
     * Reads generic usage report rows for automated clients from the headers COMPANYNAME, GSMNO,
     * BILLDATE, USAGETYPE and USAGEAMOUNT. Each non-empty cell is escaped and stored as text.
     */
    private static void importCsvAutoUpdateUsageReport(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlUsageReportEntity> temporaryControlUsageReportEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();
        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // The same delimiter and per-value limit as every other CSV reader.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // The whole file is read into memory as UTF-8.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty file throws at data.get(0).
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }

        // Any missing header name gives -1, and that field is skipped.
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");
        int gsmNoIndex = Arrays.asList(data.get(0)).indexOf("GSMNO");
        int billDateIndex = Arrays.asList(data.get(0)).indexOf("BILLDATE");
        int usageTypIndex = Arrays.asList(data.get(0)).indexOf("USAGETYPE");
        int usageAmountIndex = Arrays.asList(data.get(0)).indexOf("USAGEAMOUNT");

        // Data rows start at 1; null rows are skipped.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlUsageReportEntity usageReportEntity = new TemporaryControlUsageReportEntity();
            if (data.get(i) != null) {
                if (companyNameIndex >= 0) {
                    usageReportEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex]));
                }
                if (gsmNoIndex >= 0) {
                    usageReportEntity.setGsmNo(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[gsmNoIndex]) ? null : data.get(i)[gsmNoIndex]));
                }
                if (billDateIndex >= 0) {
                    usageReportEntity.setBillDate(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[billDateIndex]) ? null : data.get(i)[billDateIndex]));
                }
                if (usageTypIndex >= 0) {
                    usageReportEntity.setUsageType(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[usageTypIndex]) ? null : data.get(i)[usageTypIndex]));
                }
                if (usageAmountIndex >= 0) {
                    // Usage amount stays text; no digits are extracted here, unlike the package
                    // usage reader.
                    usageReportEntity.setUsageAmount(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[usageAmountIndex]) ? null : data.get(i)[usageAmountIndex]));
                }
                // Only non-null rows are appended.
                temporaryControlUsageReportEntities.add(usageReportEntity);
            }
        }
    }

    /**
     * Reads Vodafone usage rows for automated clients. It has a GSM number, BILLINGPERIOD as the
     * bill date and fourteen voice, SMS and internet columns, and no company name column. Every
     * value is escaped text.
     */
    private static void importCsvAutoUpdateVodafoneUsageReport(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlVodafoneUsageReportEntity> temporaryControlVodafoneUsageReportEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();
        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // Values longer than 2,000,000 characters fail the parse.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Parses all rows at once.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty CSV throws at data.get(0).
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        // Header names must match exactly; a missing one leaves its field unset on every entity.
        int gsmNoIndex = Arrays.asList(data.get(0)).indexOf("GSMNO");
        // The bill date comes from BILLINGPERIOD, as in the Vodafone bill reader.
        int billDateIndex = Arrays.asList(data.get(0)).indexOf("BILLINGPERIOD");
        int internalVoiceIndex = Arrays.asList(data.get(0)).indexOf("INTERNALVOICE");
        int inNetworkVoiceIndex = Arrays.asList(data.get(0)).indexOf("INNETWORKVOICE");
        int crossNetworkVoiceIndex = Arrays.asList(data.get(0)).indexOf("CROSSNETWORKVOICE");
        int fixedVoiceIndex = Arrays.asList(data.get(0)).indexOf("FIXEDVOICE");
        int roamingOutgoingIndex = Arrays.asList(data.get(0)).indexOf("ROAMINGOUTGOING");
        int roamingIncomingIndex = Arrays.asList(data.get(0)).indexOf("ROAMINGINCOMING");
        int internationalVoiceIndex = Arrays.asList(data.get(0)).indexOf("INTERNATIONALVOICE");
        int inNetworkSmsIndex = Arrays.asList(data.get(0)).indexOf("INNETWORKSMS");
        int crossNetworkSmsIndex = Arrays.asList(data.get(0)).indexOf("CROSSNETWORKSMS");
        int fixedSmsIndex = Arrays.asList(data.get(0)).indexOf("FIXEDSMS");
        int roamingSmsIndex = Arrays.asList(data.get(0)).indexOf("ROAMINGSMS");
        int internationalSmsIndex = Arrays.asList(data.get(0)).indexOf("INTERNATIONALSMS");
        int domesticInternetIndex = Arrays.asList(data.get(0)).indexOf("DOMESTICINTERNET");
        int roamingInternetIndex = Arrays.asList(data.get(0)).indexOf("ROAMINGINTERNET");
        // Data rows start at 1; null rows are skipped.
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlVodafoneUsageReportEntity vodafoneUsageReportEntity = new TemporaryControlVodafoneUsageReportEntity();
            if (data.get(i) != null) {
                if (gsmNoIndex >= 0) {
                    // A row shorter than gsmNoIndex + 1 cells throws
                    // ArrayIndexOutOfBoundsException.
                    vodafoneUsageReportEntity.setGsmNo(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[gsmNoIndex]) ? null : data.get(i)[gsmNoIndex]));
                }
                if (billDateIndex >= 0) {
                    vodafoneUsageReportEntity.setBillDate(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[billDateIndex]) ? null : data.get(i)[billDateIndex]));
                }
                if (internalVoiceIndex >= 0) {
                    vodafoneUsageReportEntity.setInternalVoice(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[internalVoiceIndex]) ? null : data.get(i)[internalVoiceIndex]));
                }
                if (inNetworkVoiceIndex >= 0) {
                    vodafoneUsageReportEntity.setInNetworkVoice(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[inNetworkVoiceIndex]) ? null : data.get(i)[inNetworkVoiceIndex]));
                }
                if (crossNetworkVoiceIndex >= 0) {
                    vodafoneUsageReportEntity.setCrossNetworkVoice(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[crossNetworkVoiceIndex]) ? null : data.get(i)[crossNetworkVoiceIndex]));
                }
                if (fixedVoiceIndex >= 0) {
                    vodafoneUsageReportEntity.setFixedVoice(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[fixedVoiceIndex]) ? null : data.get(i)[fixedVoiceIndex]));
                }
                if (roamingOutgoingIndex >= 0) {
                    vodafoneUsageReportEntity.setRoamingOutgoing(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[roamingOutgoingIndex]) ? null : data.get(i)[roamingOutgoingIndex]));
                }
                if (roamingIncomingIndex >= 0) {
                    vodafoneUsageReportEntity.setRoamingIncoming(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[roamingIncomingIndex]) ? null : data.get(i)[roamingIncomingIndex]));
                }
                if (internationalVoiceIndex >= 0) {
                    vodafoneUsageReportEntity.setInternationalVoice(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[internationalVoiceIndex]) ? null : data.get(i)[internationalVoiceIndex]));
                }
                if (inNetworkSmsIndex >= 0) {
                    vodafoneUsageReportEntity.setInNetworkSms(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[inNetworkSmsIndex]) ? null : data.get(i)[inNetworkSmsIndex]));
                }
                if (crossNetworkSmsIndex >= 0) {
                    vodafoneUsageReportEntity.setCrossNetworkSms(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[crossNetworkSmsIndex]) ? null : data.get(i)[crossNetworkSmsIndex]));
                }
                if (fixedSmsIndex >= 0) {
                    vodafoneUsageReportEntity.setFixedSms(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[fixedSmsIndex]) ? null : data.get(i)[fixedSmsIndex]));
                }
                if (roamingSmsIndex >= 0) {
                    vodafoneUsageReportEntity.setRoamingSms(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[roamingSmsIndex]) ? null : data.get(i)[roamingSmsIndex]));
                }
                if (internationalSmsIndex >= 0) {
                    vodafoneUsageReportEntity.setInternationalSms(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[internationalSmsIndex]) ? null : data.get(i)[internationalSmsIndex]));
                }
                if (domesticInternetIndex >= 0) {
                    vodafoneUsageReportEntity.setDomesticInternet(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[domesticInternetIndex]) ? null : data.get(i)[domesticInternetIndex]));
                }
                if (roamingInternetIndex >= 0) {
                    vodafoneUsageReportEntity.setRoamingInternet(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[roamingInternetIndex]) ? null : data.get(i)[roamingInternetIndex]));
                }
                // Only non-null rows are added.
                temporaryControlVodafoneUsageReportEntities.add(vodafoneUsageReportEntity);
            }
        }
    }

    /**
     * Reads package usage rows for automated clients, stripping each value and escaping it. DATE
     * is stored as the activation date, LEFTAMOUNT as the remaining amount and LEFTPERCENT as the
     * remaining percent. Alongside the text, it stores digit-only integer forms of the used and
     * remaining amounts and the remaining percent, plus a package type derived from the remaining
     * amount's suffix.
     */
    private static void importCsvAutoUpdatePackageUsage(ImportOrganizationRequest request, List<String> header, LinkedList<TemporaryControlPackageUsageEntity> temporaryControlPackageUsageEntities) throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<>();
        String path = ".//.//.//.//.//.//.//.//.//importfiles/";
        File file = new File(path + request.getImportId() + ".csv");
        List<String[]> data;

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setDelimiterDetectionEnabled(false);
            settings.getFormat().setDelimiter(';');
            // The same parser settings as the other readers.
            settings.setMaxCharsPerColumn(2000000);
            // creates a CSV parser
            CsvParser parser = new CsvParser(settings);

            // parses all rows in one go.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // All rows are parsed into memory as UTF-8.
                data = parser.parseAll(in);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        } catch (TextParsingException tpe) {
            tpe.printStackTrace();
            errors.put("message", "Error occurred while reading csv file.");
            throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
        }

        // An empty file throws at data.get(0).
        for (int j = 0; j < data.get(0).length; j++) {
            header.add(String.valueOf(data.get(0)[j]));
        }
        int companyNameIndex = Arrays.asList(data.get(0)).indexOf("COMPANYNAME");
        int gsmNoIndex = Arrays.asList(data.get(0)).indexOf("GSMNO");
        // The activation date comes from a header named DATE.
        int activationDateIndex = Arrays.asList(data.get(0)).indexOf("DATE");
        int packageNameIndex = Arrays.asList(data.get(0)).indexOf("PACKAGENAME");
        int usedAmountIndex = Arrays.asList(data.get(0)).indexOf("USEDAMOUNT");
        // LEFTAMOUNT fills the remaining amount, and LEFTPERCENT the remaining percent.
        int remainingAmountIndex = Arrays.asList(data.get(0)).indexOf("LEFTAMOUNT");
        int remainingPercentageIndex = Arrays.asList(data.get(0)).indexOf("LEFTPERCENT");
        // The fallback date is computed once before the loop, so every row without a DATE column
        // shares the same value.
        LocalDateTime now = LocalDateTime.now();
        // The pattern yyyy-MM-dd gives a four-digit year, two-digit month and two-digit day joined
        // by hyphens.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String formattedDateTime = now.format(formatter);
        for (int i = 1; i < data.size(); i++) {
            TemporaryControlPackageUsageEntity tcuEntity = new TemporaryControlPackageUsageEntity();
            if (data.get(i) != null) {
                if (companyNameIndex >= 0) {
                    // Non-empty values are stripped of surrounding whitespace before escaping;
                    // whitespace-only cells are not empty and so become "".
                    tcuEntity.setCompanyName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[companyNameIndex]) ? null : data.get(i)[companyNameIndex].strip()));
                }
                if (gsmNoIndex >= 0) {
                    tcuEntity.setGsmNo(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[gsmNoIndex]) ? null : data.get(i)[gsmNoIndex].strip()));
                }
                if (activationDateIndex >= 0) {
                    // When a DATE column exists, an empty cell gives null rather than today's
                    // date.
                    tcuEntity.setActivationDate(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[activationDateIndex]) ? null : data.get(i)[activationDateIndex].strip()));
                } else {
                    // Used only when the file has no DATE column at all.
                    tcuEntity.setActivationDate(formattedDateTime);
                }
                if (packageNameIndex >= 0) {
                    tcuEntity.setPackageName(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[packageNameIndex]) ? null : data.get(i)[packageNameIndex].strip()));
                }
                if (usedAmountIndex >= 0) {
                    tcuEntity.setUsedAmount(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[usedAmountIndex]) ? null : data.get(i)[usedAmountIndex].strip()));
                    // All non-digits are removed and the rest parsed: "1.250 MB" keeps "1250",
                    // giving 1250. Text with no digits gives null, and a digit run above
                    // 2147483647 makes Integer.valueOf throw NumberFormatException.
                    tcuEntity.setUsedAmountAsFormat(StringUtils.hasLength(tcuEntity.getUsedAmount()) ? StringUtils.hasLength(tcuEntity.getUsedAmount().replaceAll("[^0-9]", "")) ? Integer.valueOf(tcuEntity.getUsedAmount().replaceAll("[^0-9]", "")) : null : null);
                }
                if (remainingAmountIndex >= 0) {
                    // The stored remaining amount is the stripped, escaped text that the type and
                    // number below are derived from.
                    tcuEntity.setRemainingAmount(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[remainingAmountIndex]) ? null : data.get(i)[remainingAmountIndex].strip()));
                    // paket tipi: dk -> "1", mb -> "2", adet -> "3"
                    tcuEntity.setPackageType(StringUtils.hasLength(tcuEntity.getRemainingAmount()) ? tcuEntity.getRemainingAmount().toLowerCase().endsWith("dk") ? "1" : tcuEntity.getRemainingAmount().toLowerCase().endsWith("mb") ? "2" : tcuEntity.getRemainingAmount().toLowerCase().endsWith("adet") ? "3" : null : null);
                    // Digits are extracted the same way as for the used amount: "350 dk" gives
                    // 350, while "unlimited" gives null. A very long digit run throws
                    // NumberFormatException.
                    tcuEntity.setRemainingAmountAsFormat(StringUtils.hasLength(tcuEntity.getRemainingAmount()) ? StringUtils.hasLength(tcuEntity.getRemainingAmount().replaceAll("[^0-9]", "")) ? Integer.valueOf(tcuEntity.getRemainingAmount().replaceAll("[^0-9]", "")) : null : null);
                }
                if (remainingPercentageIndex >= 0) {
                    tcuEntity.setRemainingPercent(ReportUtility.escapeSingleQuotes(StringUtils.isEmpty(data.get(i)[remainingPercentageIndex]) ? null : data.get(i)[remainingPercentageIndex].strip()));
                    // The percent sign and other non-digits are dropped, so "45%" gives 45 and
                    // "12,5%" gives 125.
                    tcuEntity.setRemainingPercentAsFormat(StringUtils.hasLength(tcuEntity.getRemainingPercent()) ? StringUtils.hasLength(tcuEntity.getRemainingPercent().replaceAll("[^0-9]", "")) ? Integer.valueOf(tcuEntity.getRemainingPercent().replaceAll("[^0-9]", "")) : null : null);
                }
                // Only non-null rows are appended, so the list can be shorter than the number of
                // data rows.
                temporaryControlPackageUsageEntities.add(tcuEntity);
            }
        }
    }
}
