/*
 * Declares processing a single Call and returning the result as a string-keyed map.
 */
package com.evberex.communicationsuite.services.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.Call;

import java.util.Map;

public interface IMobileProcessService {

    public Map<String, Object> process(Call call);
}
