/*
 * Serializable snapshot of one user's mobile device status, with Lombok supplying accessors, a
 * builder and no-argument and all-arguments constructors. A hand-written constructor fills a
 * subset of fields and normalises missing values into strings.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MobileStatus implements Serializable {

    private static final long serialVersionUID = 2073351883419524024L;


    private Integer userId;
    private String userExtension;
    private String userName;
    private String siteName;
    private String departmentName;
    private String tokenDatetime;
    private String lastSeen;
    private String battery;
    private String version;
    private String token;
    private Integer backGroundEnabled;
    private Integer cdrEnabled;
    private Integer ringLevel;


    /**
     * Sets only seven fields; userId, version, token, backGroundEnabled, cdrEnabled and ringLevel
     * stay null.
     */
    public MobileStatus(Long userExtensionToSet, String userNameToSet, String siteNameToSet,
                        String departmentNameToSet, Object tokenDatetimeToSet, Object lastSeenToSet,
                        Integer batteryToSet){
        // A numeric extension such as 1001 is stored as "1001", and null becomes "".
        this.setUserExtension(userExtensionToSet == null ? "" :userExtensionToSet.toString());
        this.setUserName(userNameToSet == null ? "" : userNameToSet);
        this.setSiteName(siteNameToSet == null ? "" : siteNameToSet);
        this.setDepartmentName(departmentNameToSet == null ? "" : departmentNameToSet);
        // Accepts any object, so the stored text is whatever its toString returns.
        this.setTokenDatetime(tokenDatetimeToSet == null ? "" : tokenDatetimeToSet.toString());
        this.setLastSeen(lastSeenToSet == null ? "" :lastSeenToSet.toString());
        // A missing battery level becomes "-1" rather than "", while a level of 57 is stored as
        // "57".
        this.setBattery(batteryToSet == null ? "-1" :batteryToSet.toString());
    }
}
