/*
 * A Jackson-mapped, serializable holder for a user profile that maps snake_case JSON keys onto
 * camelCase fields, with most fields annotated NON_NULL so unset values are left out of output.
 * Lombok generates accessors, a builder and both constructors, so instances can be built fluently
 * in code or filled by Jackson through the no-arg constructor and setters. Raw telephone-number
 * and extension lists arrive as untyped objects next to typed lists that nothing in this class
 * fills, and the class holds no logic of its own.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The builder goes through the all-args constructor, and with no Builder.Default any field left
 * unset on the builder is null; the no-arg constructor is what lets Jackson instantiate the class
 * before calling setters.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserProfileResponse implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization compatible across recompiles; changing it
     * makes previously serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 9137797726157427172L;

    @JsonProperty("profile_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String profileName;

    @JsonProperty("userid")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long userId;

    @JsonProperty("title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String title;

    @JsonProperty("locale")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String locale;

    @JsonProperty("email")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String email;

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String name;

    /**
     * The JSON key is default_site while the accessors are getSite and setSite, so renaming the
     * field does not change the wire format.
     */
    @JsonProperty("default_site")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String site;

    /**
     * On input Jackson accepts either "siteid" or "site_id" for this field, but on output it
     * writes only "siteid".
     */
    @JsonProperty("siteid")
    @JsonAlias("site_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer siteId;

    @JsonProperty("default_siteid")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String defaultSiteId;

    @JsonProperty("default_department")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String department;

    @JsonProperty("default_departmentid")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String defaultDepartmentId;

    @JsonProperty("default_companyid")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String defaultCompanyId;

    /**
     * As with siteId, both "departmentid" and "department_id" are read, and only "departmentid" is
     * written.
     */
    @JsonProperty("departmentid")
    @JsonAlias("department_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer departmentId;

    @JsonProperty("dial_channel")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String dialChannel;

    @JsonProperty("profile_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String profileId;

    @JsonProperty("full_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String fullName;

    @JsonProperty("username")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String userName;

    @JsonProperty("record_number")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String recordNumber;

    @JsonProperty("update_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer updateType;

    @JsonProperty("missed_call_warning")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer missedCallWarning;

    @JsonProperty("updated_by")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long updatedBy;

    /**
     * A payload using the key "manager" fills this field too, but serialization always emits
     * "default_boss_id".
     */
    @JsonAlias("manager")
    @JsonProperty("default_boss_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long defaultBossId;

    @JsonProperty("boss_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String bossName;

    @JsonProperty("job_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String jobName;

    @JsonProperty("cancel_auto_update")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean cancelAutoUpdate;

    @JsonProperty("user_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short userType;

    @JsonProperty("user_type_text")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String userTypeName;

    /**
     * With Object as the element type, Jackson fills these lists with whatever the JSON holds
     * (maps for objects, plus strings or numbers), so callers must inspect each element's type
     * before use.
     */
    @JsonProperty("edited_telnumbers")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> editTelNumbers;

    @JsonProperty("added_telnumbers")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> addTelNumbers;

    @JsonProperty("deleted_telnumbers")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> deleteTelNumbers;

    @JsonProperty("suspended_telnumbers")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> suspendedTelNumbers;

    /**
     * These typed lists have no explicit JSON name, so Jackson derives the key from the accessor,
     * by default the field name itself.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<TelNumberEntity> parsedEditTelNumbers;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<TelNumberEntity> parsedAddTelNumbers;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<TelNumberEntity> parsedDeleteTelNumbers;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<TelNumberEntity> parsedSuspendTelNumbers;

    /**
     * Unlike its neighbours this field has no NON_NULL rule, so it falls back to the mapper's
     * default inclusion and appears as null when unset under a default mapper.
     */
    @JsonProperty("data_source")
    private Integer dataSource;

    @JsonProperty("edited_extensions")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> editExtensions;

    @JsonProperty("added_extensions")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> addExtensions;

    @JsonProperty("deleted_extensions")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> deleteExtensions;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ExtensionRequest> validEditExtensions;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ExtensionRequest> validAddExtensions;

    /**
     * Deletions are kept as plain strings, while edits and additions use ExtensionRequest objects.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> validDeleteExtensions;

    @JsonProperty("date_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer dateType;

    @JsonProperty("delta_parameter")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer deltaParameter;

    @JsonProperty("time_unit")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer timeUnit;

    /**
     * A single DateRange with no explicit key, separate from the date_ranges list of start/end
     * pairs below.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DateRange dateRange;

    @JsonProperty("notes")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String notes;

    @JsonProperty("showgraph")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer showGraph;

    @JsonProperty("profile_note")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String profileNote;

    /**
     * Start and end are held as raw strings with no format checked here, and carry no NON_NULL
     * rule, so an empty bound is written as null.
     */
    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DateRanges {
        @JsonProperty("start")
        private String start;

        @JsonProperty("end")
        private String end;
    }

    @JsonProperty("date_ranges")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DateRanges> dateRanges;

    /**
     * These lists carry no annotations, so their keys are the camelCase field names and nulls
     * follow the mapper's default; each entry is a free-form map with no fixed schema.
     */
    private List<Map<String, Object>> authorizedCompanies;
    private List<Map<String, Object>> authorizedSites;
    private List<Map<String, Object>> authorizedDepartments;
}
