/*
 * Serializable holder of an id, a name, filter parameters and several integer options, assembled
 * through Lombok's builder or constructors and used through generated getters and setters.
 */
package com.evberex.communicationsuite.models.entities.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class BulkAuthorizationEntity implements Serializable {

    private static final long serialVersionUID = -7069261369705411981L;

    private Long id;

    private String name;

    private String filterParams;

    private Integer usernameType;

    private Integer createPw;

    private Integer profileId;

    private Integer order;
}
