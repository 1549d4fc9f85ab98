/*
 * Holds one FTP connection entry: server, credentials, port, destination, owning company and
 * create/update audit fields, all as nullable wrappers or strings. Every field carries NON_NULL,
 * so serialization writes only the fields that are set.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@Builder
public class FtpPropertiesResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 9066052196218530552L;

    /**
     * The fields id, ip, username and name are exchanged under other JSON keys (ftp_id, server,
     * user_name, destination), so their JSON names differ from the Java names.
     */
    @JsonProperty(value = "ftp_id")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Long id;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "server")
    private String ip;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "user_name")
    private String username;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String password;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer port;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "destination")
    private String name;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer companyId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long createUserId;

    /**
     * Timestamps are kept as strings, so this class does no date parsing or formatting.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String createDateTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long updateUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String updateDateTime;
}
