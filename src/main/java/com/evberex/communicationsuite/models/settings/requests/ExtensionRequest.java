/*
 * Serializable request carrying the identifiers, flag, extension object and date range for an
 * operation on a user extension, with Lombok supplying a builder, both constructors and accessors.
 */
package com.evberex.communicationsuite.models.settings.requests;

import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.reports.DateRange;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ExtensionRequest implements Serializable {
    private static final long serialVersionUID = 7636096894146843881L;
    private Long userId;
    private String extension;
    private Integer siteId;
    private Integer departmentId;
    private Integer companyId;
    private Integer pbxId;
    /**
     * A primitive flag that is false unless set, unlike the boxed identifiers above, which stay
     * null when omitted.
     */
    private boolean deactivateExt;
    private UserExtension extension2update; // extension object
    private DateRange dateRange;
}
