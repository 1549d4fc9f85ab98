/*
 * Flat, serializable holder for the fields of one call record: port, duration, start and end
 * times, cost, number parts, related ids, CDR fields and callback settings. It has no logic, so
 * any checks or conversions of its values happen in the code that fills or reads it.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes its signature for every positional caller. Builder fields left unset stay null.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OutgoingCallsEntity implements Serializable{
    /**
     * Fixed so that serialized instances stay readable after compatible field changes. Changing it
     * makes earlier serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 8371453919119430558L;

    private Long id;
    private Long port;
    private Long duration;
    /**
     * Times and cost are kept as unparsed Strings, so their format is whatever the writer
     * supplies.
     */
    private String startDateTime;
    private String endDateTime;
    private String cost;
    private Long userId;
    private String isStart;
    private String ext;
    /**
     * As Long values, these lose leading zeros. dialedTelNo and telNoPrefix keep the text form.
     */
    private Long telNo;
    private Long countryCode;
    private Long areaCode;
    private Integer tariffId;
    private Integer operatorId;
    private Integer starterSiteId;
    private Integer status;
    private String callType;
    private String callDirType;
    private Integer departmentId;
    private Integer companyId;
    private Integer portCompanyId;
    private Integer portSiteId;
    private Long telNumbersId;
    private Long portGroupNo;
    private Long nodeId;
    private Integer sourceId;
    private Integer costType;
    private String voicePath;
    private String telNoPrefix;
    private String dialedTelNo;
    private Long initialCallId;
    private String cdrFieldChar;
    private Long cdrFieldNumberA;
    private Long cdrFieldNumberB;
    private Long cdrFieldCharA;
    private String cdrFieldCharB;
    private String pbxCallId;
    private String causeCode;
    private String causeSource;
    private Integer isConference;
    private String directed;
    private Integer isVideo;
    private String cdrFieldCharC;
    private String cdrFieldCharD;
    private String cdrFieldCharE;
    private String cdrFieldCharF;
    private String cdrFieldCharG;
    private Long groupId;
    /**
     * There are five scopes of callback settings, each a time and type pair held as Strings.
     */
    private String personalCallBackTime;
    private String personalCallBackType;
    private String departmentCallBackTime;
    private String departmentCallBackType;
    private String siteCallBackTime;
    private String siteCallBackType;
    private String companyCallBackTime;
    private String companyCallBackType;
    private String allCallBackTime;
    private String allCallBackType;
    private Integer answerCode;
    private Integer isFault;
    private String huntGroupId;
    private String legOrder;
    private String legCount;
    private Integer company1st;
    private Integer site1st;
    private Integer department1st;
    private String starterDevice;
    private String endDevice;
    private String videoCodec;
}
