/*
 * Runs the file side of an import. It checks the caller's read level, reads the header row of an
 * uploaded workbook or semicolon CSV, looks up a saved column match, opens an import history
 * record and stores a normalized copy of the upload named by that import id. Later calls pass the
 * same id to rebuild results from temporary records, either as a JSON error listing or as an XLSX
 * workbook whose columns follow the headers stored on the history record. A numeric type code
 * picks the data kind at every step: 1 personnel, 2 sites, 3 departments, 4 phone book, and 5 to 9
 * bill, usage and package reports.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportHistoryEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.exportOrganization.ImportExportEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.table.ColumnMatchEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryDepartmentEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryPersonnelEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryPhoneBookEntity;
import com.evberex.communicationsuite.models.entities.table.TemporarySiteEntity;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.importHistory.IImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportBillReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportPackageUsageRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportPersonnelRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUsageReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportVodafoneBillReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportVodafoneUsageReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.IImportPhonebookRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUtilService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ZipUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.univocity.parsers.common.TextParsingException;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service with no mutable state of its own. The constructor sets the repository and service
 * references and nothing reassigns them, so calls can share one instance. Each call reads the
 * acting user from ContextManager rather than taking it as a parameter, so that context must be
 * set before any public method that needs the user or its locale runs.
 */
@Service
public class SettingsImportUtilService implements ISettingsImportUtilService, LoggerSupport {
    /**
     * Supplies site rows in two ways: getImportSite(importId, true) fills the type 2 JSON error
     * listing, and getListByImportId or getErroneousListByImportId fills the type 2 workbook
     * export.
     */
    private IImportSiteRepository importSiteRepository;
    /**
     * Holds the import bookkeeping calls: finding a saved column match, inserting the import
     * history row that yields a new import id, and clearing temporary rows for an id.
     */
    private IImportUtilRepository importUtilRepository;
    /**
     * Returns the numeric read level that columnCheck compares against 5 and then passes on to
     * checkColumn.
     */
    private IPermissionsRepository permissionsRepository;
    /**
     * Loads the ImportHistoryEntity for an id. That entity supplies the type code, the owner, the
     * auto-update source and the stored header string that the export and error methods rely on.
     */
    private IImportHistoryRepository importHistoryRepository;
    /**
     * The department, phone book and personnel repositories below share one calling pattern here.
     * getListByImportId returns every temporary row for an import, and
     * getErroneousListByImportId(id, limit) returns only the failed rows. The JSON listing passes
     * a limit of 100 and the workbook export passes null.
     */
    private IImportDepartmentRepository importDepartmentRepository;
    private IImportPhonebookRepository importPhonebookRepository;
    private IImportPersonnelRepository importPersonnelRepository;
    /**
     * The report repositories for types 5, 8, 6, 9 and 7 follow the same list and erroneous-list
     * pattern as the organization repositories above.
     */
    private IImportBillReportRepository importBillReportRepository;
    private IImportVodafoneBillReportRepository importVodafoneBillReportRepository;
    private IImportUsageReportRepository importUsageReportRepository;
    private IImportVodafoneUsageReportRepository importVodafoneUsageReportRepository;
    private IImportPackageUsageRepository importPackageUsageRepository;
    /**
     * Used for two checks outside the temporary tables: whether a company-level user may see an
     * auto-updated import, and the update time shown as "date" in the error listing.
     */
    private IImportRepository importRepository;

    /**
     * Returns a Permission object for a page, whose read value controlAuth compares against
     * PermissionTypeEnums.COMPANY. This differs from the plain number that permissionsRepository
     * returns.
     */
    private IPermissionsService permissionsService;

    /**
     * This is the only constructor, so Spring injects every dependency through it. No argument is
     * checked for null, so a missing bean surfaces only when the method that uses it runs.
     */
    public SettingsImportUtilService(final IImportSiteRepository importSiteRepository,
                                     final IImportUtilRepository importUtilRepository,
                                     final IPermissionsRepository permissionsRepository,
                                     final IImportHistoryRepository importHistoryRepository,
                                     final IImportDepartmentRepository importDepartmentRepository,
                                     final IImportPhonebookRepository importPhonebookRepository,
                                     final IImportPersonnelRepository importPersonnelRepository,
                                     final IImportBillReportRepository importBillReportRepository,
                                     final IImportVodafoneBillReportRepository importVodafoneBillReportRepository,
                                     final IImportUsageReportRepository importUsageReportRepository,
                                     final IImportVodafoneUsageReportRepository importVodafoneUsageReportRepository,
                                     final IImportPackageUsageRepository importPackageUsageRepository,
                                     final IImportRepository importRepository,
                                     final IPermissionsService permissionsService) {
        this.importSiteRepository = importSiteRepository;
        this.importUtilRepository = importUtilRepository;
        this.permissionsRepository = permissionsRepository;
        this.importHistoryRepository = importHistoryRepository;
        this.importDepartmentRepository = importDepartmentRepository;
        this.importPhonebookRepository = importPhonebookRepository;
        this.importPersonnelRepository = importPersonnelRepository;
        this.importBillReportRepository = importBillReportRepository;
        this.importVodafoneBillReportRepository = importVodafoneBillReportRepository;
        this.importUsageReportRepository = importUsageReportRepository;
        this.importVodafoneUsageReportRepository = importVodafoneUsageReportRepository;
        this.importPackageUsageRepository = importPackageUsageRepository;
        this.importRepository = importRepository;
        this.permissionsService = permissionsService;
    }

    /**
     * Deletes the temporary rows for one import id. The work is done entirely in the util
     * repository.
     */
    @Override
    public void removeTempByImportId(final Integer importId) {
        importUtilRepository.removeTempByImportId(importId);
    }

    /**
     * First step of an import. It authorizes the user, reads and sorts the file's headers, asks
     * for a stored column match, creates the import history row and saves the file under the new
     * id. It then returns JSON that the client uses to map file columns to the db_column keys. A
     * RequestErrorResponse from header reading stops the call before any history row is created.
     */
    @Override
    public JSONObject columnCheck(final MultipartFile file, final Integer type) throws RequestErrorResponse {
        // The locale string on the user picks the "messages" bundle, so the Unauthorized text
        // comes back in the user's language.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = "";
        // Only types 1 to 4 set a page id. For types 5 to 9 and any other value, pageId stays
        // empty and the permission lookup below runs with that empty id.
        switch (type) {
            case 1:
                pageId = "settings.personnel.summary.list";
                break;
            case 2:
                pageId = "settings.sites";
                break;
            case 3:
                pageId = "settings.departments";
                break;
            case 4:
                pageId = "phonebook";
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
        }

        // The read level comes back as a number, and the same value is later handed to checkColumn
        // along with the sorted headers.
        Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Any level under 5 is refused. AuthorizedException propagates to the caller and no file
        // is read.
        if (readPermission < 5)
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        List<String> header = getHeaderListAtFile(file);
        // Sorting puts the headers in a fixed order, so the same set of columns is looked up the
        // same way whatever their order in the file. For example, ["Name","Company"] becomes
        // ["Company","Name"]. The sorted list is also what is returned as file_column.
        Collections.sort(header);
        // A null result means no stored match exists for this header set, user, level and type.
        // The response branch below depends on that.
        ColumnMatchEntity columnMatchEntity = importUtilRepository.checkColumn(header, user, readPermission, type);

        // The history row must exist before saveImportFile, because the stored file names are
        // built from this id. If saving fails, the row is already inserted and the
        // RequestErrorResponse propagates.
        Integer importId = importUtilRepository.insertImportHistoryByUser(user, type);
        saveImportFile(file, importId, type);

        JSONObject response = new JSONObject();
        JSONArray requireArrayForInserting = new JSONArray();
        JSONArray requireArrayForUpdating = new JSONArray();
        JSONArray dbBundleArray = new JSONArray();
        // Fills the three arrays in place. The labels come back index-aligned with
        // getDBColumnNames(type), and the two require arrays hold the keys that must be mapped for
        // inserting and for updating.
        getDbBundledArrays(dbBundleArray, requireArrayForInserting, requireArrayForUpdating, type);
        JSONArray dbArray = getDBColumnNames(type);
        // Without a stored match the client gets the raw file columns to map by hand. With one it
        // gets the match id and its saved JSON instead of file_column.
        if (Objects.isNull(columnMatchEntity)) {
            JSONArray columnArray = new JSONArray(header);
            response.put("column_matched", 0);
            response.put("file_column", columnArray);
            response.put("import_id", importId);
        } else {
            response.put("column_matched", 1);
            response.put("column_match_id", columnMatchEntity.getId());
            response.put("import_id", importId);
            response.put("match_json", columnMatchEntity.getMatchJson());
        }
        // These four keys are set in both branches, so the client can always render the mapping
        // table.
        response.put("db_column", dbArray);
        response.put("require_column_for_inserting", requireArrayForInserting);
        response.put("require_column_for_updating", requireArrayForUpdating);
        response.put("column_names", dbBundleArray);
        return response;
    }

    /**
     * Returns the header cells of the first sheet of a workbook, or the first row of a semicolon
     * CSV. The file is chosen by the extension of the original name and read straight from the
     * upload stream. Any read or parse failure becomes a RequestErrorResponse with a fixed
     * message.
     */
    @SuppressWarnings("resource")
    public List<String> getHeaderListAtFile(final MultipartFile file) throws RequestErrorResponse {
        // Holds the "message" entry sent back inside RequestErrorResponse. Each method builds its
        // own map, so messages never leak between calls.
        Map<String, String> errors = new HashMap<String, String>();
        String fileName = file.getOriginalFilename();
        // Rejects a missing name, a name with no dot, and any .xlsb file whatever its case. For
        // example, "data" and "report.XLSB" both fail here, while "report.xlsx" goes on.
        if (StringUtils.isEmpty(fileName) || !fileName.contains(".") || fileName.substring(fileName.lastIndexOf('.')).equalsIgnoreCase(".xlsb")) {
            errors.put("message", "Unknown or unspecified file content-type");
            throw new RequestErrorResponse(errors, "Unknown or unspecified file content-type");
        }
        // lastIndexOf keeps only the final suffix with its dot, so "list.2024.csv" yields ".csv"
        // and "book.XLSX" yields ".XLSX". Later checks compare ignoring case.
        String extension = fileName.substring(fileName.lastIndexOf('.'));
        List<String> header = new ArrayList<>();
        // Every extension other than .csv is handed to the workbook reader. Content that POI
        // cannot open then fails through the IOException branch.
        if (!extension.equalsIgnoreCase(".csv")) {
            Workbook wb = null;
            try (InputStream in = file.getInputStream()) {
                // WorkbookFactory picks the workbook format from the content itself. The input
                // stream closes when the try ends, but the workbook stays open until the explicit
                // close below.
                wb = WorkbookFactory.create(in);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RequestErrorResponse(errors, "Unable to read input stream.");
            }

            // Only the first sheet is read. Headers on any later sheet are ignored.
            Sheet sheet = wb.getSheetAt(0);
            // The header row index comes from ImportGenericUtils rather than being fixed at 0, so
            // leading rows above the header are allowed if that helper skips them.
            int headerIndex = ImportGenericUtils.getHeaderIndex(sheet);
            // A missing header row makes the file unusable, so the call stops here instead of
            // returning an empty list.
            if (sheet.getRow(headerIndex) == null) {
                errors.put("message", "Unsupported input format.");
                throw new RequestErrorResponse(errors, "Unsupported input format.");
            }
            // getLastCellNum is one more than the last cell index. A row whose cells run from 0 to
            // 4 returns 5, so j covers 0 to 4.
            for (int j = 0; j < sheet.getRow(headerIndex).getLastCellNum(); j++) {
                Cell cell = sheet.getRow(headerIndex).getCell(j);
                // A gap inside the header row rejects the whole file. Without this check a hole
                // would shift every later column.
                if (cell == null) {
                    errors.put("message", "Unsupported input format.");
                    throw new RequestErrorResponse(errors, "Unsupported input format.");
                }

                // Numeric headers are turned into text through String.valueOf(double), so a header
                // cell holding 12 becomes "12.0".
                if (cell.getCellType() == CellType.NUMERIC)
                    header.add(String.valueOf(sheet.getRow(headerIndex).getCell(j).getNumericCellValue()).strip());
                // String headers are stripped of leading and trailing whitespace. Cells of any
                // other type, such as boolean or formula, add nothing, so the list can be shorter
                // than the cell count.
                if (cell.getCellType() == CellType.STRING)
                    header.add(sheet.getRow(headerIndex).getCell(j).getStringCellValue().strip());
            }
            // Closing the workbook releases its resources. A failure here is only printed, because
            // the headers are already collected.
            try {
                wb.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The CSV branch uses the univocity parser with a fixed semicolon delimiter. Automatic
            // detection is off, so a comma file reads as one wide column.
            try {
                CsvParserSettings settings = new CsvParserSettings();
                settings.setDelimiterDetectionEnabled(false);
                settings.getFormat().setDelimiter(';');
                // Allows up to 2,000,000 characters in one column. A longer value ends in
                // TextParsingException, which is caught below.
                settings.setMaxCharsPerColumn(2000000);
                CsvParser parser = new CsvParser(settings);

                // Only the first record is parsed and stopParsing ends the parse at once. The file
                // is read as UTF-8 regardless of its real encoding.
                try (InputStream in = file.getInputStream()) {
                    parser.beginParsing(in, "UTF-8");
                    // Arrays.asList gives a fixed-size list. columnCheck can still sort it in
                    // place, but no caller can add or remove items.
                    header = Arrays.asList(parser.parseNext());
                    parser.stopParsing();
                } catch (IOException e) {
                    e.printStackTrace();
                    errors.put("message", "Error occurred while reading csv file.");
                    throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
                }
            } catch (TextParsingException textParsingException) {
                textParsingException.printStackTrace();
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        }
        return header;
    }


    /**
     * Keeps two copies of an upload. A working copy goes under tmpfiles, and a rewritten copy goes
     * under importfiles as <importId>.xlsx or <importId>.csv. The method returns the working
     * copy's path. For import id 42 and a sanitized name list.csv, it writes tmpfiles/42_list.csv
     * and importfiles/42.csv and returns the former's path.
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    public String saveImportFile(final MultipartFile multipartFile, final Integer importId, final Integer type)
            throws RequestErrorResponse {
        Map<String, String> errors = new HashMap<String, String>();
        String fileName = multipartFile.getOriginalFilename();
        // Needs a non-empty name with a dot, because the extension drives every later step.
        if (StringUtils.isEmpty(fileName) || !fileName.contains(".")) {
            errors.put("message", "Unknown or unspecified file content-type");
            throw new RequestErrorResponse(errors, "Unknown or unspecified file content-type");
        }

        // The extension is taken after sanitizing, so the branch below follows the sanitized name,
        // not the raw upload name.
        fileName = ZipUtility.createSafeFileName(fileName);
        String extension = fileName.substring(fileName.lastIndexOf('.'));
        // Both folder paths are relative, so they resolve against the process working directory.
        String path = ".//.//.//.//.//.//.//.//.//.//importfiles";
        String tmp = ".//.//.//.//.//.//.//.//.//.//tmpfiles";
        // Both folders must exist before any copy is made. A failed creation throws with the
        // folder path in the message.
        checkFolderExists(errors, path);
        checkFolderExists(errors, tmp);

        // The upload is always copied to the temp folder first, under the sanitized name prefixed
        // with the import id. A later upload for the same import id and name replaces that copy.
        File file = copyToFile(multipartFile, errors, importId + "_" + fileName, tmp);

        // For a .zip, the upload is unzipped into a folder named by the import id in the temp
        // folder, the copied zip is deleted and only the first extracted file is used. The
        // extension of that file then decides between the CSV and workbook paths. Any other
        // extracted entries stay in that folder.
        if (extension.equalsIgnoreCase(".zip")) {
            // Each import id gets its own extraction folder inside tmpfiles, so extracted entries
            // from different imports cannot collide.
            List<File> files = getZipContent(multipartFile, errors, tmp + "/" + importId);
            ZipUtility.deleteFile(file);
            // The extracted file replaces the zip copy for all later reading, and the returned
            // path then points into the extraction folder.
            file = new File(files.get(0).getPath());
            extension = file.getName().substring(file.getName().lastIndexOf('.'));
        }

        // Workbooks of any format are read with WorkbookFactory and written back out to
        // importfiles/<importId>.xlsx.
        if (!extension.equalsIgnoreCase(".csv")) {
            path = path + "/" + importId + ".xlsx";
            // Try-with-resources closes the output stream, the workbook and the input stream in
            // that order. The target is overwritten if a file with that name already exists.
            try (InputStream in = new FileInputStream(file);
                 Workbook wb = WorkbookFactory.create(in);
                 FileOutputStream out = new FileOutputStream(path)) {
                wb.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                errors.put("message", "Error occurred while writing excel file.");
                throw new RequestErrorResponse(errors, "Error occurred while writing excel file.");
            }
        } else {
            // The CSV branch parses the file fully with Commons CSV and prints the records again
            // with the same format. The stored file is rewritten, not copied byte for byte.
            List<CSVRecord> records;
            int lineNumber = 1;
            try {
                // Uses the same semicolon delimiter as header reading. Double quotes wrap fields,
                // and spaces around values are dropped on parse.
                CSVParser parser = CSVFormat.DEFAULT
                        .withDelimiter(';')
                        .withIgnoreSurroundingSpaces()
                        .withQuote('"')
                        .parse(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                // Every record is held in memory before writing, so memory use grows with the file
                // size.
                records = new ArrayList<>();
                for (CSVRecord record : parser) {
                    lineNumber++;
                    records.add(record);
                }
                // Closing the parser also closes the reader it wraps.
                parser.close();
                path = path + "/" + importId + ".csv";
                CSVFormat csvFileFormat = CSVFormat.DEFAULT
                        .withDelimiter(';')
                        .withIgnoreSurroundingSpaces()
                        .withQuote('"');
                // The true argument opens importfiles/<importId>.csv in append mode. Records
                // written for an id whose file already exists go after the old content.
                try (BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8));
                     CSVPrinter csvFilePrinter = new CSVPrinter(bufferedWriter, csvFileFormat)) {
                    csvFilePrinter.printRecords(records);
                    // Flushing before the try ends pushes the buffered text to disk. Closing the
                    // printer closes the writer as well.
                    bufferedWriter.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                getLogger().error("Error on csv file line" + lineNumber + e.getMessage());
                errors.put("message", "Error occurred while reading csv file.");
                throw new RequestErrorResponse(errors, "Error occurred while reading csv file.");
            }
        }
        // The returned path is the temporary copy, or the first extracted entry for a zip, not the
        // file written under importfiles.
        return file.getPath();
    }

    /**
     * Unzips the upload straight from its multipart stream into the given folder. It turns both an
     * I/O failure and an empty result into RequestErrorResponse, so callers can always take the
     * first file.
     */
    private List<File> getZipContent(MultipartFile multipartFile, Map<String, String> errors, String tmp) throws RequestErrorResponse {
        List<File> files;
        try {
            files = ZipUtility.unzip(multipartFile.getInputStream(), new File(tmp), true);
        } catch (IOException e) {
            e.printStackTrace();
            errors.put("message", "Error occurred while unzipping file.");
            throw new RequestErrorResponse(errors, "Error occurred while unzipping file.");
        }
        // Extraction that yields no files is rejected here, so saveImportFile's files.get(0) never
        // meets an empty list.
        if (CollectionUtils.isEmpty(files)) {
            errors.put("message", "Error occurred while unzipping file. Empty zip file.");
            throw new RequestErrorResponse(errors, "Error occurred while unzipping file. Empty zip file.");
        }
        return files;
    }

    /**
     * Writes the multipart content to a file named fileName inside folder tmp and returns that
     * File.
     */
    private File copyToFile(MultipartFile multipartFile, Map<String, String> errors, String fileName, String tmp) throws RequestErrorResponse {
        File file = new File(new File(tmp), fileName);
        try {
            // FileUtils.copyInputStreamToFile creates any missing parent folders and replaces an
            // existing file of the same name.
            FileUtils.copyInputStreamToFile(multipartFile.getInputStream(), file);
        } catch (IOException e) {
            e.printStackTrace();
            errors.put("message", "Error occurred while extracting multipart file.");
            throw new RequestErrorResponse(errors, "Error occurred while extracting multipart file.");
        }
        return file;
    }

    /**
     * Creates a single folder if it is missing. mkdir does not create parents, so every folder
     * above path must already exist.
     */
    @Override
    public void checkFolderExists(final Map<String, String> errors, final String path) throws RequestErrorResponse {
        File folderToCheck = new File(path);

        // An existing path counts as present even if it is a file rather than a folder. mkdir runs
        // only when nothing exists there.
        if (!folderToCheck.exists())
            if (!folderToCheck.mkdir()) {
                errors.put("message", "Error occurred while create parent folder: " + path);
                throw new RequestErrorResponse(errors, "Error occurred while create parent folder: " + path);
            }
    }

    /**
     * Builds the import's result workbook and serializes it into memory for download. The errors
     * string is passed through to choose between all rows and only failed rows.
     */
    @Override
    public ByteArrayOutputStream importExportService(final Integer importId,
                                                     final boolean controlAuth,
                                                     final boolean isClient,
                                                     final String errors) throws UnprocessableEntityException {
        ImportExportEntity entity = getExportByImportId(importId, controlAuth, isClient, errors);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Closing a ByteArrayOutputStream has no effect, so the workbook is still written into it
        // after the first close. The bytes stay readable after the last close.
        try {
            byteArrayOutputStream.close();
            entity.getWorkbook().write(byteArrayOutputStream);
            byteArrayOutputStream.close();
        } catch (IOException e) {
            // A failure while writing the workbook is reported as UnprocessableEntityException
            // without the original cause.
            throw new UnprocessableEntityException();
        }
        return byteArrayOutputStream;
    }

    /**
     * Loads the import history, checks access, parses the stored headers into column keys, and
     * picks the workbook builder by type code. The headers decide which columns the workbook gets,
     * so it mirrors the columns that were actually imported.
     */
    private ImportExportEntity getExportByImportId(final Integer importId,
                                                   final boolean controlAuth,
                                                   final boolean isClient,
                                                   final String errors) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // Client calls always use the English bundle. Other calls use the acting user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                isClient ? new Locale("en") : new Locale(user.getLocale()));
        ImportHistoryEntity importHistory = importHistoryRepository.getImportHistoryById(importId);

        // shortValue narrows the stored type. For the codes 1 to 9 handled here, the value is
        // unchanged.
        int type = importHistory.getType().shortValue();

        // Access is checked before any rows are read, so an unauthorized caller never triggers the
        // temporary-table queries.
        controlAuth(controlAuth, isClient, user, bundle, importHistory);

        // The key list comes from ImportGenericUtils parsing the stored header string. Each
        // builder adds a column only when its key, such as "SITENAME", appears in this list.
        List<String> headerList = ImportGenericUtils.getColumnListFromHeader(importHistory.getHeaders());

        // Types 4, 3, 2 and 1 go to the organization builders, and 5, 8, 7 and 9 go to the report
        // builders. Type 6 and any other code fall through to the last builder.
        if (type == 4) {
            return createPhoneBook(headerList, bundle, importId, errors);
        } else if (type == 3) {
            return createDeptBook(headerList, bundle, importId, errors);
        } else if (type == 2) {
            return createSiteBook(headerList, bundle, importId, errors);
        } else if (type == 1) {
            return createPersonnelBook(headerList, bundle, importId, errors);
        } else if (type == 5) {
            return createBillReport(headerList, bundle, importId, errors);
        } else if (type == 8) {
            return createVodafoneBillReport(headerList, bundle, importId, errors);
        } else if (type == 7) {
            return createPackageUsage(headerList, bundle, importId, errors);
        } else if (type == 9) {
            return createVodafoneUsageReport(headerList, bundle, importId, errors);
        } else {
            return createUsageReport(headerList, bundle, importId, errors);
        }
    }

    /**
     * Returns the failed rows of an import as JSON for on-screen display. It uses the same locale
     * choice and access rules as the workbook export.
     */
    @Override
    public JSONObject showErrorsByImportId(final Integer importId,
                                           final boolean controlAuth,
                                           final boolean isClient) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                isClient ? new Locale("en") : new Locale(user.getLocale()));
        ImportHistoryEntity importHistory = importHistoryRepository.getImportHistoryById(importId);

        int type = importHistory.getType().shortValue();

        // Access is checked after the history load but before any rows are fetched.
        controlAuth(controlAuth, isClient, user, bundle, importHistory);

        // The type code chosen above picks which temporary table getErroneousImports reads.
        return getErroneousImports(bundle, importId, type);
    }

    /**
     * Applies one of two access rules, or none for client calls. It throws an exception when
     * access is denied and returns quietly when it is allowed.
     */
    private void controlAuth(boolean controlAuth, boolean isClient, User user, ResourceBundle bundle, ImportHistoryEntity importHistory) throws UnprocessableEntityException {
        // With controlAuth, the user needs read access on the comparison-results page. A read
        // level below COMPANY is refused, and a level exactly equal to COMPANY also needs
        // importRepository to confirm the auto-update company permission for this import.
        if (!isClient && controlAuth) {
            Permission userPermission =
                    permissionsService.userPermissionByUserIdAndPageId(
                            user.getUserId(), "settings.import.comparison-results");
            if (userPermission.getRead() < PermissionTypeEnums.COMPANY.getValue() ||
                    (userPermission.getRead() == PermissionTypeEnums.COMPANY.getValue() &&
                            !importRepository.userHasPermissionAutoUpdateCompany(importHistory.getImportId().intValue())))
                throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // Without controlAuth, only the user who ran the import may see it, and only when the
        // import has no auto-update source. A source of null or 0 counts as none.
        if (!isClient && !controlAuth) {
            // Ids are compared as numbers, the user id as int against the owner id as long. Any
            // auto-update source other than 0 rejects the call with "Invalid Import ID".
            if (user.getUserId().intValue() != importHistory.getUserId().longValue() ||
                    Objects.nonNull(importHistory.getAutoUpdateSourceId()) && !importHistory.getAutoUpdateSourceId().equals(0))
                throw new UnprocessableEntityException("Invalid Import ID");
        }
    }

    /**
     * Builds {rows, header, date}. Each row is an array of values in a fixed order followed by the
     * localized result, and header holds the labels in the same order with "Results" last. Null
     * values become JSONObject.NULL so every row keeps its length. Every type other than 1 to 5
     * and 7 to 9, including 6, takes the last branch.
     */
    private JSONObject getErroneousImports(final ResourceBundle bundle, final Integer importId, final Integer type) {
        // Rows and header grow side by side in the branches below. Each branch adds as many labels
        // as it puts values in each row, and the shared "Results" label closes both.
        JSONArray arrayData = new JSONArray();
        JSONObject response = new JSONObject();
        JSONArray headerArray = new JSONArray();

        // Type 4 reads at most 100 failed phone book rows through the repository limit argument.
        if(type == 4) {
            List<TemporaryPhoneBookEntity> insertedList = importPhonebookRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryPhoneBookEntity entity : insertedList) {
                JSONArray array = new JSONArray();
                array.put(entity.getName() == null ? JSONObject.NULL : entity.getName());
                array.put(entity.getCompany() == null ? JSONObject.NULL : entity.getCompany());
                array.put(entity.getLabel() == null ? JSONObject.NULL : entity.getLabel());
                array.put(entity.getTelNumber() == null ? JSONObject.NULL : entity.getTelNumber());
                array.put(entity.getPhoneBook() == null ? JSONObject.NULL : entity.getPhoneBook());
                // The result key is built by removing punctuation and turning each run of
                // whitespace into one underscore. For example, "Name is empty." becomes
                // phonebook_import_fail_Name_is_empty. Every branch below builds its key the same
                // way.
                try {
                    array.put(bundle.getString("phonebook_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("phonebook_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            // Five labels match the five values above.
            headerArray.put(bundle.getString("Name"));
            headerArray.put(bundle.getString("Company"));
            headerArray.put(bundle.getString("Label"));
            headerArray.put(bundle.getString("Phone_number"));
            headerArray.put(bundle.getString("Phonebook"));
        } else if(type == 3) {
            List<TemporaryDepartmentEntity> insertedList = importDepartmentRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryDepartmentEntity entity : insertedList) {
                JSONArray array = new JSONArray();
                array.put(entity.getDepartmentName() == null ? JSONObject.NULL : entity.getDepartmentName());
                array.put(entity.getDepartmentCode() == null ? JSONObject.NULL : entity.getDepartmentCode());
                // Only the first five characters of each work hour are kept. For example,
                // "08:30:00" shows as "08:30", which assumes the stored value is at least five
                // characters long.
                array.put(entity.getStartWorkHour() == null ? JSONObject.NULL :
                        entity.getStartWorkHour().substring(0,5));
                array.put(entity.getEndWorkHour() == null ? JSONObject.NULL :
                        entity.getEndWorkHour().substring(0,5));
                array.put(entity.getTimeOut() == null ? JSONObject.NULL : entity.getTimeOut().toString());
                // Work days go through ImportGenericUtils to become readable text. The workbook
                // export writes the raw value instead.
                array.put(entity.getWorkDays() == null ? JSONObject.NULL :
                        ImportGenericUtils.convertWorkDaysToHumanReadable(entity.getWorkDays()));
                array.put(entity.getDescription() == null ? JSONObject.NULL : entity.getDescription());
                try {
                    array.put(bundle.getString("department_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("department_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            headerArray.put(bundle.getString("import_header_department_name"));
            headerArray.put(bundle.getString("import_header_department_code"));
            headerArray.put(bundle.getString("import_header_department_start_work_time"));
            headerArray.put(bundle.getString("import_header_department_end_work_time"));
            headerArray.put(bundle.getString("import_header_department_timeout"));
            headerArray.put(bundle.getString("import_header_department_workdays"));
            headerArray.put(bundle.getString("Description"));
        } else if (type == 2) {
            // Type 2 reads rows through getImportSite with true rather than a method with a limit,
            // so no cap of 100 is applied in this branch.
            List<TemporarySiteEntity> insertedList = importSiteRepository.getImportSite(importId, true);
            for (TemporarySiteEntity entity : insertedList) {
                JSONArray array = new JSONArray();
                array.put(entity.getSiteName() == null ? JSONObject.NULL : entity.getSiteName());
                array.put(entity.getSiteCode() == null ? JSONObject.NULL : entity.getSiteCode());
                array.put(entity.getDescription() == null ? JSONObject.NULL : entity.getDescription());
                array.put(entity.getSiteCountryCode() == null ? JSONObject.NULL : entity.getSiteCountryCode());
                array.put(entity.getSiteAreaCode() == null ? JSONObject.NULL : entity.getSiteAreaCode());
                array.put(entity.getTelNumbersString() == null ? JSONObject.NULL : entity.getTelNumbersString());
                array.put(entity.getPbxs() == null ? JSONObject.NULL : entity.getPbxs());
                array.put(entity.getExtStart() == null ? JSONObject.NULL : entity.getExtStart());
                array.put(entity.getExtEnd() == null ? JSONObject.NULL : entity.getExtEnd());
                array.put(entity.getUnifiedUnDefinedUserString() == null ? JSONObject.NULL : entity.getUnifiedUnDefinedUserString());
                // Site work hours are shown as stored, without the five-character cut used for
                // departments.
                array.put(entity.getStartWorkHour() == null ? JSONObject.NULL : entity.getStartWorkHour());
                array.put(entity.getEndWorkHour() == null ? JSONObject.NULL : entity.getEndWorkHour());
                array.put(entity.getWorkDays() == null ? JSONObject.NULL :
                        ImportGenericUtils.convertWorkDaysToHumanReadable(entity.getWorkDays()));
                array.put(entity.getTimeout() == null ? JSONObject.NULL : entity.getTimeout());
                try {
                    array.put(bundle.getString("site_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("site_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            // Fourteen labels match the fourteen site values above, in the same order.
            headerArray.put(bundle.getString("import_header_site_name"));
            headerArray.put(bundle.getString("import_header_site_code"));
            headerArray.put(bundle.getString("Description"));
            headerArray.put(bundle.getString("Country_code"));
            headerArray.put(bundle.getString("Area_code"));
            headerArray.put(bundle.getString("Phone_numbers"));
            headerArray.put(bundle.getString("Pbx_in_use"));
            headerArray.put(bundle.getString("Extension_start"));
            headerArray.put(bundle.getString("Extension_end"));
            headerArray.put(bundle.getString("Unified_undefined_users"));
            headerArray.put(bundle.getString("import_header_site_start_work_time"));
            headerArray.put(bundle.getString("import_header_site_end_work_time"));
            headerArray.put(bundle.getString("import_header_site_workdays"));
            headerArray.put(bundle.getString("import_header_site_timeout"));
        } else if (type == 1) {
            // Type 1 reads at most 100 failed personnel rows and shows eighteen values.
            List<TemporaryPersonnelEntity> insertedList = importPersonnelRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryPersonnelEntity entity : insertedList) {
                JSONArray array = new JSONArray();
                array.put(entity.getFirstName() == null ? JSONObject.NULL : entity.getFirstName());
                array.put(entity.getUserName() == null ? JSONObject.NULL : entity.getUserName());
                array.put(entity.getSiteName() == null ? JSONObject.NULL : entity.getSiteName());
                array.put(entity.getDepartmentName() == null ? JSONObject.NULL : entity.getDepartmentName());
                array.put(entity.getCompanyName() == null ? JSONObject.NULL : entity.getCompanyName());
                array.put(entity.getEmployeeRecordNumber() == null ? JSONObject.NULL : entity.getEmployeeRecordNumber());
                array.put(entity.getEmail() == null ? JSONObject.NULL : entity.getEmail());
                array.put(entity.getTitle() == null ? JSONObject.NULL : entity.getTitle());
                array.put(entity.getProfileName() == null ? JSONObject.NULL : entity.getProfileName());
                array.put(entity.getLocale() == null ? JSONObject.NULL : entity.getLocale());
                array.put(entity.getExtensionNames() == null ? JSONObject.NULL : entity.getExtensionNames());
                array.put(entity.getHomePhone() == null ? JSONObject.NULL : entity.getHomePhone());
                array.put(entity.getMobilePhone() == null ? JSONObject.NULL : entity.getMobilePhone());
                array.put(entity.getOfficePhone() == null ? JSONObject.NULL : entity.getOfficePhone());
                array.put(entity.getOtherPhone() == null ? JSONObject.NULL : entity.getOtherPhone());
                array.put(entity.getDirectPhone() == null ? JSONObject.NULL : entity.getDirectPhone());
                array.put(entity.getUserTypeAsString() == null ? JSONObject.NULL : entity.getUserTypeAsString());
                array.put(entity.getNotes() == null ? JSONObject.NULL : entity.getNotes());
                // The personnel prefix keeps these keys apart from site and department keys that
                // share the same result text.
                try {
                    array.put(bundle.getString("personnel_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("personnel_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            // Eighteen labels in the same order as the personnel values: home, mobile, office,
            // other and direct phone follow the extension names.
            headerArray.put(bundle.getString("import_header_first_name"));
            headerArray.put(bundle.getString("import_header_user_name"));
            headerArray.put(bundle.getString("import_header_site_name"));
            headerArray.put(bundle.getString("import_header_department_name"));
            headerArray.put(bundle.getString("import_header_company_name"));
            headerArray.put(bundle.getString("import_header_employee_record_number"));
            headerArray.put(bundle.getString("import_header_email"));
            headerArray.put(bundle.getString("import_header_title"));
            headerArray.put(bundle.getString("import_header_profile_name"));
            headerArray.put(bundle.getString("import_header_locale"));
            headerArray.put(bundle.getString("import_header_extensions_names"));
            headerArray.put(bundle.getString("import_header_home_phone"));
            headerArray.put(bundle.getString("import_header_mobile_phone"));
            headerArray.put(bundle.getString("import_header_office_phone"));
            headerArray.put(bundle.getString("import_header_other_phone"));
            headerArray.put(bundle.getString("import_header_direct_phone"));
            headerArray.put(bundle.getString("import_header_user_type"));
            headerArray.put(bundle.getString("notes"));
        } else if(type == 5) {
            // Type 5 reads at most 100 failed bill report rows. The amount column comes from
            // getCost.
            List<TemporaryControlBillReportEntity> billReportEntities =
                    importBillReportRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryControlBillReportEntity entity : billReportEntities) {
                JSONArray array = new JSONArray();
                array.put(entity.getCompanyName() == null ? JSONObject.NULL : entity.getCompanyName());
                array.put(entity.getGsmNo() == null ? JSONObject.NULL : entity.getGsmNo());
                array.put(entity.getLineType() == null ? JSONObject.NULL : entity.getLineType());
                array.put(entity.getBillDate() == null ? JSONObject.NULL : entity.getBillDate());
                array.put(entity.getLevel1() == null ? JSONObject.NULL : entity.getLevel1());
                array.put(entity.getLevel3() == null ? JSONObject.NULL : entity.getLevel3());
                array.put(entity.getCost() == null ? JSONObject.NULL : entity.getCost());
                array.put(entity.getVat() == null ? JSONObject.NULL : entity.getVat());
                try {
                    array.put(bundle.getString("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            headerArray.put(bundle.getString("company"));
            headerArray.put(bundle.getString("Gsm_No"));
            headerArray.put(bundle.getString("Line_Type"));
            headerArray.put(bundle.getString("Bill_Date"));
            headerArray.put(bundle.getString("Level_1"));
            headerArray.put(bundle.getString("Level_3"));
            headerArray.put(bundle.getString("Amount"));
            headerArray.put(bundle.getString("VAT"));
        } else if(type == 7) {
            // Type 7 package usage rows use the bill_report_import_fail_ prefix, as do types 8 and
            // 9 and the usage report branch.
            List<TemporaryControlPackageUsageEntity> packageUsageEntities =
                    importPackageUsageRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryControlPackageUsageEntity entity : packageUsageEntities) {
                JSONArray array = new JSONArray();
                array.put(entity.getCompanyName() == null ? JSONObject.NULL : entity.getCompanyName());
                array.put(entity.getGsmNo() == null ? JSONObject.NULL : entity.getGsmNo());
                array.put(entity.getActivationDate() == null ? JSONObject.NULL : entity.getActivationDate());
                array.put(entity.getPackageName() == null ? JSONObject.NULL : entity.getPackageName());
                array.put(entity.getUsedAmount() == null ? JSONObject.NULL : entity.getUsedAmount());
                array.put(entity.getRemainingAmount() == null ? JSONObject.NULL : entity.getRemainingAmount());
                array.put(entity.getRemainingPercent() == null ? JSONObject.NULL : entity.getRemainingPercent());
                try {
                    array.put(bundle.getString("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            headerArray.put(bundle.getString("Company_name"));
            headerArray.put(bundle.getString("Gsm_No"));
            headerArray.put(bundle.getString("Date"));
            headerArray.put(bundle.getString("Package_name"));
            headerArray.put(bundle.getString("Used_amount"));
            headerArray.put(bundle.getString("Left_amount"));
            headerArray.put(bundle.getString("Left_ratio"));
        } else if(type == 8) {
            // Type 8 adds a type column, two bill items, a discount and VAT. That makes nine
            // values in all.
            List<TemporaryControlVodafoneBillReportEntity> billReportEntities =
                    importVodafoneBillReportRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryControlVodafoneBillReportEntity entity : billReportEntities) {
                JSONArray array = new JSONArray();
                array.put(entity.getCompanyName() == null ? JSONObject.NULL : entity.getCompanyName());
                array.put(entity.getGsmNo() == null ? JSONObject.NULL : entity.getGsmNo());
                array.put(entity.getType() == null ? JSONObject.NULL : entity.getType());
                array.put(entity.getBillDate() == null ? JSONObject.NULL : entity.getBillDate());
                array.put(entity.getBillItem1() == null ? JSONObject.NULL : entity.getBillItem1());
                array.put(entity.getBillItem2() == null ? JSONObject.NULL : entity.getBillItem2());
                array.put(entity.getCost() == null ? JSONObject.NULL : entity.getCost());
                array.put(entity.getDiscount() == null ? JSONObject.NULL : entity.getDiscount());
                array.put(entity.getVat() == null ? JSONObject.NULL : entity.getVat());
                try {
                    array.put(bundle.getString("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            headerArray.put(bundle.getString("company"));
            headerArray.put(bundle.getString("Gsm_No"));
            headerArray.put(bundle.getString("Type"));
            headerArray.put(bundle.getString("Bill_Date"));
            headerArray.put(bundle.getString("Bill_item_1"));
            headerArray.put(bundle.getString("Bill_item_2"));
            headerArray.put(bundle.getString("Amount"));
            headerArray.put(bundle.getString("Discount"));
            headerArray.put(bundle.getString("VAT"));
        } else if(type == 9) {
            // Type 9 has no company column. It starts with the number and bill date, then fourteen
            // voice, SMS and internet values, sixteen in all.
            List<TemporaryControlVodafoneUsageReportEntity> vodafoneUsageEntities =
                    importVodafoneUsageReportRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryControlVodafoneUsageReportEntity entity : vodafoneUsageEntities) {
                JSONArray array = new JSONArray();
                array.put(entity.getGsmNo() == null ? JSONObject.NULL : entity.getGsmNo());
                array.put(entity.getBillDate() == null ? JSONObject.NULL : entity.getBillDate());
                array.put(entity.getInternalVoice() == null ? JSONObject.NULL : entity.getInternalVoice());
                array.put(entity.getInNetworkVoice() == null ? JSONObject.NULL : entity.getInNetworkVoice());
                array.put(entity.getCrossNetworkVoice() == null ? JSONObject.NULL : entity.getCrossNetworkVoice());
                array.put(entity.getFixedVoice() == null ? JSONObject.NULL : entity.getFixedVoice());
                array.put(entity.getRoamingOutgoing() == null ? JSONObject.NULL : entity.getRoamingOutgoing());
                array.put(entity.getRoamingIncoming() == null ? JSONObject.NULL : entity.getRoamingIncoming());
                array.put(entity.getInternationalVoice() == null ? JSONObject.NULL : entity.getInternationalVoice());
                array.put(entity.getInNetworkSms() == null ? JSONObject.NULL : entity.getInNetworkSms());
                array.put(entity.getCrossNetworkSms() == null ? JSONObject.NULL : entity.getCrossNetworkSms());
                array.put(entity.getFixedSms() == null ? JSONObject.NULL : entity.getFixedSms());
                array.put(entity.getRoamingSms() == null ? JSONObject.NULL : entity.getRoamingSms());
                array.put(entity.getInternationalSms() == null ? JSONObject.NULL : entity.getInternationalSms());
                array.put(entity.getDomesticInternet() == null ? JSONObject.NULL : entity.getDomesticInternet());
                array.put(entity.getRoamingInternet() == null ? JSONObject.NULL : entity.getRoamingInternet());
                try {
                    array.put(bundle.getString("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            headerArray.put(bundle.getString("Gsm_No"));
            headerArray.put(bundle.getString("Bill_period"));
            headerArray.put(bundle.getString("bill_detail_company_header_inter_company"));
            headerArray.put(bundle.getString("bill_in_network_voice"));
            headerArray.put(bundle.getString("bill_cross_network_voice"));
            headerArray.put(bundle.getString("bill_landline_voice"));
            headerArray.put(bundle.getString("bill_roaming_outgoing_voice"));
            headerArray.put(bundle.getString("bill_roaming_incoming_voice"));
            headerArray.put(bundle.getString("bill_international_voice"));
            headerArray.put(bundle.getString("bill_in_network_sms"));
            headerArray.put(bundle.getString("bill_cross_network_sms"));
            headerArray.put(bundle.getString("bill_landline_sms"));
            headerArray.put(bundle.getString("bill_roaming_sms"));
            headerArray.put(bundle.getString("bill_international_sms"));
            headerArray.put(bundle.getString("bill_domestic_internet"));
            headerArray.put(bundle.getString("bill_roaming_internet"));
        } else {
            // Type 6 and any code not handled above read usage report rows with five values.
            List<TemporaryControlUsageReportEntity> usageReportEntites =
                    importUsageReportRepository.getErroneousListByImportId(importId, 100);
            for (TemporaryControlUsageReportEntity entity : usageReportEntites) {
                JSONArray array = new JSONArray();
                array.put(entity.getCompanyName() == null ? JSONObject.NULL : entity.getCompanyName());
                array.put(entity.getGsmNo() == null ? JSONObject.NULL : entity.getGsmNo());
                array.put(entity.getUsageType() == null ? JSONObject.NULL : entity.getUsageType());
                array.put(entity.getBillDate() == null ? JSONObject.NULL : entity.getBillDate());
                array.put(entity.getUsageAmount() == null ? JSONObject.NULL : entity.getUsageAmount());
                try {
                    array.put(bundle.getString("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_")));
                } catch (MissingResourceException e) {
                    array.put("bill_report_import_fail_" +
                            entity.getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                }
                arrayData.put(array);
            }
            headerArray.put(bundle.getString("company"));
            headerArray.put(bundle.getString("Gsm_No"));
            headerArray.put(bundle.getString("Usage_Type"));
            headerArray.put(bundle.getString("Bill_Date"));
            headerArray.put(bundle.getString("Amount"));
        }
        // Added once after the branch, so every header ends with the Results label that matches
        // the result text at the end of each row.
        headerArray.put(bundle.getString("Results"));
        response.put("rows", arrayData);
        response.put("header", headerArray);
        // The update time of the import comes from importRepository and is passed through
        // unchanged.
        response.put("date", importRepository.getUpdateTimeById(importId));
        return response;
    }

    /**
     * Builds the type 3 workbook. Row 0 holds localized labels for the department keys present in
     * headerList plus Results, and each later row holds one department with matching cells. A
     * non-empty onlyErrors limits the rows to failed ones, with no cap.
     */
    private ImportExportEntity createDeptBook(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<TemporaryDepartmentEntity> departmentEntityList;
        // Empty or null onlyErrors exports every temporary row. Any other text, whatever it says,
        // exports only failed rows.
        if (StringUtils.isEmpty(onlyErrors))
            departmentEntityList = importDepartmentRepository.getListByImportId(importId);
        else
            departmentEntityList = importDepartmentRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        // headerCounter places header cells and countj places data cells. Both advance only for
        // keys present in headerList, so a data cell always sits under its label.
        int headerCounter = 0, countj = 0, i = 0;

        // Columns follow this fixed order, not the order in the file. For example, with only
        // DEPARTMENTNAME and TIMEOUT present, the header gets name at 0, timeout at 1 and Results
        // at 2.
        if (headerList.contains("DEPARTMENTNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Department_Name"));
            headerCounter++;
        }
        if (headerList.contains("DEPARTMENTCODE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Department_code"));
            headerCounter++;
        }
        if (headerList.contains("WORKDAYS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Workdays"));
            headerCounter++;
        }
        if (headerList.contains("WORKHOURS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Work_hours"));
            headerCounter++;
        }
        if (headerList.contains("TIMEOUT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("timeout"));
            headerCounter++;
        }
        if (headerList.contains("COMPANYNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Company_name"));
            headerCounter++;
        }
        if (headerList.contains("DESCRIPTION")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Description"));
            headerCounter++;
        }
        // Results always takes the column right after the last present key, so it is present even
        // when no known key is.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));


        // Data rows start at index 1 below the header. An empty list produces a sheet with only
        // the header row.
        for (i = 0; i < departmentEntityList.size(); i++) {
            row = sheet.createRow(i + 1);
            // Null values still create an empty cell, so later cells keep their column.
            if (headerList.contains("DEPARTMENTNAME")) {
                if (departmentEntityList.get(i).getDepartmentName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getDepartmentName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("DEPARTMENTCODE")) {
                if (departmentEntityList.get(i).getDepartmentCode() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getDepartmentCode());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // Work days are written as stored. The JSON listing converts them to readable text
            // instead.
            if (headerList.contains("WORKDAYS")) {
                if (departmentEntityList.get(i).getWorkDays() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getWorkDays());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // Start and end hours are joined as the first five characters of each. For example,
            // "08:30:00" and "17:45:00" give "08:30/17:45". Only the start hour is checked for
            // null.
            if (headerList.contains("WORKHOURS")) {
                if (departmentEntityList.get(i).getStartWorkHour() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getStartWorkHour().substring(0,5)
                            + "/" + departmentEntityList.get(i).getEndWorkHour().substring(0,5));
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("TIMEOUT")) {
                if (departmentEntityList.get(i).getTimeOut() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getTimeOut());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("COMPANYNAME")) {
                if (departmentEntityList.get(i).getCompanyName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getCompanyName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("DESCRIPTION")) {
                if (departmentEntityList.get(i).getDescription() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(departmentEntityList.get(i).getDescription());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            // The result cell follows the last data cell, matching the Results header column.
            cell = row.createCell(countj);
            try {
                cell.setCellValue(bundle.getString("department_import_fail_" +
                        departmentEntityList.get(i).getResult().replaceAll("\\p{Punct}", "")
                                .replaceAll("\\s+", "_")));
            } catch (MissingResourceException e) {
                cell.setCellValue("department_import_fail_" +
                        departmentEntityList.get(i).getResult().replaceAll("\\p{Punct}", "")
                                .replaceAll("\\s+", "_"));
            }
            // countj goes back to 0 so the next row starts at column 0 again.
            countj = 0;
        }
        // The entity carries the workbook plus the last sheet, row and cell touched.
        // importExportService only writes out the workbook.
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 2 workbook in the same shape as the department one. It uses SiteEntity rows,
     * adds an extension range column, and words one result differently.
     */
    private ImportExportEntity createSiteBook(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<SiteEntity> siteEntityList;
        if (StringUtils.isEmpty(onlyErrors))
            siteEntityList = importSiteRepository.getListByImportId(importId);
        else
            siteEntityList = importSiteRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;


        // Site columns appear in this fixed order: name, code, country, area, PBX, extension
        // range, unified users, phone numbers, work days, work hours, timeout and description.
        if (headerList.contains("SITENAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Site_name"));
            headerCounter++;
        }
        if (headerList.contains("SITECODE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Site_code"));
            headerCounter++;
        }
        if (headerList.contains("COUNTRYCODE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Country_code"));
            headerCounter++;
        }
        if (headerList.contains("AREACODE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Area_code"));
            headerCounter++;
        }
        if (headerList.contains("PBXINUSE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Pbx_in_use"));
            headerCounter++;
        }

        if (headerList.contains("EXTENSIONRANGE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Extansion_Range"));
            headerCounter++;
        }

        if (headerList.contains("UNIFIEDUNDEFINEDUSERS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Unified_undefined_users"));
            headerCounter++;
        }
        if (headerList.contains("PHONENUMBERS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Phone_numbers"));
            headerCounter++;
        }
        if (headerList.contains("WORKDAYS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Workdays"));
            headerCounter++;
        }
        if (headerList.contains("WORKHOURS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Work_hours"));
            headerCounter++;
        }
        if (headerList.contains("TIMEOUT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("timeout"));
            headerCounter++;
        }
        if (headerList.contains("DESCRIPTION")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Description"));
            headerCounter++;
        }
        // The Results label ends the header row in the column after the last present site key.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // One sheet row per site, starting under the header.
        for (i = 0; i < siteEntityList.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("SITENAME")) {
                if (siteEntityList.get(i).getSiteName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getSiteName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("SITECODE")) {
                if (siteEntityList.get(i).getSiteCode() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getSiteCode());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("COUNTRYCODE")) {
                if (siteEntityList.get(i).getSiteCountryCode() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getSiteCountryCode());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("AREACODE")) {
                if (siteEntityList.get(i).getSiteAreaCode() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getSiteAreaCode());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("PBXINUSE")) {
                // The PBXINUSE column is filled from getPbxName.
                if (siteEntityList.get(i).getPbxName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getPbxName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            // The range is written as start, hyphen, end. For example, 100 and 199 give "100-199".
            // Only the start is checked for null.
            if (headerList.contains("EXTENSIONRANGE")) {
                if (siteEntityList.get(i).getExtStart() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getExtStart() + "-"
                            + siteEntityList.get(i).getExtEnd());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("UNIFIEDUNDEFINEDUSERS")) {
                if (siteEntityList.get(i).getUnifiedUnDefinedUserString() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getUnifiedUnDefinedUserString());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("PHONENUMBERS")) {
                if (siteEntityList.get(i).getTelNumbersString() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getTelNumbersString());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("WORKDAYS")) {
                if (siteEntityList.get(i).getWorkDays() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getWorkDays());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            // Like departments, hours are cut to five characters and joined with a slash, and only
            // the start hour is checked for null.
            if (headerList.contains("WORKHOURS")) {
                if (siteEntityList.get(i).getStartWorkHour() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getStartWorkHour().substring(0,5)
                            + "/" + siteEntityList.get(i).getEndWorkHour().substring(0,5));
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("TIMEOUT")) {
                if (siteEntityList.get(i).getTimeout() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getTimeout());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("DESCRIPTION")) {
                if (siteEntityList.get(i).getDescription() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(siteEntityList.get(i).getDescription());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            // The result text is chosen here. For most results, the site prefix plus the
            // normalized result text is looked up in the bundle.
            cell = row.createCell(countj);
            try {
                String bundleKey = "site_import_fail_" + siteEntityList.get(i).getResult().replaceAll("\\p{Punct}", "")
                        .replaceAll("\\s+", "_");
                // When the result is a redundant site in the file and the import included phone
                // numbers, a dedicated bundle entry is used instead of the normal one.
                // equalsIgnoreCase lets the normalized result text match whatever its case.
                if (bundleKey.equalsIgnoreCase("site_import_fail_redundant_site_in_the_file") &&
                        headerList.contains("PHONENUMBERS"))
                    cell.setCellValue(bundle.getString("site_import_fail_with_tel_numbers_redundant_site_in_the_file"));
                else
                    cell.setCellValue(bundle.getString(bundleKey));
            } catch (MissingResourceException e) {
                cell.setCellValue("site_import_fail_" + siteEntityList.get(i).getResult().replaceAll("\\p{Punct}", "")
                        .replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 1 workbook. Personnel columns are laid out from headerList in a fixed order,
     * one row per person, with a Results column last.
     */
    private ImportExportEntity createPersonnelBook(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<TemporaryPersonnelEntity> personnelEntityList;
        if (StringUtils.isEmpty(onlyErrors))
            personnelEntityList = importPersonnelRepository.getListByImportId(importId);
        else
            personnelEntityList = importPersonnelRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        // Keys map to labels and getters by column meaning. MANAGER reads getBossName,
        // BUSINESSMOBILE reads the office phone, PRIVATEMOBILE reads the mobile phone, HOMENUMBER
        // reads the home phone, and DIRECTNUMBER and OTHERNUMBER read the direct and other phones.
        if (headerList.contains("FIRSTNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_first_name"));
            headerCounter++;
        }
        if (headerList.contains("EMPLOYEERECORDNUMBER")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_employee_record_number"));
            headerCounter++;
        }
        if (headerList.contains("TITLE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_title"));
            headerCounter++;
        }
        if (headerList.contains("SITENAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Site_name"));
            headerCounter++;
        }

        if (headerList.contains("DEPARTMENTNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_department_name"));
            headerCounter++;
        }

        if (headerList.contains("COMPANYNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Company_name"));
            headerCounter++;
        }
        if (headerList.contains("MANAGER")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Manager"));
            headerCounter++;
        }
        if (headerList.contains("USERNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Username"));
            headerCounter++;
        }

        if (headerList.contains("LOCALE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_locale"));
            headerCounter++;
        }
        if (headerList.contains("PROFILENAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_profile_name"));
            headerCounter++;
        }
        if (headerList.contains("USERTYPE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("User_type"));
            headerCounter++;
        }
        if (headerList.contains("EMAIL")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_email"));
            headerCounter++;
        }

        if (headerList.contains("EXTENSIONS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_extensions_names"));
            headerCounter++;
        }
        if (headerList.contains("BUSINESSMOBILE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_office_phone"));
            headerCounter++;
        }
        if (headerList.contains("PRIVATEMOBILE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_mobile_phone"));
            headerCounter++;
        }
        if (headerList.contains("HOMENUMBER")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_home_phone"));
            headerCounter++;
        }
        if (headerList.contains("DIRECTNUMBER")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_direct_phone"));
            headerCounter++;
        }
        if (headerList.contains("OTHERNUMBER")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_other_phone"));
            headerCounter++;
        }
        if (headerList.contains("USERTYPE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_user_type"));
            headerCounter++;
        }
        if (headerList.contains("HUNTGROUP")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("import_header_hunt_group"));
            headerCounter++;
        }
        if (headerList.contains("UPDATEDATE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Update_date"));
            headerCounter++;
        }
        if (headerList.contains("NOTES")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("notes"));
            headerCounter++;
        }
        // Results comes after the last present personnel column.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // One sheet row per person, starting under the header row.
        for (i = 0; i < personnelEntityList.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("FIRSTNAME")) {
                if (personnelEntityList.get(i).getFirstName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getFirstName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("EMPLOYEERECORDNUMBER")) {
                if (personnelEntityList.get(i).getEmployeeRecordNumber() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getEmployeeRecordNumber());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("TITLE")) {
                if (personnelEntityList.get(i).getTitle() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getTitle());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("SITENAME")) {
                if (personnelEntityList.get(i).getSiteName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getSiteName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("DEPARTMENTNAME")) {
                if (personnelEntityList.get(i).getDepartmentName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getDepartmentName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("COMPANYNAME")) {
                if (personnelEntityList.get(i).getCompanyName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getCompanyName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("MANAGER")) {
                // The manager column comes from getBossName.
                if (personnelEntityList.get(i).getBossName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getBossName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("USERNAME")) {
                if (personnelEntityList.get(i).getUserName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getUserName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("LOCALE")) {
                if (personnelEntityList.get(i).getLocale() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getLocale());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("PROFILENAME")) {
                if (personnelEntityList.get(i).getProfileName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getProfileName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("USERTYPE")) {
                if (personnelEntityList.get(i).getUserTypeAsString() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getUserTypeAsString());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("EMAIL")) {
                if (personnelEntityList.get(i).getEmail() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getEmail());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("EXTENSIONS")) {
                if (personnelEntityList.get(i).getExtensionNames() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getExtensionNames());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("BUSINESSMOBILE")) {
                if (personnelEntityList.get(i).getOfficePhone() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getOfficePhone());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("PRIVATEMOBILE")) {
                if (personnelEntityList.get(i).getMobilePhone() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getMobilePhone());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("HOMENUMBER")) {
                if (personnelEntityList.get(i).getHomePhone() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getHomePhone());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("DIRECTNUMBER")) {
                if (personnelEntityList.get(i).getDirectPhone() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getDirectPhone());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("OTHERNUMBER")) {
                if (personnelEntityList.get(i).getOtherPhone() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getOtherPhone());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("USERTYPE")) {
                if (personnelEntityList.get(i).getUserTypeAsString() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getUserTypeAsString());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("HUNTGROUP")) {
                if (personnelEntityList.get(i).getHuntGroupAsString() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getHuntGroupAsString());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // The update date is written as the string the entity returns.
            if (headerList.contains("UPDATEDATE")) {
                if (personnelEntityList.get(i).getUpdateDateAsString() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getUpdateDateAsString());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("NOTES")) {
                if (personnelEntityList.get(i).getNotes() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(personnelEntityList.get(i).getNotes());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            // The result cell holds the localized failure text, the raw key when no translation
            // exists, or an empty string.
            cell = row.createCell(countj);
            try {
                String resultString = "";
                // A blank result leaves the cell empty instead of looking up a key. Rows that
                // imported without a failure therefore show nothing here.
                if (!StringUtils.isBlank(personnelEntityList.get(i).getResult()))
                    resultString = bundle.getString("personnel_import_fail_" +
                            personnelEntityList.get(i).getResult().replaceAll("\\p{Punct}", "")
                                    .replaceAll("\\s+", "_"));

                cell.setCellValue(resultString);
            } catch (MissingResourceException e) {
                cell.setCellValue("personnel_import_fail_" +
                        personnelEntityList.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 4 workbook with name, company, label, phone number and phone book columns,
     * one row per entry. The results cell is built from getMessage instead of getResult and can
     * carry an extra warning.
     */
    private ImportExportEntity createPhoneBook(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<TemporaryPhoneBookEntity> phoneBookEntityList;
        if (StringUtils.isEmpty(onlyErrors))
            phoneBookEntityList = importPhonebookRepository.getListByImportId(importId);
        else
            phoneBookEntityList = importPhonebookRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        // Phone book columns follow this fixed order, each only when its key appears in
        // headerList.
        if (headerList.contains("NAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Name"));
            headerCounter++;
        }
        if (headerList.contains("COMPANY")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("company"));
            headerCounter++;
        }
        if (headerList.contains("LABEL")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Label"));
            headerCounter++;
        }
        if (headerList.contains("PHONENUMBER")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Phone_number"));
            headerCounter++;
        }

        if (headerList.contains("PHONEBOOK")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Phonebook"));
            headerCounter++;
        }
        // Results comes after the last present phone book column.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        for (i = 0; i < phoneBookEntityList.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("NAME")) {
                if (phoneBookEntityList.get(i).getName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(phoneBookEntityList.get(i).getName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("COMPANY")) {
                if (phoneBookEntityList.get(i).getCompany() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(phoneBookEntityList.get(i).getCompany());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("LABEL")) {
                if (phoneBookEntityList.get(i).getLabel() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(phoneBookEntityList.get(i).getLabel());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("PHONENUMBER")) {
                if (phoneBookEntityList.get(i).getTelNumber() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(phoneBookEntityList.get(i).getTelNumber());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("PHONEBOOK")) {
                if (phoneBookEntityList.get(i).getPhoneBook() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(phoneBookEntityList.get(i).getPhoneBook());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }


            // The result key here is built from getMessage. The JSON listing for type 4 uses
            // getResult.
            cell = row.createCell(countj);
            try {
                cell.setCellValue(bundle.getString("phonebook_import_fail_" +
                        phoneBookEntityList.get(i).getMessage().replaceAll("\\p{Punct}", "")
                                .replaceAll("\\s+", "_")));
                // A warning status of 1 appends a comma and the New_company_will_be_added text to
                // the result. For example, "<result text>" becomes "<result text>, <warning
                // text>". A null status adds nothing.
                if (!Objects.isNull(phoneBookEntityList.get(i).getWarningStatus()) &&
                        phoneBookEntityList.get(i).getWarningStatus() == 1)
                    cell.setCellValue(cell.getStringCellValue()
                            + ", " + bundle.getString("New_company_will_be_added"));
            } catch (MissingResourceException e) {
                // The fallback writes the raw key and still appends the same warning when the
                // status is 1.
                cell.setCellValue("phonebook_import_fail_" +
                        phoneBookEntityList.get(i).getMessage().replaceAll("\\p{Punct}", "")
                                .replaceAll("\\s+", "_"));
                if (!Objects.isNull(phoneBookEntityList.get(i).getWarningStatus()) &&
                        phoneBookEntityList.get(i).getWarningStatus() == 1)
                    cell.setCellValue(cell.getStringCellValue()
                            + ", " + bundle.getString("New_company_will_be_added"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Lists the column keys a file can be mapped to for each type. columnCheck returns them as
     * db_column, and the workbook builders test headerList against the same keys.
     */
    @Override
    public JSONArray getDBColumnNames(final Integer type) {
        JSONArray dbArray = new JSONArray();
        // Any type outside 1 to 9 falls through every case and returns an empty array.
        switch (type) {
            // The 21 personnel keys, in the order that getDbBundledArrays labels them.
            case 1:
                dbArray.put("COMPANYNAME");
                dbArray.put("FIRSTNAME");
                dbArray.put("EMPLOYEERECORDNUMBER");
                dbArray.put("TITLE");
                dbArray.put("SITENAME");
                dbArray.put("DEPARTMENTNAME");
                dbArray.put("MANAGER");
                dbArray.put("USERNAME");
                dbArray.put("LOCALE");
                dbArray.put("PROFILENAME");
                dbArray.put("EMAIL");
                dbArray.put("EXTENSIONS");
                dbArray.put("BUSINESSMOBILE");
                dbArray.put("PRIVATEMOBILE");
                dbArray.put("HOMENUMBER");
                dbArray.put("DIRECTNUMBER");
                dbArray.put("OTHERNUMBER");
                dbArray.put("HUNTGROUP");
                dbArray.put("USERTYPE");
                dbArray.put("UPDATEDATE");
                dbArray.put("NOTES");
                break;
            // The 12 site keys. WORKHOURS comes before WORKDAYS here and in the label list.
            case 2:
                dbArray.put("SITENAME");
                dbArray.put("SITECODE");
                dbArray.put("DESCRIPTION");
                dbArray.put("COUNTRYCODE");
                dbArray.put("AREACODE");
                dbArray.put("PBXINUSE");
                dbArray.put("EXTENSIONRANGE");
                dbArray.put("UNIFIEDUNDEFINEDUSERS");
                dbArray.put("PHONENUMBERS");
                dbArray.put("WORKHOURS");
                dbArray.put("WORKDAYS");
                dbArray.put("TIMEOUT");
                break;
            // The 7 department keys, in label order.
            case 3:
                dbArray.put("COMPANYNAME");
                dbArray.put("DEPARTMENTNAME");
                dbArray.put("DESCRIPTION");
                dbArray.put("DEPARTMENTCODE");
                dbArray.put("WORKDAYS");
                dbArray.put("WORKHOURS");
                dbArray.put("TIMEOUT");
                break;
            // The 5 phone book keys.
            case 4:
                dbArray.put("NAME");
                dbArray.put("COMPANY");
                dbArray.put("LABEL");
                dbArray.put("PHONENUMBER");
                dbArray.put("PHONEBOOK");
                break;
            // The 8 bill report keys for type 5.
            case 5:
                dbArray.put("COMPANYNAME");
                dbArray.put("GSMNO");
                dbArray.put("LINETYPE");
                dbArray.put("BILLDATE");
                dbArray.put("LEVEL1");
                dbArray.put("LEVEL3");
                dbArray.put("AMOUNT");
                dbArray.put("VAT");
                break;
            // The 5 usage keys for type 6. This is the only place type 6 is named. Elsewhere it
            // falls into default branches.
            case 6:
                dbArray.put("COMPANYNAME");
                dbArray.put("GSMNO");
                dbArray.put("BILLDATE");
                dbArray.put("USAGETYPE");
                dbArray.put("USAGEAMOUNT");
                break;
            // The 7 package usage keys for type 7.
            case 7:
                dbArray.put("COMPANYNAME");
                dbArray.put("GSMNO");
                dbArray.put("DATE");
                dbArray.put("PACKAGENAME");
                dbArray.put("USEDAMOUNT");
                dbArray.put("LEFTAMOUNT");
                dbArray.put("LEFTPERCENT");
                break;
            // The 9 keys for type 8. They use BILLINGPERIOD and TYPE rather than BILLDATE and
            // LINETYPE.
            case 8:
                dbArray.put("COMPANYNAME");
                dbArray.put("GSMNO");
                dbArray.put("BILLINGPERIOD");
                dbArray.put("TYPE");
                dbArray.put("BILLITEM1");
                dbArray.put("BILLITEM2");
                dbArray.put("AMOUNT");
                dbArray.put("DISCOUNT");
                dbArray.put("VAT");
                break;
            // The 16 keys for type 9, with no company column.
            case 9:
                dbArray.put("GSMNO");
                dbArray.put("BILLINGPERIOD");
                dbArray.put("INTERNALVOICE");
                dbArray.put("INNETWORKVOICE");
                dbArray.put("CROSSNETWORKVOICE");
                dbArray.put("FIXEDVOICE");
                dbArray.put("ROAMINGOUTGOING");
                dbArray.put("ROAMINGINCOMING");
                dbArray.put("INTERNATIONALVOICE");
                dbArray.put("INNETWORKSMS");
                dbArray.put("CROSSNETWORKSMS");
                dbArray.put("FIXEDSMS");
                dbArray.put("ROAMINGSMS");
                dbArray.put("INTERNATIONALSMS");
                dbArray.put("DOMESTICINTERNET");
                dbArray.put("ROAMINGINTERNET");
                break;

        }
        return dbArray;
    }

    /**
     * Fills three caller-owned arrays for one type. dbBundleArray gets labels in the same index
     * order as getDBColumnNames(type), and the two require arrays get the keys that must be mapped
     * to insert or to update. Labels come from the user's locale, and a missing key throws
     * MissingResourceException.
     */
    @Override
    public void getDbBundledArrays(final JSONArray dbBundleArray,
                                   final JSONArray requireArrayForInserting,
                                   final JSONArray requireArrayForUpdating,
                                   final Integer type) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));
        switch (type) {
            // Each of the 21 labels sits at the index of its personnel key. A " (*)" suffix marks
            // full name, site and department, the same three keys the insert list requires.
            // Updating instead needs name, username and employee record number.
            case 1:
                dbBundleArray.put(bundle.getString("Company_name"));
                dbBundleArray.put(bundle.getString("Full_Name").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Employee_Record_Number"));
                dbBundleArray.put(bundle.getString("Title"));
                dbBundleArray.put(bundle.getString("Site").concat(" (*)"));
                dbBundleArray.put(bundle.getString("department").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Manager"));
                dbBundleArray.put(bundle.getString("Username"));
                dbBundleArray.put(bundle.getString("import_header_locale"));
                dbBundleArray.put(bundle.getString("Auth_profile"));
                dbBundleArray.put(bundle.getString("Email"));
                dbBundleArray.put(bundle.getString("Extension"));
                dbBundleArray.put(bundle.getString("Business_mobile"));
                dbBundleArray.put(bundle.getString("Private_mobile"));
                dbBundleArray.put(bundle.getString("Home_telephone"));
                dbBundleArray.put(bundle.getString("Direct_telephone"));
                dbBundleArray.put(bundle.getString("Other_telephone"));
                dbBundleArray.put(bundle.getString("Hunt_group"));
                dbBundleArray.put(bundle.getString("User_type"));
                dbBundleArray.put(bundle.getString("Update_date"));
                dbBundleArray.put(bundle.getString("notes"));
                requireArrayForInserting.put("FIRSTNAME");
                requireArrayForInserting.put("SITENAME");
                requireArrayForInserting.put("DEPARTMENTNAME");
                requireArrayForUpdating.put("FIRSTNAME");
                requireArrayForUpdating.put("USERNAME");
                requireArrayForUpdating.put("EMPLOYEERECORDNUMBER");
                break;
            // Site labels follow the 12 site keys. The four marked with " (*)" match the four keys
            // required for insert, and updating needs site name and code.
            case 2:
                dbBundleArray.put(bundle.getString("Site_name").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Site_code"));
                dbBundleArray.put(bundle.getString("Description"));
                dbBundleArray.put(bundle.getString("Country_code").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Area_code").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Pbx_in_use").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Extansion_Range"));
                dbBundleArray.put(bundle.getString("Unified_undefined_users"));
                dbBundleArray.put(bundle.getString("Phone_numbers"));
                dbBundleArray.put(bundle.getString("Work_hours"));
                dbBundleArray.put(bundle.getString("Workdays"));
                dbBundleArray.put(bundle.getString("Timeout"));
                requireArrayForInserting.put("SITENAME");
                requireArrayForInserting.put("COUNTRYCODE");
                requireArrayForInserting.put("AREACODE");
                requireArrayForInserting.put("PBXINUSE");
                requireArrayForUpdating.put("SITENAME");
                requireArrayForUpdating.put("SITECODE");
                break;
            // Department labels come from department-specific bundle keys. Insert needs only the
            // name, and update needs both name and code.
            case 3:
                dbBundleArray.put(bundle.getString("Company_name"));
                dbBundleArray.put(bundle.getString("import_department_column_department_name"));
                dbBundleArray.put(bundle.getString("import_department_column_description"));
                dbBundleArray.put(bundle.getString("import_department_column_department_code"));
                dbBundleArray.put(bundle.getString("import_department_column_workdays"));
                dbBundleArray.put(bundle.getString("import_department_column_workhours"));
                dbBundleArray.put(bundle.getString("import_department_column_timeout"));
                requireArrayForInserting.put("DEPARTMENTNAME");
                requireArrayForUpdating.put("DEPARTMENTNAME");
                requireArrayForUpdating.put("DEPARTMENTCODE");
                break;
            // Name, company and phone number labels are marked with " (*)". Both the insert and
            // update lists contain only PHONENUMBER.
            case 4:
                dbBundleArray.put(bundle.getString("Name").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Company").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Label"));
                dbBundleArray.put(bundle.getString("Phone_number").concat(" (*)"));
                dbBundleArray.put(bundle.getString("Phonebook"));
                requireArrayForInserting.put("PHONENUMBER");
                requireArrayForUpdating.put("PHONENUMBER");
                break;
            // Type 5 marks no labels. Seven of its eight keys are required for insert, all but
            // VAT, and nothing is required for update.
            case 5:
                dbBundleArray.put(bundle.getString("Company_name"));
                dbBundleArray.put(bundle.getString("Gsm_No"));
                dbBundleArray.put(bundle.getString("Line_Type"));
                dbBundleArray.put(bundle.getString("Bill_Date"));
                dbBundleArray.put(bundle.getString("Level_1"));
                dbBundleArray.put(bundle.getString("Level_3"));
                dbBundleArray.put(bundle.getString("Amount"));
                dbBundleArray.put(bundle.getString("VAT"));
                requireArrayForInserting.put("COMPANYNAME");
                requireArrayForInserting.put("GSMNO");
                requireArrayForInserting.put("LINETYPE");
                requireArrayForInserting.put("BILLDATE");
                requireArrayForInserting.put("LEVEL1");
                requireArrayForInserting.put("LEVEL3");
                requireArrayForInserting.put("AMOUNT");
                break;
            // Type 6 requires all five of its keys for insert and none for update.
            case 6:
                dbBundleArray.put(bundle.getString("Company_name"));
                dbBundleArray.put(bundle.getString("Gsm_No"));
                dbBundleArray.put(bundle.getString("Bill_Date"));
                dbBundleArray.put(bundle.getString("Usage_Type"));
                dbBundleArray.put(bundle.getString("Usage_Amount"));
                requireArrayForInserting.put("COMPANYNAME");
                requireArrayForInserting.put("GSMNO");
                requireArrayForInserting.put("BILLDATE");
                requireArrayForInserting.put("USAGETYPE");
                requireArrayForInserting.put("USAGEAMOUNT");
                break;
            // Type 7 requires the number, package name, left amount and left percent for insert.
            // Company, date and used amount are optional.
            case 7:
                dbBundleArray.put(bundle.getString("Company_name"));
                dbBundleArray.put(bundle.getString("Gsm_No"));
                dbBundleArray.put(bundle.getString("Date"));
                dbBundleArray.put(bundle.getString("Package_name"));
                dbBundleArray.put(bundle.getString("Used_amount"));
                dbBundleArray.put(bundle.getString("Left_amount"));
                dbBundleArray.put(bundle.getString("Left_ratio"));
                requireArrayForInserting.put("GSMNO");
                requireArrayForInserting.put("PACKAGENAME");
                requireArrayForInserting.put("LEFTAMOUNT");
                requireArrayForInserting.put("LEFTPERCENT");
                break;
            // Type 8 requires all nine keys for insert.
            case 8:
                dbBundleArray.put(bundle.getString("Company_name"));
                dbBundleArray.put(bundle.getString("Gsm_No"));
                dbBundleArray.put(bundle.getString("Bill_period"));
                dbBundleArray.put(bundle.getString("Type"));
                dbBundleArray.put(bundle.getString("Bill_item_1"));
                dbBundleArray.put(bundle.getString("Bill_item_2"));
                dbBundleArray.put(bundle.getString("Amount"));
                dbBundleArray.put(bundle.getString("Discount"));
                dbBundleArray.put(bundle.getString("VAT"));
                requireArrayForInserting.put("COMPANYNAME");
                requireArrayForInserting.put("GSMNO");
                requireArrayForInserting.put("BILLINGPERIOD");
                requireArrayForInserting.put("TYPE");
                requireArrayForInserting.put("BILLITEM1");
                requireArrayForInserting.put("BILLITEM2");
                requireArrayForInserting.put("AMOUNT");
                requireArrayForInserting.put("DISCOUNT");
                requireArrayForInserting.put("VAT");
                break;
            // Type 9 requires only the number and billing period for insert. Its fourteen usage
            // columns are optional.
            case 9:
                dbBundleArray.put(bundle.getString("Gsm_No"));
                dbBundleArray.put(bundle.getString("Bill_period"));
                dbBundleArray.put(bundle.getString("bill_detail_company_header_inter_company"));
                dbBundleArray.put(bundle.getString("bill_in_network_voice"));
                dbBundleArray.put(bundle.getString("bill_cross_network_voice"));
                dbBundleArray.put(bundle.getString("bill_landline_voice"));
                dbBundleArray.put(bundle.getString("bill_roaming_outgoing_voice"));
                dbBundleArray.put(bundle.getString("bill_roaming_incoming_voice"));
                dbBundleArray.put(bundle.getString("bill_international_voice"));
                dbBundleArray.put(bundle.getString("bill_in_network_sms"));
                dbBundleArray.put(bundle.getString("bill_cross_network_sms"));
                dbBundleArray.put(bundle.getString("bill_landline_sms"));
                dbBundleArray.put(bundle.getString("bill_roaming_sms"));
                dbBundleArray.put(bundle.getString("bill_international_sms"));
                dbBundleArray.put(bundle.getString("bill_domestic_internet"));
                dbBundleArray.put(bundle.getString("bill_roaming_internet"));
                requireArrayForInserting.put("GSMNO");
                requireArrayForInserting.put("BILLINGPERIOD");
                break;
        }
    }

    /**
     * Builds the usage report workbook used for type 6 and any unmatched code. It has company,
     * number, usage type, bill date and amount columns, taken from headerList in that fixed order.
     */
    private ImportExportEntity createUsageReport(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<TemporaryControlUsageReportEntity> usageReportEntities;
        // As with the other builders, any non-empty onlyErrors narrows the export to failed rows,
        // with no cap.
        if (StringUtils.isEmpty(onlyErrors))
            usageReportEntities = importUsageReportRepository.getListByImportId(importId);
        else
            usageReportEntities = importUsageReportRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        if (headerList.contains("COMPANYNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("company"));
            headerCounter++;
        }
        if (headerList.contains("GSMNO")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Gsm_No"));
            headerCounter++;
        }
        if (headerList.contains("USAGETYPE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Line_Type"));
            headerCounter++;
        }
        if (headerList.contains("BILLDATE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Site_name"));
            headerCounter++;
        }

        if (headerList.contains("USAGEAMOUNT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Amount"));
            headerCounter++;
        }

        // Results comes after the last present usage column.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // One row per usage record, starting under the header row.
        for (i = 0; i < usageReportEntities.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("COMPANYNAME")) {
                if (usageReportEntities.get(i).getCompanyName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getCompanyName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("GSMNO")) {
                if (usageReportEntities.get(i).getGsmNo() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getGsmNo());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("USAGETYPE")) {
                if (usageReportEntities.get(i).getUsageType() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getUsageType());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("BILLDATE")) {
                if (usageReportEntities.get(i).getBillDate() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getBillDate());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("USAGEAMOUNT")) {
                if (usageReportEntities.get(i).getUsageAmount() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getUsageAmount());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // A blank result leaves an empty cell. Otherwise the bill_report_import_fail_ key is
            // looked up, and its raw text is the fallback.
            cell = row.createCell(countj);
            try {
                String resultString = "";
                if (!StringUtils.isBlank(usageReportEntities.get(i).getResult()))
                    resultString = bundle.getString("bill_report_import_fail_" +
                            usageReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                cell.setCellValue(resultString);
            } catch (MissingResourceException e) {
                cell.setCellValue("bill_report_import_fail_" +
                        usageReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 9 workbook. It has the number and billing period followed by up to fourteen
     * usage columns, each present only when its key is in headerList.
     */
    private ImportExportEntity createVodafoneUsageReport(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<TemporaryControlVodafoneUsageReportEntity> usageReportEntities;
        if (StringUtils.isEmpty(onlyErrors))
            usageReportEntities = importVodafoneUsageReportRepository.getListByImportId(importId);
        else
            usageReportEntities = importVodafoneUsageReportRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        // The keys are checked in the same order as getDBColumnNames lists them for type 9.
        if (headerList.contains("GSMNO")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Gsm_No"));
            headerCounter++;
        }
        if (headerList.contains("BILLINGPERIOD")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Site_name"));
            headerCounter++;
        }
        if (headerList.contains("INTERNALVOICE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_detail_company_header_inter_company"));
            headerCounter++;
        }
        if (headerList.contains("INNETWORKVOICE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_in_network_voice"));
            headerCounter++;
        }
        if (headerList.contains("CROSSNETWORKVOICE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_cross_network_voice"));
            headerCounter++;
        }
        if (headerList.contains("FIXEDVOICE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_landline_voice"));
            headerCounter++;
        }
        if (headerList.contains("ROAMINGOUTGOING")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_roaming_outgoing_voice"));
            headerCounter++;
        }
        if (headerList.contains("ROAMINGINCOMING")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_roaming_incoming_voice"));
            headerCounter++;
        }
        if (headerList.contains("INTERNATIONALVOICE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_international_voice"));
            headerCounter++;
        }
        if (headerList.contains("INNETWORKSMS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_in_network_sms"));
            headerCounter++;
        }
        if (headerList.contains("CROSSNETWORKSMS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_cross_network_sms"));
            headerCounter++;
        }
        if (headerList.contains("FIXEDSMS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_landline_sms"));
            headerCounter++;
        }
        if (headerList.contains("ROAMINGSMS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_roaming_sms"));
            headerCounter++;
        }
        if (headerList.contains("INTERNATIONALSMS")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_international_sms"));
            headerCounter++;
        }
        if (headerList.contains("DOMESTICINTERNET")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_domestic_internet"));
            headerCounter++;
        }
        if (headerList.contains("ROAMINGINTERNET")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("bill_roaming_internet"));
            headerCounter++;
        }

        // Results comes after the last present type 9 column.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // The data loop checks keys in the same order as the header blocks, so each value lands
        // under its label.
        for (i = 0; i < usageReportEntities.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("GSMNO")) {
                if (usageReportEntities.get(i).getGsmNo() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getGsmNo());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("BILLINGPERIOD")) {
                // The BILLINGPERIOD column is filled from getBillDate.
                if (usageReportEntities.get(i).getBillDate() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getBillDate());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("INTERNALVOICE")) {
                if (usageReportEntities.get(i).getInternalVoice() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getInternalVoice());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("INNETWORKVOICE")) {
                if (usageReportEntities.get(i).getInNetworkVoice() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getInNetworkVoice());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("CROSSNETWORKVOICE")) {
                if (usageReportEntities.get(i).getCrossNetworkVoice() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getCrossNetworkVoice());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("FIXEDVOICE")) {
                if (usageReportEntities.get(i).getFixedVoice() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getFixedVoice());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("ROAMINGOUTGOING")) {
                if (usageReportEntities.get(i).getRoamingOutgoing() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getRoamingOutgoing());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("ROAMINGINCOMING")) {
                if (usageReportEntities.get(i).getRoamingIncoming() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getRoamingIncoming());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("INTERNATIONALVOICE")) {
                if (usageReportEntities.get(i).getInternationalVoice() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getInternationalVoice());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("INNETWORKSMS")) {
                if (usageReportEntities.get(i).getInNetworkSms() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getInNetworkSms());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("CROSSNETWORKSMS")) {
                if (usageReportEntities.get(i).getCrossNetworkSms() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getCrossNetworkSms());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("FIXEDSMS")) {
                if (usageReportEntities.get(i).getFixedSms() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getFixedSms());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("ROAMINGSMS")) {
                if (usageReportEntities.get(i).getRoamingSms() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getRoamingSms());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("INTERNATIONALSMS")) {
                if (usageReportEntities.get(i).getInternationalSms() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getInternationalSms());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("DOMESTICINTERNET")) {
                if (usageReportEntities.get(i).getDomesticInternet() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getDomesticInternet());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("ROAMINGINTERNET")) {
                if (usageReportEntities.get(i).getRoamingInternet() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(usageReportEntities.get(i).getRoamingInternet());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // The result is empty for a blank result, and the bill report key or its raw text
            // otherwise.
            cell = row.createCell(countj);
            try {
                String resultString = "";
                if (!StringUtils.isBlank(usageReportEntities.get(i).getResult()))
                    resultString = bundle.getString("bill_report_import_fail_" +
                            usageReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                cell.setCellValue(resultString);
            } catch (MissingResourceException e) {
                cell.setCellValue("bill_report_import_fail_" +
                        usageReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 5 workbook with company, number, line type, bill date, two level columns,
     * amount and VAT, each added only when its key appears in headerList.
     */
    private ImportExportEntity createBillReport(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();

        List<TemporaryControlBillReportEntity> billReportEntities;
        if (StringUtils.isEmpty(onlyErrors))
            billReportEntities = importBillReportRepository.getListByImportId(importId);
        else
            billReportEntities = importBillReportRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        // Header blocks follow the type 5 key order from getDBColumnNames.
        if (headerList.contains("COMPANYNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("company"));
            headerCounter++;
        }
        if (headerList.contains("GSMNO")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Gsm_No"));
            headerCounter++;
        }
        if (headerList.contains("LINETYPE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Line_Type"));
            headerCounter++;
        }
        if (headerList.contains("BILLDATE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Bill_Date"));
            headerCounter++;
        }

        if (headerList.contains("LEVEL1")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Level_1"));
            headerCounter++;
        }
        if (headerList.contains("LEVEL3")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Level_3"));
            headerCounter++;
        }
        if (headerList.contains("AMOUNT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Amount"));
            headerCounter++;
        }

        if (headerList.contains("VAT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("VAT"));
            headerCounter++;
        }

        // Results comes after the last present bill column.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // One sheet row per bill record, starting at row 1.
        for (i = 0; i < billReportEntities.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("COMPANYNAME")) {
                if (billReportEntities.get(i).getCompanyName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getCompanyName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("GSMNO")) {
                if (billReportEntities.get(i).getGsmNo() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getGsmNo());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("LINETYPE")) {
                if (billReportEntities.get(i).getLineType() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getLineType());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("BILLDATE")) {
                if (billReportEntities.get(i).getBillDate() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getBillDate());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("LEVEL1")) {
                if (billReportEntities.get(i).getLevel1() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getLevel1());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("LEVEL3")) {
                if (billReportEntities.get(i).getLevel3() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getLevel3());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("AMOUNT")) {
                // The AMOUNT column is filled from getCost.
                if (billReportEntities.get(i).getCost() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getCost());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("VAT")) {
                if (billReportEntities.get(i).getVat() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getVat());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // The result cell follows the same blank-or-lookup rule as the other report builders.
            cell = row.createCell(countj);
            try {
                String resultString = "";
                if (!StringUtils.isBlank(billReportEntities.get(i).getResult()))
                    resultString = bundle.getString("bill_report_import_fail_" +
                            billReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                cell.setCellValue(resultString);
            } catch (MissingResourceException e) {
                cell.setCellValue("bill_report_import_fail_" +
                        billReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 8 workbook. The header order puts TYPE before BILLINGPERIOD, which differs
     * from the getDBColumnNames order, and the data loop uses the same order as the header.
     */
    private ImportExportEntity createVodafoneBillReport(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();

        List<TemporaryControlVodafoneBillReportEntity> billReportEntities;
        if (StringUtils.isEmpty(onlyErrors))
            billReportEntities = importVodafoneBillReportRepository.getListByImportId(importId);
        else
            billReportEntities = importVodafoneBillReportRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        if (headerList.contains("COMPANYNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("company"));
            headerCounter++;
        }

        if (headerList.contains("GSMNO")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Gsm_No"));
            headerCounter++;
        }

        if (headerList.contains("TYPE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Type"));
            headerCounter++;
        }

        // BILLINGPERIOD is labelled with Bill_Date and filled from getBillDate.
        if (headerList.contains("BILLINGPERIOD")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Bill_Date"));
            headerCounter++;
        }

        if (headerList.contains("BILLITEM1")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Bill_item_1"));
            headerCounter++;
        }

        if (headerList.contains("BILLITEM2")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Bill_item_2"));
            headerCounter++;
        }

        if (headerList.contains("AMOUNT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Amount"));
            headerCounter++;
        }

        if (headerList.contains("DISCOUNT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Discount"));
            headerCounter++;
        }

        if (headerList.contains("VAT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("VAT"));
            headerCounter++;
        }

        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // One sheet row per record, starting under the header row.
        for (i = 0; i < billReportEntities.size(); i++) {
            row = sheet.createRow(i + 1);

            if (headerList.contains("COMPANYNAME")) {
                // Objects.isNull is the same test as a direct null comparison, so empty values
                // still create a blank cell and the columns stay aligned.
                if (!Objects.isNull(billReportEntities.get(i).getCompanyName())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getCompanyName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("GSMNO")) {
                if (!Objects.isNull(billReportEntities.get(i).getGsmNo())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getGsmNo());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("TYPE")) {
                if (!Objects.isNull(billReportEntities.get(i).getType())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getType());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("BILLINGPERIOD")) {
                if (!Objects.isNull(billReportEntities.get(i).getBillDate())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getBillDate());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("BILLITEM1")) {
                if (!Objects.isNull(billReportEntities.get(i).getBillItem1())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getBillItem1());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("BILLITEM2")) {
                if (!Objects.isNull(billReportEntities.get(i).getBillItem2())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getBillItem2());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("AMOUNT")) {
                // The AMOUNT column is filled from getCost, as in the type 5 builder.
                if (!Objects.isNull(billReportEntities.get(i).getCost())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getCost());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("DISCOUNT")) {
                if (!Objects.isNull(billReportEntities.get(i).getDiscount())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getDiscount());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("VAT")) {
                if (!Objects.isNull(billReportEntities.get(i).getVat())) {
                    cell = row.createCell(countj);
                    cell.setCellValue(billReportEntities.get(i).getVat());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // The result cell follows the same blank-or-lookup rule as the other report builders.
            cell = row.createCell(countj);
            try {
                String resultString = "";
                if (!StringUtils.isBlank(billReportEntities.get(i).getResult()))
                    resultString = bundle.getString("bill_report_import_fail_" +
                            billReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                cell.setCellValue(resultString);
            } catch (MissingResourceException e) {
                cell.setCellValue("bill_report_import_fail_" +
                        billReportEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }

    /**
     * Builds the type 7 workbook with company, number, date, package name, used amount, left
     * amount and left ratio columns, each shown only when its key appears in headerList.
     */
    private ImportExportEntity createPackageUsage(List<String> headerList, ResourceBundle bundle, Integer importId, String onlyErrors) {
        ImportExportEntity entity = new ImportExportEntity();
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();

        List<TemporaryControlPackageUsageEntity> packageUsageEntities;
        if (StringUtils.isEmpty(onlyErrors))
            packageUsageEntities = importPackageUsageRepository.getListByImportId(importId);
        else
            packageUsageEntities = importPackageUsageRepository.getErroneousListByImportId(importId, null);

        Row row = sheet.createRow(0);

        int headerCounter = 0, countj = 0, i = 0;

        // Unlike the other report builders, the company column here uses the Company_name label.
        if (headerList.contains("COMPANYNAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Company_name"));
            headerCounter++;
        }
        if (headerList.contains("GSMNO")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Gsm_No"));
            headerCounter++;
        }

        if (headerList.contains("DATE")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Date"));
            headerCounter++;
        }

        if (headerList.contains("PACKAGENAME")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Package_name"));
            headerCounter++;
        }

        if (headerList.contains("USEDAMOUNT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Used_amount"));
            headerCounter++;
        }

        if (headerList.contains("LEFTAMOUNT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Left_amount"));
            headerCounter++;
        }

        if (headerList.contains("LEFTPERCENT")) {
            Cell cell = row.createCell(headerCounter);
            cell.setCellValue(bundle.getString("Left_ratio"));
            headerCounter++;
        }

        // Results comes after the last present package usage column.
        Cell cell = row.createCell(headerCounter);
        cell.setCellValue(bundle.getString("Results"));

        // One sheet row per package usage record, starting at row 1.
        for (i = 0; i < packageUsageEntities.size(); i++) {
            row = sheet.createRow(i + 1);
            if (headerList.contains("COMPANYNAME")) {
                if (packageUsageEntities.get(i).getCompanyName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getCompanyName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }
            if (headerList.contains("GSMNO")) {
                if (packageUsageEntities.get(i).getGsmNo() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getGsmNo());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("DATE")) {
                // The DATE column is filled from getActivationDate.
                if (packageUsageEntities.get(i).getActivationDate() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getActivationDate());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("PACKAGENAME")) {
                if (packageUsageEntities.get(i).getPackageName() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getPackageName());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("USEDAMOUNT")) {
                if (packageUsageEntities.get(i).getUsedAmount() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getUsedAmount());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("LEFTAMOUNT")) {
                if (packageUsageEntities.get(i).getRemainingAmount() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getRemainingAmount());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            if (headerList.contains("LEFTPERCENT")) {
                // LEFTPERCENT takes getRemainingPercent and LEFTAMOUNT takes getRemainingAmount,
                // matching the Left_ratio and Left_amount labels.
                if (packageUsageEntities.get(i).getRemainingPercent() != null) {
                    cell = row.createCell(countj);
                    cell.setCellValue(packageUsageEntities.get(i).getRemainingPercent());
                } else {
                    cell = row.createCell(countj);
                    cell.setCellValue("");
                }
                countj++;
            }

            // As in the other report builders, a blank result gives an empty cell. Otherwise the
            // shared bill_report_import_fail_ key or its raw text is written.
            cell = row.createCell(countj);
            try {
                String resultString = "";
                if (!StringUtils.isBlank(packageUsageEntities.get(i).getResult()))
                    resultString = bundle.getString("bill_report_import_fail_" +
                            packageUsageEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
                cell.setCellValue(resultString);
            } catch (MissingResourceException e) {
                cell.setCellValue("bill_report_import_fail_" +
                        packageUsageEntities.get(i).getResult().replaceAll("\\p{Punct}", "").replaceAll("\\s+", "_"));
            }
            countj = 0;
        }
        // The workbook is the only part of the entity that importExportService uses.
        entity.setWorkbook(workbook);
        entity.setCell(cell);
        entity.setSheet(sheet);
        entity.setRow(row);
        return entity;
    }
}
