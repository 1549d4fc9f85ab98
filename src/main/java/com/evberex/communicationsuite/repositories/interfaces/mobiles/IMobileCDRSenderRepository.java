/*
 * Declares the mobile sender side. It fetches call records for a username, stores device tokens
 * per extension and updates a user's last-seen time from a keep-alive request. It also reads
 * timing settings and runs aggregation by a grouping key.
 */
package com.evberex.communicationsuite.repositories.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.CDR;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;

import java.util.List;

public interface IMobileCDRSenderRepository {
    List<CDR> getCDR(String username);

    boolean saveToken(String extension,  String deviceToken);

    boolean checkUserExtensionIsRecorded(String extensionNumber);

    void updateUserLastSeenTime(String securityToken, MobileKeepAliveRequest mobileKeepAliveRequest);

    String getKeepAlivePeriod();

    Boolean checkPersonalContactReportCallTime();

    Integer getAggregateWaitingTime();

    boolean doesAggregateWorksForPerson();

    /**
     * The doAction flag is a Boolean rather than a boolean, so callers may pass null as well as
     * true or false.
     */
    void updateLastControlTimes(int key , Boolean doAction);

    void aggregateFunction(int grouping);
}
