/*
 * Declares storage operations for work-time records at three levels (company, department and
 * site), each with create, update and delete calls and a single lookup that returns a WorkTime.
 * None of the methods has a throws clause, so any failure reaches callers as an unchecked
 * exception. The company update and add, the department add and the site insert also take an
 * Integer user id alongside the entity.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.settings.WorkTime;
import com.evberex.communicationsuite.models.settings.Company;

public interface IWorkTimeRepository {
    void deleteCompany(Integer companyId);
    void updateCompany(Company company, Integer userId);
    void addCompany(Company company, Integer userId);
    void updateWorkTimeforDepartmentRep(DepartmentEntity department);
    void addWorktimesNewDepartments(DepartmentEntity department, Integer userId);
    /**
     * Department deletion takes a primitive int, so unlike the Integer-based lookups it cannot
     * receive null.
     */
    void deleteWorkTimeforDepartmentRep(int id);
    WorkTime getWorkTimeDefinitionOfDepartment(Integer departmentId);
    WorkTime getWorkTimeDefinitionOfSite(Integer siteId);
    WorkTime getWorkTimeDefinitionOfCompany(Integer companyId);
    /**
     * Site delete and update are keyed by Long, while the site lookup takes an Integer, so callers
     * holding one form must convert to the other.
     */
    void deleteSiteWorkTimeForSite(Long siteId);
    void insertRecordForSite(Integer userId, SiteEntity site);
    void updateSiteWorkTimes(Long siteId, SiteEntity site);
}
