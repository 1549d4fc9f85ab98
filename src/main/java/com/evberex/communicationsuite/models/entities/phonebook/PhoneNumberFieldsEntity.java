/*
 * Holds one phone number with its labels and the id of its telephone-number record, for JSON
 * exchange and Java serialization. Jackson reads and writes the id under the key tel_numbers_id
 * through the field, the setter and the builder method, while number and labels keep their field
 * names.
 */
package com.evberex.communicationsuite.models.entities.phonebook;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

import java.io.Serializable;

public class PhoneNumberFieldsEntity implements Serializable {

	private static final long serialVersionUID = -8542997042120709055L;
	
	private String number;
	private String labels;
	
	@JsonProperty("tel_numbers_id")
	private Integer telNumbersId;
	
	
	public String getNumber() {
		return number;
	}
	public String getLabels() {
		return labels;
	}
	public Integer getTelNumbersId() {
		return telNumbersId;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setLabels(String labels) {
		this.labels = labels;
	}
	@JsonProperty("tel_numbers_id")
	public void setTelNumbersId(Integer telNumbersId) {
		this.telNumbersId = telNumbersId;
	}
	
	public PhoneNumberFieldsEntity() {	
	}
	@Builder
	public PhoneNumberFieldsEntity(String number, String labels, Integer telNumbersId) {
		this.number = number;
		this.labels = labels;
		this.telNumbersId = telNumbersId;
	}

	
	 public static class PhoneNumberFieldsEntityBuilder {
		 private Integer telNumbersId;

		 @JsonProperty("tel_numbers_id")
		 public PhoneNumberFieldsEntityBuilder telNumbersId(Integer telNumbersId) {
			 this.telNumbersId = telNumbersId;
			 return this;
		 }
	 }
	
}
