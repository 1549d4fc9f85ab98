/*
 * Serializable holder pairing a fee with its start date, both kept as strings; Lombok generates
 * its constructors, builder, getters and setters.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
public class AddedTariffFee implements Serializable {
    private static final long serialVersionUID = -6651983840586971067L;
    private String fee;
    private String startDate;
}
