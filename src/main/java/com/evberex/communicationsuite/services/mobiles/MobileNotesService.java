/*
 * Saves a note against a recorded mobile call for the current context user, and returns a map with
 * "message", "status" and "result" keys whose messages come from the "messages" bundle in that
 * user's locale. saveNote validates the extension, normalizes the request in place through
 * setDefaultParameters, finds the call by direction, and saves the note. It then writes the new
 * note id back onto the call row and may email the note's recipient. Validation sees the extension
 * as sent, while the call lookup and the save see the normalized request.
 */
package com.evberex.communicationsuite.services.mobiles;

import com.evberex.communicationsuite.models.mobiles.MobileNoteCallInfo;
import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileNotesRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileNotesService;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mail.CallNoteMailUtility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class MobileNotesService implements IMobileNotesService {
    /**
     * Direction codes compared with request.getCallDirection(); any other value leaves callInfo
     * null, so the request ends with the call-not-found 400 response.
     */
    public static final Integer OUTGOINGCALLS = 1;
    public static final Integer INCOMINGCALLS = 2;

    private IMobileNotesRepository mobileNotesRepository;
    private CallNoteMailUtility callNoteMailUtility;
    private PhoneNumberFormat phoneNumberFormat;

    @Override
    public Map<String, Object> saveNote(MobileNoteRequest request) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = new HashMap<>();
        MobileNoteCallInfo callInfo = null;
        // Boolean.FALSE.equals rejects only an explicit false, so a null validation result lets
        // the request through.
        if (Boolean.FALSE.equals(phoneNumberFormat.validateNumberWithRegex(request.getExtension()))) {
            result.put("message", resourceBundle.getString("valid_number"));
            result.put("status", 400);
            result.put("result", false);
            return result;
        }
        setDefaultParameters(request);
        // getCallDirection() must be non-null here because equals is called on it.
        if (request.getCallDirection().equals(OUTGOINGCALLS)) {
            callInfo = mobileNotesRepository.getOutgoingOrInternalEndCallInfo(request);
        } else if (request.getCallDirection().equals(INCOMINGCALLS)) {
            callInfo = mobileNotesRepository.getIncomingOrInternalEndCallInfo(request);
        }
        if (Objects.isNull(callInfo)) {
            result.put("message", resourceBundle.getString("call_not_fount"));
            result.put("status", 400);
            result.put("result", false);
            return result;
        }

        if (Boolean.FALSE.equals(mobileNotesRepository.saveNote(callInfo, request))) {
            result.put("message", resourceBundle.getString("note_could_not_saved"));
            result.put("status", 500);
            result.put("result", false);
            return result;
        } else {
            Map<String, String> newNoteInfo = mobileNotesRepository.getNewNoteInfo(request);
            // The note id returned by getNewNoteInfo is written into the call's own table (named
            // by callInfo), linking that call row to its note.
            mobileNotesRepository.updateCallTable(callInfo.getTableName(), newNoteInfo.get("noteId"), callInfo.getCallId(), callInfo.getUserId());
            // Mail goes out only when the call has a group id other than "0" and the recipient
            // differs from the current user; a request with no recipient was given the current
            // user id, so it never sends mail.
            if (Objects.nonNull(callInfo.getGroupId()) && !callInfo.getGroupId().equals("0") && !request.getTo().equalsIgnoreCase(user.getUserId().toString())) {
                callNoteMailUtility.sendMail(request.getTo(), user.getUserId(), callInfo.getGroupId(), request.getBody(), newNoteInfo.get("header"), request.getCallBackRequest(), request.getTimestamp(), newNoteInfo.get("noteLeaveTime"), resourceBundle);
            }
        }
        result.put("message", resourceBundle.getString("note_saved"));
        result.put("status", 200);
        result.put("result", true);
        return result;
    }

    /**
     * Mutates the request in place, so every later repository call in saveNote sees these defaults
     * and rewritten numbers.
     */
    private void setDefaultParameters(MobileNoteRequest request) {
        if (Objects.isNull(request.getHeader())) {
            request.setHeader("No header specified!");
        }
        if (Objects.isNull(request.getBody())) {
            request.setBody("No note specified!");
        }
        // Rewrites the extension to a "+"-prefixed form with 90 as the default country: "00441234"
        // becomes "+441234", "05321234567" becomes "+905321234567", and "5321234567" becomes
        // "+905321234567".
        if (Objects.nonNull(request.getExtension())) {
            if (request.getExtension().startsWith("+")) {
                request.setExtension(request.getExtension());
            } else if (request.getExtension().startsWith("00")) {
                request.setExtension("+".concat(request.getExtension().substring(2)));
            } else if (request.getExtension().startsWith("0")) {
                request.setExtension("+9".concat(request.getExtension()));
            } else {
                request.setExtension("+90".concat(request.getExtension()));
            }
        }

        if (Objects.nonNull(request.getExtension())) {
            // telNo is the extension without "+90", e.g. "+905321234567" gives "5321234567";
            // foreign numbers keep their full prefix.
            request.setTelNo(request.getExtension().replace("+90", ""));
        }
        // The literal text "null" counts as missing, just like a real null.
        if (Objects.isNull(request.getTo()) || request.getTo().equalsIgnoreCase("null")) {
            request.setTo(ContextManager.get().getUser().getUserId().toString());
        }
        if (Objects.isNull(request.getUnitType())) {
            request.setUnitType(1);
        }
        // A "--" separator between date and time becomes a single space; startDateTime must be
        // non-null here.
        request.setStartDateTime(request.getStartDateTime().replace("--", " "));
    }

    public MobileNotesService(final IMobileNotesRepository mobileNotesRepository, final CallNoteMailUtility callNoteMailUtility,
                              final PhoneNumberFormat phoneNumberFormat) {
        this.mobileNotesRepository = mobileNotesRepository;
        this.callNoteMailUtility = callNoteMailUtility;
        this.phoneNumberFormat = phoneNumberFormat;
    }
}
