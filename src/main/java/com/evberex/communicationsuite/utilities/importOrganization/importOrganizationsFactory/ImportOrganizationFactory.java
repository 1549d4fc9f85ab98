/*
 * Picks the validator for an organization import by the class of the import service asking for it.
 * Eight validator beans arrive once through the constructor and are held in fields; getValidator
 * then tests the given class against seven service classes in a fixed order and returns the
 * validator of the first match, with the site validator as the fallback for anything else. Callers
 * receive every validator only through the common IMainOrganizationValidator type.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importOrganizationsFactory;

import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportDepartmentService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPackageUsageService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPersonnelService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportUsageReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneUsageReportService;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportFactory;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IBillReportValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IDepartmentValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IMainOrganizationValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IPackageUsageValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IPersonnelValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.ISiteValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IUsageReportValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IVodafoneBillReportValidator;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IVodafoneUsageReportValidator;

import org.springframework.stereotype.Service;

@Service
public class ImportOrganizationFactory implements IImportFactory {

    // Dependency grafting
    private IDepartmentValidator departmentValidator;
    /**
     * Besides site imports, this is what every unmatched class receives, so an unknown type gets
     * site validation rather than an error.
     */
    private ISiteValidator siteValidator;
    private IPersonnelValidator personnelValidator;
    private IBillReportValidator billReportValidator;
    private IVodafoneBillReportValidator vodafoneBillReportValidator;
    private IUsageReportValidator usageReportValidator;
    private IVodafoneUsageReportValidator vodafoneUsageReportValidator;
    private IPackageUsageValidator packageUsageValidator;

    /**
     * isAssignableFrom is true when typ is the service class itself or one of its supertypes, so
     * SettingsImportBillReportService.class returns billReportValidator, Object.class matches the
     * first check and returns departmentValidator, and a subclass of a listed service matches
     * nothing and falls through to siteValidator. The first match wins, so branch order decides
     * what a shared supertype gets; a null typ throws NullPointerException.
     */
    @Override
    public IMainOrganizationValidator getValidator(Class<?> typ) {
        if (typ.isAssignableFrom(SettingsImportDepartmentService.class)) {
            return departmentValidator;
        } else if (typ.isAssignableFrom(SettingsImportPersonnelService.class)) {
            return personnelValidator;
        } else if (typ.isAssignableFrom(SettingsImportBillReportService.class)) {
            return billReportValidator;
        }else if (typ.isAssignableFrom(SettingsImportVodafoneBillReportService.class)){
            return vodafoneBillReportValidator;
        } else if (typ.isAssignableFrom(SettingsImportUsageReportService.class)) {
            return usageReportValidator;
        } else if (typ.isAssignableFrom(SettingsImportVodafoneUsageReportService.class)){
            return vodafoneUsageReportValidator;
        } else if (typ.isAssignableFrom(SettingsImportPackageUsageService.class)){
            return packageUsageValidator;
        }else{
            return siteValidator;
        }
    }

    /**
     * Spring injects all eight validators through this single constructor; each is stored as given
     * without null checks, and no field is reassigned afterwards.
     */
    public ImportOrganizationFactory(final IDepartmentValidator departmentValidator, final ISiteValidator siteValidator, final IPersonnelValidator personnelValidator,
                                     final IBillReportValidator billReportValidator, final IVodafoneBillReportValidator vodafoneBillReportValidator,
                                     final IUsageReportValidator usageReportValidator, final IVodafoneUsageReportValidator vodafoneUsageReportValidator, final IPackageUsageValidator packageUsageValidator) {
        this.departmentValidator = departmentValidator;
        this.siteValidator = siteValidator;
        this.personnelValidator = personnelValidator;
        this.billReportValidator = billReportValidator;
        this.vodafoneBillReportValidator = vodafoneBillReportValidator;
        this.usageReportValidator = usageReportValidator;
        this.vodafoneUsageReportValidator = vodafoneUsageReportValidator;
        this.packageUsageValidator = packageUsageValidator;
    }
}
