package com.evberex.communicationsuite.models.entities.reports.grid.cousecode;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/*
 --------------------------------------------------------------
 Person Cause Code Report
 --------------------------------------------------------------
 / */
@AllArgsConstructor
@Builder
@Getter
@NoArgsConstructor
public class PersonCauseCodeReportEntity implements Serializable, Comparable<PersonCauseCodeReportEntity> {

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -5822880300338978405L;

    @Override
    public int compareTo(PersonCauseCodeReportEntity item) {
        // Names sort by Turkish collation rules, not by char code, so letters such as ç, ğ, ı, ö,
        // ş and ü fall next to their base letters instead of after z. The default tertiary
        // strength still separates case and accents, so 0 comes back only for names equal at that
        // strength. Each call builds its own collator, which sorting repeats for every comparison.
        Collator c = Collator.getInstance(new Locale("tr", "TR"));
        // A null entityName on either side makes the collator throw NullPointerException. equals
        // is not overridden, so in a TreeSet or TreeMap two rows whose names compare as 0 count as
        // one key and one is dropped.
        return c.compare(this.getEntityName(), item.getEntityName());
    }

    /*
     --------------------------------------------------------------
     Grid Fields
     --------------------------------------------------------------
     / */

    /** Result */
    private String causeCodeWithFormat;
    /**
     * The generated all-args constructor takes every field in declaration order, so moving, adding
     * or removing a field here shifts the positional arguments of existing callers. The builder is
     * not affected.
     */
    private Long causeCodeID;
    private String causeCodeDescription;
    private String callCount;
    private String legCount;
    private Long duration;
    private Double cost;
    private String unansweredCall;

    /** Footer or Search OutResult */
    private String totalCallCount;
    private Long totalLegCount;
    private Long totalDuration;
    private Double totalCost;
    private String totalUnansweredCall;
    private String entityName;

    /** Search OutResult */
    private Long distinctEntityCount;
    private Long incomingTotalLegCount;
    private Long outgoingTotalLegCount;
    private Long internalTotalLegCount;
    private Long incomingTotalLegs;
    private Long outgoingTotalLegs;
    private Long internalTotalLegs;
    private Long totalLegs;
    private Long totalCauseCode;

    /** Help Fields */
    private String title;
    private String recordNo;

    /*
     --------------------------------------------------------------
     Setters
     --------------------------------------------------------------
     / */

    /**
     * @param causeCodeWithFormat
     *            the causeCodeWithFormat to set
     */
    public void setCauseCodeWithFormat(String causeCodeWithFormat) {
        this.causeCodeWithFormat = causeCodeWithFormat;
    }

    /**
     * @param causeCodeID
     *            the causeCodeID to set
     */
    public void setCauseCodeID(Long causeCodeID) {
        this.causeCodeID = causeCodeID;
    }

    /**
     * @param causeCodeDescription the causeCodeDescription to set
     */
    public void setCauseCodeDescription(String causeCodeDescription) {
        this.causeCodeDescription = causeCodeDescription;
    }

    /**
     * @param callCount
     *            the callCount to set
     */
    public void setCallCount(String callCount) {
        this.callCount = callCount;
    }

    /**
     * @param legCount
     *            the legCount to set
     */
    public void setLegCount(String legCount) {
        this.legCount = legCount;
    }

    /**
     * @param duration
     *            the duration to set
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    /**
     * @param cost
     *            the cost to set
     */
    public void setCost(Double cost) {
        this.cost = cost;
    }

    /**
     * @param unansweredCall
     *            the unansweredCall to set
     */
    public void setUnansweredCall(String unansweredCall) {
        this.unansweredCall = unansweredCall;
    }

    /**
     * @param totalCallCount
     *            the totalCallCount to set
     */
    public void setTotalCallCount(String totalCallCount) {
        this.totalCallCount = totalCallCount;
    }

    /**
     * @param totalLegCount
     *            the totalLegCount to set
     */
    public void setTotalLegCount(Long totalLegCount) {
        this.totalLegCount = totalLegCount;
    }

    /**
     * @param totalDuration
     *            the totalDuration to set
     */
    public void setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * @param totalCost
     *            the totalCost to set
     */
    public void setTotalCost(Double totalCost) {
        this.totalCost = totalCost;
    }

    /**
     * @param totalUnansweredCall
     *            the totalUnansweredCall to set
     */
    public void setTotalUnansweredCall(String totalUnansweredCall) {
        this.totalUnansweredCall = totalUnansweredCall;
    }

    /**
     * @param entityName
     *            the entityName to set
     */
    public void setEntityName(String entityName) {
        // entityName is the sort key for compareTo. Changing it on an element already inside a
        // sorted collection leaves that element out of order until the collection is rebuilt.
        this.entityName = entityName;
    }

    /**
     * @param distinctEntityCount
     *            the distinctEntityCount to set
     */
    public void setDistinctEntityCount(Long distinctEntityCount) {
        this.distinctEntityCount = distinctEntityCount;
    }

    /**
     * @param incomingTotalLegCount
     *            the incomingTotalLegCount to set
     */
    public void setIncomingTotalLegCount(Long incomingTotalLegCount) {
        this.incomingTotalLegCount = incomingTotalLegCount;
    }

    /**
     * @param outgoingTotalLegCount
     *            the outgoingTotalLegCount to set
     */
    public void setOutgoingTotalLegCount(Long outgoingTotalLegCount) {
        this.outgoingTotalLegCount = outgoingTotalLegCount;
    }

    /**
     * @param internalTotalLegCount
     *            the internalTotalLegCount to set
     */
    public void setInternalTotalLegCount(Long internalTotalLegCount) {
        this.internalTotalLegCount = internalTotalLegCount;
    }

    /**
     * @param incomingTotalLegs
     *            the incomingTotalLegs to set
     */
    public void setIncomingTotalLegs(Long incomingTotalLegs) {
        this.incomingTotalLegs = incomingTotalLegs;
    }

    /**
     * @param outgoingTotalLegs
     *            the outgoingTotalLegs to set
     */
    public void setOutgoingTotalLegs(Long outgoingTotalLegs) {
        this.outgoingTotalLegs = outgoingTotalLegs;
    }

    /**
     * @param internalTotalLegs
     *            the internalTotalLegs to set
     */
    public void setInternalTotalLegs(Long internalTotalLegs) {
        this.internalTotalLegs = internalTotalLegs;
    }

    /**
     * @param totalLegs
     *            the totalLegs to set
     */
    public void setTotalLegs(Long totalLegs) {
        this.totalLegs = totalLegs;
    }

    /**
     * @param totalCauseCode the totalCauseCode to set
     */
    public void setTotalCauseCode(Long totalCauseCode) {
        this.totalCauseCode = totalCauseCode;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * @param recordNo
     *            the recordNo to set
     */
    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }
}
