/*
 * Declares pbx operations: listing, deletion and site links, usage checks, report count, list and
 * summary, info and pattern reads, save and update from a PbxRequest, site and department listings
 * under an organisation filter, connection and credential lookups, CDR pattern maintenance and an
 * admin-user listing.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.settings.CDRPatterns;
import com.evberex.communicationsuite.models.settings.ConnectionProperties;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.settings.Pbx;
import com.evberex.communicationsuite.models.settings.PbxInfo;
import com.evberex.communicationsuite.models.settings.PbxRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;

public interface ISettingsPbxDefinitionRepository {
    List<Pbx> findAll();

    /**
     * delete and the has-checks return boxed Booleans, which can be null, unlike the primitive
     * result of isPbxsValid.
     */
    Boolean delete(Integer pbxId);

    Boolean deleteSites(Integer pbxId);

    Boolean hasSites(Integer id);

    Boolean hasCallRecord(Integer id);

    boolean isPbxsValid(List<Integer> pbxIds);

    /**
     * Takes a Long site id, as deleteFromPbxsitesBySiteId does, while pbx ids throughout are
     * Integer.
     */
    void deleteBySiteId(Long id);

    /**
     * Takes one Integer pbx id together with a list of Integer site ids, returning nothing.
     */
    void insert(Integer pbxId, List<Integer> sites);

    /**
     * The count, list and summary take the same PbxReportRequest and business flag, so identical
     * arguments are passed to each.
     */
    Integer getPbxCount(PbxReportRequest pbxReport, boolean business);

    List<Pbx> getPbxList(PbxReportRequest pbxReport, boolean business);

    List<Pbx> getPbxSummary(PbxReportRequest pbxReport, boolean business);

    List<CDRPatterns> getPbxCdrPatterns(Integer pbxId);

    PbxInfo getInfo(Integer pbxId);

    /**
     * Takes both a name and a pbx id and returns a boxed Boolean.
     */
    Boolean checkIfPbxExistsHasSameName(String pbxName, Integer pbxId);

    Boolean savePbx(PbxRequest pbx);

    Boolean updatePbx(Integer id, PbxRequest pbx);

    void deleteFromPbxsitesBySiteId(Long siteId);

    List<SiteEntity> getPbxSites(Integer pbxId, OrganizationFilterRequest orgFilter);

    List<DepartmentEntity> getPbxDepartments(Integer pbxId, OrganizationFilterRequest orgFilter);

    /**
     * Declares UnprocessableEntityException and Spring's EmptyResultDataAccessException; the
     * latter is a runtime exception, so the compiler does not force callers to catch it.
     */
    ConnectionProperties getPbxConnectionInfoByHuntMember(HuntMember huntMember) throws UnprocessableEntityException, EmptyResultDataAccessException;

    /**
     * These four accessors each return a single String for an Integer pbx id.
     */
    String getPbxPasswordByPbxId(Integer id);

    String getPbxUserNameByPbxId(Integer id);

    String getPbxAddressByPbxId(Integer id);

    String getPbxVersionByPbxId(Integer id);

    /**
     * Every CDR pattern operation takes the pbx id beside its input; delete, suspend, unsuspend
     * and order take a list of Long pattern ids, while add and edit take a PbxRequest.
     */
    void deleteCdrPatterns(List<Long> patternIds, Integer pbxId);

    void addCdrPatterns(PbxRequest pbx, Integer pbxId);

    void editCdrPatterns(PbxRequest pbxToEdit, Integer pbxId);

    void suspendCdrPatterns(List<Long> patternSuspended, Integer pbxId);

    void unsuspendCdrPatterns(List<Long> patternSuspended, Integer pbxId);

    void orderCdrPatterns(List<Long> patternIds, Integer pbxId);

    /**
     * Parameterless; returns a list of User.
     */
    List<User> getPbxWriteAdmins();
}
