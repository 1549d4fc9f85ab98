/*
 * Carries one tariff's attributes, its related detail, fee-history and added-fee lists, and its
 * operator, as a serializable bean that Jackson writes to JSON. Lombok supplies accessors, a
 * builder and both constructors. The builder leaves unset lists null rather than empty, so those
 * lists are left out of the JSON.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

//if it's null, then it won't be included in the json string
@JsonInclude(value = Include.NON_NULL)
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Tariffs implements Serializable{
	/**
	 * Fixed so that Java serialization stays compatible, since changing it makes earlier
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6534802416586944600L;
	private Integer lineType;
	private Integer recurring;
	private Integer contractDuration;
	private Integer daysAbroad;
	/**
	 * These fee values are strings, unlike the Double cost fields below, so numeric use must parse
	 * them.
	 */
	private String fee;
	private String feeMin;
	private String feeMax;
	private String time;
	private String content;
	private Integer last;
	private String name;
	private Integer packageType;
	private Integer validPeriod;
	private Integer validFor;
	private Integer id;
	private Integer status;
	private Integer companyId;
	private String discounted;
	private String current;
	private String gsmNo;
	private String filter;
	private List<String> filters;
	private Double packageFee;
	private Double costUntilBill;
	private Double costAfterBill;
	private Integer type;
	
	private List<TariffDetails> tariffDetails;
	private List<TariffFeeHistory> tariffFeeHistories;
	private List<AddedTariffFee> addedTariffFee;
	private List<TariffDetails> addedTariffDetails;
	private List<Integer> deletedTariffDetails;
	
	private String operator;
	private Integer operatorId;
	
}
