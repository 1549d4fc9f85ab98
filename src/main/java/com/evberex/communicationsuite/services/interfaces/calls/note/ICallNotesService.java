package com.evberex.communicationsuite.services.interfaces.calls.note;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.CallNoteHeaderEntity;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.util.MultiValueMap;

/**
 * Call notes, their headers and the calls linked to them.
 */
public interface ICallNotesService {

    /**
     * This method adds or updates note for given call record
     * @param jsonData
     * @param mailData
     * @return Map<String, Object>
     * @exception RequestErrorResponse
     * @exception UnprocessableEntityException
     */
    Map<String, Object> setCallNotes(HttpServletRequest jsonData, MultiValueMap<String, String> mailData) throws RequestErrorResponse, UnprocessableEntityException;

    /**
     * @param mailData
     * @return Map<String, Object>
     * @exception BadRequestException
     */
    Map<String, Object> getConversationList(MultiValueMap<String, String> mailData) throws BadRequestException;

    /**
     * @param page
     * @param size
     * @return Map<String, Object>
     */
    Map<String, Object> getHeadersList(Integer page, Integer size);

    /*
        Description: This method return call notes list
     */
    Map<String, Object> getNoteList(int page, int size, String sort_by,  String order_by,  String call_type, String created_on,  Integer note_type, Integer client_id, Integer user_id);

    /**
     * @param callId
     * @param userID
     * @return Map<String, Object>
     */
    Map<String, Object> getRelatedNotes(String callId, Integer userID);

    /**
     * The call to attach comes from the form map, and the result is a JSON object.
     */
    JSONObject assignSingleCallToNote(MultiValueMap<String, String> mailData);

    /**
     * Turns a result map into header entities.
     */
    List<CallNoteHeaderEntity> mapToHeaderResponseList(Map<String, Object> resultMap);

    /**
     * Changes the note with the given id. Bad input is signalled with BadRequestException.
     */
    void updateCallNote(CallNotesRequest callNotesRequest, Integer callNoteId) throws BadRequestException;

    /**
     * Looks up a note's title by its id.
     */
    String getTitleOfGivenNote(Integer id);

}
