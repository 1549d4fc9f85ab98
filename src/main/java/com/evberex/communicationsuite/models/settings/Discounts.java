/*
 * Holds one discount record as a mutable, serializable bean with hand-written accessors for every
 * field, plus a Lombok-generated builder and no-argument and all-argument constructors. When
 * Jackson writes it, fields that are null are left out, so a partly filled instance gives a
 * compact object. No field is checked or derived from another: each setter stores what it is
 * given, and each getter returns it unchanged.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.util.List;

/**
 * NON_NULL drops an unset field such as tariffId from the JSON instead of writing it as null.
 * Because every field is a boxed type or a reference, values like 0 or 0.0 are still written; only
 * null is omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor
public class Discounts implements Serializable {

    /**
     * Fixed version for Java serialization; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 339956271219248371L;

    /**
     * Declared as Object, so it holds whatever value is set, and Jackson writes it according to
     * its runtime type.
     */
    private Object companies;
    private String description;
    private String level1;
    private String level3;
    private Integer type1;
    private Integer type2;
    private Integer type3;
    private Integer discountType;
    private Integer order;
    private Double discountValue;
    private Integer id;
    private Integer top;
    private Integer count;
    private String startDate;
    /**
     * The setter keeps the caller's list reference, so later changes to that list show up through
     * the getter and in serialized output.
     */
    private List<Integer> companyIds;
    private Integer companyId;
    private Double discountRatio;
    private Double discountValueDb;
    private String validThrough;
    private Integer tariffId;

    public Object getCompanies() {
        return companies;
    }

    public String getDescription() {
        return description;
    }

    public String getLevel1() {
        return level1;
    }

    public String getLevel3() {
        return level3;
    }

    public Integer getType1() {
        return type1;
    }

    public Integer getType2() {
        return type2;
    }

    public Integer getType3() {
        return type3;
    }

    public Integer getDiscountType() {
        return discountType;
    }

    public Integer getOrder() {
        return order;
    }

    public Double getDiscountValue() {
        return discountValue;
    }

    public Integer getId() {
        return id;
    }

    public Integer getTop() {
        return top;
    }

    public Integer getCount() {
        return count;
    }

    public String getStartDate() {
        return startDate;
    }

    public List<Integer> getCompanyIds() {
        return companyIds;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public Double getDiscountRatio() {
        return discountRatio;
    }

    public Double getDiscountValueDb() {
        return discountValueDb;
    }

    public String getValidThrough() {
        return validThrough;
    }

    public Integer getTariffId() {
        return tariffId;
    }

    public void setCompanies(final Object companies) {
        this.companies = companies;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setLevel1(final String level1) {
        this.level1 = level1;
    }

    public void setLevel3(final String level3) {
        this.level3 = level3;
    }

    public void setType1(final Integer type1) {
        this.type1 = type1;
    }

    public void setType2(final Integer type2) {
        this.type2 = type2;
    }

    public void setType3(final Integer type3) {
        this.type3 = type3;
    }

    public void setDiscountType(final Integer discountType) {
        this.discountType = discountType;
    }

    public void setOrder(final Integer order) {
        this.order = order;
    }

    public void setDiscountValue(final Double discountValue) {
        this.discountValue = discountValue;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setTop(final Integer top) {
        this.top = top;
    }

    public void setCount(final Integer count) {
        this.count = count;
    }

    public void setStartDate(final String startDate) {
        this.startDate = startDate;
    }

    public void setCompanyIds(final List<Integer> companyIds) {
        this.companyIds = companyIds;
    }

    public void setCompanyId(final Integer companyId) {
        this.companyId = companyId;
    }

    public void setDiscountRatio(final Double discountRatio) {
        this.discountRatio = discountRatio;
    }

    public void setDiscountValueDb(final Double discountValueDb) {
        this.discountValueDb = discountValueDb;
    }

    public void setValidThrough(final String validThrough) {
        this.validThrough = validThrough;
    }

    public void setTariffId(final Integer tariffId) {
        this.tariffId = tariffId;
    }
}
