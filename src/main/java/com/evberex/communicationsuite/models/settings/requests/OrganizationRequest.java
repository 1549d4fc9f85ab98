/*
 * A mutable Serializable bean that holds page, search, row count and company id filter values,
 * with Lombok getters and setters and the implicit no-argument constructor.
 */
package com.evberex.communicationsuite.models.settings.requests;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Setter
@Getter
public class OrganizationRequest implements Serializable {

	private static final long serialVersionUID = -5122410577937597192L;

	private String pageId;
	private Boolean hideSelected;
	private String searchText;
	private Integer rowCount;
	private List<Integer> companyIds;
	
}
