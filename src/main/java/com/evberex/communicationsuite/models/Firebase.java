/*
 * Holds a Jersey WebResource aimed at the Firebase Cloud Messaging send endpoint, together with
 * the authorization value for that endpoint.
 */
package com.evberex.communicationsuite.models;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@AllArgsConstructor
public class Firebase implements Serializable {

	private static final long serialVersionUID = -7388734313312709361L;
	private WebResource webResource;
	private String firebaseApiKey;
	
	/**
	 * Derives the resource from the given client, so the resource follows that client's
	 * configuration. The all-args constructor instead takes both values ready-made.
	 */
	public Firebase(Client client) {
		this.webResource = client.resource("https://fcm.googleapis.com/fcm/send");
        // Stored with the "key=" prefix expected in an Authorization header value.
        this.firebaseApiKey = "key=YOUR_FIREBASE_SERVER_KEY";
	}

}
