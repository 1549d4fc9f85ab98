/*
 * Serializable holder for an email's history id and expiration, with Lombok-generated accessors,
 * constructors and builder.
 */
package com.evberex.communicationsuite.models.entities.webhooks;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WatchMetadata implements Serializable {

    /**
     * Java serialization compares this id on read and rejects streams written with a different
     * one.
     */
    private static final long serialVersionUID = 8438688675999563956L;
    private String email;
    private String historyId;
    private String expiration;
}
