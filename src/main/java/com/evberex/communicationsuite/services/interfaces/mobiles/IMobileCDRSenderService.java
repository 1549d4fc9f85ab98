/*
 * Declares mobile operations that each return a MobileCDRSenderResponse: fetching call records for
 * a number from the servlet request and a language, saving a token, and handling a keepalive
 * request.
 */
package com.evberex.communicationsuite.services.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.MobileCDRSenderResponse;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;
import com.evberex.communicationsuite.models.mobiles.MobileSaveTokenRequest;

import javax.servlet.http.HttpServletRequest;

public interface IMobileCDRSenderService {

    public MobileCDRSenderResponse getCDRForNumber(HttpServletRequest httpServletRequest, String lang);

    public MobileCDRSenderResponse saveToken(MobileSaveTokenRequest mobileSaveTokenRequest);

    public MobileCDRSenderResponse keepalive(MobileKeepAliveRequest request);

}
