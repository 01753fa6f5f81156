/*
 * Represents a form field whose answer is a Date, which starts null. Its getters return the
 * BaseField values, and it never allows fast fill.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.Date;
import java.util.List;

public class DateField extends BaseField implements IField<Date> {
	
	Date value = null;
	
	public DateField() {
		super();
	}
	
	/**
	 * Sets the fields directly, while the implicit super() still creates BaseField's empty
	 * ShowConditions list.
	 */
	public DateField(String id, String label, Boolean notEmpty, FieldType type, 
			String comment, Boolean recordAudio, List<Transition> transition) {
		
		this.Id = id;
		this.Label = label;
		this.NotEmpty = notEmpty;
		this.Type = type;
		this.Comment = comment;
		this.RecordAudio = recordAudio;
		this.Transition = transition;
	}
	
	public String getLabel() {

		return Label;
	}

	public Boolean getNotEmpty() {

		return NotEmpty;
	}

	public FieldType getType() {

		return Type;
	}

	public String getComment() {

		return Comment;
	}

	public Boolean getRecordAudio() {
		return RecordAudio;
	}
	
	public List<Transition> getTransitions() {

		return Transition;
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	@Override
	public boolean allowFastFill() {
		return false;
	}
}
