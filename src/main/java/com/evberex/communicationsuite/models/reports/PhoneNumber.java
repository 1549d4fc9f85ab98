/*
 * Serializable holder for a phone number stored both whole and split into country code, area code
 * and number; each field is set on its own, so none is derived from another.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Setter
@Getter
public class PhoneNumber implements Serializable {
    private static final long serialVersionUID = -5206452108676808690L;
    private String fullNumber;
    private String countryCode;
    private String areaCode;
    private String telNo;
}
