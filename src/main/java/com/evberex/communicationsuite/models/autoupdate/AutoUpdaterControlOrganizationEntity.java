/*
 * Bundles an uploaded file with its auto-updater client and the match, import, source and job
 * identifiers that go with it.
 */
package com.evberex.communicationsuite.models.autoupdate;

import java.io.Serializable;

import org.springframework.web.multipart.MultipartFile;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter

@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AutoUpdaterControlOrganizationEntity implements Serializable {
    private static final long serialVersionUID = 3054507440067836289L;
    
    private AutoUpdaterClientsEntity autoUpdaterClientsEntity;
    
    private MultipartFile file;
    
    /**
     * These primitive int values default to 0 when unset, whereas type, sourceId and jobId stay
     * null.
     */
    private int matchId;
    
    private int importId;
    
    private int importType;
    
    private String matchJson;
    
    private Integer type;
    
    private Integer sourceId;
    
    private Integer jobId;
}
