/*
 * Plain record of one user history entry, built through the Lombok builder or setters, where every
 * field, including time and duration, is text and the class is not Serializable.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class UserHistory {
    private String operation;
    private String explanation;
    private String time;
    private String areaCode;
    private String countryCode;
    private String telNo;
    private String duration;


}
