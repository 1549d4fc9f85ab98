/*
 * Holds one department's settings as a serializable bean; Lombok generates its getters, setters,
 * builder and both constructors, and Jackson annotations map snake_case JSON keys onto its fields.
 * Several values come in pairs, one bound to a JSON key and one without a key of its own, such as
 * a string work-hour start beside a LocalTime one.
 */
package com.evberex.communicationsuite.models.entities.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalTime;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DepartmentEntity implements Serializable {

    /**
     * Fixed serial version keeps Java-serialized instances readable after recompiling; changing it
     * makes previously serialized bytes fail to deserialize.
     */
    private static final long serialVersionUID = 666620726267526259L;

    @JsonProperty("id")
    private Integer departmentId;

    /**
     * Bound to the JSON key name_with_company, kept apart from the plain name field below.
     */
    @JsonProperty("name_with_company")
    private String departmentFullName;


    @JsonProperty("name")
    private String departmentName;


    @JsonProperty("description")
    private String description;

    /**
     * With no JsonProperty, Jackson uses the Java name workHours, and NON_NULL drops the key
     * entirely when the value is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String workHours;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String companyName;

    @JsonProperty("ust_department_id")
    private Integer ustDepartmentId;

    @JsonProperty("company_id")
    private Integer companyId;

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("code")
    private String departmentCode;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("work_days")
    private String workDays;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("work_hour_start")
    private String workStartHour;
    /**
     * LocalTime counterpart of work_hour_start with no JSON key mapping, so it is written as
     * startWorkHour only when set; nothing in this class keeps the two in sync.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalTime startWorkHour;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("work_hour_end")
    private String workEndHour;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalTime endWorkHour;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("time_out")
    private Integer timeout;

    /**
     * Independent of time_out above: the builder and setters set each one separately.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer timeOutWithoutJson;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String result;

    @JsonProperty("work_days_define_type")
    private Integer workhoursdefinetype;

    /**
     * Has no NON_NULL rule of its own, so a null value follows the mapper's default inclusion
     * instead of being dropped.
     */
    private String timeoutAsString;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer editable;

}
