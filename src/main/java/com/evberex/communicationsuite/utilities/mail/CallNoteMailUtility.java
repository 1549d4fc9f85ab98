/*
 * Queues a notification mail for the recipient of a call note by handing every value to the call
 * note repository, which does the queueing. This class only turns the writer id into text and
 * keeps repository failures away from the caller.
 */
package com.evberex.communicationsuite.utilities.mail;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.ICallNoteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * Tells the recipient of a call note by mail that a note was left for them. The mail is queued in
 * the e-mail queue (no direct send) through the call note repository, which also fills the
 * callback or plain note template.
 */
@Component
public class CallNoteMailUtility implements LoggerSupport {

    /**
     * Injected through the constructor; it is the only collaborator and does all of the mail work.
     */
    private final ICallNoteRepository callNoteRepository;

    public CallNoteMailUtility(final ICallNoteRepository callNoteRepository) {
        this.callNoteRepository = callNoteRepository;
    }

    /**
     * @param to              user id of the note's recipient
     * @param noteTakerId     user id of the note's writer
     * @param interviewed     id of the call party the note is about
     * @param note            note text
     * @param header          note header text
     * @param callBackRequest 1 when the note asks for a callback
     * @param callBackTime    the time the callback is asked for
     * @param callOrNoteTime  the call's start time, or the note's time when no call is linked
     * @param bundle          messages in the locale the mail is written in
     *
     * <p>The note is already saved when this runs, so a failure (for example a recipient without
     * a user row) is logged and does not reach the caller.</p>
     */
    public void sendMail(final String to, final Integer noteTakerId, final String interviewed, final String note,
                         final String header, final Integer callBackRequest, final String callBackTime,
                         final String callOrNoteTime, final ResourceBundle bundle) {
        try {
            // The writer id goes to the repository as text; every other value passes through
            // unchanged.
            callNoteRepository.sendMail(to, String.valueOf(noteTakerId), interviewed, note, header,
                    callBackRequest, callBackTime, callOrNoteTime, bundle);
        } catch (RuntimeException exception) {
            // Only RuntimeException is caught, so an Error still propagates. The recipient id is
            // logged with the exception so the failed mail can be traced.
            getLogger().error("[CallNoteMailUtility] Note mail for user {} could not be queued.", to, exception);
        }
    }
}
