/*
 * Declares fetching all FTP targets, each as a string-keyed map.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface IFtpTargetService {

    public List<Map<String, Object>> getFtpTargets();
}
