/*
 * A mutable Serializable bean of paging, search and filter values over companies, sites,
 * departments, users and user attributes, with Lombok-generated getters and setters.
 */
package com.evberex.communicationsuite.models.settings.requests;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Setter
@Getter
public class UserRequest implements Serializable {

	private static final long serialVersionUID = 3628112935500330039L;

	private String pageId;
	/**
	 * This field is a primitive, so it defaults to false rather than null, and Lombok names its
	 * getter isHideSelected, unlike the Boolean flags below.
	 */
	private boolean hideSelected;
	private String searchText;
	private Integer rowCount;
	private List<Integer> companyIds;
	private List<Integer> siteIds;
	private List<Integer> departmentIds;
	private List<Integer> userIds;
	private Boolean onlyUser;
	private Boolean onlyUnauthorized;
	private List<String> fullNames;
	private List<String> userNames;
	private List<String> recordNumbers;
	private List<String> titles;
	private List<String> emails;
	private List<Integer> profileIds;
	private List<String> extensions;
	private List<String> fullNumbers;

}
