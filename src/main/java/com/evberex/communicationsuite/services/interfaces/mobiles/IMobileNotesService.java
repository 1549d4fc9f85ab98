/*
 * Declares saving a note from a MobileNoteRequest and returning the outcome as a string-keyed map.
 */
package com.evberex.communicationsuite.services.interfaces.mobiles;

import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;

import java.util.Map;

public interface IMobileNotesService {

    public Map<String, Object> saveNote(MobileNoteRequest cdrSenderRequest);
}
