/*
 * Holds one favourite report's settings, schedule, audit and usage data as a mutable bean that
 * Jackson reads from and writes to JSON. Lombok supplies getters, setters, a no-argument
 * constructor for Jackson and an all-arguments constructor that the builder calls, so the field
 * order below is that constructor's parameter order. Fields marked NON_NULL are left out of output
 * when null, and the JsonIgnore fields never reach JSON.
 */
package com.evberex.communicationsuite.models.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.json.JSONObject;

/**
 * Favourite report details model
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FavouriteReport implements Serializable {

    /**
     * Changing this value makes instances stored earlier with Java serialization fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -3511832630245580092L;
    private Long id;
    private Boolean editViewAuth;
    private String name;
    private String url;
    /**
     * Not renamed, so this JSONObject is exposed as viewAuthorisation, a different key from the
     * view_authorisation string further down; the two fields also differ in spelling and type.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private JSONObject viewAuthorisation;

    /**
     * Typed as Object, so any value it holds is written as it is, and incoming JSON fills it with
     * Jackson's generic types: objects become LinkedHashMap and arrays become ArrayList.
     */
    private Object parameters;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "add_datetime")
    private String addDateTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "edit_datetime")
    private String editDateTime;

    /**
     * Unlike the add and edit times, this is a Date kept under its Java name deleteDateTime rather
     * than a snake_case string.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Date deleteDateTime;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long addUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long editUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "add_user")
    private String addUserName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "edit_user")
    private String editUserName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long deleteUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer global;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer scheduled;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "schedule_options")
    private String scheduleOptions;
    private String description;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "report_type")
    private Integer reportType;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long operationalUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "folder_id")
    private Integer folderId;

    /**
     * The JSON key is scheduled_id, not the field name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "scheduled_id")
    private Integer scheduledReportId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "view_authorisation")
    private String viewAuthorization;

    @JsonProperty(value = "view_parameters")
    private String viewParameters;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer editable;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "created_by")
    private String createdBy;

    @JsonProperty(value = "suspended")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean suspended;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "scheduled_frequency_if_daily")
    private Integer scheduledFrequencyIfDaily;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "scheduled_last_time_if_daily")
    private String scheduledLastTimeIfDaily;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "publish_to")
    private String publishTo;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long comparisonReportId;
    /**
     * Jackson ignores this field, as it does type and itemId, so these values exist only in Java
     * and are lost in any JSON round trip.
     */
    @JsonIgnore
    private Integer usedInNumber;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer showUsedIn;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String usedIn;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String usedUrl;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String apiUrl;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Object overrideFilters;

    @JsonIgnore
    private Integer type;
    @JsonIgnore
    private Integer itemId;

}
