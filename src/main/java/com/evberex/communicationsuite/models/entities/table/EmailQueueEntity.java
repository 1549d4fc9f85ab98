/*
 * Serializable mutable holder for one queued email entry: ids, status and priority codes, timing
 * strings and message text; Lombok supplies accessors, a builder and constructors.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EmailQueueEntity implements Serializable{
    private static final long serialVersionUID = -1478464881162486813L;
    /**
     * Lombok's all-args constructor follows declaration order, so reordering these fields changes
     * its parameter order.
     */
    private String queueTime;
    private Long id;
    private Long userId;
    private Long reportExportId;
    private Long scheduledReportId;
    private Integer status;
    private Integer engineId;
    private Integer priority;
    private String sentTime;
    private Integer reportType;
    private String subject;
    private String title;
    private String params;
    private Integer notify;
    private String email;
};
