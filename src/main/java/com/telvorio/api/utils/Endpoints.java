/*
 * Static builders that join a server base address to REST paths and query strings with
 * String.format, returning URLs for the client's API and web-page calls. Nested classes group
 * custom assessment, answer upload and tag paths. No method holds state. Each result depends only
 * on its arguments, except videosUrlByVideoId, which reads a Constants flag, and
 * interviewSessionsUrl, which reads the current time. The host is joined directly before the path,
 * so a host ending in a slash yields a double slash.
 */
package com.telvorio.api.utils;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Endpoints {
	
	/**
	 * Both list endpoints ask for options inline; the account-level one also includes teams.
	 */
	public static class CustomAssessments {
		public static String getAllAccountAssessments(String server, String account) {
			return String.format("%1$s/api/v1/accounts/%2$s/customassessments/?include=options,teams", server, account);
		}
		public static String getAllTeamAssessments(String server, String team) {
			return String.format("%1$s/api/v1/teams/%2$s/customassessments/?include=options", server, team);
		}
		public static String getAssessmentOnAccount(String server, String account, String assessment) {
			return String.format("%1$s/api/v1/accounts/%2$s/customassessments/%3$s/", server, account, assessment);
		}
		public static String createAssessmentOnAccount(String server, String account) {
			return String.format("%1$s/api/v1/accounts/%2$s/customassessments/", server, account);
		}
		/**
		 * Returns the plain position resource path; there is no customassessments segment in it.
		 */
		public static String setAssessmentOnPosition(String server, String position) {
			return String.format("%1$s/api/v1/positions/%2$s/", server, position);
		}
		public static String setOptionOnInterview(String server, String position, String interview, String assessment) {
			return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/customassessments/%4$s/", server, position, interview, assessment);
		}
		/**
		 * Produces exactly the same path as setOptionOnInterview.
		 */
		public static String deleteOptionFromInterview(String server, String position, String interview, String assessment) {
			return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/customassessments/%4$s/", server, position, interview, assessment);
		} 
	}
	
	/**
	 * Answer upload paths under the candidate interview: video and audio answers get their own
	 * suffix, and nonRecordedQuestionUrl uses the bare answer path.
	 */
	public static class QuestionAnswerUpload {

        public static String videoQuestionUrl(String host, String interviewId, String questionId) {
            return String.format("%1$s/api/v1/candidates/interviews/%2$s/questions/%3$s/answer/video/",
                    host,
                    interviewId,
                    questionId
            );
        }

        public static String audioQuestionUrl(String host, String interviewId, String questionId) {
            return String.format("%1$s/api/v1/candidates/interviews/%2$s/questions/%3$s/answer/verbal/",
                    host,
                    interviewId,
                    questionId
            );
        }

        public static String nonRecordedQuestionUrl(String host, String interviewId, String questionId) {
            return String.format("%1$s/api/v1/candidates/interviews/%2$s/questions/%3$s/answer/",
                    host,
                    interviewId,
                    questionId
            );
        }
	}
	
	public static class Tags {
		/**
		 * The parameter named answer fills the interviews segment, as in several
		 * position/interview builders below.
		 */
		public static String addTagUrl(String host, String position, String answer) {
			return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/tags/", host, position, answer);
		}
		public static String deleteTagUrl(String host, String position, String answer, String tag) {
			return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/tags/%4$s/", host, position, answer, tag);
		}
		public static String addAccountTag(String host, String account) {
			return String.format("%1$s/api/v1/accounts/%2$s/tags/", host, account);
		}
		public static String accountTags(String host, String account) {
			return String.format("%1$s/api/v1/accounts/%2$s/tags/?qr=-1", host, account);
		}
		public static String searchTags(String host, String account, String query) {
			// query is inserted as given and does not pass through encode, so callers supply it
			// ready for a URL.
			return String.format("%1$s/api/v1/accounts/%2$s/tags/?q=%3$s", host, account, query);
		}
	}

	/**
	 * Log upload path under the candidate interview; interviewEvent uses the same base with
	 * events.
	 */
	public static String loggingUrl(String host, String interview) {
		return String.format("%1$s/api/v1/candidates/interviews/%2$s/logs/", host, interview);
	}

	public static String loginUrl(String host) {
		return String.format("%1$s/api/v1/login/", host);
	}

	public static String interviewEvent(String host, String code) {
		return String.format("%1$s/api/v1/candidates/interviews/%2$s/events/", host, code);
	}

	/**
	 * The position segment is fixed, so only the interview id varies.
	 */
	public static String interviewCustomStatePut(String host, String interviewId) {
		return String.format("%1$s/api/v1/positions/00/interviews/%2$s/", host, interviewId);
	}

	public static String permissionsUrl(String host) {
		// The product parameter is the literal "telvorio" wherever it appears in these builders.
		return String.format("%1$s/api/v1/permissions/states/?product=%2$s", host, "telvorio");
	}

	/**
	 * Live interview pages sit outside /api; the manager URL ends with the room id and has no
	 * trailing slash.
	 */
	public static String liveCandidateUrl(String host, String token) {
		return String.format("%1$s/interviews/%2$s/candidate/", host, token);
	}

	public static String liveManagerUrl(String host, String token, String roomId) {
		return String.format("%1$s/interviews/%2$s/manager/%3$s", host, token, roomId);
	}

	public static String usersSelf(String host) {
		return String.format("%1$s/api/v1/users/self", host);
	}

	public static String exitUrl(String host, String interviewId) {
		// A null host returns a fixed fallback address; String.format would otherwise render the
		// host as the text null.
		if (null == host) return "http://www.videointerview.example";
		return String.format("%1$s/interviews/%2$s/exit/", host, interviewId);
	}

	public static String videosUrl(String host, String interviewId) {
		return String.format("%1$s/api/v1/candidates/interviews/%2$s/videos/?include=downloadUrls", host, interviewId);
	}
	
	/**
	 * Bare video resource with no include parameter and no trailing slash, unlike
	 * videosUrlByVideoId.
	 */
	public static String videosUrlByVideoIdNoRtsp(String host, String videoId) {
        return String.format("%1$s/api/v1/videos/%2$s", host, videoId);
    }

    public static String videosUrlByVideoId(String host, String videoId) {
        // extra url to fetch rtsp url if android does not support
        String parameter = "%1$s/api/v1/videos/%2$s/";
        // Chooses which link set to request: rtspUrl when the progressive flag is off,
        // downloadUrls otherwise.
        if (!Constants.SUPPORTS_PROGRESSIVE) {
            parameter += "?include=rtspUrl";
        } else {
			parameter += "?include=downloadUrls";

		}

        // The pattern is extended first and formatted last, so any appended query text must
        // contain no percent sign.
        return String.format(parameter, host, videoId);
    }

	public static String videosUrlByVideoIdIncludeDownloadUrls(String host, String videoId, boolean includeHeadUrl){
		// For host h, id 7 and includeHeadUrl true this gives
		// h/api/v1/videos/7/?include=downloadUrls,downloadHeadUrls; false leaves downloadUrls
		// alone in the include list.
		return String.format("%1$s/api/v1/videos/%2$s/?include=downloadUrls%3$s", host, videoId, includeHeadUrl?",downloadHeadUrls":"");
	}

	public static String documentsUrl(String host, String positionId) {
		return String.format("%1$s/api/v1/documents/%2$s", host, positionId);
	}

	public static String positionsUrl(String server, int startIndex, int numRecords, ComparatorUtils.SortType sortType) {
		String sortOrder = "";
		// A null sortType throws NullPointerException here, because switching on an enum
		// dereferences it. NAME, which evaluationsUrl handles, falls to default and adds no
		// ordering.
		switch (sortType) {
			case TITLE:
				sortOrder = "&qo=title";
				break;
			case DATE:
				sortOrder = "&qo=-modifyDate";
				break;
			default:
				sortOrder = "";
		}

		// Argument slots are crossed: startIndex (%2$s) fills qi and numRecords (%3$s) fills qr.
		// The sort suffix is appended after formatting, so it follows product. Example: startIndex
		// 20, numRecords 10 and TITLE give ...&qr=10&qi=20&product=...&qo=title.
		return String.format("%1$s/api/beta/positions/?include=summary,team&qf=[account.id:self.accountId][!isArchived]&qr=%3$s&qi=%2$s&product=%4$s", server, startIndex, numRecords, "telvorio") + sortOrder;
	}

	public static String positionUrl(String host, String positionId) {
		return String.format("%1$s/api/v1/positions/%2$s/?include=customAssessments", host, positionId);
	}
	
	public static String evaluationsUrl(String host, String evaluator, int startIndex, int numRecords, ComparatorUtils.SortType sortType, boolean isComplete) {
		// The completion filter is concatenated into the format pattern, right after the evaluator
		// filter, so both filters form one qf value.
		String flag = isComplete ? "[isComplete]" : "[!isComplete]";
		String sortOpt = "";
    	switch (sortType) {
    		case DATE:
    			sortOpt = "&qo=-modifyDate";
    			break;
    		case NAME:
    			sortOpt = "&qo=interview.firstName,interview.lastName";
    			break;
    		default: // no sort order specified
    			break;
    	}
    		
    	// As in positionsUrl, startIndex goes to qi and numRecords to qr, and only the evaluator
    	// is encoded. sortOpt is placed before product, or is empty with no sort. Example:
    	// evaluator "a b", start 0, count 25, DATE and complete give
    	// qf=[evaluator.username:iexact:a+b][isComplete]&qr=25&qi=0&qo=-modifyDate&product=...
    	return String.format("%1$s/api/v1/evaluations/?qf=[evaluator.username:iexact:%2$s]" + flag + "&qr=%4$s&qi=%3$s%5$s&product=%6$s",
			host, encode(evaluator), startIndex, numRecords, sortOpt, "telvorio");
	}
	
	/**
	 * answerId fills the interviews segment.
	 */
	public static String interviewEvaluatorUrlV1(String host, String positionId, String answerId) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/", host, positionId, answerId);
	}
	
	public static String addInterviewUrl(String host, String positionId) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/", host, positionId);
	}
	
	/**
	 * Lists every answer of one interview with the caller's evaluation and public code; the
	 * four-argument overload below addresses one answer.
	 */
	public static String answersUrl(String host, String position, String answer) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/?include=myEvaluation,publicCode&qr=-1", host, position, answer);
	}
	
	public static String sessionAnswerUrl(String host, String position, String interview, String session) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/sessions/%4$s/answers/?include=myEvaluation", host, position, interview, session); 
	}
	
	/**
	 * Single answer by question id, with no trailing slash and no include.
	 */
	public static String answersUrl(String host, String position, String answer, String question) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s", host, position, answer, question);
	}
	
	/**
	 * Session-scoped form of the single-answer path: position, interview, session and question
	 * fill the segments in that order.
	 */
	public static String sessionAnswerUrl(String host, String position, String answer, String session, String question) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/sessions/%4$s/answers/%5$s", host, position, answer, session, question); 
	}
	
	/**
	 * Comments on one answer; the three-argument overload below addresses comments on the whole
	 * interview.
	 */
	public static String commentsUrl(String host, String position, String answer, String question) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/comments/", host, position, answer, question);
	}
	
	public static String commentsUrl(String host, String position, String answer) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/comments/", host, position, answer);
	}
	
	/**
	 * One comment on an answer; the four-argument overload below addresses one comment on the
	 * interview itself.
	 */
	public static String commentUrl(String host, String position, String answer, String question, String comment) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/comments/%5$s/", host, position, answer, question, comment);
	}
	
	public static String commentUrl(String host, String position, String answer, String comment) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/comments/%4$s/", host, position, answer, comment);
	}
	
	public static String sectionsUrl(String host, String position) {
		return String.format("%1$s/api/v1/positions/%2$s/sections/?include=maxscore&qr=-1", host, position);
	}

	public static String questionsUrl(String host, String position) {
		return String.format("%1$s/api/v1/positions/%2$s/questions/", host, position);
	}
	
	/**
	 * Returns the same questions path as questionsUrl.
	 */
	public static String codevueUrl(String host, String position) {
		return String.format("%1$s/api/v1/positions/%2$s/questions/", host, position);
	}

	/**
	 * The video argument fills the interviews segment, and the CSRF token is carried as a query
	 * parameter inserted as given.
	 */
	public static String thumbnailUrl(String host, String video, String csrfToken) {
		return String.format("%1$s/api/v1/interviews/%2$s/thumbnail/?csrftoken=%3$s", host, video, csrfToken);
	}

	public static String userThumbnailUrl(String host, String user) {
		return String.format("%1$s/api/v1/users/%2$s/thumbnail/?size=large", host, user);
	}
	
	public static String decisionUrl(String host, String position, String answer) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/decision/", host, position, answer);
	}
	
	public static String ratingQuestionUrl(String host, String position, String answer, String question) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/ratings/", host, position, answer, question);
	}
	
	public static String ratingInterviewUrl(String host, String position, String answer) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/ratings/", host, position, answer);
	}

	public static String resetPasswordUrl(String host) {
		return String.format("%1$s/accounts/password-recovery/", host);
	}

	public static String resumeUrl(String host, String resumeId) {
		return String.format("%1$s/api/v1/resumes/%2$s/", host, resumeId);
	}
	
	public static String documentUrl(String host, String documentId) {
		return String.format("%1$s/api/v1/documents/%2$s/", host, documentId);
	}

	public static String linkedInWidgetUrl(String host, String code) {
		// ios is a bare query key with no value.
		return String.format("%1$s/linkedin/widget/%2$s/?ios", host, code);
	}
	
	public static String accountSelf(String host) {
		return String.format("%1$s/api/v1/accounts/self", host);
	}
	
	public static String userCheck(String host, String username) {
		// The username is encoded, so spaces become "+" and a slash becomes %2F, keeping it one
		// path segment.
		return String.format("%1$s/api/v1/users/%2$s/public-profile", host, encode(username));
	}
	
	public static String addEvaluatorUrl(String host, String position, String interview) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/assignments/", host, position, interview);
	}
	
	public static String evaluatorsUrl(String host, String position, String interview) {
		// Removed evaluators are filtered out; the interview id is passed as interviewContext.
		return String.format("%1$s/api/v1/positions/%2$s/evaluators/?qf=[!isRemoved]&interviewContext=%3$s", host, position, interview);
	}
	
	public static String evaluatorSuggestionsUrl(String host, String position, String query) {
		// Both qr and limit are 50; query is inserted as given.
		return String.format("%1$s/api/v1/positions/%2$s/evaluators/suggestions/?qr=50&q=%3$s&limit=50", host, position, query);
	}
	
	public static String shakerEvaluationsUrl(String host, String account, String position, String interview) {
		return String.format("%1$s/integrations/shaker/%2$s/%3$s/%4$s/", host, account, position, interview);
	}
	
	public static String publicInterviewCodeUrl(String host, String position, String interview){
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/public-link/", host, position, interview);
	}
	
	public static String publicInterviewCodeUrl(String host, String position, String interview, String answer) {
		// A null answer falls back to the interview-level public link; otherwise the link is
		// scoped to that answer.
		return answer == null ? publicInterviewCodeUrl(host, position, interview)
			: String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/public-link/", host, position, interview, answer);
	}
	
	public static String publicInterviewViewerUrl(String host, String code){
		// The code sits after '#', in the fragment, so it is read by the client-side viewer and
		// not sent to the server in the request.
		return String.format("%1$s/viewer/#/interviews/%2$s", host, code);
	}
	
	public static String publicQuestionViewerUrl(String host, String code) {
		return String.format("%1$s/viewer/#/questions/%2$s", host, code);
	}
	
	public static String customStatesUrl(String host) {
		return String.format("%1$s/api/v1/accounts/self/interview-states/?include=style&product=%2$s", host, "telvorio");
	}
	
	/*
	 * @param autoId - The auto login id
	 */
	public static String autoLoginUrl(String host, String autoId) {
		return String.format("%1$s/evaluate/auto/%2$s/", host, autoId);
	}
	
	public static String ssoUrl(String host, String identifier) {
		// The identifier is encoded because it sits in a path segment.
		return String.format("%1$s/integrations/mobile-sso/%2$s/", host, encode(identifier));
	}
	
	public static String fetchTokensUrl(String host, String code) {
		// The room code goes in a query parameter, inserted as given.
		return String.format("%1$s/api/v1/media/auth/?room=%2$s", host, code);
	}
	
	public static String interviewContext(String host, String token) {
		return String.format("%1$s/api/v1/candidates/%2$s/context/", host, token);
	}

	public static String interviewByEviUrl(String host, String code) {
		// Fetches the interview through a list query filtered on an exact id, not through a
		// resource path.
		return String.format("%1$s/api/v1/interviews/?qf=[id:exact:%2$s]&product=%3$s", host, code, "telvorio");
	}
	
	public static String interviewUrl(String host, String code) {
		return String.format("%1$s/api/v1/candidates/interviews/%2$s/?include=answers,sections", host, code);
	}
	
	public static String deepLinkUrl(String host, String osName, String osVersion, String screenWidth, String screenHeight) {
		// All four device values are inserted as given into exact-match filters.
		return String.format("%1$s/api/v1/candidates/deeplinks/?qf=[os.name:exact:%2$s][os.version:exact:%3$s][screen.width:exact:%4$s][screen.height:exact:%5$s]", host, osName, osVersion, screenWidth, screenHeight);
	}
	
	public static String sectionImageUrl(String host, String codeId) {
		return String.format("%1$s/api/v1/interview-sections/%2$s/image/", host, codeId);
	}
	
	/**
	 * Returns "" instead of throwing when the charset is unsupported, leaving an empty segment in
	 * the URL. Spaces become "+", and other characters are percent-encoded as UTF-8.
	 */
	public static String encode(String s) {
		String token = "";
		try {
			token = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Logs only when Log.isE is set; the exception is not rethrown, so the empty token is
			// returned.
			if (Log.isE) Log.e("Endpoints", "Could not encode: "+s);
		}
		return token;
	}
	
	public static String impersonateUrl(String host, String username) {
		// username is inserted unencoded here, unlike in userCheck.
		return String.format("%1$s/accounts/impersonate/%2$s", host, username);
	}

	public static String stopImpersonateUrl(String host) {
		return String.format("%1$s/accounts/stop-impersonate/", host);
	}

	public static String netOpinionScore(String host) {
		return String.format("%1$s/api/internal/mean-opinion-score/", host);
	}
	
	public static String shareJsAuth(String host, String docId) {
		// Read and write authorization are always requested together.
		return String.format("%1$s/api/v1/sharejs/auth/?document=%2$s&authorizations=read,write", host, docId);
	}
	
	public static String shareJs(String host, String authToken) {
		return String.format("%1$s/iframe/?authentication=%2$s", host, authToken);
	}
	
	public static String multiSession(String host, String positionId, String interviewId) {
		// Includes participants, questions, basic data and video for every session.
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/sessions/?include=participants,questions,basic,video", host, positionId, interviewId);
	}

	/**
	 * Gets user's interview sessions starting two weeks before today.
	 * Status filter: NOT_STARTED, IN_PROGRESS, NOT_INVITED.
	 */
	public static String interviewSessionsUrl(String host, String username) {
		// show user's interview sessions for the last 14 days
		Calendar myCal = Calendar.getInstance();
		myCal.setTime(new Date());
		// Steps back 14 calendar days from now in the default time zone, then zeroes the time
		// fields below. Example: a call on day D at 15:30 yields day D-14 at 00:00:00.000.
		myCal.add(Calendar.DATE, -14);
		myCal.set(Calendar.HOUR_OF_DAY, 0);
		myCal.set(Calendar.MINUTE, 0);
		myCal.set(Calendar.SECOND, 0);
		myCal.set(Calendar.MILLISECOND, 0);
		Date twoWeekAgo = myCal.getTime();

		// convert Date to string format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The pattern has no zone marker, so the string is the cutoff's wall-clock time in the
		// default zone.
		String date = sdf.format(twoWeekAgo);

		// filter: only after 2 weeks ago
		String filter = "[startTimeUTC:after:" + date + "]";

		// The date and status filters are joined into one qf value. qr=500 uses the slot that
		// positionsUrl fills with numRecords. username and the filter are inserted unencoded.
		return String.format("%1$s/api/v1/users/%2$s/interview-sessions/?include=basic,interview,position&qo=-startTimeUtc&qr=500&qf=%3$s[status:inenum:not-started,in-progress,not-invited]&product=%4$s", host, username, filter, "telvorio");
	}

	public static String submitFeedback(String host, String positionId, String interviewId, String userId) {
		// Posts under evaluations/{userId}, while submitEvaluation below uses evaluators/{userId}.
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/evaluations/%4$s/",
				host,
				positionId,
				interviewId,
				userId
		);
	}

	public static String submitEvaluation(String host, String positionId, String interviewId, String userId) {
		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/evaluators/%4$s/",
				host,
				positionId,
				interviewId,
				userId
		);
	}

	public static String pushNotificationsUrl(String host) {
		// Device registration collection; pushNotificationsDelete appends one device uuid to the
		// same path.
		return String.format("%1$s/api/v1/self/devices/", host);
	}

	public static String pushNotificationsDelete(String host, String uuid) {
		return String.format("%1$s/api/v1/self/devices/%2$s/", host, uuid);
	}
}
