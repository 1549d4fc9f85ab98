/*
 * Checks department rows read from a spreadsheet and fills parsed fields on the rows that pass:
 * timeout, start and end work hours, normalised work days and, where possible, the company name.
 * runValidate passes one LinkedList through the checks in a fixed order; each check moves failing
 * rows into its own list and leaves passing rows for the next. The order matters: the all-or-none
 * check counts the timeout the timeout check parsed, and the company default is applied only to
 * rows that survived permission filtering. Both company checks read the current user from
 * ContextManager and load the allowed company names through the two repositories.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.exceptions.services.UtilException.IllegalWorkDaysException;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportDepartmentValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.NumberUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IDepartmentValidator;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Holds only the injected repositories; all other state lives in the lists passed to each call.
 */
@Service
public class DepartmentValidator implements IDepartmentValidator {

    /**
     * Both repositories are used only by the two company checks, to build the list of company
     * names this user may use.
     */
    private IPermissionsRepository permissionsRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;

    /**
     * runValidate controls Excel rows and returns list of correct rows and incorrect rows for Department Entity
     */
    @Override
    public ImportDepartmentValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {

        // The argument must be a LinkedList or this cast throws; the element type is not checked.
        LinkedList<TemporaryControlDepartmentEntity> departmentEntityList = (LinkedList<TemporaryControlDepartmentEntity>) entityList;

        /**
         * Validation Entity holds incorrect and ambiguous entities.
         */
        ImportDepartmentValidatorEntity entity = new ImportDepartmentValidatorEntity();
        entity.setDepartmentEntityList(departmentEntityList);

        //__________________________________________START CONTROLS_____________________
        List<TemporaryControlDepartmentEntity> incorrectTimeoutList = new ArrayList<>();
        // Runs first so that timeout is filled before editIncorrectTriableWorkList counts it.
        incorrectTimeoutControl(departmentEntityList, incorrectTimeoutList);
        entity.setIncorrectTimeout(incorrectTimeoutList);

        List<TemporaryControlDepartmentEntity> unauthorizedCompanyList = new ArrayList<>();
        // Permission filtering runs before the name and time checks, so a row with an unauthorised
        // company is listed only here.
        editUnauthCompany(departmentEntityList, unauthorizedCompanyList);
        entity.setUnauthorizedCompanyList(unauthorizedCompanyList);

        List<TemporaryControlDepartmentEntity> incorrectEditColumnList = new ArrayList<>();
        // The name check is skipped only when progressType is 2 and indexColumn is not 1. For
        // example, progressType 2 with indexColumn 3 skips it, and progressType 1 always runs it.
        // progressType is unboxed here and must not be null.
        if (!(progressType == 2) || (indexColumn == 1)) {
            editDepartmentColumns(departmentEntityList, incorrectEditColumnList);
        }
        entity.setIncorrectEditColumnList(incorrectEditColumnList);

        List<TemporaryControlDepartmentEntity> incorrectTriableWorkList = new ArrayList<>();
        // Runs before editWorkHours and incorrectWorkDays, so it sees work hours and work days as
        // they were read from the sheet.
        editIncorrectTriableWorkList(departmentEntityList, incorrectTriableWorkList);
        entity.setIncorrectTriableWorkList(incorrectTriableWorkList);

        List<TemporaryControlDepartmentEntity> incorrectWorkHourList = new ArrayList<>();
        editWorkHours(departmentEntityList, incorrectWorkHourList);
        entity.setIncorrectWorkHourList(incorrectWorkHourList);

        List<TemporaryControlDepartmentEntity> incorrectWorkDaysList = new ArrayList<>();
        incorrectWorkDays(departmentEntityList, incorrectWorkDaysList);
        entity.setIncorrectWorkDaysList(incorrectWorkDaysList);

        List<TemporaryControlDepartmentEntity> notFindCompanyList = new ArrayList<>();
        // Runs last; a company it fills in comes from the allowed list, so it needs no further
        // permission check.
        companyNameExistsControl(departmentEntityList, notFindCompanyList);
        entity.setNotFindCompanyList(notFindCompanyList);

        List<TemporaryControlDepartmentEntity> ambiguousCompanyNameList = new ArrayList<>();
        entity.setAmbiguousCompanyNameList(ambiguousCompanyNameList);

        //_______________________________________END CONTROLS_____________________

        return entity;
    }

    /**
     * A blank timeout is allowed and left unset. Otherwise NumberUtility.isStringIntWithFormat
     * must return a non-null integer, which is stored as the timeout, or the row is rejected.
     */
    private void incorrectTimeoutControl(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {
        int i = 0;
        while (i < departmentEntityList.size()) {
            if (!StringUtils.isBlank(departmentEntityList.get(i).getTimeoutAsString())) {
                Integer timeOut = NumberUtility.isStringIntWithFormat(departmentEntityList.get(i).getTimeoutAsString());
                if (timeOut != null) {
                    departmentEntityList.get(i).setTimeout(timeOut);
                    i++;
                } else {
                    incorrectDataList.add(departmentEntityList.get(i));
                    departmentEntityList.remove(departmentEntityList.get(i));
                }
            } else {
                i++;
            }
        }
    }

    /**
     * First rejects rows naming a company outside the allowed list, then rewrites the company
     * names of surviving rows to the spelling found in that list.
     */
    private void editUnauthCompany(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {

        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<String> companyList = new ArrayList<>();

        if (!isClient) {


            // The result is unboxed in the comparison below, so the repository must not return
            // null.
            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.departments");
            // A read permission equal to 6 on the departments page grants every company; any other
            // value limits the list to companies the user is authorised for.
            if (readPermission == 6) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            } else {
                companyList = settingsCompanyRepository.getUserAuthorizedCompanyNames(user.getUserId(), true);
            }
        } else {
            // Updater users get the companies linked to the auto-updater client, and an empty
            // result falls back to all companies.
            companyList = settingsCompanyRepository.getClientCompanyListByAutoUpdaterClients(ClientInfo.getClientInfo().getAutoUpdaterClientsEntity());

            if (CollectionUtils.isEmpty(companyList)) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            }
        }

                /*
                editUnauthCompany

                1. If a row COLUMN_NAME - Company has a value,
                    control if user has permission to this company.
                    If so, continue.

                2. & 3. Otherwise, if the department name starts with a company name (company, department),
                    control if user has permission to this company.

                Company names of the remaining rows are then written with the case found in the database.
                */

        int i = 0;
        while (i < departmentEntityList.size()) {
            Boolean isAuth = true;
            String companyNameInCompanyColumn = departmentEntityList.get(i).getCompanyName();
            String companyAtDb = null;

            // Any non-null company column is matched against the allowed list ignoring case. An
            // empty string is non-null too, so it is also matched and is rejected unless the list
            // holds an empty name.
            if (companyNameInCompanyColumn != null) {
                //1.
                String finalCompanyNameInCompanyColumn = companyNameInCompanyColumn;
                companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(finalCompanyNameInCompanyColumn)).findAny().orElse(null);
                if (companyAtDb == null) {
                    isAuth = false;
                }
            } else {
                //2. & 3.
                if (departmentEntityList.get(i) != null && departmentEntityList.get(i).getDepartmentName() != null && departmentEntityList.get(i).getDepartmentName().contains(",")) {
                    // The text before the first comma is taken as the company: for "North, Sales"
                    // that is "North". It is matched ignoring case but without trimming. Rows with
                    // neither a company column nor a comma pass this check.
                    String companyNameInDepartmentName = departmentEntityList.get(i).getDepartmentName().substring(0, departmentEntityList.get(i).getDepartmentName().indexOf(','));
                    if (companyNameInDepartmentName != null) {
                        String finalCompanyNameInCompanyColumn = companyNameInDepartmentName;
                        companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(finalCompanyNameInCompanyColumn)).findAny().orElse(null);
                        if (companyAtDb == null) {
                            isAuth = false;
                        }
                    }
                }
            }

            // Only rejected rows are removed; the index stays put so the row shifted into position
            // i is checked next.
            if (isAuth) {
                i++;
            } else {
                incorrectDataList.add(departmentEntityList.get(i));
                departmentEntityList.remove(departmentEntityList.get(i));
            }
        }

        // A second pass over the survivors replaces the comma prefix and the company column with
        // the allowed list's spelling. For example, "north, Sales" becomes "North, Sales" when the
        // list holds "North".
        for (TemporaryControlDepartmentEntity elem : departmentEntityList) {

            if (elem != null && elem.getDepartmentName() != null && elem.getDepartmentName().contains(",")) {

                String companyNameInDepartmentName = elem.getDepartmentName().substring(0, elem.getDepartmentName().indexOf(','));
                if (companyNameInDepartmentName != null) {
                    String finalCompanyNameInCompanyColumn = companyNameInDepartmentName;
                    String companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(finalCompanyNameInCompanyColumn)).findAny().orElse(null);
                    if (companyAtDb != null) {
                        // replaceFirst takes the matched prefix as its search text, and the prefix
                        // starts the name, so the first occurrence is that prefix.
                        elem.setDepartmentName(elem.getDepartmentName().replaceFirst(finalCompanyNameInCompanyColumn, companyAtDb));
                    }
                }
            }

            String companyNameInCompanyColumn = elem.getCompanyName();
            if (companyNameInCompanyColumn != null) {
                //1.

                String finalCompanyNameInCompanyColumn = companyNameInCompanyColumn;
                String companyAtDb = companyList.stream().filter(customer -> customer.equalsIgnoreCase(finalCompanyNameInCompanyColumn)).findAny().orElse(null);
                if (companyAtDb != null) {
                    elem.setCompanyName(elem.getCompanyName().replaceFirst(finalCompanyNameInCompanyColumn, companyAtDb));
                }

            }
        }
    }

    /**
     * Rejects rows whose department name is null or exactly empty; a name made only of spaces
     * passes.
     */
    private void editDepartmentColumns(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {
        int i = 0;
        while (i < departmentEntityList.size()) {
            if (departmentEntityList.get(i).getDepartmentName() == null || departmentEntityList.get(i).getDepartmentName().equalsIgnoreCase("")) {
                incorrectDataList.add(departmentEntityList.get(i));
                departmentEntityList.remove(departmentEntityList.get(i));
            } else {
                i++;
            }
        }
    }

    private void editIncorrectTriableWorkList(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {

        int i = 0;
               /* TIMEOUT, WORKDAYS, WORKHOURS

                A row must have either all or none of these values; otherwise it is removed.
                 */

        while (i < departmentEntityList.size()) {
            int counter = 0;
            if (departmentEntityList.get(i).getTimeout() != null) {
                counter = counter + 1;
            }
            if (departmentEntityList.get(i).getWorkDays() != null) {
                counter = counter + 1;
            }
            if (departmentEntityList.get(i).getWorkHours() != null) {
                counter = counter + 1;
            }

            // For example, a row with timeout and work hours but no work days gives counter 2 and
            // is rejected; rows with none or all three of the values pass.
            if (counter == 1 || counter == 2) {
                incorrectDataList.add(departmentEntityList.get(i));
                departmentEntityList.remove(departmentEntityList.get(i));
            } else {
                i++;
            }
        }
    }

    private void editWorkHours(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {
                /*
                WORKHOURS

                Rows whose work hours cannot be split into a start and an end time are added to incorrectList.
                */

        int i = 0;
        while (i < departmentEntityList.size()) {
            if (departmentEntityList.get(i).getWorkHours() != null) {
                try {
                    // An exception from the splitter, or a result with fewer than two entries
                    // (get(1) then throws), lands in the catch and rejects the row. A valid pair
                    // is stored as the start and end hour.
                    List<LocalTime> data = ImportOrganizationHelper.getWorkHoursSplitter(departmentEntityList.get(i).getWorkHours());
                    LocalTime time1 = data.get(0);
                    LocalTime time2 = data.get(1);
                    if (time1 == null || time2 == null) {
                        incorrectDataList.add(departmentEntityList.get(i));
                        departmentEntityList.remove(departmentEntityList.get(i));
                    } else {
                        departmentEntityList.get(i).setStartWorkHour(time1);
                        departmentEntityList.get(i).setEndWorkHour(time2);
                        i++;
                    }
                } catch (Exception e) {
                    incorrectDataList.add(departmentEntityList.get(i));
                    departmentEntityList.remove(departmentEntityList.get(i));
                }
            } else {
                i++;
            }
        }
    }

    private void companyNameExistsControl(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {

		/*
				1. If COLUMN_NAME has a value, continue.

				2. If a row has neither a company name nor a company prefix in the department name
				   and the user has access to only one company, write that company name to the row.
				   Otherwise, remove the row and add it to incorrectDataList.

				3. If the department name starts with a company name (company, department), continue.
				*/

        if (Objects.isNull(departmentEntityList) || departmentEntityList.size() == 0) {
            // With no rows, returns before touching the user context or the repositories.
            return;
        }

        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        List<String> companyList = new ArrayList<>();
        if (!isClient) {

            //Permissions variable keeps the user's permission to reach Departments page.
            PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.departments");
            // Unlike editUnauthCompany, this check uses the write right, and a value other than 6
            // calls getUserAuthorizedCompanyName. The value is unboxed in the comparison, so it
            // must not be null.
            Integer writeRight = permissionEntity.getWriteF();
            if (writeRight == 6) {
                //Get all company Names.
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            } else {
                //Get user related company name.
                companyList = settingsCompanyRepository.getUserAuthorizedCompanyName(user.getUserId());
            }
        } else {
            // Updater users get the same client-linked list with the same fallback to all
            // companies as in editUnauthCompany.
            companyList = settingsCompanyRepository.getClientCompanyListByAutoUpdaterClients(ClientInfo.getClientInfo().getAutoUpdaterClientsEntity());
            if (CollectionUtils.isEmpty(companyList)) {
                companyList = settingsCompanyRepository.getAllCompanyList(true);
            }
        }

        int i = 0;

        while (i < departmentEntityList.size()) {
            // Only rows that have a department name, no comma and a null or "" company column are
            // handled here; all other rows pass.
            if (departmentEntityList.get(i).getDepartmentName() != null && !departmentEntityList.get(i).getDepartmentName().contains(",") && (departmentEntityList.get(i).getCompanyName() == null || departmentEntityList.get(i).getCompanyName().equals(""))) {

                // With exactly one allowed company, such as ["North"], that name is written in and
                // the index does not move. The row is then examined again and passes because its
                // company is now set. With zero or several companies the row is rejected.
                if (companyList.size() == 1) {
                    departmentEntityList.get(i).setCompanyName(companyList.get(0));
                } else {
                    incorrectDataList.add(departmentEntityList.get(i));
                    departmentEntityList.remove(departmentEntityList.get(i));
                }
            } else {
                i++;
            }
        }
    }

    private void ambiguousCompanyControl(List<TemporaryControlDepartmentEntity> departmentEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {

       	 /*
   		4. if the company column and the company prefix of the department name (company, department) differ,
   		add to incorrectList
   		*/

        int i = 0;
        while (i < departmentEntityList.size()) {

            if (departmentEntityList.get(i).getDepartmentName() != null && departmentEntityList.get(i).getDepartmentName().contains(",") && departmentEntityList.get(i).getCompanyName() != null) {

                if (!(departmentEntityList.get(i).getDepartmentName().substring(0, departmentEntityList.get(i).getDepartmentName().indexOf(',')).equalsIgnoreCase(departmentEntityList.get(i).getCompanyName()))) {
                    incorrectDataList.add(departmentEntityList.get(i));
                    departmentEntityList.remove(departmentEntityList.get(i));
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Every row, including one without work days, goes through
     * ImportOrganizationHelper.getEditedWorkDays, and the result replaces the stored value. Only
     * IllegalWorkDaysException rejects a row; any other exception propagates out of runValidate.
     */
    public void incorrectWorkDays(LinkedList<TemporaryControlDepartmentEntity> siteEntityList, List<TemporaryControlDepartmentEntity> incorrectDataList) {
        int i = 0;
        while (i < siteEntityList.size()) {
            String workDays = siteEntityList.get(i).getWorkDays();
            try {
                siteEntityList.get(i).setWorkDays(ImportOrganizationHelper.getEditedWorkDays(workDays));
                i++;
            } catch (IllegalWorkDaysException e) {
                incorrectDataList.add(siteEntityList.get(i));
                siteEntityList.remove(siteEntityList.get(i));
            }
        }
    }

    /**
     * Spring supplies both repositories through this constructor, and only the company checks use
     * them.
     */
    public DepartmentValidator(final IPermissionsRepository permissionsRepository,
                               final ISettingsCompanyRepository settingsCompanyRepository) {
        this.permissionsRepository = permissionsRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }
}
