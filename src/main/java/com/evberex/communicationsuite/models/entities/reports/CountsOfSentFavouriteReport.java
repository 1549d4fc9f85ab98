/*
 * Carries per-category counts for a report of sent items as one serializable value object. Lombok
 * supplies getters, setters and a no-argument constructor, and the hand-written constructor backs
 * the generated builder.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CountsOfSentFavouriteReport implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable while the field layout stays the
	 * same.
	 */
	private static final long serialVersionUID = 865808565048334784L;
	private Long rCount;
	private Long pendingCount;
	private Long sendingCount;
	private Long tryAgainLaterCount;
	private Long successCount;
	private Long noDataCount;
	private Long fileTooBigCount;
	private Long errorCount;
	private Long scheduledCount;
	private Long exportCount;
	private Long systemAlarmCount;
	private Long systemNotificationCount;
	private Long missedCallNotificationCount;
	/**
	 * Stored exactly as passed in; nothing in this class sums the other counts or checks them
	 * against it.
	 */
	private Long totalCount;

	@Builder
	public CountsOfSentFavouriteReport(Long rCount, Long pendingCount, Long sendingCount, Long tryAgainLaterCount,
			Long successCount, Long noDataCount, Long fileTooBigCount, Long errorCount, Long scheduledCount,
			Long exportCount, Long systemAlarmCount, Long systemNotificationCount, Long missedCallNotificationCount,
			Long totalCount) {
		super();
		this.rCount = rCount;
		this.pendingCount = pendingCount;
		this.sendingCount = sendingCount;
		this.tryAgainLaterCount = tryAgainLaterCount;
		this.successCount = successCount;
		this.noDataCount = noDataCount;
		this.fileTooBigCount = fileTooBigCount;
		this.errorCount = errorCount;
		this.scheduledCount = scheduledCount;
		this.exportCount = exportCount;
		this.systemAlarmCount = systemAlarmCount;
		this.systemNotificationCount = systemNotificationCount;
		this.missedCallNotificationCount = missedCallNotificationCount;
		this.totalCount = totalCount;
	}

}
