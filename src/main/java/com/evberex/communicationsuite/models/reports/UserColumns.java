/*
 * Serializable holder for four string attributes of a user column, with Lombok providing
 * accessors, equals, hashCode, toString, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class UserColumns implements Serializable {
    private static final long serialVersionUID = 1793201848718572706L;

    private String header;
    private String title;
    private String userType;
    private String profileId;
}
