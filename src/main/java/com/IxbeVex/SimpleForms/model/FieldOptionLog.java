/*
 * Records one change of a field option's state: which option, in which column, selected or not,
 * stamped with the creation time as its seed. The annotated fields are marked for Gson
 * serialization.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class FieldOptionLog {
	@Expose
	private String optionId;
	
	@Expose
	private String columnId;
	
	@Expose
	private boolean status;
	
	@Expose
	private String seed;
	
	private String hash;
	
	public FieldOptionLog(String optionId, String columnId, boolean status){
		this.optionId = optionId;
		this.columnId = columnId;
		this.status = status;
		this.seed = DateMethods.printDate(new Date());
	}
	
	public String getOptionId() {
		return optionId;
	}
	
	public String getColumnId() {
		return columnId != null ? columnId : "";
	}
	
	public boolean getStatus() {
		return status;
	}

	public String getSeed(){
		return seed;
	}
	
	public String getHash(){
		if (hash == null) {
			// The key ignores status, so selecting and deselecting one option share it. It uses
			// the raw columnId, giving for example "o1:null", and is cached after the first call.
			hash = String.format("%s:%s", optionId, columnId);
		}
		
		return hash;
	}
}
