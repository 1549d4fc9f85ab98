/*
 * Holds one site record as a serializable data object that Jackson maps to and from JSON, often
 * under property names that differ from the field names, so "id" binds to siteId. Lombok generates
 * getters, setters, a no-arg constructor, an all-args constructor and a builder, and one
 * hand-written constructor sets only the id and name. Fields with no JsonProperty are read and
 * written under their field names, and fields marked NON_NULL are left out of the output when
 * null.
 */
package com.evberex.communicationsuite.models.entities.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

/**
 * The builder goes through the all-args constructor, whose parameters follow the field declaration
 * order, so reordering fields changes that constructor's signature for any positional caller.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SiteEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization compatible across recompiles, and changing
     * it stops previously serialized instances from being read back.
     */
    private static final long serialVersionUID = -2532259130523283145L;

    @JsonProperty("id")
    private Integer siteId;

    @JsonProperty("name")
    private String siteName;

    @JsonProperty("description")
    private String description;

    @JsonProperty("ust_site_id")
    private Integer ustSiteId;

    @JsonProperty("company_id")
    private Integer companyId;

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("pbx_id")
    private Integer pbxId;

    @JsonProperty("extension_start")
    private String extStart;

    @JsonProperty("extension_end")
    private String extEnd;

    @JsonProperty("support_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String supportName;

    @JsonProperty("support_tel")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String supportTel;

    @JsonProperty("person_in_charge")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String personInCharge;

    @JsonProperty("person_in_charge_gsm")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String personGsm;

    @JsonProperty("default_price_group")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer defaultPriceGroup;

    @JsonProperty("tag")
    private String siteTag;

    @JsonProperty("code")
    private String siteCode;

    @JsonProperty("country_code")
    private Integer siteCountryCode;

    @JsonProperty("area_code")
    private Integer siteAreaCode;

    @JsonProperty("unified_undefined_users")
    private Boolean unifiedUnDefinedUser;

    @JsonProperty("unified_undefined_user_id")
    private Long unifiedUnDefinedUserId;

    @JsonProperty("work_days")
    private String workDays;

    @JsonProperty("work_hour_start")
    private String startWorkHour;

    @JsonProperty("work_hour_end")
    private String endWorkHour;

    @JsonProperty("time_out")
    private Integer timeout;

    /**
     * Elements are untyped, so Jackson fills the list with whatever JSON values arrive, such as
     * strings, numbers or maps.
     */
    @JsonProperty("tel_numbers")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> telephoneNumbers;

    /**
     * Typed counterpart to telephoneNumbers with no JsonProperty, so it is written as
     * "parsedTelephoneNumbers" when non-null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<TelNumberEntity> parsedTelephoneNumbers;

    @JsonProperty("pbx_list")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Integer> pbxIDList;

    @JsonProperty("work_days_define_type")
    private Short workDaysDefineType;

    @JsonProperty("continuing_import")
    private Boolean continuingImport;

    /**
     * Raw Map elements are deserialized by Jackson as LinkedHashMap instances with untyped values.
     */
    @JsonProperty("new_number_list")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List< Map> newTelNumbers;

    @JsonProperty("deleted_number_list")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Map> deletedTelNumbers;

    /**
     * With no JsonProperty, this raw map appears in JSON as "telNumberConflict" and is omitted
     * while null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map telNumberConflict;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String companyName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String country;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String city;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String pbxs;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String extensionRange;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String telNumbersString;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String workHours;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalTime workStartHour;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalTime workEndHour;

    private String unifiedUnDefinedUserString;

    private String result;

    private String timeoutAsString;

    private String pbxName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer editable;

    /**
     * Only the id and name are set and every other field stays null, so all NON_NULL fields drop
     * out when such an instance is serialized.
     */
    public SiteEntity(Integer siteIdToSet, String siteNameToSet) {

        this.siteId = siteIdToSet;
        this.siteName = siteNameToSet;
    }

}
