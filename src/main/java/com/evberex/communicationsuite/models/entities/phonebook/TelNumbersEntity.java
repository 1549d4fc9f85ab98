/*
 * Holds one telephone-number record: the number split into country code, area code and subscriber
 * number, plus the user, site, company and group ids, a type, labels, a description and related
 * company data. Values go in through setters after the no-argument constructor or through the
 * Lombok builder generated from the sixteen-argument constructor, and come out through getters; no
 * field is checked or derived. Unlike PhoneNumberFieldsEntity, no field carries a JSON name, so
 * Jackson uses telNumbersId rather than tel_numbers_id for the id.
 */
package com.evberex.communicationsuite.models.entities.phonebook;

import lombok.Builder;

import java.io.Serializable;

public class TelNumbersEntity implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -4257708779587930871L;
	
	private Integer telNumbersId;
	private Integer countryCode;
	private Integer areaCode;
	/**
	 * A Long, unlike the Integer codes beside it, so ten-digit numbers above 2147483647 still fit.
	 */
	private Long telNo;
	private Integer userId;
	private Integer siteId;
	/**
	 * Integer here while PhonebookCompaniesEntity holds a Long, so copying a company id between
	 * them needs an explicit conversion.
	 */
	private Integer companyId;
	private Short type;
	private String description;

	private Integer crtUserId;
	private Short tmpType;
	private Integer telNumberCompaniesId;
	private String labels;
	private Long groupId;
	
	private Long descChecksum;
	private String telNumberCompaniesDesc;
	
	public Integer getTelNumbersId() {
		return telNumbersId;
	}
	public Integer getCountryCode() {
		return countryCode;
	}
	public Integer getAreaCode() {
		return areaCode;
	}
	public Long getTelNo() {
		return telNo;
	}
	public Integer getUserId() {
		return userId;
	}
	public Integer getSiteId() {
		return siteId;
	}
	public Integer getCompanyId() {
		return companyId;
	}
	public Short getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
	
	public Integer getCrtUserId() {
		return crtUserId;
	}
	public Short getTmpType() {
		return tmpType;
	}
	public Integer getTelNumberCompaniesId() {
		return telNumberCompaniesId;
	}
	public String getLabels() {
		return labels;
	}
	public Long getGroupId() {
		return groupId;
	}
	public Long getDescChecksum() {
		return descChecksum;
	}
	public String getTelNumberCompaniesDesc() {
		return telNumberCompaniesDesc;
	}
	public void setTelNumbersId(Integer telNumbersId) {
		this.telNumbersId = telNumbersId;
	}
	public void setCountryCode(Integer countryCode) {
		this.countryCode = countryCode;
	}
	public void setAreaCode(Integer areaCode) {
		this.areaCode = areaCode;
	}
	public void setTelNo(Long telNo) {
		this.telNo = telNo;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public void setSiteId(Integer siteId) {
		this.siteId = siteId;
	}
	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}
	public void setType(Short type) {
		this.type = type;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setCrtUserId(Integer crtUserId) {
		this.crtUserId = crtUserId;
	}
	public void setTmpType(Short tmpType) {
		this.tmpType = tmpType;
	}
	public void setTelNumberCompaniesId(Integer telNumberCompaniesId) {
		this.telNumberCompaniesId = telNumberCompaniesId;
	}
	public void setLabels(String labels) {
		this.labels = labels;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public void setDescChecksum(Long descChecksum) {
		this.descChecksum = descChecksum;
	}
	public void setTelNumberCompaniesDesc(String telNumberCompaniesDesc) {
		this.telNumberCompaniesDesc = telNumberCompaniesDesc;
	}
	public TelNumbersEntity() {		
	}
	/**
	 * Arguments are positional and many neighbours share a type, so swapping two Integer or two
	 * Short arguments still compiles; the builder names each value and leaves any value it is not
	 * given null.
	 */
	@Builder
	public TelNumbersEntity(Integer telNumbersId, Integer countryCode, Integer areaCode, Long telNo, Integer userId,
			Integer siteId, Integer companyId, Short type, String description, Integer crtUserId, Short tmpType,
			Integer telNumberCompaniesId, String labels, Long groupId, Long descChecksum,
			String telNumberCompaniesDesc) {
		this.telNumbersId = telNumbersId;
		this.countryCode = countryCode;
		this.areaCode = areaCode;
		this.telNo = telNo;
		this.userId = userId;
		this.siteId = siteId;
		this.companyId = companyId;
		this.type = type;
		this.description = description;
		this.crtUserId = crtUserId;
		this.tmpType = tmpType;
		this.telNumberCompaniesId = telNumberCompaniesId;
		this.labels = labels;
		this.groupId = groupId;
		this.descChecksum = descChecksum;
		this.telNumberCompaniesDesc = telNumberCompaniesDesc;
	}
	
	/**
	 * Empty so that Lombok generates one setter-style method for each of the sixteen constructor
	 * arguments.
	 */
	public static class TelNumbersEntityBuilder{}
	
}
