/*
 * Holds a timed section and its forms, each form listing questions; both types link to their
 * parent before parsing their JSON.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

public class Section extends JSONifiable {
	public static class Form extends JSONifiable {
		public String id;
		public String name;
		public Question[] questions;

		public Form(JSONifiable parent, JSONObject jsonObject) {
			this.prefParent = parent;
			parseAllKeys(jsonObject);
		}
	}

	public String id;
	public String name;
	public String instructions;
	public String image;
	/**
	 * Stored as a primitive, so it reads 0 when not set.
	 */
	public int maxDuration;
	public boolean restrictNavigation;
	public boolean forceQuestionResponse;
	public Form[] forms;

	public Section(JSONifiable parent, JSONObject jsonObject) {
		this.prefParent = parent;
		parseAllKeys(jsonObject);
	}

	@Override
	protected String getLogTag() {
		return "Section";
	}
}
