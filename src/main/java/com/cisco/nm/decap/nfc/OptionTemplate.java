/*
 * Pairs a scope template with a data template. The combined byte size is computed once in the
 * constructor, and the id comes from the data template.
 */
package com.cisco.nm.decap.nfc;

/**
 * A container for options templates (scope+option).
 */
public class OptionTemplate {

	private final Template scopeTemplate_;
	private final Template dataTemplate_;
	private final int size_;

	public OptionTemplate(Template scopeTemplate, Template dataTemplate) {
		scopeTemplate_ = scopeTemplate;
		dataTemplate_ = dataTemplate;
		size_ = scopeTemplate.dataSize() + dataTemplate.dataSize();
	}

	public Template scopeTemplate() {
		return scopeTemplate_;
	}

	public Template dataTemplate() {
		return dataTemplate_;
	}

	public int dataSize() {
		return size_;
	}

	/**
	 * Ignores the flow argument and returns the same fixed combined size.
	 */
	public int dataSize(Interpreter.DataFlow flow) {
		return size_;
	}

	public int getId() {
		return dataTemplate_.getId();
	}

}
