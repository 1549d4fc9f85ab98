/*
 * Keeps a growing list of LocalTime stamps: the no-argument constructor seeds it with the current
 * time, and each addTimeStamp call appends another.
 */
package com.evberex.communicationsuite.models;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class RateLimiterModel implements Serializable {

	private static final long serialVersionUID = -7529988742161205348L;
	private ArrayList<LocalTime> timeStamp;

	public RateLimiterModel() {
		// The all-args constructor skips this seeding and uses the list it is given.
		this.timeStamp = new ArrayList<>();
		timeStamp.add(LocalTime.now());
	}

	public void addTimeStamp() {
		timeStamp.add(LocalTime.now());
	}

}
