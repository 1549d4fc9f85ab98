/*
 * Holds a connection record (address, port, username, password, name, company id and create/update
 * audit fields). Lombok generates its getters, setters, builder and both constructors, and no
 * value is validated.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FtpProperties implements Serializable {
    private static final long serialVersionUID = -68844063744932580L;

    private Long id;
    private String ip;
    private String username;
    private String password;
    private Integer port;
    private String name;
    private Integer companyId;
    private Long createUserId;
    private String createDateTime;
    private Long updateUserId;
    private String updateDateTime;


}
