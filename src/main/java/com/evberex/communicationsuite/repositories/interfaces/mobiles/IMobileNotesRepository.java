/*
 * Declares call-note handling. It looks up end-call info for outgoing or internal calls and for
 * incoming or internal calls, then saves a note from that info and the request.
 */
package com.evberex.communicationsuite.repositories.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.MobileNoteCallInfo;
import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;

import java.util.Map;

public interface IMobileNotesRepository {
    MobileNoteCallInfo getOutgoingOrInternalEndCallInfo(MobileNoteRequest request);

    MobileNoteCallInfo getIncomingOrInternalEndCallInfo(MobileNoteRequest request);

    /**
     * The MobileNoteCallInfo given here is the result of one of the two end-call lookups above.
     */
    Boolean saveNote(MobileNoteCallInfo mobileNoteCallInfo, MobileNoteRequest request);

    Map<String, String> getNewNoteInfo(MobileNoteRequest request);

    Boolean updateCallTable(String callId, String callNote, String code, String callTable);
}
