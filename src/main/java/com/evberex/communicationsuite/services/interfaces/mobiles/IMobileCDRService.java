/*
 * Declares two steps applied to a Call using the incoming servlet request: setting its
 * organization lists and forwarding it when needed.
 */
package com.evberex.communicationsuite.services.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.Call;

import javax.servlet.http.HttpServletRequest;

public interface IMobileCDRService {

    void setOrganizationLists(Call call, HttpServletRequest httpServletRequest);

    /**
     * The parameter order here is request then call, the reverse of setOrganizationLists.
     */
    void forwardCdrIfNeeded(HttpServletRequest request, Call call);
}
