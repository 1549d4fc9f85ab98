/*
 * Runs one organization import for an auto-update client. It resolves the client's stored id,
 * opens an import history row, and saves the uploaded file. It then builds an
 * ImportOrganizationRequest and passes it to controlAndSaveDoc. That method picks an import
 * service by the numeric type and runs its control step, then its save step. The client entity
 * from ClientInfo is shared state: it is mutated with the client id and import id as the flow
 * proceeds. Once the history row exists, a failure stores its message as the import's error reason
 * and is then rethrown.
 */
package com.evberex.communicationsuite.services.autoupdate.organizationUtilService;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.sync.IAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.interfaces.autoupdate.organizationUtilService.IImportControlByClient;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUtilService;
import com.evberex.communicationsuite.services.settings.organization.imports.PhonebookImportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportDepartmentService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPackageUsageService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPersonnelService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportSiteService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportUsageReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneUsageReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ZipUtility;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring service whose four collaborators arrive through the constructor. The type-specific import
 * services are fetched with getBean at call time instead.
 */
@Service
public class ImportControlByClient extends BaseService implements IImportControlByClient, LoggerSupport {

    /**
     * Repositories and services set once in the constructor and never reassigned.
     */
    private IImportUtilRepository importUtilRepository;
    private IAutoUpdateRepository autoUpdateRepository;
    private ISettingsImportUtilService settingsImportUtilService;
    private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;


    /**
     * Autoupdate part
     * Kontrol için method
     */
    @Override
    public JSONObject organizationControl(final String fileName, final String fileChecksum) throws RequestErrorResponse, UnprocessableEntityException {
        Integer importId;
        // The client context supplies the file, type, source and column-matching data used below.
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        // Looks up the database id by the client's name and writes it back onto the shared client
        // entity, so later code reading that entity sees the resolved id.
        final Integer clientId = autoUpdateRepository.getClientIdByName(autoUpdaterControlOrganizationEntity.getAutoUpdaterClientsEntity().getClientName());
        autoUpdaterControlOrganizationEntity.getAutoUpdaterClientsEntity().setId(clientId);
        // The history row is created before the try block. A failure here or in the client lookup
        // has no import id yet, so it is not recorded as an error reason.
        importId = importUtilRepository.insertImportHistoryBySource(autoUpdaterControlOrganizationEntity.getType(), fileName, fileChecksum);
        try {
            // Clears any temporary rows already stored under this import id before new data is
            // loaded.
            importUtilRepository.removeTempByImportId(importId);
            autoUpdaterControlOrganizationEntity.setImportId(importId);
            // Stores the uploaded file under this import id and type, and returns its path.
            final String path = settingsImportUtilService.saveImportFile(autoUpdaterControlOrganizationEntity.getFile(), importId, autoUpdaterControlOrganizationEntity.getType());
            // Takes everything from the last dot onward and compares it ignoring case. For
            // example, "report.CSV" gives ".CSV", so the type is "csv", while "report.xlsx" or any
            // other extension gives "excel". A path with no dot makes substring receive -1 and
            // throw, which the catch below records.
            final String fileType = path.substring(path.lastIndexOf('.')).equalsIgnoreCase(".csv") ? "csv" : "excel";
            ImportOrganizationRequest importOrganizationRequest = ImportOrganizationRequest
                    .builder()
                    .importId(importId)
                    .columnMatched(autoUpdaterControlOrganizationEntity.getMatchId())
                    .progressType(autoUpdaterControlOrganizationEntity.getImportType())
                    .columnJson(autoUpdaterControlOrganizationEntity.getMatchJson())
                    .sourceId(autoUpdaterControlOrganizationEntity.getSourceId())
                    .fileType(fileType)
                    .build();
            ZipUtility.deleteFile(new File(path));
            // The looked-up source only gates the duplicate check on the next line; it is not
            // passed on.
            AutoUpdaterSourcesEntity autoUpdaterSourcesEntity = settingsAutoUpdateRepository.getSourceByIdAndCompany(importId, autoUpdaterControlOrganizationEntity.getSourceId());
            // The duplicate check fires only when three things hold: the source was found, a
            // checksum was supplied, and the repository reports that checksum as seen for this
            // import and source. A null checksum or a missing source always lets processing
            // continue.
            if (Objects.nonNull(autoUpdaterSourcesEntity) && Objects.nonNull(fileChecksum) && importUtilRepository.isFileSeen(importId, autoUpdaterControlOrganizationEntity.getSourceId(), fileChecksum)) {
                throw new UnprocessableEntityException("File already processed");
            } else {
                // Only the control-then-save result is returned; the throw above is the only other
                // way out of the try block.
                final JSONObject result = controlAndSaveDoc(autoUpdaterControlOrganizationEntity.getType(), importId, importOrganizationRequest);
                return result;
            }
        } catch (Exception e) {
            // Stores the exception's message against the import. This may be null for exceptions
            // created without a message.
            importUtilRepository.updateErrorReason(importId, e.getMessage());
            // Rethrows the same exception unchanged, so callers see the original type and message
            // after the error reason has been saved.
            throw e;
        }
    }

    /**
     * Tipe göre kontrol başlatıyor
     */
    private JSONObject controlAndSaveDoc(final Integer type, final Integer importId, final ImportOrganizationRequest request) throws RequestErrorResponse, UnprocessableEntityException {
        // The result always holds two keys, "control" and "save", each holding the JSON returned
        // by the matching service call.
        final JSONObject result = new JSONObject();
        JSONObject controlObj = new JSONObject();
        JSONObject saveObj = new JSONObject();
        // Switching on a boxed Integer unboxes it, so a null type throws NullPointerException. A
        // type outside 1 to 9 matches no case and returns {"control":{},"save":{}} without
        // touching any service.
        switch (type) {
            case 1:
                // Types 1 and 5 to 9 first call arvdelete with this import id and 6. Types 2, 3
                // and 4 skip this step.
                getBean(SettingsImportPersonnelService.class).arvdelete(importId, 6);
                controlObj = getBean(SettingsImportPersonnelService.class).control(request);
                // Save receives only the import id, not the request. It therefore works from
                // whatever the control step stored under that id, which is why control runs first.
                saveObj = getBean(SettingsImportPersonnelService.class).save(importId);
                break;
            case 2:
                // Sites, departments and the phonebook use service-specific control method names
                // but follow the same control-then-save order.
                controlObj = getBean(SettingsImportSiteService.class).controlSite(request);
                saveObj = getBean(SettingsImportSiteService.class).save(importId);
                break;
            case 3:
                controlObj = getBean(SettingsImportDepartmentService.class).controlDepartment(request);
                saveObj = getBean(SettingsImportDepartmentService.class).saveDepartment(importId);
                break;
            case 4:
                controlObj = getBean(PhonebookImportService.class).controlPhonebook(request);
                saveObj = getBean(PhonebookImportService.class).save(importId);
                break;
            case 5:
                getBean(SettingsImportBillReportService.class).arvdelete(importId, 6);
                controlObj = getBean(SettingsImportBillReportService.class).control(request);
                saveObj = getBean(SettingsImportBillReportService.class).save(importId);
                break;
            case 6:
                getBean(SettingsImportUsageReportService.class).arvdelete(importId, 6);
                controlObj = getBean(SettingsImportUsageReportService.class).control(request);
                saveObj = getBean(SettingsImportUsageReportService.class).save(importId);
                break;
            case 7:
                getBean(SettingsImportPackageUsageService.class).arvdelete(importId, 6);
                controlObj = getBean(SettingsImportPackageUsageService.class).control(request);
                saveObj = getBean(SettingsImportPackageUsageService.class).save(importId);
                break;
            case 8:
                getBean(SettingsImportVodafoneBillReportService.class).arvdelete(importId, 6);
                controlObj = getBean(SettingsImportVodafoneBillReportService.class).control(request);
                saveObj = getBean(SettingsImportVodafoneBillReportService.class).save(importId);
                break;
            case 9:
                getBean(SettingsImportVodafoneUsageReportService.class).arvdelete(importId, 6);
                controlObj = getBean(SettingsImportVodafoneUsageReportService.class).control(request);
                saveObj = getBean(SettingsImportVodafoneUsageReportService.class).save(importId);
                break;
        }
        // The service outputs are nested as they are; when a type matches no case, the empty
        // objects created above are returned.
        result.put("control", controlObj);
        result.put("save", saveObj);
        return result;
    }

    /**
     * Constructor
     */
    public ImportControlByClient(
            final IImportUtilRepository importUtilRepository,
            final IAutoUpdateRepository autoUpdateRepository,
            final ISettingsImportUtilService settingsImportUtilService,
            final ISettingsAutoUpdateRepository settingsAutoUpdateRepository
    ) {
        // Each collaborator is assigned exactly once here.
        this.importUtilRepository = importUtilRepository;
        this.autoUpdateRepository = autoUpdateRepository;
        this.settingsImportUtilService = settingsImportUtilService;
        this.settingsAutoUpdateRepository = settingsAutoUpdateRepository;
    }
}
