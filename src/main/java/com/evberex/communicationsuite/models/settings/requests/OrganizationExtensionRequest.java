/*
 * Groups hunt, type, PBX, search text, paging fields and lists of site, company, department and
 * user ids into one mutable request bean.
 */
package com.evberex.communicationsuite.models.settings.requests;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * The builder relies on the all-arguments constructor, so that constructor must stay alongside the
 * no-argument one.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationExtensionRequest {

	private Long huntId;
	private Integer type;
	private List<Integer> siteId;
	private List<Integer> companyId;
	private List<Integer> departmentId;
	private List<Integer> userId;
	private Integer pbxId;

	private String search;

	private Integer top;
	private String pageId;
	private Integer pwrite;

}
