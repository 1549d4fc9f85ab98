/*
 * Declares fetching the synchronization sources as one Object-keyed map.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.Map;

public interface ISynchronizationSourceService {

    public Map<Object, Object> getSyncSources();
}
