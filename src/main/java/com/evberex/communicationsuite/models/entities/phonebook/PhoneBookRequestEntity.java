/*
 * Carries a phone book change request for one group: numbers to add, edit and delete, plus company
 * and description data. Lombok and Jackson handle construction and JSON mapping.
 */
package com.evberex.communicationsuite.models.entities.phonebook;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;

@Builder
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class PhoneBookRequestEntity implements Serializable
{
    private static final long serialVersionUID = -8366313377134950722L;

    @JsonProperty("group_id")
    private Integer groupId;
    @JsonProperty("company_name")
    private String companyName;
    @JsonProperty("description")
    private String description;
    /**
     * The builder leaves these lists null when they are not set, so readers must handle null as
     * well as empty lists.
     */
    @JsonProperty("added_number")
    private ArrayList<PhoneNumberFieldsEntity> addedNumber;
    @JsonProperty("deleted_number")
    private ArrayList<Integer> deletedNumber;
    @JsonProperty("edited_number")
    private ArrayList<PhoneNumberFieldsEntity> editedNumber;
    private Integer telNumberCompanyId;
    private String concattedDescription;
}
