/*
 * Bundles a linked list of usage report control entities, sixteen more lists of the same entity
 * type and one list of organization control result entities into one serializable object; it holds
 * no logic, so callers fill and read it through the Lombok builder, setters and getters.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields stay null under both the builder and the no-argument constructor unless set, so check
 * lists before iterating; the all-argument constructor takes fields in declaration order, so
 * reordering them changes its signature.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ImportVodafoneUsageReportValidatorEntity implements Serializable {

	private static final long serialVersionUID = -1478364881761486813L;

	/**
	 * Typed as LinkedList rather than List, so the builder and setter accept only that
	 * implementation.
	 */
	private LinkedList<TemporaryControlVodafoneUsageReportEntity> usageReportEntityList;

	private List<TemporaryControlVodafoneUsageReportEntity> incorrectGsmNoList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectUpdateDateList;

	private List<TemporaryControlVodafoneUsageReportEntity> incorrectInternalVoiceList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectInNetworkVoiceList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectCrossNetworkVoiceList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectFixedVoiceList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingOutgoingList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingIncomingList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectInternationalVoiceList;

	private List<TemporaryControlVodafoneUsageReportEntity> incorrectInNetworkSmsList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectCrossNetworkSmsList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectFixedSmsList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingSmsList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectInternationalSmsList;

	private List<TemporaryControlVodafoneUsageReportEntity> incorrectDomesticInternetList;
	private List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingInternetList;

	private List<OrganizationControlResultEntity> resultFromDb;

}
