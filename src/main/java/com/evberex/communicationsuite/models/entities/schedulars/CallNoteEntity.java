/*
 * Mutable, Serializable holder for one call note's data; Lombok generates getters, setters, a
 * no-argument constructor, an all-arguments constructor and a builder.
 */
package com.evberex.communicationsuite.models.entities.schedulars;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CallNoteEntity implements Serializable {

    /**
     * Fixed explicitly, so changing this number stops earlier serialized instances from being read
     * back.
     */
    private static final long serialVersionUID = 8041439818494372840L;

    /**
     * Field order sets the parameter order of the generated all-arguments constructor; times are
     * kept as plain strings, so no format is checked.
     */
    private String noteLeaveTime;
    private String callId;
    private Long interviewed;
    private Long unitId;
    private String startDateTime;
    private String callType;
    private Long viewerID;
    private String note;
    private String callBackTime;
    private String header;
    private String firstName;
    private String lastName;
    private String email;
    private String interviewedName;
    private String phoneNumber;
    private Integer unassignedNote;
    private Integer userId;
    private Integer flag;
    private Integer unitType;
    private Integer callBackRequest;
    private String comments;
}
