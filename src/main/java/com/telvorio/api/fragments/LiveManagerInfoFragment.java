/*
 * Shows the in-call evaluator panel for a live interview. It first draws the rating and
 * recommendation cached in the host activity's LiveInfo. It then starts several API requests whose
 * callbacks write into that same LiveInfo and refresh the controls they affect. Taps open the
 * schedule, questions or notes fragment in the live_info_frag container, show the tags popup, or
 * send a recommendation. Rating-bar changes send a rating. onCreateView must run before any other
 * method, because it sets root, the buttons, the rating bar and hv, which all the other methods
 * use.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.posts.Decision;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;
import com.telvorio.api.webrtc.ManagerMultiSessionClient;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveManagerInfoFragment extends Fragment
        implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    public static final String TAG = "LiveManagerInfoFragment";

    /**
     * View references are filled in onCreateView. tagsHelper stays null until the tags button is
     * tapped, so requestTagsSync only refreshes a popup that has actually been opened.
     */
    View notes;
    TextView yes;
    TextView no;
    TextView maybe;
    RatingBar ratingBar;
    View root;
    PopupHelper tagsHelper;

    /**
     * Built in onCreateView, so requestTagsSync, setRemoteRating and setRecommendation depend on
     * that having run first.
     */
    TelvoRio.Live hv;
    /**
     * Filled on first call to getInterview; once set it is never refetched.
     */
    Interview interview;

    // --------------------------------------------------------------------
    // Factory Method
    // --------------------------------------------------------------------

    public static LiveManagerInfoFragment newInstance(String host, String username, String code) {
        // Host, username and code go in the arguments bundle so they come back through getHVHost,
        // getUsername and getCode after the fragment is recreated.
        LiveManagerInfoFragment fragment = new LiveManagerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HOST, host);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    // --------------------------------------------------------------------
    // Activity LifeCycle
    // --------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getLiveActivity casts without checking, so a wrong host is rejected here at attach time
        // rather than failing later in onCreateView.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    public ApiState.PopupProvider getPopupProvider() {
        // Assumes the app state adapter also implements PopupProvider; any other adapter makes
        // this cast throw ClassCastException.
        return (ApiState.PopupProvider)ApiState.getInstance().getAppStateAdapter();
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity)getActivity();
    }

    public String getPositionId() {
        // Both id getters assume the activity's multi-session client is a
        // ManagerMultiSessionClient and throw ClassCastException otherwise.
        return ((ManagerMultiSessionClient)getLiveActivity().getMultiSessionClient()).getPositionId();
    }
    public String getInterviewId() {
        return ((ManagerMultiSessionClient)getLiveActivity().getMultiSessionClient()).getInterviewId();
    }
    public static final String ARG_HOST = "host";
    public String getHVHost() {
        return getArguments().getString(ARG_HOST);
    }
    public static final String ARG_USERNAME = "username";
    public String getUsername() {
        return getArguments().getString(ARG_USERNAME);
    }
    public static final String ARG_CODE = "code";
    public String getCode() {
        return getArguments().getString(ARG_CODE);
    }
    public Interview getInterview() {
        // Lazily cached: grading_scale and the notes, ratings and recommendations flags are all
        // read from this one object.
        if (interview == null) {
            interview = ApiState.getInstance().getAppStateAdapter().getLiveInterview();
        }
        return interview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setup our view

        root = inflater.inflate(R.layout.frag_live_manager_info, container, false);
        // Giving root a click listener makes it clickable, so taps on empty panel space are
        // consumed here; onClick ignores them.
        root.setOnClickListener(this);
        root.findViewById(R.id.schedule).setOnClickListener(this);
        root.findViewById(R.id.questions).setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);
        root.findViewById(R.id.tags).setOnClickListener(this);
        notes = root.findViewById(R.id.notes);
        notes.setOnClickListener(this);

        // setup our recommendation buttons

        boolean interviewStarted = getLiveActivity().isInterviewStarted();

        // The three recommendation buttons are enabled and fully opaque only once the interview
        // has started, and dimmed to 0.2 alpha before that. This is decided only here, at view
        // creation.
        yes = (TextView)root.findViewById(R.id.yes);
        yes.setOnClickListener(this);
        yes.setEnabled(interviewStarted);
        yes.setAlpha(interviewStarted ? 1.0f : 0.2f);

        no = (TextView)root.findViewById(R.id.no);
        no.setOnClickListener(this);
        no.setEnabled(interviewStarted);
        no.setAlpha(interviewStarted ? 1.0f : 0.2f);

        maybe = (TextView)root.findViewById(R.id.maybe);
        maybe.setOnClickListener(this);
        maybe.setEnabled(interviewStarted);
        maybe.setAlpha(interviewStarted ? 1.0f : 0.2f);

        // synchronise the rating from a local cache

        final LiveInfo info = getLiveActivity().getLiveInfo();

        ratingBar = (RatingBar)root.findViewById(R.id.rating);
        // The star count comes from the interview's grading scale; the cached rating is shown
        // before any server reply arrives.
        ratingBar.setNumStars(getInterview().grading_scale);
        ratingBar.setRating(info.rating);
        // The listener is attached after the initial setRating, and later programmatic updates
        // pass fromUser false, so neither is sent back to the server.
        ratingBar.setOnRatingBarChangeListener(this);
        ratingBar.setEnabled(interviewStarted);

        // synchronise the recommendation from a local cache

        String recommendation = info.recommendation;
        // Any value other than "yes", "no" or "maybe", including null, maps to null, which leaves
        // all three buttons unhighlighted.
        View recView = "yes".equals(recommendation) ? yes : "no".equals(recommendation) ? no : "maybe".equals(recommendation) ? maybe : null;
        onRefreshRecommendation(recView);


        // request async updates via the TelvoRio API

        String position = info.position;
        // This local String shadows the interview field and holds the interview id from LiveInfo.
        String interview = info.interview;
        final String session = getLiveActivity().getActiveRoom();

        Class<TelvoRio.Live> live = TelvoRio.Live.class;
        TelvoRio.Framework framework = getLiveActivity();
        // The client talks to the host passed in the arguments, while the id values come from
        // LiveInfo.
        hv = TelvoRio.create(live, getActivity(), getHVHost());
        // Filters by interview id, for example "42" becomes "[id:eq:42]". The reply is assumed to
        // hold at least one interview, and only the first is used.
        hv.getMyEvaluation("[id:eq:" + interview + "]",
                new Callback<List<com.telvorio.api.model.evaluator.Interview>>() {
            @Override
            public void success(List<com.telvorio.api.model.evaluator.Interview> interviews, Response response) {
                com.telvorio.api.model.evaluator.Interview interview = interviews.get(0);
                // A missing average becomes 0, which shows an empty bar.
                Double avg = interview.myEvaluation.averageRating;
                info.rating = avg != null ? avg.floatValue() : 0f;
                info.recommendation = interview.myEvaluation.decision;
                ratingBar.setRating(info.rating);
                // The String overload maps the decision to a button and does nothing while
                // detached; setRating still runs because the views outlive the activity link.
                onRefreshRecommendation(info.recommendation);
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getMyEvaluation Failure: " + error.getMessage());
            }
        });

        hv.getComments(position, interview, new Callback<List<Comment>>() {
            @Override
            public void success(List<Comment> comments, Response response) {
                // Only fills the cache; LiveNotesFragment reads info.comments when it is opened.
                info.comments = comments;
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getComments Failure: " + error.getMessage());
            }
        });

        hv.getPosition(position, new Callback<Position>() {
            @Override
            public void success(Position position, Response response) {
                info.positionOnSync = position;
                // The position is cached even when detached, but the refreshes are skipped because
                // refreshMaybeAvailability needs the live activity.
                if (getActivity() == null) {
                    return;
                }
                // The position decides per-question mode, who may edit tags, and whether "maybe"
                // is shown.
                refreshPerQuestionInformation(info);
                refreshTagAvailability(info);
                refreshMaybeAvailability(info);
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getPosition Failure: " + error.getMessage());
            }
        });

        hv.getRating(position, interview, session, new Callback<List<Answer>>() {
            @Override
            public void success(List<Answer> answers, Response response) {
                info.sessionAnswers.put(session, answers); // NB: the session might not be the current one
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getRating Failure: " + error.getMessage());
            }
        });

        hv.getMyAccount(new Callback<Account>() {
            @Override
            public void success(Account account, Response response) {
                info.account = account;
                // Tag rights need both the account and positionOnSync, so both callbacks rerun
                // this; the check passes only once both have arrived.
                refreshTagAvailability(info);
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getMyAccount Failure: " + error.getMessage());
            }
        });

        // update all the visual elements for whats available and allowed

        refreshPerQuestionInformation(info);
        // This first pass uses whatever LiveInfo already holds; the callbacks above repeat the
        // relevant refreshes as data arrives.
        requestTagsSync(info);
        refreshTagAvailability(info);
        refreshNotesAvailability(info);
        refreshRatingAvailability();
        refreshRecommendationAvailability();
        refreshMaybeAvailability(info);

        // see if there are questions to show that are enabled

        ManagerMultiSessionClient multi = (ManagerMultiSessionClient)getLiveActivity().getMultiSessionClient();
        // If no active session is found, the questions button keeps its layout state.
        Session activeSession = multi.getActiveSession(session);
        if (activeSession != null) {
            onRefreshQuestions(activeSession.questions);
        }

        return root;
    }

    private void refreshPerQuestionInformation(LiveInfo info) {
        // In per-question mode the bar becomes read-only with half-star steps, so an average like
        // 3.5 can be displayed. Otherwise it takes whole stars from the user.
        boolean isPerQuestion = info != null ? info.isPerQuestion() : false;
        ratingBar.setIsIndicator(isPerQuestion);
        ratingBar.setStepSize(isPerQuestion ? 0.5f : 1.0f);
    }

    public void onOrientationChange() {
        // reapply the top padding from the dimension resource
        View mainInfo = root.findViewById(R.id.main_info);
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 24.6 becomes 25.
        mainInfo.setPadding(mainInfo.getPaddingLeft(),
                (int)(getResources().getDimension(R.dimen.live_info_pad_height) + 0.5f),
                mainInfo.getPaddingRight(), mainInfo.getPaddingBottom());
    }

    public void requestTagsSync(final LiveInfo liveInfo) {
        // The position id is read when the request starts and attached to the reply as a minimal
        // parent Position.
        final String posId = getPositionId();
        hv.getTags("[id:eq:" + getInterviewId() + "]",
                new Callback<List<com.telvorio.api.model.evaluator.Interview>>() {
            @Override
            public void success(List<com.telvorio.api.model.evaluator.Interview> interviews, Response response) {
                // This Position carries only the id; it gives the tags interview a parent for the
                // popup provider.
                Position p = new Position(null);
                p.id = posId;
                liveInfo.interviewForTags = interviews.get(0);
                liveInfo.interviewForTags.setPrefParent(p);
                if (tagsHelper != null) {
                    getPopupProvider().refreshTagsPopup(tagsHelper, liveInfo.interviewForTags);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // ignored
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Root is clickable only to absorb taps, so those taps do nothing here.
        if (v == root) return;
        // info is null when the fragment is no longer attached, so the tags and recommendation
        // branches then skip their work.
        LiveInfo info = getLiveActivity() != null ? getLiveActivity().getLiveInfo() : null;
        int vid = v.getId();
        if (vid == R.id.close) {
            getFragmentManager().popBackStack();
        } else if (vid == R.id.questions) {
            // Each navigation replaces the panel inside live_info_frag and adds the change to the
            // back stack, so the close button's popBackStack returns here.
            getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_info_frag,
                        LiveQuestionsFragment.getInstance(getPositionId(), getInterviewId()))
                .addToBackStack(null)
                .commit();
        } else if (vid == R.id.schedule) {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag,
                            LiveScheduleFragment.newInstance(getHVHost(), getUsername(), getCode(), false/*<- has question context*/))
                    .addToBackStack(null)
                    .commit();
        } else if (vid == R.id.notes) {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag,
                            LiveNotesFragment.getInstance(getPositionId(), getInterviewId()),
                            "frag_live_notes")
                    .addToBackStack(null)
                    .commit();
        } else if (vid == R.id.tags) {
            if (info != null) {
                // interviewForTags may still be null if requestTagsSync has not returned yet.
                tagsHelper = getPopupProvider()
                        .getTagsPopup(getLiveActivity(), getPositionId(), info.interviewForTags);
                tagsHelper.showPopup(v.getContext(), v, 0, 0);
                getPopupProvider().refreshTagsPopup(tagsHelper, info.interviewForTags);
            }
        } else if (vid == R.id.yes || vid == R.id.no || vid == R.id.maybe) {
            // The highlight changes immediately. info.recommendation changes only after the server
            // accepts the value; on failure only a toast is shown.
            onRefreshRecommendation(v);
            if (info != null) {
                if (vid == R.id.yes) {
                    setRecommendation(info, "yes");
                } else if (vid == R.id.no) {
                    setRecommendation(info, "no");
                } else if (vid == R.id.maybe) {
                    setRecommendation(info, "maybe");
                }
            }
        }
    }

    private void onRefreshQuestions(List<Question> question) {
        // A null or empty question list disables and dims the button.
        boolean enabled = question != null && question.size() > 0;
        root.findViewById(R.id.questions).setEnabled(enabled);
        root.findViewById(R.id.questions).setAlpha(enabled ? 1.0f : 0.2f);
    }

    private void refreshNotesAvailability(LiveInfo info) {
        boolean perQuestion = info != null && info.isPerQuestion();
        // Notes are available only if the interview allows them and the position is not
        // per-question.
        boolean enabled = getInterview().notes_allowed && !perQuestion;
        root.findViewById(R.id.notes).setEnabled(enabled);
        root.findViewById(R.id.notes).setAlpha(enabled ? 1.0f : 0.2f);
    }

    private void refreshRatingAvailability() {
        // GONE removes the rating box from the layout entirely instead of dimming it.
        root.findViewById(R.id.ratingBox).setVisibility(getInterview().ratings_allowed ?
                View.VISIBLE : View.GONE);
    }

    private void refreshRecommendationAvailability() {
        root.findViewById(R.id.decisionBox).setVisibility(getInterview().recommendations_allowed ?
                View.VISIBLE : View.GONE);
    }

    private void refreshTagAvailability(LiveInfo info) {
        // inviterId is the id of the account attached to the synced position, or null while the
        // position or its account is unknown.
        String inviterId = info != null &&
                info.positionOnSync != null &&
                info.positionOnSync.account != null ?
                info.positionOnSync.account.id : null;

        boolean iInvited = info != null &&
                info.account != null &&
                Utils.equalsWithNulls(info.account.id, inviterId);

        // Tags are enabled only when the user's account is known, is a tag admin, and matches the
        // position's inviter.
        boolean enabled = info != null &&
                info.account != null &&
                info.account.isTagAdmin() &&
                iInvited;

        root.findViewById(R.id.tags).setEnabled(enabled);
        root.findViewById(R.id.tags).setAlpha(enabled ? 1.0f : 0.2f);
    }

    private void refreshMaybeAvailability(LiveInfo info) {
        // Unlike the other controls, "maybe" is hidden rather than dimmed when not allowed.
        boolean enabled = getLiveActivity().isMaybeAllowed();
        maybe.setVisibility(enabled ?  View.VISIBLE : View.GONE);
    }

    /**
     * When clicking the in-call Rating bar; send the new setRating to the server.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            LiveInfo info = getLiveActivity() != null ? getLiveActivity().getLiveInfo() : null;
            if (info != null) {
                // Adding 0.5 rounds to a whole star count, for example 3.5 becomes 4 and 2.0 stays
                // 2.
                setRemoteRating(info, (int)(rating + 0.5f));
            }
        }
    }

    private void onRefreshRecommendation(String active) {
        onRefreshRecommendation("yes".equals(active) ? yes : "no".equals(active) ? no : "maybe".equals(active) ? maybe : null);
    }

    private void onRefreshRecommendation(View active) {
        Activity activity = getActivity();
        // Colors come from the activity's resources, so nothing is redrawn while detached.
        if (activity == null) {
            return;
        }

        // At most one button gets the filled circle and blue text; a null active view resets all
        // three.
        yes.setBackgroundResource(yes == active ? R.drawable.white_circle_filled : R.drawable.white_circle);
        yes.setTextColor(activity.getResources().getColor(yes == active ? R.color.info_blue_dd : R.color.white));

        no.setBackgroundResource(no == active ? R.drawable.white_circle_filled : R.drawable.white_circle);
        no.setTextColor(activity.getResources().getColor(no == active ? R.color.info_blue_dd : R.color.white));

        maybe.setBackgroundResource(maybe == active ? R.drawable.white_circle_filled : R.drawable.white_circle);
        maybe.setTextColor(activity.getResources().getColor(maybe == active ? R.color.info_blue_dd : R.color.white));
    }


    /**
     * Accessor for changing sending <code>numStars</code> to the server and updating <code>liveInfo</code>
     */
    private void setRemoteRating(final LiveInfo liveInfo, final int numStars) {
        // The cached rating is updated only when the server accepts the value. On failure the bar
        // keeps the user's value while LiveInfo keeps the old one.
        Rating rating = new Rating(numStars);
        hv.setRating(getPositionId(), getInterviewId(), rating, new Callback<Response>() {
            @Override
            public void success(Response ratingResponse, Response response) {
                liveInfo.rating = numStars;
            }

            @Override
            public void failure(RetrofitError error) {
                // Only shown while the fragment is still attached to an activity.
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Accessor for changing sending <code>recommendation</code> to the server and updating
     * <code>liveInfo</code>.
     */
    private void setRecommendation(final LiveInfo liveInfo, final String recommendation) {
        // Same pattern as setRemoteRating: liveInfo changes only on success, and a toast reports
        // failure if the fragment is still attached.
        Decision rec = new Decision(recommendation);
        hv.setRecommendation(getPositionId(), getInterviewId(), rec, new Callback<Response>() {
            @Override
            public void success(Response recResponse, Response response) {
                liveInfo.recommendation = recommendation;
            }

            @Override
            public void failure(RetrofitError error) {
                // Only shown while the fragment is still attached to an activity.
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.cannot_set_recommendation_now, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
