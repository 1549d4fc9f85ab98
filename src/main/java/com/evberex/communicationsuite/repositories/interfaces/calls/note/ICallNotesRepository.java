/*
 * Declares storage operations for call notes: saving and updating notes, listing conversations and
 * notes for a user, finding related notes, reading headers, assigning conversations and creating
 * callback requests. Most listing methods take a CallNotesRequest filter together with the user
 * id. Several return raw maps keyed by String rather than typed models.
 */
package com.evberex.communicationsuite.repositories.interfaces.calls.note;

import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.calls.note.CallNotesResponse;
import com.evberex.communicationsuite.models.entities.schedulars.CallNoteEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public interface ICallNotesRepository {
    /**
     * The result is a boxed Boolean, so it can be null, and unboxing it directly would then throw.
     */
    Boolean saveNote(CallNotesRequest noteRequest, ResourceBundle message);
    ArrayList<Map<String, Object>> getConversationList(CallNotesRequest filterPostData, Integer userId);
    ArrayList<CallNotesResponse> getNoteList(String type, Map<String, Object> params, CallNotesRequest filterPostData, Integer userId);
    /**
     * Note ids arrive here as a String, while getTitleOfGivenNote and updateCallNote use Integer
     * ids.
     */
    ArrayList<Map<String, Object>> getRelatedNotes(String noteType, String noteId, Integer userId, Map<String, Object> param);
    Map<String, Object> getCallNotesHeaders(Integer callId, int transferPoint, Integer isQCVisible, Integer toBeAppraisedVisible);
    Boolean assignSingleConversation(String noteType, String selectedRows, Integer companyId, ResourceBundle rb);
    /**
     * Takes eight positional parameters. userIds and callBackTime are plain strings, so their
     * order and formats must match what the implementation expects.
     */
    void createCallBackRequest(Integer callId, String userIds, String topic, String notes, String callBackTime, String description, int flag, int fifth);
    String getUsersString(Integer dataType, String tableWithPrefix);
    String getInterviewedByGroupId(String removePrefixFromTable);
    String getTitleOfGivenNote(Integer id);
    List<CallNoteEntity> getCallNotesInfo(Integer id);
    void updateCallNote(Integer id, CallNotesRequest request);
}
