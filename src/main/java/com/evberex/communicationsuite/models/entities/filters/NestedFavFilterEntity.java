package com.evberex.communicationsuite.models.entities.filters;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This is an entity class used to represent nestedFavourite filter object
 */

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NestedFavFilterEntity implements Serializable{

	/**
	 * Serialization succeeds only if each assigned list object is itself serializable; otherwise
	 * it throws NotSerializableException. Any list may also be null.
	 */
	private static final long serialVersionUID = -1617328686315373782L;

	/**
	 * Filter Type
	 */
	private Integer filterType;

	/**
	 * Company Ids
	 */
	private List<Integer> companyId;

	/**
	 * Site Ids
	 */
	private List<Integer> siteId;

	/**
	 * Department Ids
	 */
	private List<Integer> departmentId;

	/**
	 * User Ids
	 */
	private List<Integer> userId;

}
