/*
 * Carries a company id and its description as a serializable value object, built either with the
 * no-argument constructor and setters or with the Lombok builder generated from the two-argument
 * constructor.
 */
package com.evberex.communicationsuite.models.entities.phonebook;

import lombok.Builder;

import java.io.Serializable;

public class PhonebookCompaniesEntity implements Serializable {

	private static final long serialVersionUID = 2160392580242441439L;
	
	private Long companyId;
	private String description;
	
	public Long getCompanyId() {
		return companyId;
	}
	public String getDescription() {
		return description;
	}
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public PhonebookCompaniesEntity() {		
	}
	@Builder
	public PhonebookCompaniesEntity(Long companyId, String description) {
		this.companyId = companyId;
		this.description = description;
	}
	
	/**
	 * Left empty so that Lombok supplies every builder method.
	 */
	public static class PhonebookCompaniesEntityBuilder {	
		
	}		
	
}
