/*
 * Groups the rows of a department import into one full row list, several lists named for the
 * categories those rows can fall into, and a list of organization control results. It performs no
 * validation itself. Other code fills it through the Lombok builder or the setters, and readers
 * take each list back through its getter. Every field is a caller's list reference, stored and
 * returned without copying, so a change made through a returned list is seen by every holder of
 * that list. Unset fields stay null rather than empty.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import lombok.Builder;

import java.util.LinkedList;
import java.util.List;

public class ImportDepartmentValidatorEntity {

    private static final long serialVersionUID = -1478464881761486813L;

    /**
     * Declared as LinkedList rather than List, so the builder and this field's setter accept only
     * a LinkedList, while every other list field accepts any List implementation.
     */
    private LinkedList<TemporaryControlDepartmentEntity> departmentEntityList;
    /**
     * Each category list holds the same row type as the full list. Nothing in this class keeps
     * them consistent with it, so one row may appear in several categories or in none.
     */
    private List<TemporaryControlDepartmentEntity> unauthorizedCompanyList;
    private List<TemporaryControlDepartmentEntity> incorrectEditColumnList;
    private List<TemporaryControlDepartmentEntity> incorrectTriableWorkList;
    private List<TemporaryControlDepartmentEntity> incorrectWorkHourList;
    private List<TemporaryControlDepartmentEntity> incorrectWorkDaysList;
    private List<TemporaryControlDepartmentEntity> notFindCompanyList;
    private List<TemporaryControlDepartmentEntity> ambiguousCompanyNameList;

    /**
     * Unlike the other fields, these two names lack the List suffix, yet they hold the same row
     * type. Their accessors follow the field names exactly, as getIncorrectTimeout and
     * getIncorrectTimeoutOverflow.
     */
    private List<TemporaryControlDepartmentEntity> incorrectTimeout;

    private List<TemporaryControlDepartmentEntity> incorrectTimeoutOverflow;

    /**
     * Holds OrganizationControlResultEntity items, a different type from the imported department
     * rows.
     */
    private List<OrganizationControlResultEntity> resultFromDb;

    /**
     * Lombok generates a static builder() from this constructor, with one fluent method per
     * parameter, and any parameter not set on the builder arrives as null. When the constructor is
     * called directly, parameter order matters: ten of the eleven share the same List type, so
     * swapping two of them compiles without error and silently files rows under the wrong
     * category.
     */
    @Builder
    public ImportDepartmentValidatorEntity(
            LinkedList<TemporaryControlDepartmentEntity> departmentEntityList,
            List<TemporaryControlDepartmentEntity> unauthorizedCompanyList,
            List<TemporaryControlDepartmentEntity> incorrectEditColumnList,
            List<TemporaryControlDepartmentEntity> incorrectTriableWorkList,
            List<TemporaryControlDepartmentEntity> incorrectWorkHourList,
            List<TemporaryControlDepartmentEntity> incorrectWorkDaysList,
            List<TemporaryControlDepartmentEntity> notFindCompanyList,
            List<TemporaryControlDepartmentEntity> ambiguousCompanyNameList,
            List<TemporaryControlDepartmentEntity> incorrectTimeout,
            List<TemporaryControlDepartmentEntity> incorrectTimeoutOverflow,
            List<OrganizationControlResultEntity> resultFromDb) {
        // References are kept as given, with no copy and no null check.
        this.departmentEntityList = departmentEntityList;
        this.unauthorizedCompanyList = unauthorizedCompanyList;
        this.incorrectEditColumnList = incorrectEditColumnList;
        this.incorrectTriableWorkList = incorrectTriableWorkList;
        this.incorrectWorkHourList = incorrectWorkHourList;
        this.incorrectWorkDaysList = incorrectWorkDaysList;
        this.notFindCompanyList = notFindCompanyList;
        this.ambiguousCompanyNameList = ambiguousCompanyNameList;
        this.incorrectTimeout = incorrectTimeout;
        this.incorrectTimeoutOverflow = incorrectTimeoutOverflow;
        this.resultFromDb = resultFromDb;
    }

    /**
     * Creates an instance with every field null, to be filled later through the setters.
     */
    public ImportDepartmentValidatorEntity() {
    }

    /**
     * Returns the stored list itself, so changes made through it alter what every other reader of
     * this object sees.
     */
    public LinkedList<TemporaryControlDepartmentEntity> getDepartmentEntityList() {
        return departmentEntityList;
    }

    public List<TemporaryControlDepartmentEntity> getUnauthorizedCompanyList() {
        return unauthorizedCompanyList;
    }

    public List<TemporaryControlDepartmentEntity> getIncorrectEditColumnList() {
        return incorrectEditColumnList;
    }

    public List<TemporaryControlDepartmentEntity> getIncorrectTriableWorkList() {
        return incorrectTriableWorkList;
    }

    public List<TemporaryControlDepartmentEntity> getIncorrectWorkHourList() {
        return incorrectWorkHourList;
    }

    public List<TemporaryControlDepartmentEntity> getIncorrectWorkDaysList() {
        return incorrectWorkDaysList;
    }

    public List<TemporaryControlDepartmentEntity> getNotFindCompanyList() {
        return notFindCompanyList;
    }

    public List<TemporaryControlDepartmentEntity> getAmbiguousCompanyNameList() {
        return ambiguousCompanyNameList;
    }

    /**
     * Returns the list stored under the field name without the List suffix, matching its setter.
     */
    public List<TemporaryControlDepartmentEntity> getIncorrectTimeout() {
        return incorrectTimeout;
    }

    public List<TemporaryControlDepartmentEntity> getIncorrectTimeoutOverflow() {
        return incorrectTimeoutOverflow;
    }

    public List<OrganizationControlResultEntity> getResultFromDb() {
        return resultFromDb;
    }

    /**
     * Replaces the stored reference. A list fetched earlier through the getter stays with its
     * previous holder and no longer reflects this object.
     */
    public void setDepartmentEntityList(LinkedList<TemporaryControlDepartmentEntity> departmentEntityList) {
        this.departmentEntityList = departmentEntityList;
    }

    public void setUnauthorizedCompanyList(List<TemporaryControlDepartmentEntity> unauthorizedCompanyList) {
        this.unauthorizedCompanyList = unauthorizedCompanyList;
    }

    public void setIncorrectEditColumnList(List<TemporaryControlDepartmentEntity> incorrectEditColumnList) {
        this.incorrectEditColumnList = incorrectEditColumnList;
    }

    public void setIncorrectTriableWorkList(List<TemporaryControlDepartmentEntity> incorrectTriableWorkList) {
        this.incorrectTriableWorkList = incorrectTriableWorkList;
    }

    public void setIncorrectWorkHourList(List<TemporaryControlDepartmentEntity> incorrectWorkHourList) {
        this.incorrectWorkHourList = incorrectWorkHourList;
    }

    public void setIncorrectWorkDaysList(List<TemporaryControlDepartmentEntity> incorrectWorkDaysList) {
        this.incorrectWorkDaysList = incorrectWorkDaysList;
    }

    public void setNotFindCompanyList(List<TemporaryControlDepartmentEntity> notFindCompanyList) {
        this.notFindCompanyList = notFindCompanyList;
    }

    public void setAmbiguousCompanyNameList(List<TemporaryControlDepartmentEntity> ambiguousCompanyNameList) {
        this.ambiguousCompanyNameList = ambiguousCompanyNameList;
    }

    public void setIncorrectTimeout(List<TemporaryControlDepartmentEntity> incorrectTimeout) {
        this.incorrectTimeout = incorrectTimeout;
    }

    public void setIncorrectTimeoutOverflow(List<TemporaryControlDepartmentEntity> incorrectTimeoutOverflow) {
        this.incorrectTimeoutOverflow = incorrectTimeoutOverflow;
    }

    /**
     * Swaps in a new results list, leaving the row lists untouched.
     */
    public void setResultFromDb(List<OrganizationControlResultEntity> resultFromDb) {
        this.resultFromDb = resultFromDb;
    }
}
