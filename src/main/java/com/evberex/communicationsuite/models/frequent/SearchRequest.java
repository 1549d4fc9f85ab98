/*
 * Serializable holder for a search query, made of up to three search strings plus two integer
 * settings, with Lombok generating accessors, both constructors and a builder.
 */
package com.evberex.communicationsuite.models.frequent;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SearchRequest implements Serializable {

	private static final long serialVersionUID = 4360230774547149313L;
	private String searchString1;
	private String searchString2;
	private String searchString3;
	private Integer searchIn;
	private Integer pagination;
}
