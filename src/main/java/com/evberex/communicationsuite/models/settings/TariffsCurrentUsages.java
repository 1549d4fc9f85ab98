/*
 * Serializable data holder for one tariff package's current usage, with Lombok generating a
 * builder, both constructors, and a getter and setter for every field.
 */
package com.evberex.communicationsuite.models.settings;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class TariffsCurrentUsages implements Serializable {
    private static final long serialVersionUID = -2723580825683145219L;
    private String  packageName;
    private String  name;
    private String tariffName;
    private String content;
    private String packageType;

    private Integer id;
    private Integer tariffId;
    /**
     * Volume is held as text, so any numeric reading is left to the code that uses it.
     */
    private String volume;

}
