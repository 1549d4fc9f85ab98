/*
 * Serves the department settings pages. It reads, lists, creates, updates and deletes departments,
 * and builds an Excel export of them after checking the caller's page permissions. Each entry
 * point gets the current user from ContextManager or takes a user id, loads a permission record
 * for a page id, and compares its read or write level against PermissionTypeEnums before using the
 * repositories. Writes are refused while an organization import is running; successful writes
 * clear the import checksum and return the fresh record through getSingleDepartment. Results are
 * maps keyed "status", "message", "errors" and "entity", or OrganizationFilterResponse objects for
 * list calls. A per-user cache of authorized department ids is filled by
 * getUserAuthorizedDepartments and emptied by the two eviction methods.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.entities.settings.WorkTime;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.settings.responses.DepartmentResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.settings.organization.imports.ImportRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.DepartmentRequestValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose collaborators all come in through the Lombok-generated constructor, which
 * covers every field below; the fields hold only these injected collaborators.
 */
@Service
@AllArgsConstructor
public class SettingsDepartmentService implements ISettingsDepartmentService {
    private MiscService miscService;
    private ImportRepository importRepository;
    private IPermissionsService permissionService;
    private IWorkTimeRepository workTimeRepository;
    private IPermissionsRepository permissionsRepository;
    /**
     * departmentRepository and settingsDepartmentRepository have the same
     * ISettingsDepartmentRepository type and are filled by the same constructor, and the calls
     * below are split between the two.
     */
    private ISettingsDepartmentRepository departmentRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private DepartmentRequestValidator departmentRequestValidator;
    private IFavouriteReportRepository favouriteReportRepository;
    private ISettingsDepartmentRepository settingsDepartmentRepository;

    /**
     * Key for the user-facing message text in every result and error map; getResultWithErrorObject
     * also copies this entry out of an errors map.
     */
    private static final String MESSAGE = "message";

    @Override
    public Map<String, Object> getDepartmentById(Integer deptId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The permission is looked up for a fixed page id rather than one passed in, so every
        // caller is judged against settings.departments.
        PermissionEntity permission =
                permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "settings.departments");

        Integer readPermission = permission.getReadF();
        Integer writePermission = permission.getWriteF();

        if (PermissionTypeEnums.COMPANY.getValue() > readPermission) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        DepartmentEntity departmentEntity = settingsDepartmentRepository.getDepartmentById(deptId);
        if (Objects.isNull(departmentEntity)) {
            throw new UnprocessableEntityException(bundle.getString("Department_does_not_exist"));
        }

        // If any of the four work-time fields is null, the department takes all four from its
        // company's work-time definition. workhoursdefinetype records the source: 0 when that
        // definition has no unit id, 1 when it has one, and 2 when the department sets all four
        // itself. For example, a department with workDays set but timeout null still takes every
        // value from the company.
        if (Objects.isNull(departmentEntity.getWorkDays()) || Objects.isNull(departmentEntity.getTimeout()) ||
                Objects.isNull(departmentEntity.getWorkStartHour()) || Objects.isNull(departmentEntity.getWorkEndHour())) {
            WorkTime workTime = workTimeRepository.getWorkTimeDefinitionOfDepartment(departmentEntity.getCompanyId());
            departmentEntity.setTimeout(workTime.getTimeout());
            departmentEntity.setWorkDays(workTime.getWorkDays());
            departmentEntity.setWorkStartHour(workTime.getStartHour());
            departmentEntity.setWorkEndHour(workTime.getEndHour());
            departmentEntity.setWorkhoursdefinetype(workTime.getUnitId() == null ? 0 : 1);
        } else departmentEntity.setWorkhoursdefinetype(2);

        // Both id lists are de-duplicated only for the contains checks below; the department list
        // comes through the cached getUserAuthorizedDepartments.
        List<Integer> userCompanyList = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId())
                .stream()
                .distinct()
                .collect(Collectors.toList());
        List<Integer> userDepartmentList = getUserAuthorizedDepartments(user)
                .stream()
                .distinct()
                .collect(Collectors.toList());

        // Editable becomes 1 for administrators, for company-level writers whose authorized
        // companies include this department's company, and for department-level writers authorized
        // for this exact department id; otherwise the entity keeps its loaded value.
        if (writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                || (writePermission.equals(PermissionTypeEnums.COMPANY.getValue())
                    && userCompanyList.contains(departmentEntity.getCompanyId()))
                || (writePermission.equals(PermissionTypeEnums.DEPARTMENT.getValue())
                    && userDepartmentList.contains(deptId))){
            departmentEntity.setEditable(1);
        }

        // This import flag is scoped to the department's company, unlike the global
        // doesImportContinue used by the other methods.
        Boolean isContinue = departmentRepository.doesCompanyImportContinue(departmentEntity.getCompanyId());
        return Stream.of(
                        new AbstractMap.SimpleEntry<>("entity", departmentEntity),
                        new AbstractMap.SimpleEntry<>("continuing_import", isContinue))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    @Override
    public OrganizationFilterResponse findAll(Integer userId, OrganizationFilterRequest request) {
        OrganizationFilterResponse response = new OrganizationFilterResponse();
        Permission userPermission = permissionService.userPermissionByUserIdAndPageId(userId, request.getPageId());

        if (Objects.isNull(userPermission)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }

        // The import flag is fetched even when access is denied, but it is copied into the
        // response only on the success path.
        Boolean isContinue = departmentRepository.doesImportContinue();
        if (userPermission.getRead() < PermissionTypeEnums.USER.getValue()) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        } else {
            List<DepartmentEntity> departmentEntities = departmentRepository.getDepartments(userPermission.getRead(), userId, request);

            response.setStatus(HttpStatus.OK.value());
            response.setRowCount(departmentEntities.size());
            response.setData(mapToDepartmentResponseList(departmentEntities));
            response.setContinuingImport(isContinue);
        }

        return response;
    }

    @Override
    public OrganizationFilterResponse findAllAndNestedFilters(Integer userId, OrganizationFilterRequest request, boolean isWrite) {
        OrganizationFilterResponse response = new OrganizationFilterResponse();
        String pageId = request.getPageId();

        // A page id containing "write:" loses its first six characters, the length of "write:",
        // before the permission lookup; for example "write:settings.departments" becomes
        // "settings.departments". Any page id containing "write", with or without the colon, also
        // forces write mode whatever isWrite was passed.
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }
        if (request.getPageId().contains("write")) {
            isWrite = true;
        }

        Permission userPermission = permissionService.userPermissionByUserIdAndPageId(userId, pageId);

        if (Objects.isNull(userPermission)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }

        Boolean isContinue = departmentRepository.doesImportContinue();
        // The level checked matches the mode: write mode needs write at least USER and read mode
        // needs read at least USER. A failing check sets 401 and leaves data, rowCount and the
        // import flag unset.
        if ((isWrite && userPermission.getWrite() < PermissionTypeEnums.USER.getValue())
                || (!isWrite && userPermission.getRead() < PermissionTypeEnums.USER.getValue())) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        } else {
            if (isWrite) {
                List<DepartmentEntity> departmentEntities = departmentRepository.getDepartments(userPermission.getWrite(), userId, request);
                response.setStatus(HttpStatus.OK.value());
                List<DepartmentResponse> data = new ArrayList<>(mapToDepartmentResponseList(departmentEntities));
                // With 120 departments and no requested row count, rowCount becomes 120 and data
                // holds the first 50; Math.min caps a larger requested count at the list size, so
                // subList stays in range.
                int rowCountLimit = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50;

                response.setRowCount(data.size());
                response.setData(data.subList(0, Math.min(rowCountLimit, data.size())));

            } else {
                List<DepartmentEntity> departmentEntities =
                        departmentRepository.getDepartments(userPermission.getRead(), userId, request);

                response.setStatus(HttpStatus.OK.value());
                List<DepartmentResponse> data = new ArrayList<>(mapToDepartmentResponseList(departmentEntities));
                // Favourite reports are matched by URL pattern and by any of the three name
                // patterns, then filtered by the request's search text. They are appended after
                // the real departments, so the row limit trims favourites before departments.
                List<DepartmentResponse> favReports =
                        mapFrToDepartmentResponseList(favouriteReportRepository.getFavouriteReportListByUrlAndName(
                                userId, List.of("report/call/%/department"),
                                Arrays.asList(new String[]{"%grid%", "%transfer%", "%subject%"}),
                                request.getSearchText()
                        ));

                data.addAll(favReports);
                int rowCountLimit = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50;

                response.setRowCount(data.size());
                response.setData(data.subList(0, Math.min(rowCountLimit, data.size())));
            }

            response.setContinuingImport(isContinue);
        }

        return response;
    }

    @Override
    @Cacheable(value = "userAuthorizedDepartment", key = "'userId_' + #user.userId", cacheManager = "Guava10MinCacheManager", unless="#result == null")
    public List<Integer> getUserAuthorizedDepartments(User user) {
        return departmentRepository.getUserAuthorizedDepartments(user.getUserId());
    }

    private List<DepartmentResponse> mapToDepartmentResponseList(List<DepartmentEntity> departmentEntities) {
        // Null or empty input gives an immutable empty list. Null elements are dropped before
        // mapping, so the result holds one response per non-null entity, in input order.
        if (CollectionUtils.isEmpty(departmentEntities)) {
            return Collections.emptyList();
        }

        return departmentEntities.stream()
                .filter(Objects::nonNull)
                .map(this::mapToDepartmentResponse)
                .collect(Collectors.toList());
    }

    private DepartmentResponse mapToDepartmentResponse(DepartmentEntity departmentEntity) {
        // Copies only the five list-view fields; work-time, company and editable data are left out
        // of the response.
        if (Objects.isNull(departmentEntity)) {
            return null;
        }

        return DepartmentResponse.builder()
                .departmentId(departmentEntity.getDepartmentId())
                .departmentName(departmentEntity.getDepartmentName())
                .description(departmentEntity.getDescription())
                .departmentCode(departmentEntity.getDepartmentCode())
                .status(departmentEntity.getStatus())
                .build();
    }

    private List<DepartmentResponse> mapFrToDepartmentResponseList(List<FavouriteReport> favouriteReports) {
        // Same empty and null handling as mapToDepartmentResponseList, applied to favourite
        // reports.
        if (CollectionUtils.isEmpty(favouriteReports)) {
            return Collections.emptyList();
        }

        return favouriteReports.stream()
                .filter(Objects::nonNull)
                .map(this::mapFrToDepartmentSettingResponse)
                .collect(Collectors.toList());
    }

    private DepartmentResponse mapFrToDepartmentSettingResponse(FavouriteReport favouriteReport) {
        // A favourite report becomes a pseudo-department whose id is the negated report id, so
        // report 12 appears as -12 beside real departments. The report name becomes the department
        // name and status is fixed at 1.
        if (Objects.isNull(favouriteReport)) {
            return null;
        }

        return DepartmentResponse.builder()
                .departmentId(-favouriteReport.getId().intValue())
                .departmentName(favouriteReport.getName())
                .status(1)
                .build();
    }

    @Override
    public Map<String, Object> updateDepartment(DepartmentEntity department, Integer departmentId, String pageId) {
        Map<String, Object> errors = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The path id overrides any id in the request body before anything is validated or saved.
        department.setDepartmentId(departmentId);
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        Integer writePermission = permissionEntity.getWriteF();

        Boolean isContinue = departmentRepository.doesImportContinue();
        ArrayList<String> errorObjectlist = new ArrayList<>();

        // Character class of the rejected name characters: single quote, double quote, semicolon,
        // backquote, percent, less-than, greater-than and asterisk. Wrapped in .* on both sides,
        // it rejects a name that contains any of them anywhere; for example "Sales%" fails while
        // "R&D" passes.
        String forbiddenCharsRegex = "['\";`%<>\\*\\*]";

        if (department.getDepartmentName()!=null && department.getDepartmentName().matches(".*" + forbiddenCharsRegex +".*"))
        {
            errorObjectlist.add(bundle.getString("Department_name_invalid"));
            errors.put("name", errorObjectlist);
            errors.put(MESSAGE, bundle.getString("Update_failed"));
        }

        // The name check runs before the permission and import checks, so an invalid name gives
        // 422 even for a caller who could not write.
        if (errors.size() > 0) {
            return getResultWithErrorObject(errors);
        }

        if (writePermission >= PermissionTypeEnums.COMPANY.ordinal()) {
            if (isContinue) {
                result.put("status", 422);
                result.put("continuing_import", true);
                result.put(MESSAGE, bundle.getString("continuing_import_error"));
            } else {

                // The repository returns one map for both outcomes: a "message" entry signals
                // failure, and on success the "entity" entry carries the department id that is
                // parsed back below.
                errors = settingsDepartmentRepository.updateDepartment(department, departmentId, writePermission, user.getUserId(), bundle);

                // For write level 5, success also requires that the user holds the department's
                // company; other levels skip that ownership check. Only then are the work times
                // saved and the organization import checksum removed before the department is
                // reread.
                if (Objects.isNull(errors.get(MESSAGE)) && (writePermission != 5 || settingsDepartmentRepository.controlUserHaveThisCompanyFromCompanyId(department.getCompanyId(), user.getUserId()))) {
                    workTimeRepository.updateWorkTimeforDepartmentRep(department);
                    importRepository.removeChecksumForOrganizationUpdate();
                    result.put("status", 200);
                    departmentId = Integer.parseInt(errors.get("entity").toString());
                    return getSingleDepartment(departmentId, pageId);

                } else if (writePermission==5 && !settingsDepartmentRepository.controlUserHaveThisCompanyFromCompanyId(department.getCompanyId(), user.getUserId())) {
                    result.put("status", 401);
                    result.put(MESSAGE, bundle.getString("Not_authorized_edit_department"));
                } else {
                    // For repository errors, the message is lifted to the top level and removed
                    // from the errors map so it is not reported twice.
                    result.put(MESSAGE, errors.get(MESSAGE));
                    errors.remove(MESSAGE);
                    result.put("errors", errors);
                    result.put("status", 422);
                }
            }
        } else {
            result.put("status", 401);
        }

        return result;
    }

    @Override
    public Map<String, Object> getSingleDepartment(int departmentId, String pageId) {
        Map<String, Object> retValue = new HashMap<>();
        DepartmentEntity department = new DepartmentEntity();
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        Integer readPermission = permissionEntity.getReadF();

        if (readPermission >= PermissionTypeEnums.COMPANY.ordinal()) {
            if (settingsDepartmentRepository.isDepartmentExist(departmentId)) {
                department = settingsDepartmentRepository.getSingleDepartment(departmentId);

                data.put("id", departmentId);
                data.put("name_with_company", department.getDepartmentFullName());
                data.put("name", department.getDepartmentName());
                data.put("description", department.getDescription());
                data.put("ust_department_id", department.getUstDepartmentId());
                data.put("company_id", department.getCompanyId());
                data.put("status", department.getStatus());
                data.put("code", department.getDepartmentCode());

                // Work-time fields are added only when workDays is set; the other three are then
                // copied as they are, even if null.
                if (department.getWorkDays() != null) {
                    data.put("work_days", department.getWorkDays());
                    data.put("work_hour_start", department.getWorkStartHour());
                    data.put("work_hour_end", department.getWorkEndHour());
                    data.put("time_out", department.getTimeout());
                }

                retValue.put("status", 200);
                result.put(MESSAGE, "success");
                result.put("result", true);
                retValue.put("entity", data);
                retValue.put("result", result);

            } else {
                retValue.put("status", 422);
                result.put(MESSAGE, "unsuccess");
                // This message is fixed English text, not a bundle lookup. It sits at the top
                // level while "result" carries "unsuccess".
                retValue.put(MESSAGE, "Department does not exist");
                retValue.put("result", result);
            }

        } else {
            retValue.put("status", 401);
        }

        return retValue;
    }

    @Override
    public Map<String, Object> addNewDepartment(HttpServletRequest request, DepartmentEntity department) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, Object> result = new HashMap<>();
        String pageId = miscService.getPageId(request);
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        Integer writePermission = permissionEntity.getWriteF();

        Map<String, Object> errors = new HashMap<>();
        // One list is shared by all field keys. When several checks fail, "name", "company_id" and
        // "time_out" each point to the same list, which holds every message gathered so far.
        ArrayList<String> errorObjectlist = new ArrayList<>();

        int errorCount = 0;

        Boolean isContinue = departmentRepository.doesImportContinue();

        String forbiddenCharsRegex = "['\";`%<>\\*\\*]";

        // The name error is recorded here but returned only if the permission and import checks
        // pass, because those branches build their own result first.
        if (department.getDepartmentName() != null && department.getDepartmentName().matches(".*" + forbiddenCharsRegex +".*")) {
            errorObjectlist.add(resourceBundle.getString("Department_name_invalid"));
            errors.put("name", errorObjectlist);
            errors.put(MESSAGE, resourceBundle.getString("Insert_failed"));
        }

        // Levels at or below UNIT's ordinal get 401, and this takes precedence over a running
        // import.
        if (writePermission <= PermissionTypeEnums.UNIT.ordinal()) {
            result.put("status", 401);
            result.put(MESSAGE, resourceBundle.getString("Unauthorized"));
        } else if (isContinue) {
            result.put("status", 422);
            result.put("continuing_import", true);
            result.put(MESSAGE, resourceBundle.getString("continuing_import_error"));
        } else {
            if (department.getCompanyId() == null) {
                errorObjectlist.add(resourceBundle.getString("Company_ID_not_exist"));
                errors.put("company_id", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            }

            if (!settingsCompanyRepository.idExist(department.getCompanyId())) {
                errorObjectlist.add(resourceBundle.getString("Company_ID_not_exist_in_db"));
                errors.put("company_id", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            }

            // A null timeout is accepted; only negative values are rejected, so zero passes.
            if (department.getTimeout() != null && department.getTimeout() < 0) {
                errorObjectlist.add(resourceBundle.getString("Message_Negative_Timeout"));
                errors.put("time_out", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            }

            // Writers at the COMPANY level may only add departments to companies they hold;
            // writers at other levels skip this check.
            if (writePermission == PermissionTypeEnums.COMPANY.ordinal() && !departmentRepository.controlUserHaveThisCompanyFromCompanyId(department.getCompanyId(), user.getUserId())) {
                errorObjectlist.add(resourceBundle.getString("User_can_not_has_this_company"));
                errors.put("company_id", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            }

            if (errors.size() > 0) {
                return  getResultWithErrorObject(errors);
            }

            // The repository receives the empty errors map and returns the map used from here on;
            // any entry stops the insert.
            errors = departmentRepository.nullAndConflictDataControl(department, errors, resourceBundle);

            if (errors.size() != 0) {
                return getResultWithErrorObject(errors);
            }

            errors = departmentRepository.specialColumnNullControl(department, errors, resourceBundle, "Message_Insert_Failed");
            errorCount = errors.size();

            if (errorCount > 0) {
                return getResultWithErrorObject(errors);
            }

            result.put("result", departmentRepository.addNewDepartment(department));

            if (!errors.containsKey(MESSAGE)) {
                importRepository.removeChecksumForOrganizationUpdate();
                // The new id is found by department name, so this lookup relies on that name
                // identifying the department just inserted.
                Integer departmentId = departmentRepository.getDepartmentIDByDepartmentName(department.getDepartmentName());

                return getSingleDepartment(departmentId, pageId);

            } else {
                result.put("status", 422);
                result.put(MESSAGE, errors.get(MESSAGE).toString());
                errors.remove(MESSAGE);
                result.put("errors", errors);
            }
        }

        return result;
    }

    /**
     * This method is used for to get prepare ready errors Map.
     *
     * @param errors error list map
     * @return Map<String, Object>
     */
    public static Map<String, Object> getResultWithErrorObject(Map<String, Object> errors) {
        // Builds a 422 failure map by double-brace initialisation. The errors map goes under
        // "errors" as it is, still including its "message" entry, which is also copied to the top
        // level; "result" is false.
        return new HashMap<String,Object>() {{
            put("status", 422);
            put("result", false);
            put("errors", errors);
            put(MESSAGE, errors.get(MESSAGE));
        }};
    }

    /**
     * This method is used for to delete Department.
     *
     * @param request HttpServletRequest
     * @param departmentId int
     * @param writePermission Integer
     * @throws UnprocessableEntityException if an error is encountered while deleting department.
     */
    @Override
    public void deleteDepartment(HttpServletRequest request, int departmentId, Integer writePermission) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        Map<Object, Object> result = new HashMap<>();
        Boolean isContinue = departmentRepository.doesImportContinue();

        if (writePermission != PermissionTypeEnums.ADMINISTRATOR.ordinal() && writePermission != PermissionTypeEnums.COMPANY.ordinal()) {
            throw new AuthorizedException();
        }

        if (isContinue) {
            throw new UnprocessableEntityException();
        } else {
            // When the user holds the department's company, the repository delete must return 1
            // before the department's work-time rows are removed; any other code throws without
            // touching the work times.
            if (departmentRepository.controlUserHaveThisCompanyFromDepartmentId(departmentId, user.getUserId())) {
                Integer errorCode = departmentRepository.deleteDepartment(departmentId);
                if (errorCode == 1) {
                    workTimeRepository.deleteWorkTimeforDepartmentRep(departmentId);
                } else {
                    throw new UnprocessableEntityException();
                }
            } else {
                // Otherwise the validator's result map decides the outcome: any entry throws, and
                // an empty map returns without calling the repository delete.
                result = departmentRequestValidator.checkDeleteProcess(departmentId, writePermission);

                if (result.size()>0) {
                    throw new UnprocessableEntityException();
                }
            }
        }
    }

    /**
     * This method is used for creating export list.
     * @param user User entity
     * @return ByteArrayOutputStream
     * @throws UnprocessableEntityException if an error is encountered while creating export list.
     */
    @Override
    public ByteArrayOutputStream getExportList(User user) throws UnprocessableEntityException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer readPermission = permissionService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.organisation.export").getRead();

        if (readPermission < 5) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        List<DepartmentEntity> departments = departmentRepository.getExportList(readPermission, user.getUserId());

        if (departments.isEmpty()) {
            throw new UnprocessableEntityException(bundle.getString("Export_Empty"));
        }

        // Seven localized headers set the column order the data rows follow: company, name, code,
        // description, work hours, work days, timeout. The timeout header adds the minute
        // abbreviation in brackets.
        ArrayList<String> headers = new ArrayList<>(Arrays.asList(
                bundle.getString("Company_name"), bundle.getString("Department_Name"), bundle.getString("Department_code"),
                bundle.getString("Description"), bundle.getString("Work_hours"), bundle.getString("Workdays"),
                bundle.getString("Timeout").concat(" (").concat(bundle.getString("Short_minute")).concat(")")));

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(bundle.getString("Department_export"));
        CreationHelper factory = workbook.getCreationHelper();
        // One anchor is reused for the three header notes, and each branch resets its corners
        // before creating a comment. Each note spans from one column right of its header cell
        // across five columns, over rows 1 to 5; for header 4 that is columns 5 to 10.
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setRow1(0);

        XSSFFont fontForHeader = workbook.createFont();
        fontForHeader.setBold(true);

        XSSFCellStyle headerFont = workbook.createCellStyle();
        headerFont.setFont(fontForHeader);

        XSSFRow row = sheet.createRow(0);

        // Header cells 4, 5 and 6 get a hover note from the bundle for work hours, work days and
        // timeout, and every header cell gets the bold style.
        for (int i = 0; i < headers.size(); i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(headers.get(i));
            if (i == 4) {
                anchor.setCol1(5);
                anchor.setCol2(10);
                anchor.setRow1(1);
                anchor.setRow2(5);
                Drawing drawing = sheet.createDrawingPatriarch();
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(bundle.getString("Department_work_hours_comment")));
                cell.setCellComment(comment);
            } else if (i == 5) {
                anchor.setCol1(6);
                anchor.setCol2(11);
                anchor.setRow1(1);
                anchor.setRow2(5);
                Drawing drawing = sheet.createDrawingPatriarch();
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(bundle.getString("Department_work_days_comment")));
                cell.setCellComment(comment);
            } else if (i == 6) {
                anchor.setCol1(7);
                anchor.setCol2(12);
                anchor.setRow1(1);
                anchor.setRow2(5);
                Drawing drawing = sheet.createDrawingPatriarch();
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(bundle.getString("Department_timeout_comment")));
                cell.setCellComment(comment);
            }
            cell.setCellStyle(headerFont);
        }

        for (int i=0; i < departments.size(); i++) {
            // Data starts below the header, so department i lands in sheet row i+1.
            row = sheet.createRow(i+1);
            XSSFCell cell = row.createCell(0);
            cell.setCellValue(departments.get(i).getCompanyName());

            cell = row.createCell(1);
            cell.setCellValue(departments.get(i).getDepartmentName());
            cell = row.createCell(2);
            cell.setCellValue(departments.get(i).getDepartmentCode());
            cell = row.createCell(3);
            cell.setCellValue(departments.get(i).getDescription());
            cell = row.createCell(4);
            cell.setCellValue(departments.get(i).getWorkHours());
            cell = row.createCell(5);
            cell.setCellValue(departments.get(i).getWorkDays());
            cell = row.createCell(6);
            // The timeout cell is left blank when workDays or workHours is an empty string;
            // otherwise timeout is written as text, so 30 becomes "30".
            cell.setCellValue(departments.get(i).getWorkDays().equals("") || departments.get(i).getWorkHours().equals("") ? "" : departments.get(i).getTimeout().toString());
        }

        // Freezes the header row so it stays visible while scrolling.
        sheet.createFreezePane(0, 1);

        // The filter covers the header from A1 to the last column. Here row is the last data row,
        // with seven cells, and getLastCellNum returns 7, one past the last index. So 7 - 1 = 6
        // converts to "G" and the range is A1:G1.
        sheet.setAutoFilter(CellRangeAddress.valueOf("A1:" + CellReference.convertNumToColString(row.getLastCellNum()-1) + "1"));
        sheet.setDefaultColumnWidth(16);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // The workbook is written into the in-memory stream, which is then returned; an
        // IOException from writing or closing becomes UnprocessableEntityException.
        try {
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            workbook.close();

            return byteArrayOutputStream;
        } catch (IOException e) {
            throw new UnprocessableEntityException();
        }
    }

    /**
     * The empty body does no work itself. When the method is called through the Spring proxy, the
     * annotation clears every entry of the userAuthorizedDepartment cache.
     */
    @CacheEvict(value = "userAuthorizedDepartment", allEntries = true, cacheManager = "Guava10MinCacheManager")
    @Override
    public void deleteAllUserAuthorisedDepartmentCacheValues() {
    }

    /**
     * Clears one user's entry, using the same "userId_" key format as getUserAuthorizedDepartments
     * so the keys match.
     */
    @CacheEvict(value = "userAuthorizedDepartment", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    @Override
    public void deleteUserAuthorisedDepartmentCacheValues(Integer userId) {
    }
}
