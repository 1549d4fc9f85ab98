/*
 * Serializable holder pairing a channelId with a notificationToInfo string, with builder,
 * constructors and accessors generated by Lombok.
 */
package com.evberex.communicationsuite.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class Channel implements Serializable {
	
	private static final long serialVersionUID = -7757274216428858681L;
	
	private String channelId;
	private String notificationToInfo;

}
