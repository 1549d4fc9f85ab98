/*
 * Declares two language-aware lists, one of transfer statuses and one of answer statuses, each
 * made of string-keyed maps.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface ITransferStatusService {
    List<Map<String, Object>> list(String lang);

    List<Map<String, Object>> answerStatusList(String lang);
}
