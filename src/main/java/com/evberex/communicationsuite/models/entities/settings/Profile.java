/*
 * Serializable bean of profile settings, holding switches for asking, showing and notifying plus
 * numeric periods and types, built with the Lombok builder or either constructor.
 */
package com.evberex.communicationsuite.models.entities.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Profile implements Serializable {

    /**
     * A fixed version id lets Java deserialization read data written by an earlier compile of this
     * class, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -1567025947092246224L;
    private Integer profileId;
    private String profileName;
    /**
     * Every setting uses a wrapper type, so it can be null; check for null before auto-unboxing to
     * avoid a NullPointerException.
     */
    private Boolean askUser;
    private Boolean askBoss;
    private Integer loginPeriod;
    private Short missedCallWarnType;
    private Integer missedCallWarnPeriod;
    private Integer undefinedTelNoRemainderPeriod;
    private Integer unconfirmedTelNoRemainderPeriod;
    private Short undefinedTelsPageRight;
    private Boolean visualEffects;
    private Boolean showFavouriteReports;
    private Boolean showAddNote;
    private Boolean showPhoneBooks;
    private Boolean showDefinitions;
    private Integer menuId;
    private Boolean sendMobileNotification;
    private Boolean sendMailNotification;
    private Boolean sendApiNotification;
    private Boolean autoSuspend;
}
