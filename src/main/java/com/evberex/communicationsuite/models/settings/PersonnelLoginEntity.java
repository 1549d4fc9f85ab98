/*
 * Holds one login record: id, login date string, duration, a Short logged-in value and app type.
 * Lombok generates a getter for each field, plus class-wide setters, a builder and constructors.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PersonnelLoginEntity implements Serializable {

    private static final long serialVersionUID = 1107756672092860059L;

    @Getter
    private Integer id;

    @Getter
    private String loginDate;

    @Getter
    private Long duration;

    @Getter
    private Short isLoggedIn;

    @Getter
    private String appType;
}
