/*
 * Declares checks on a mobile authorization value, with Boolean and String results, plus
 * operations that add, delete or clear mobile token and call-record cache entries.
 */
package com.evberex.communicationsuite.services.interfaces.mobiles;

public interface IMobileSecuredService {

    public Boolean checkMobileAuthorization(String authorization);

    public String checkMobileTokenAuthorization(String authorization);

    public void deleteUserTokenCache(String tokenKey);

    public String addMobileTokenCache(String key);

    public void deleteAllMobileCDRCacheValues();
}
