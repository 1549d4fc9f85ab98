/*
 * Declares one query that takes a LocalDateTime limit and returns untyped Object rows.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import java.time.LocalDateTime;
import java.util.List;

public interface IEmailQueueRepository {
    List<Object> getDistByStatus(LocalDateTime dateLimit);
}
