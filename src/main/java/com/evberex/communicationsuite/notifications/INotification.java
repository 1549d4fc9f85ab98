/*
 * Contract for sending one parameter map to several named channels.
 */
package com.evberex.communicationsuite.notifications;

import java.util.HashMap;
import java.util.List;

public interface INotification {

    void sendNotification(List<String> channelList,HashMap<String, Object> parameters);

}
