/*
 * Holds a profile's Integer id and its name; Lombok supplies accessors, both constructors and a
 * builder, and the fixed serialVersionUID keeps serialized copies readable across recompiles.
 */
package com.evberex.communicationsuite.models.settings.responses;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One profile as listed by the profiles repository: its id and name.
 */
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class ProfileResponse implements Serializable {

    private static final long serialVersionUID = 4417388046120739812L;

    private Integer profileId;

    private String profileName;
}
