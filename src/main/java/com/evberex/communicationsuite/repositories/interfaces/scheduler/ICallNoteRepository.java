/*
 * Declares four parameterless queries, each returning a list of CallNoteEntity, plus a void mail
 * operation with nine parameters, among them a log level, environment, subject, recipient, an
 * Integer, an image path, a colour and a ResourceBundle.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

import com.evberex.communicationsuite.models.entities.schedulars.CallNoteEntity;

import java.util.List;
import java.util.ResourceBundle;

public interface ICallNoteRepository {
    List<CallNoteEntity> runEngine();

    List<CallNoteEntity> runEngineBefore5Min();

    List<CallNoteEntity> runEngineForAnswerCode();

    List<CallNoteEntity> runEngineForAnswerCodeBefore5Min();

    void sendMail(String message, String logLevel, String environment, String emailSubject, String mailTo, Integer define, String imagePath, String color, ResourceBundle opts);
}
