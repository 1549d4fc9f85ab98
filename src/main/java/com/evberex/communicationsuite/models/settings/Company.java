/*
 * Company settings record that Jackson reads from and writes to JSON, with snake_case fields
 * matching the JSON names directly and camelCase fields mapped by annotation or alias. Every field
 * is left out of written JSON while null, so callers can send partial updates by setting only the
 * fields they change. Lombok supplies getters, setters, a builder, and the no-argument and
 * all-argument constructors, while the three hand-written constructors fill narrower subsets and
 * apply their own defaults.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.settings.responses.FtpPropertiesResponse;
import com.evberex.communicationsuite.models.settings.responses.engine.GsmParams;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class Company implements Serializable {

	/**
	 * Fills only code, full_name, name and id, defaulting a null code to "-" and a null fullName
	 * to companyName; for example (null, null, "North", 5) gives code "-", full_name "North", name
	 * "North" and id 5.
	 */
	public Company(String code, String fullName, String companyName, Integer id) {
		if (code == null) {
			this.code = "-";
		} else {
			this.code = code;
		}
		if (fullName == null) {
			this.full_name = companyName;
		} else {
			this.full_name = fullName;
		}
		this.name = companyName;
		this.id = id;
	}

	/**
	 * Leaves everything but name and id null, so written JSON holds just those two keys.
	 */
	public Company(String name, Integer id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Fixed so Java-serialized instances stay readable after the class changes; altering it breaks
	 * reading older streams.
	 */
	private static final long serialVersionUID = -2858064232133475886L;
	@JsonInclude(Include.NON_NULL)
	private Boolean verify_number;
	@JsonInclude(Include.NON_NULL)
	private String code;
	@JsonInclude(Include.NON_NULL)
	private Integer auto_define_call_limit;
	@JsonInclude(Include.NON_NULL)
	private Integer undefined_telno_control_interval;
	@JsonInclude(Include.NON_NULL)
	private Integer auto_define_interval;
	@JsonInclude(Include.NON_NULL)
	private String description;
	@JsonInclude(Include.NON_NULL)
	private Integer ust_company_id;
	@JsonInclude(Include.NON_NULL)
	private String work_hour_end;
	@JsonInclude(Include.NON_NULL)
	private String work_hour_start;
	@JsonInclude(Include.NON_NULL)
	private Integer time_out;
	@JsonInclude(Include.NON_NULL)
	private String full_name;
	@JsonInclude(Include.NON_NULL)
	private Integer source_company_id;
	@JsonInclude(Include.NON_NULL)
	private Integer auto_define_reundercall_limit;
	@JsonInclude(Include.NON_NULL)
	private String apiKey;
	@JsonInclude(Include.NON_NULL)
	private String name;
	@JsonInclude(Include.NON_NULL)
	private Integer id;
	@JsonInclude(Include.NON_NULL)
	private String work_days;
	@JsonInclude(Include.NON_NULL)
	private String status;
	@JsonInclude(Include.NON_NULL)
	private Integer work_days_define_type;
	@JsonInclude(Include.NON_NULL)
	private Integer editable;
	/**
	 * Read and written under the key ftp_properties instead of the field name.
	 */
	@JsonProperty("ftp_properties")
	@JsonInclude(Include.NON_NULL)
	private List<FtpPropertiesResponse> ftpProperties;
	/**
	 * Accepts ftp_add or ftp_update, besides ftpSettings, when reading; it is written back as
	 * ftpSettings.
	 */
	@JsonAlias(value = {"ftp_add", "ftp_update"})
	@JsonInclude(Include.NON_NULL)
	private List<Object> ftpSettings;
	@JsonAlias(value = {"ftp_delete"})
	@JsonInclude(Include.NON_NULL)
	private List<Object> ftpRemove;
	@JsonAlias(value = {"change_api_key"})
	@JsonInclude(Include.NON_NULL)
	private Boolean changeApiKey;
	@JsonInclude(Include.NON_NULL)
	private List<GsmParams> gsm_params;


	/**
	 * Leaves apiKey, work_days_define_type, editable and the FTP and key-change fields null. When
	 * work_days is null, the hour and time_out arguments are dropped, so they vanish from written
	 * JSON, and source_company_id becomes 2.
	 */
	public Company(Boolean verify_number, String code, Integer auto_define_call_limit,
	        Integer undefined_telno_control_interval, Integer auto_define_interval, String description,
	        Integer ust_company_id, String work_hour_end, String work_hour_start, Integer time_out, String full_name,
	        Integer auto_define_reundercall_limit, String name, Integer id, String work_days, String status,
	        List<GsmParams> gsm_params) {
		this.verify_number = verify_number;
		this.code = code;
		this.auto_define_call_limit = auto_define_call_limit;
		this.undefined_telno_control_interval = undefined_telno_control_interval;
		this.auto_define_interval = auto_define_interval;
		this.description = description;
		this.ust_company_id = ust_company_id;
		this.full_name = full_name;
		this.auto_define_reundercall_limit = auto_define_reundercall_limit;
		this.name = name;
		this.id = id;
		this.gsm_params = gsm_params;
		
		// work schedule is only kept when work days are given; the source id tells which case applied
		if(work_days != null) {
			this.source_company_id = 0;
			this.work_days = work_days;
			this.work_hour_start = work_hour_start;
			this.work_hour_end = work_hour_end;
			this.time_out = time_out;
		}else {
			this.source_company_id = 2;
		}
		this.status = status;
	}
}
