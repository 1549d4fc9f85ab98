/*
 * Holds a value and text pair, as used for a selectable profile entry, in a serializable Lombok
 * bean with accessors, constructors and a builder.
 */
package com.evberex.communicationsuite.models.entities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProfileListEntity implements Serializable {
	private static final long serialVersionUID = 4820012793695173913L;

	private Integer value;
	private String text;
}
