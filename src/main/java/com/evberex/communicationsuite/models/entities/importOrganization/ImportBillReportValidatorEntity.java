/*
 * Groups the rows of a bill report import into one full row list, lists named for the GSM number,
 * line type, update date, cost and VAT categories, and a list of organization control results. It
 * does no checking itself. Other code fills it through the Lombok builder or the setters and reads
 * it back through the getters. Each field holds a caller's list reference, stored and returned
 * without copying, so a change made through a returned list is seen by every holder of that list.
 * A field that was never set stays null rather than empty.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import lombok.Builder;

import java.util.LinkedList;
import java.util.List;

public class ImportBillReportValidatorEntity {

    private static final long serialVersionUID = -1478464881761486813L;

    /**
     * Declared as LinkedList rather than List, so the builder and this field's setter accept only
     * a LinkedList, while the other list fields take any List implementation.
     */
    private LinkedList<TemporaryControlBillReportEntity> billReportEntityList;
    /**
     * The category lists hold the same row type as the full list, but nothing here keeps them in
     * step with it: a row may sit in several lists, in none, or be missing from the full list.
     */
    private List<TemporaryControlBillReportEntity> incorrectGsmNoList;

    private List<TemporaryControlBillReportEntity> incorrectLineTypeList;

    private List<TemporaryControlBillReportEntity> incorrectUpdateDateList;
    private List<TemporaryControlBillReportEntity> incorrectCostList;

    private List<TemporaryControlBillReportEntity> incorrectVATList;
    /**
     * Holds OrganizationControlResultEntity items, a type separate from the imported rows, so it
     * cannot be merged with the category lists without conversion.
     */
    private List<OrganizationControlResultEntity> resultFromDb;

    /**
     * Lombok generates a static builder() from this constructor, with one fluent method per
     * parameter. A parameter not given on the builder reaches the constructor as null, so readers
     * must null-check each list before iterating it.
     */
    @Builder
    public ImportBillReportValidatorEntity(LinkedList<TemporaryControlBillReportEntity> billReportEntityList,
                                           List<TemporaryControlBillReportEntity> incorrectGsmNoList,
                                           List<TemporaryControlBillReportEntity> incorrectLineTypeList,
                                           List<TemporaryControlBillReportEntity> incorrectUpdateDateList,
                                           List<TemporaryControlBillReportEntity> incorrectCostList,
                                           List<TemporaryControlBillReportEntity> incorrectVATList,
                                           List<OrganizationControlResultEntity> resultFromDb) {
        // References are stored as given, with no copy and no null check.
        this.billReportEntityList = billReportEntityList;
        this.incorrectGsmNoList = incorrectGsmNoList;
        this.incorrectLineTypeList = incorrectLineTypeList;
        this.incorrectUpdateDateList = incorrectUpdateDateList;
        this.incorrectCostList = incorrectCostList;
        this.incorrectVATList = incorrectVATList;
        this.resultFromDb = resultFromDb;
    }

    /**
     * Creates an instance with every field null, to be filled later through the setters.
     */
    public ImportBillReportValidatorEntity() {
    }

    /**
     * Returns the stored list itself, so adding or removing rows through it changes this object's
     * contents.
     */
    public LinkedList<TemporaryControlBillReportEntity> getBillReportEntityList() {
        return billReportEntityList;
    }

    public List<TemporaryControlBillReportEntity> getIncorrectGsmNoList() {
        return incorrectGsmNoList;
    }

    public List<TemporaryControlBillReportEntity> getIncorrectLineTypeList() {
        return incorrectLineTypeList;
    }

    public List<TemporaryControlBillReportEntity> getIncorrectUpdateDateList() {
        return incorrectUpdateDateList;
    }

    public List<TemporaryControlBillReportEntity> getIncorrectCostList() {
        return incorrectCostList;
    }

    public List<TemporaryControlBillReportEntity> getIncorrectVATList() {
        return incorrectVATList;
    }

    public List<OrganizationControlResultEntity> getResultFromDb() {
        return resultFromDb;
    }

    /**
     * Replaces the reference. A list obtained earlier from the getter is no longer tied to this
     * object.
     */
    public void setBillReportEntityList(LinkedList<TemporaryControlBillReportEntity> billReportEntityList) {
        this.billReportEntityList = billReportEntityList;
    }

    public void setIncorrectGsmNoList(List<TemporaryControlBillReportEntity> incorrectGsmNoList) {
        this.incorrectGsmNoList = incorrectGsmNoList;
    }

    public void setIncorrectLineTypeList(List<TemporaryControlBillReportEntity> incorrectLineTypeList) {
        this.incorrectLineTypeList = incorrectLineTypeList;
    }

    public void setIncorrectUpdateDateList(List<TemporaryControlBillReportEntity> incorrectUpdateDateList) {
        this.incorrectUpdateDateList = incorrectUpdateDateList;
    }

    public void setIncorrectCostList(List<TemporaryControlBillReportEntity> incorrectCostList) {
        this.incorrectCostList = incorrectCostList;
    }

    public void setIncorrectVATList(List<TemporaryControlBillReportEntity> incorrectVATList) {
        this.incorrectVATList = incorrectVATList;
    }

    public void setResultFromDb(List<OrganizationControlResultEntity> resultFromDb) {
        this.resultFromDb = resultFromDb;
    }
}
