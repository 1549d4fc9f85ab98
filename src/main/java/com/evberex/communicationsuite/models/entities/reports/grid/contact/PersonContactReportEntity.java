/*
 * Holds one per-person row of a contact report grid as a mutable bean; Lombok generates getters,
 * setters, a builder and no-arg and all-field constructors.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.contact;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Builder
@Getter
@NoArgsConstructor
@Setter
public class PersonContactReportEntity implements Serializable {
    private static final long serialVersionUID = -4724418977731901L;
    private String caller;
    private String callee;
    private String lastCallTime;
    private Integer callStatus;
    private String callbackTime;
    private String groupId;
    private String callbackPerson;
    /**
     * Boxed Integer fields stay null when neither the builder nor a setter assigns them.
     */
    private Integer userId;
    private Integer isClickable;
    private String extension;
    private String contactDepartment;
    private Integer contactTotalIncoming;
    private Integer contactUnsuccessIncoming;
    /**
     * Unlike the Integer counters, this is a String, so its format is whatever the producer
     * supplies.
     */
    private String callbackDuration;
    private Integer doesNoteExist;
}
