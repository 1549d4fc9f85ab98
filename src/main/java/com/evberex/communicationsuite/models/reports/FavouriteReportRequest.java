/*
 * Serializable request holding a favourite report's name, description and owning user id, plus two
 * Integer report flags; Lombok supplies the constructors and setters, but there is no builder.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class FavouriteReportRequest implements Serializable {
    private static final long serialVersionUID = 8880747569103046899L;
    private Integer globalReport;
    private Integer scheduledReport;
    private String name;
    private String description;
    private Integer userId;
}
