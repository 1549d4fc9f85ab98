/*
 * Serializable request carrying a token and an extension, which Jackson exchanges under the short
 * keys tk and p.
 */
package com.evberex.communicationsuite.models.mobiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MobileSaveTokenRequest implements Serializable {
    private static final long serialVersionUID = -1991204791858073019L;

    @Setter
    @JsonProperty("tk")
    private String token;

    /**
     * Mapped to the JSON key p, not extension, so the JSON must use the short name.
     */
    @Setter
    @JsonProperty("p")
    private String extension;
}
