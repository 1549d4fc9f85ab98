/*
 * Declares two size queries: one returns a list of FreeDbSize rows and the other a single
 * FreeDbSize.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.FreeDbSize;

import java.util.List;

public interface IFreeDbSizeRepository {
    List<FreeDbSize> getFreeDbSize();
    FreeDbSize dbDiskSize();
}
