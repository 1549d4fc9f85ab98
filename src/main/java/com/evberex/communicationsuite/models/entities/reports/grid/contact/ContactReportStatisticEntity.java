/*
 * Holds one row of contact statistics as a plain mutable value; Lombok generates getters, setters,
 * a builder, and no-arg and all-field constructors, so callers can fill it any of these ways.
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
public class ContactReportStatisticEntity implements Serializable {
    private static final long serialVersionUID = -3111940798713682221L;
    private String direction;
    private Integer duration;
    private String personel;
    private String phoneNumber;
    /**
     * Kept as a String, so no date parsing or validation happens here.
     */
    private String startDateTime;
}
