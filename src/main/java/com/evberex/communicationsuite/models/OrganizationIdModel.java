/*
 * Carries four Integer identifiers, each of which may be null, with Lombok supplying getters,
 * setters, a builder and both constructors.
 */
package com.evberex.communicationsuite.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationIdModel implements Serializable {

	private static final long serialVersionUID = 8964138372110630925L;
	private Integer companyId;
	private Integer siteId;
	private Integer departmentId;
	private Integer userId;
	


}
