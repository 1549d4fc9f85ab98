/*
 * Declares fetching travel statuses as a raw, untyped List.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;

public interface IOptionTravelService {
    List getTravelStatus();
}
