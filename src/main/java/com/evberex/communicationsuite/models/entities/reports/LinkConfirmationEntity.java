/*
 * Plain Lombok holder with builder, getters and setters; it performs no checks of its own.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * A stored confirmation link: its token, target url, parameters, status, checksum and expiry.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LinkConfirmationEntity implements Serializable {

    private static final long serialVersionUID = 4294512141162461273L;

    private String creationDate;
    private String token;
    private String parameters;
    private Long id;
    private String url;
    private String status;
    /**
     * Dates are kept as text, so expiry comparisons need parsing in a format not fixed by this
     * class.
     */
    private String expirationDate;
    private String checksum;
}
