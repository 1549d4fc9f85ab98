/*
 * Handles call notes for the user held in ContextManager: it loads that user's "call.note"
 * permission row, checks the read or write level, and then hands the work to the call notes
 * repository. It saves notes, lists conversations, header options and notes, finds related notes,
 * assigns calls to notes, updates notes and looks up note titles. Most methods load the "messages"
 * bundle in the user's locale so that errors and column headers come back localised. Every method
 * except mapToHeaderResponseList and getTitleOfGivenNote needs ContextManager to hold a user for
 * the current call.
 */
package com.evberex.communicationsuite.services.calls.note;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.CallNoteHeaderEntity;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.calls.note.CallNotesResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.schedulars.CallNoteEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.calls.note.ICallNotesRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.CallNotesRequestMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Call notes service
 *
 */
@Service
public class CallNotesService implements ICallNotesService {
    /**
     * The five collaborators are set only by the constructor and are never reassigned in this
     * class.
     */
    private ICallNotesRepository callNotesRepository;
    private IPermissionsRepository permissionsRepository;
    private CallNotesRequestMapper callNotesRequestMapper;
    private IReportOptionsService reportOptionsService;
    private IUserRepository userRepository;


    /**
     * service implementation to save details in call notes tables
     *
     * @param request HttpServletRequest
     * @param form    MultiValueMap<String, String> form
     * @return Map<String, Object> result
     * @throws RequestErrorResponse
     */
    @Override
    public Map<String, Object> setCallNotes(HttpServletRequest request, MultiValueMap<String, String> form) throws RequestErrorResponse, UnprocessableEntityException {
        // The context must hold a user, because its locale picks the messages bundle used for
        // every error text below.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "call.note");
        CallNotesRequest callNotesRequest = callNotesRequestMapper.map(form);
        JSONObject result = new JSONObject();
        Map<String, String> errors = new HashMap<>();

        // Any write level above UNAUTHORIZED may save; anything else ends with
        // AuthorizedException, and nothing is saved.
        if (permissionEntity.getWriteF() > PermissionTypeEnums.UNAUTHORIZED.getValue()) {

            // A null id or "-1" skips the extra level check. Any other id goes through
            // Integer.parseInt, so a non-numeric id throws NumberFormatException before the
            // repository is asked.
            if (!Objects.isNull(callNotesRequest.getId()) && !callNotesRequest.getId().equals("-1")) {
                Integer writeFor = this.userRepository.getPermissionLevelToExecuteOverUser("call.note", user.getUserId(), Integer.parseInt(callNotesRequest.getId()),true);
                // A level below DEPARTMENT rejects the save. The thrown payload carries a message,
                // an errors map keyed "to" and result false.
                if (writeFor < PermissionTypeEnums.DEPARTMENT.getValue()) {
                    result.put("message", bundle.getString("Note_could_not_be_saved"));
                    errors.put("to", bundle.getString("You_do_not_have_permission_to_take_note"));
                    result.put("result", false);
                    result.put("errors", errors);
                    throw new RequestErrorResponse(result);
                }
            }

            // The repository reports success as a boolean. False becomes
            // UnprocessableEntityException, and true yields the plain map {"result": true} through
            // toMap.
            Boolean temp = callNotesRepository.saveNote(callNotesRequest, bundle);
            if (temp) {
                result.put("result", true);
            } else {
                throw new UnprocessableEntityException();
            }
        } else {
            throw new AuthorizedException();
        }

        return result.toMap();

    }

    /**
     * List of conversations that linked to call notes
     *
     * @param form MultiValueMap<String, String>
     * @return result
     */
    @Override
    public Map<String, Object> getConversationList(MultiValueMap<String, String> form) throws BadRequestException {
        User user = ContextManager.get().getUser();
        CallNotesRequest callNotesRequest = callNotesRequestMapper.map(form);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Because && binds tighter than ||, each null check pairs only with its own "-1" test.
        // Either time equal to "-1" is rejected, while null times pass through to the repository.
        if (Objects.nonNull(callNotesRequest.getNoteStartTime()) && "-1".equals(callNotesRequest.getNoteStartTime())
                || Objects.nonNull(callNotesRequest.getNoteEndTime()) && "-1".equals(callNotesRequest.getNoteEndTime())) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }
        List<Map<String, Object>> conversationList = callNotesRepository.getConversationList(callNotesRequest,user.getUserId());

        // Wraps the repository list as the single entry "list". Collectors.toMap rejects null
        // values, so the list must be non-null.
        Map<String, Object> result =
                Stream.of(new AbstractMap.SimpleImmutableEntry<String, Object>("list", conversationList))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return result;
    }

    /**
     * Get headers details
     *
     * @param type
     * @return headerList
     */
    @Override
    public Map<String, Object> getHeadersList(Integer type, Integer modal) {
        User user = ContextManager.get().getUser();
        // The user's read level for "call.note" is passed on, so the repository receives it
        // together with type and modal.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "call.note");
        Integer readRight = permissionEntity.getReadF();
        Map<String, Object> headerList = callNotesRepository.getCallNotesHeaders(user.getUserId(), type, readRight, modal);
        return headerList;
    }

    /**
     * Map header details to return
     *
     * @param map
     * @return callNoteHeaderEntityList
     */
    @Override
    public List<CallNoteHeaderEntity> mapToHeaderResponseList(Map<String, Object> map) {
        // Turns each entry into a header option in the map's own iteration order. Each key must be
        // a numeric string. For example, the entry "3" -> "Follow up" gives noteValue 3 and
        // noteName "Follow up".
        List<CallNoteHeaderEntity> callNoteHeaderEntityList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            CallNoteHeaderEntity callNoteHeaderEntity = new CallNoteHeaderEntity();
            callNoteHeaderEntity.setNoteValue(Integer.parseInt(entry.getKey()));
            callNoteHeaderEntity.setNoteName(entry.getValue().toString());
            callNoteHeaderEntityList.add(callNoteHeaderEntity);

        }
        return callNoteHeaderEntityList;
    }


    /**
     * Get note list
     *
     * @param start
     * @param length
     * @param noteTaker
     * @param note
     * @param interviewee
     * @param title
     * @param callDateType
     * @param noteDateType
     * @return result
     */
    @Override
    public Map<String, Object> getNoteList(int start, int length, String noteTaker, String note, String interviewee, String title, Integer callDateType, Integer noteDateType,Integer modal) {

        Map<String, Object> result = new HashMap<>();
        CallNotesRequest parameters = new CallNotesRequest();
        // This bundle uses the default locale, unlike the other methods, which use the user's
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages");
        User user = ContextManager.get().getUser();
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "call.note");
        Integer readF = permissionEntity.getReadF();
        // start and length are stored unchanged as start and end index.
        parameters.setStartIndex(start);
        parameters.setEndIndex(length);
        // Empty text filters and a date type of 0 are both turned into null, so "not given" always
        // reaches the repository as null.
        parameters.setNoteTaker(!StringUtils.isEmpty(noteTaker) ? noteTaker : null);
        parameters.setNote(!StringUtils.isEmpty(note) ? note : null);
        parameters.setInterviewee(!StringUtils.isEmpty(interviewee) ? interviewee : null);
        parameters.setTitle(!StringUtils.isEmpty(title) ? title : null);
        parameters.setCallDateType((Objects.nonNull(callDateType) && callDateType != 0) ? callDateType : null);
        parameters.setNoteDateType((Objects.nonNull(noteDateType) && noteDateType != 0) ? noteDateType : null);
        // Header options of type 1 are fetched first because the repository's list query takes
        // them as input.
        Map<String, Object> noteHeaders = callNotesRepository.getCallNotesHeaders(user.getUserId(), 1, readF, modal);
        ArrayList<CallNotesResponse> list = callNotesRepository.getNoteList(user.getUserId().toString(), noteHeaders, parameters, readF);
        // Jsoup keeps only the text of each note. For example, "<p>Hi <b>there</b></p>" becomes
        // "Hi there".
        for (CallNotesResponse row : list) {
            row.setNote(Jsoup.parse(row.getNote()).text());
        }

        // There are nine columns, and the last has a blank label. The list size, 9, also sizes the
        // default visibility below.
        ArrayList<String> headers = new ArrayList<String>();
        headers.add(bundle.getString("Note_Taker"));
        headers.add(bundle.getString("Note_Title"));
        headers.add(bundle.getString("Note_h"));
        headers.add(bundle.getString("Note_Leave_Time"));
        headers.add(bundle.getString("unit_id"));
        headers.add(bundle.getString("group_id"));
        headers.add(bundle.getString("Call_Date"));
        headers.add(bundle.getString("Interviewed"));
        headers.add("");
        try {
            Integer count = 0;
            // The total record count is read from the first row. An empty list or a null count
            // leaves it at 0.
            if (Objects.nonNull(list) && list.size() > 0 && Objects.nonNull(list.get(0).getCount())) {
                count = list.get(0).getCount();
            }
            result.put("title", bundle.getString("Call_Notes"));
            result.put("data", list);
            result.put("headers", headers);
            // A saved column visibility for "call-notes" wins. When none is stored, defaults for
            // the nine headers are used, and the saved lookup runs twice when it does return a
            // value.
            result.put("visibility", (reportOptionsService.getColumnOrderedVisibility(user, "call-notes") == null ? reportOptionsService.getDefaultVisibility(headers.size()) : reportOptionsService.getColumnOrderedVisibility(user, "call-notes")));
            result.put("report_id", "Call_Notes");
            result.put("recordsTotal", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    @Override
    public Map<String, Object> getRelatedNotes(String noteId, Integer modal) {
        Map<String, Object> result = new HashMap<>();
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        ArrayList<String> headers = new ArrayList<String>();
        User user = ContextManager.get().getUser();
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "call.note");
        Integer readRight = permissionEntity.getReadF();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // This check compares the read level with enum ordinals, not getValue. Only levels from
        // USER through ADMINISTRATOR inclusive pass; any other level returns status 401 with empty
        // data and no headers.
        if (!(readRight <= PermissionTypeEnums.ADMINISTRATOR.ordinal() && readRight >= PermissionTypeEnums.USER.ordinal())) {
            result.put("status", 401);
            result.put("data", new ArrayList<>());

            return result;
        }
        // A null or empty noteId leaves data empty, but headers, "interviewed" and "highlight" are
        // still filled with that same noteId.
        if (StringUtils.hasLength(noteId)) {
            Map<String, Object> notesHeaders = callNotesRepository.getCallNotesHeaders(user.getUserId(), 1, readRight, modal);
            data = callNotesRepository.getRelatedNotes(user.getUserId().toString(), noteId, readRight, notesHeaders);
        }
        headers.add(bundle.getString("Note_Title"));
        headers.add(bundle.getString("Note_h"));
        headers.add(bundle.getString("Note_Leave_Time"));
        headers.add(bundle.getString("Note_Giver"));
        result.put("interviewed", callNotesRepository.getInterviewedByGroupId(noteId));
        // Echoes the requested id back under "highlight".
        result.put("highlight", noteId);
        result.put("data", data);
        result.put("status", 200);
        result.put("headers", headers);
        return result;
    }

    @Override
    public JSONObject assignSingleCallToNote(MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallNotesRequest callNotesRequest = callNotesRequestMapper.map(form);
        JSONObject result = new JSONObject();
        // Missing input is reported in the returned JSON, not thrown. A call id of "0", a null
        // note id or a flag of -1 stops the method before any repository call.
        if ("0".equals(callNotesRequest.getCallId()) || Objects.isNull(callNotesRequest.getNoteId()) || callNotesRequest.getFlag().equals(-1)) {
            result.put("result", false);
            result.put("message", bundle.getString("Note_Could_Not_Assigned_Because_Of_Missing_Parameters"));
            return result;
        }
        // False from the repository is reported as the "already exists" message. Only true gives
        // result true.
        boolean flag = this.callNotesRepository.assignSingleConversation(callNotesRequest.getCallId(), callNotesRequest.getNoteId(), callNotesRequest.getFlag(), bundle);
        if (!flag) {
            result.put("result", false);
            result.put("message", bundle.getString("Note_Could_Not_Assigned_Already_Exist"));
        } else {
            result.put("result", true);
        }
        return result;
    }

    @Override
    public void updateCallNote(CallNotesRequest request, Integer id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "call.note");
        // Unlike setCallNotes, this method checks a missing permission row or write flag
        // explicitly. It also needs at least the USER write level.
        if (Objects.isNull(permissionEntity) || Objects.isNull(permissionEntity.getWriteF()) || permissionEntity.getWriteF() < PermissionTypeEnums.USER.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        List<CallNoteEntity> callNote = callNotesRepository.getCallNotesInfo(id);

        // An empty lookup skips every ownership and age check and still goes on to updateCallNote.
        if (!callNote.isEmpty()) {
            // The int user id is widened to Long so that Objects.equals can match it against
            // viewerID. Only the note's viewer may edit it.
            if (Objects.equals(Long.valueOf(user.getUserId().longValue()), callNote.get(0).getViewerID())) {

                // The edit window is two days from now. For example, at 12:00 on day 10 the cutoff
                // is 12:00 on day 8: a note left at 11:59 on day 8 is too old, while one left on
                // day 9 may be edited.
                LocalDateTime twoDaysAgo = LocalDateTime.now().minusDays(2);
                String pattern = "yyyy-MM-dd HH:mm:ss";
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                // The leave time, with millis removed, must match "yyyy-MM-dd HH:mm:ss", or
                // LocalDateTime.parse throws DateTimeParseException.
                LocalDateTime noteLeaveTime = LocalDateTime.parse(ReportHelper.removeMillis(callNote.get(0).getNoteLeaveTime()), formatter);

                if (!noteLeaveTime.isBefore(twoDaysAgo)) {
                    // A recent note can still not be edited once its comments are non-null.
                    if (callNote.get(0).getComments() != null) {
                        throw new BadRequestException(bundle.getString("call_note_cannot_edit_commented_on"));
                    }
                } else {
                    throw new BadRequestException(bundle.getString("call_note_cannot_edit_old_notes"));
                }
            } else {
                throw new BadRequestException(bundle.getString("call_note_cannot_edit_created_by_someone_else"));
            }
        }
        callNotesRepository.updateCallNote(id, request);
    }

	@Override
	public String getTitleOfGivenNote(Integer noteId) {
		// Passes the lookup straight to the repository without any permission check.
		return this.callNotesRepository.getTitleOfGivenNote(noteId);
	}

    /**
     * All five collaborators arrive through constructor injection; this is the only place the
     * fields are assigned.
     */
    public CallNotesService(final ICallNotesRepository callNotesRepository, final IPermissionsRepository permissionsRepository, final CallNotesRequestMapper callNotesRequestMapper, final IReportOptionsService reportOptionsService ,final IUserRepository userRepository) {
        this.callNotesRepository = callNotesRepository;
        this.permissionsRepository = permissionsRepository;
        this.callNotesRequestMapper = callNotesRequestMapper;
        this.reportOptionsService = reportOptionsService;
        this.userRepository = userRepository;
    }

}
