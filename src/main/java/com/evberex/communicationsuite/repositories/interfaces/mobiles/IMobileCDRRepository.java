/*
 * Declares the mobile call-record store. It resolves organisation, PBX type, site area code and
 * answer-code settings, and checks whether an extension is a mobile user. It inserts outgoing,
 * incoming and internal calls from a CallBean, each reporting success as a boolean.
 */
package com.evberex.communicationsuite.repositories.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.CallBean;
import com.evberex.communicationsuite.models.mobiles.CallOrganisation;
import com.evberex.communicationsuite.models.mobiles.TellNumbersBean;

import java.util.List;

public interface IMobileCDRRepository {
    List<CallOrganisation> getMobileCallOrganization(String deviceId);

    boolean isMobileUser(String extension);

    Integer getPbxType();

    /**
     * This pairs with getPbxType: the value it returns can come from a cache, which this call
     * clears.
     */
    void deleteAllPbxTypeCache();

    TellNumbersBean getTelnumberProperties(long length, int type, int length1, long length2, int length3, int length4);

    List<Integer> getAnswerCodeSystemProperties();

    boolean insertOutgoingcalls(CallBean callBean);

    boolean insertIncomingcalls(CallBean callBean);

    boolean insertInternalcalls(CallBean callBean);

    String getSiteAreaCodeByExtension(String extension);

    /**
     * This clears the cache behind getSiteAreaCodeByExtension, so later lookups read current data.
     */
    void deleteSiteAreaCodeCache();
}
