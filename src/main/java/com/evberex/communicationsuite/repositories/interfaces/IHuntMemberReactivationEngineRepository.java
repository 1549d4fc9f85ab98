/*
 * Declares a fetch of HuntMember records and a reactivation call that takes such a list and
 * returns an Integer.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.settings.HuntMember;

import java.util.List;

public interface IHuntMemberReactivationEngineRepository {
    List<HuntMember> getMembersToBeReactivated();
    Integer reactivateHuntMemberApp(List<HuntMember> members);
}
