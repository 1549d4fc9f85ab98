/*
 * Serializable data holder for one auto-updater job: its schedule, its data source settings and
 * the record counts of a run, read from and written to JSON by Jackson. Lombok generates the
 * getters, setters, a no-argument constructor, an all-arguments constructor and a builder. Every
 * field is left out of JSON output when null, so a partly filled object writes only the fields
 * that were set.
 */
package com.evberex.communicationsuite.models.autoupdate;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The all-arguments constructor takes the fields in declaration order, so reordering fields
 * changes its parameter order.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class AutoUpdaterJobsEntity implements Serializable {

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -5471122716565330904L;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer id;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer clientId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String name;

    /**
     * The numeric job type uses the JSON key "job_type", because the key "type" is taken by the
     * string field typeStr below.
     */
    @JsonProperty("job_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short type;

    @JsonProperty("run_time")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String runTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer period;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short status;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String createDateTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer createUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String lastUpdateDateTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer lastUpdateUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String lastRun;

    @JsonProperty("notification_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer notificationType;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer sourceId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short sourceType;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short sourceMode;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sourceParam;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sourceFilter;

    /**
     * Holds the JSON "type" value as text, separate from the numeric job type and from typeId.
     */
    @JsonProperty("type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String typeStr;

    @JsonProperty("type_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short typeId;

    /**
     * NON_NULL drops only a null list, so an empty list is still written as an empty JSON array.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<AutoUpdaterSourcesEntity> sources;

    /**
     * The counts are boxed Integers, so an unset count is omitted from JSON rather than written as
     * 0.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer incoming;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer inserted;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer updated;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer deleted;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer invalid;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer existing;

    @JsonProperty("affected_records")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer affectedRecords;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String notes;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sourceNotes;

}
