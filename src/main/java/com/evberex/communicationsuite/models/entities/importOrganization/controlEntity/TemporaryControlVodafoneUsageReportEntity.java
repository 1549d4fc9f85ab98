/*
 * Holds one row of imported usage-report data: string fields paired with Date or Double fields of
 * matching names, plus result and count fields. Lombok generates the getters, setters, both
 * constructors and a builder, and nothing in the class converts the text values into the typed
 * ones.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.controlEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes parameters in field declaration order, so reordering or
 * inserting fields silently changes its signature for any positional callers.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TemporaryControlVodafoneUsageReportEntity implements Serializable {

    /**
     * Pinned so serialized instances stay readable after edits; changing it makes previously
     * serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -6153803447119262959L;
    private String companyName;
    private String gsmNo;
    private String billDate;
    private String internalVoice;
    private String inNetworkVoice;
    private String crossNetworkVoice;
    private String fixedVoice;
    private String roamingOutgoing;
    private String roamingIncoming;
    private String internationalVoice;
    private String inNetworkSms;
    private String crossNetworkSms;
    private String fixedSms;
    private String roamingSms;
    private String internationalSms;
    private String domesticInternet;
    private String roamingInternet;
    /**
     * These boxed fields stay null until set separately; parsing the string fields above does not
     * fill them.
     */
    private Date   billDateAsFormat;
    private Double internalVoiceFormat;
    private Double inNetworkVoiceFormat;
    private Double crossNetworkVoiceFormat;
    private Double fixedVoiceFormat;
    private Double roamingOutgoingFormat;
    private Double roamingIncomingFormat;
    private Double internationalVoiceFormat;
    private Double inNetworkSmsFormat;
    private Double crossNetworkSmsFormat;
    private Double fixedSmsFormat;
    private Double roamingSmsFormat;
    private Double internationalSmsFormat;
    private Double domesticInternetFormat;
    private Double roamingInternetFormat;
    private String result;
    private Integer total;
    private Integer resultType;
}
