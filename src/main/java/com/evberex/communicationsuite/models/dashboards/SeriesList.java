/*
 * Wraps a list of Series so it can be built, passed and Java-serialized as one object.
 */
package com.evberex.communicationsuite.models.dashboards;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SeriesList implements Serializable {
	private static final long serialVersionUID = 30008691375047353L;

	/**
	 * Starts as an empty list only when the no-args constructor creates the object.
	 */
	private List<Series> series = new ArrayList<Series>();
}
