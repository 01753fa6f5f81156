/*
 * Keeps the ordered history of option toggles for one field and whether it changed since the last
 * save. addOptionLogIfChanged lazily rebuilds the set of selected option keys by replaying the
 * history, then appends only entries that alter that state. Every append sets hasChanges, and
 * changesSaved clears it.
 */
package com.IxbeVex.SimpleForms.model;

import com.google.gson.annotations.Expose;

import java.util.HashSet;
import java.util.Stack;

public class FillOptionLog {
	@Expose
	private String fieldId;
	
	@Expose
	private Stack<FieldOptionLog> optionLog;
	
	private boolean hasChanges;
	
	
	/**
	 * Stays null until the first addOptionLogIfChanged call and is not serialized.
	 */
	private HashSet<String> selectedOptions;
	
	public FillOptionLog(){
		optionLog = new Stack<>();
		hasChanges = false;
	}
	
	public FillOptionLog(String fieldId){
		this();
		this.fieldId = fieldId;
	}
	
	public String getFieldId() {
		return fieldId;
	}
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public boolean isHasChanges() {
		return hasChanges;
	}

	public void changesSaved() {
		this.hasChanges = false;
	}

	public FieldOptionLog[] getOptionLog() {
		return optionLog.toArray(new FieldOptionLog[0]);
	}
	
	public void addOptionLog(FieldOptionLog log) {
		hasChanges = true;

		optionLog.add(log);
		
		// Before the set exists there is nothing to update, because it is later built from the
		// full history.
		if (selectedOptions != null) {
			if (log.getStatus()) {
				selectedOptions.add(log.getHash());
			} else {
				selectedOptions.remove(log.getHash());
			}
		}
	}
	
	public void addOptionLogIfChanged(FieldOptionLog log) {
		if (selectedOptions == null) {
			selectedOptions = new HashSet<>();
			// Replaying in order makes the last entry for each key win. For example, true, false,
			// true for "a:c" leaves it selected.
			for(FieldOptionLog rec : optionLog) {
				if (rec.getStatus()) {
					selectedOptions.add(rec.getHash());
				} else {
					selectedOptions.remove(rec.getHash());
				}
			}
		}
		
		// The entry is appended only when its status differs from the current one. For example, a
		// key that is already selected with a true entry is skipped.
		if (selectedOptions.contains(log.getHash()) != log.getStatus()){
			addOptionLog(log);
		}
	}
}
