/*
 * Lists the questions of the active live session and lets the evaluator rate each one and open
 * notes for it. On creation it builds a list adapter over the shared live info and then makes two
 * server calls through a TelvoRio.Live client for the session's host. The first call loads the
 * position, whose settings decide whether per-question ratings and notes appear. The second loads
 * the saved answers for the current room. The adapter reads questions from the manager's active
 * session and matches answers to questions by list index. A rating change is sent to the server
 * and copied into the local answer only after the server accepts it.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;
import com.telvorio.api.webrtc.ManagerMultiSessionClient;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A {@link Fragment} subclass that shows the interview questions.
 * <p/>
 */
public class LiveQuestionsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "LiveQuestionsFragment";
    QuestionsAdapter adapter;
    View root;
    TelvoRio.Live hv;

    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";

    public static LiveQuestionsFragment getInstance(String position, String interview) {
        final LiveQuestionsFragment frag = new LiveQuestionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_POSITION, position);
        args.putString(ARG_INTERVIEW, interview);
        frag.setArguments(args);
        return frag;
    }

    public String getPosition() { return getArguments().getString(ARG_POSITION); }
    public String getInterview() { return getArguments().getString(ARG_INTERVIEW); }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails as soon as the fragment is attached, because the other methods all cast the
        // activity to AbstractLiveActivity.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    public String getSessionId() {
        return getLiveActivity().getActiveRoomId();
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_questions, container, false);
        root.findViewById(R.id.close).setOnClickListener(this);

        adapter = new QuestionsAdapter(getLiveActivity().getLiveInfo());
        ListView list = (ListView) root.findViewById(R.id.listView);
        list.setAdapter(adapter);

        final String position = getPosition();
        final String interview = getInterview();
        final String session = getSessionId();
        hv = TelvoRio.create(TelvoRio.Live.class, getActivity(), getLiveActivity().getLiveInfo().host);

        // The activity is captured once so the callbacks can still write into its live info if the
        // fragment has detached before the response arrives, when getActivity would return null.
        final AbstractLiveActivity activity = getLiveActivity();
        hv.getPosition(position, new Callback<Position>() {
            @Override
            public void success(Position position, Response response) {
                // Storing the position changes what LiveInfo.isPerQuestion reports, so the adapter
                // checks it again and redraws only if the value changed.
                activity.getLiveInfo().positionOnSync = position;
                adapter.refreshIsPerQuestion();
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getPosition Failure: " + error.getMessage());
            }
        });

        hv.getRating(position, interview, session, new Callback<List<Answer>>() {
            @Override
            public void success(List<Answer> answers, Response response) {
                // The answers are filed under the session id captured when the view was created;
                // if the room changes later, they stay under the old id.
                activity.getLiveInfo().sessionAnswers.put(session, answers);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                if (Log.isE) Log.e(TAG, "getRating Failure: " + error.getMessage());
            }
        });

        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Binds one row per question. Its cached isPerQuestion flag controls both columns: ratings and
     * notes appear only while the flag is true and the activity allows them.
     */
    private class QuestionsAdapter extends BaseAdapter  implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final LiveInfo liveInfo;

        private boolean isPerQuestion;

        public QuestionsAdapter(LiveInfo liveInfo) {
            this.liveInfo = liveInfo;

            isPerQuestion = getLiveActivity().getLiveInfo().isPerQuestion();
        }

        /**
         * Returns quietly if the fragment is detached. Because the flag is a boolean, flipping it
         * has the same effect as assigning the new value.
         */
        public void refreshIsPerQuestion() {
            AbstractLiveActivity activity = getLiveActivity();
            if (activity != null) {
                final boolean newValue = activity.getLiveInfo().isPerQuestion();
                if (newValue != isPerQuestion) {
                    isPerQuestion = !isPerQuestion;
                    notifyDataSetChanged();
                }
            }
        }

        public boolean isPerQuestion() {
            return isPerQuestion;
        }

        /**
         * Read fresh on every call, so the count and the items always follow the manager's
         * currently active room rather than a copy taken when the adapter was built.
         */
        private List<Question> getQuestions() {
            ManagerMultiSessionClient client = (ManagerMultiSessionClient) getLiveActivity().getMultiSessionClient();
            return client.getActiveSession(getLiveActivity().getActiveRoom()).questions;
        }

        @Override
        public int getCount() {
            return getQuestions().size();
        }

        @Override
        public Question getItem(int position) {
            return getQuestions().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.view_live_question_api, parent, false);
            }

            TextView number = (TextView) view.findViewById(R.id.liveQuestionNumber);
            TextView text = (TextView) view.findViewById(R.id.liveQuestionText);

            final boolean isInterviewStarted = getLiveActivity().isInterviewStarted();

            // A question with no answer at its index shows zero stars; with five questions and
            // three answers, for example, rows four and five start empty.
            float rating = 0;
            List<Answer> answers = liveInfo.getAnswers(getSessionId());
            if (position < answers.size()) {
                rating = (float) answers.get(position).getRating();
            }

            RatingBar ratings = (RatingBar) view.findViewById(R.id.rating);
            ratings.setVisibility(getLiveActivity().isRatingsAllowed() && isPerQuestion ? View.VISIBLE : View.INVISIBLE);

            ratings.setOnRatingBarChangeListener(QuestionsAdapter.this);
            // The tag carries the row index to the shared listener, because recycled rows reuse
            // the same RatingBar for different questions.
            ratings.setTag(position);
            ratings.setRating(rating);
            ratings.setNumStars(getLiveActivity().getGradingScale());
            // Ratings and notes stay visible but inactive until the interview starts, and the
            // notes button is dimmed to a fifth of full opacity.
            ratings.setEnabled(isInterviewStarted);

            View notes = view.findViewById(R.id.notes);
            notes.setVisibility(getLiveActivity().isNotesAllowed() && isPerQuestion ? View.VISIBLE : View.INVISIBLE);
            notes.setOnClickListener(this);
            notes.setTag(position);
            notes.setEnabled(isInterviewStarted);
            notes.setAlpha(isInterviewStarted ? 1.0f : 0.2f);

            // Numbers are one-based and padded to two digits: index 0 shows 01 and index 11 shows
            // 12.
            final int num = position + 1;
            number.setText((num < 10 ? "0" : "") + String.valueOf(num));

            text.setText(getItem(position).text);

            return view;
        }

        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();
            final List<Answer> answers = liveInfo.getAnswers(getSessionId());
            // Notes need an existing answer id, so a question without a loaded answer ignores the
            // tap.
            final String answerId = position < answers.size() ? answers.get(position).id : null;
            if (v.getId() == R.id.notes) {
                if (answerId != null) {
                    // The notes screen replaces the info container and joins the back stack, so
                    // going back returns to this list.
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                            .replace(R.id.live_info_frag, LiveNotesFragment.getInstance(getPosition(), getInterview(), answerId), "frag_live_notes")
                            .addToBackStack(null)
                            .commit();
                }
            }
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, final float value, boolean fromUser) {
            // setRating in getView fires this listener with fromUser false; returning here keeps
            // row binding from posting ratings to the server.
            if (!fromUser) { return; }
            final int position = (Integer) ratingBar.getTag();
            final List<Answer> answers = liveInfo.getAnswers(getSessionId());
            final AbstractLiveActivity activity = getLiveActivity();
            if (activity != null && position < answers.size()) {
                // Round the star value to the nearest whole rating
                Rating question = new Rating((int) (0.5f + value));
                // For example, 3.5 stars is sent as 4 and 2.4 stars as 2. On success the captured
                // answer list, which the rows read from, stores the unrounded star value.
                hv.setRating(getPosition(), getInterview(), answers.get(position).id, question, new Callback<Response>() {
                    @Override
                    public void success(Response can, Response response) {
                        if (position < answers.size()) {
                            answers.get(position).setRating(value);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The toast appears only while the fragment is still attached, since a
                        // failure can arrive after it has left its activity.
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(getActivity(), R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }
}
