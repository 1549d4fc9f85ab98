/*
 * Describes one scheduled report entry for JSON output: its id, status, subject and body, creator,
 * report type, receiver, schedule and send hour. Unlike the two report responses, it does not
 * implement ExportResponse.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledReportResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = -8577494562635346745L;
    @JsonProperty("id")
    private Long id;
    @JsonProperty("status")
    private Integer status;
    @JsonProperty("subject")
    private String subject;
    @JsonProperty("body")
    private String body;
    @JsonProperty("add_datetime")
    private String addDateTime;
    @JsonProperty("add_user")
    private String addUser;
    /**
     * The field name says addUserId, but the JSON key is "creator_user_id".
     */
    @JsonProperty("creator_user_id")
    private Long addUserId;
    @JsonProperty("report_type")
    private String reportType;
    @JsonProperty("receiver")
    private String receiver;
    @JsonProperty("scheduled")
    private String scheduled;
    @JsonProperty("send_hour")
    private String sendHour;
    /**
     * Only field with an inclusion rule: a null editable is omitted, while the other fields keep
     * whatever inclusion the mapper applies by default.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer editable;
    @JsonProperty("report_count")
    private Integer reportCount;


}
