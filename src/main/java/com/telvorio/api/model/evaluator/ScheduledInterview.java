/*
 * Holds a scheduled interview parsed by the JSONifiable base constructor, with slim nested
 * Position and Interview types that, inside this file, shadow the package's full classes of those
 * names. getStartTime turns the UTC string into a Date through ViewUtils, or returns null when it
 * is missing.
 */
package com.telvorio.api.model.evaluator;

import android.content.Context;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.utils.ViewUtils;

import java.util.Date;

import org.json.JSONObject;

public class ScheduledInterview extends JSONifiable {
	
	public static class Position extends JSONifiable {
		public String id;
		public String title;
		public boolean isArchived;
	}
	
	public static class Interview extends JSONifiable {
		public String id;
        public String code;
        public String fullName;
		/**
		 * Written in full so it refers to the nested Position and not the package-level class.
		 */
		public ScheduledInterview.Position position;
	}
	
	public String id;
	public String startTime;
	public String startTimeUtc;
    public String participantCode;
    public ScheduledInterview.Interview interview;
	
	public ScheduledInterview(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	public Date getStartTime(Context context) {
		return startTimeUtc != null ? ViewUtils.getDate(context, startTimeUtc) : null;
	}

	@Override
	protected String getLogTag() {
		return "ScheduledInterview";
	}
}
