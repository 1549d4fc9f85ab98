/*
 * Keeps one organization entity per thread in a ThreadLocal, so code on the same thread can read
 * it without passing it along. Clear it when the request ends, since pooled threads otherwise keep
 * the old value.
 */
package com.evberex.communicationsuite.models.autoupdate;

import java.util.Objects;

/**
 * To store information about the client for the incoming request
 */
public final class ClientInfo {

    private static final ThreadLocal<AutoUpdaterControlOrganizationEntity> CONTEXT = new ThreadLocal<>();

    private ClientInfo() {

    }

    public static void setEntity(AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity) {
        // Null removes the entry instead of storing null. Either way getClientInfo then returns
        // null.
        if (Objects.isNull(autoUpdaterControlOrganizationEntity)) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(autoUpdaterControlOrganizationEntity);
        }
    }

    public static AutoUpdaterControlOrganizationEntity getClientInfo() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
