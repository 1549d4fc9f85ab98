/*
 * Declares storage for link confirmation records addressed by a String token. Methods insert a
 * record, fetch one by token, set its status by token, and list records as awaiting confirmation
 * or expired. The content and subject operations each pair a confirmation record with a
 * TravelsNoTokenEntity.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.models.entities.reports.LinkConfirmationEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;

import java.util.List;

public interface ILinkConfirmationRepository {

    void insertLinkConfirmation (LinkConfirmationEntity confirmationEntity);

    LinkConfirmationEntity fetchByToken(String token);

    void updateStatusByToken(String status, String token);

    /**
     * Returns a String from the same entity pair that both subject updates take, and persists
     * nothing through its signature.
     */
    String getContent(LinkConfirmationEntity confirmationEntity, TravelsNoTokenEntity travelsNoTokenEntity);

    void updateSubjectConfirmed(LinkConfirmationEntity confirmationEntity, TravelsNoTokenEntity travelsNoTokenEntity);

    void updateSubjectExpired(LinkConfirmationEntity confirmationEntity, TravelsNoTokenEntity travelsNoTokenEntity);

    List<LinkConfirmationEntity> getConfirmationAwaitingLinks();

    List<LinkConfirmationEntity> getExpiredLinks();
}
