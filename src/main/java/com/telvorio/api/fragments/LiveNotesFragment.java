/*
 * Lists the comments for an interview or, when an answer id is supplied, for one answer. It first
 * shows the list cached in the host activity's LiveInfo, then refetches it and rebuilds the list
 * view with the reply. The fetch also writes back into LiveInfo. The add-comment button opens a
 * dialog supplied by the app's popup provider, passing the same position, interview and answer
 * ids. refresh() is public and can be called again, but does nothing until onCreateView has
 * created hv.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LiveNotesFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "LiveNotesFragment";

    View root;
    TelvoRio.Live hv;
    /**
     * The list currently displayed: either the cached one or the most recent fetch.
     */
    List<Comment> comments;
    NotesAdapter adapter;

    /**
     * These keys are set by the factories and read back by getPosition, getInterview and
     * getAnswer.
     */
    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";
    public static final String ARG_ANSWER = "answer";

    public static LiveNotesFragment getInstance(String positionId, String interviewId) {
        LiveNotesFragment frag = new LiveNotesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_POSITION, positionId);
        args.putString(ARG_INTERVIEW, interviewId);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Adding an answer id switches the whole fragment to per-answer comments: the cache lookup,
     * the fetch and the add-note dialog.
     */
    public static LiveNotesFragment getInstance(String positionId, String interviewId, String answerId) {
        LiveNotesFragment frag = new LiveNotesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_POSITION, positionId);
        args.putString(ARG_INTERVIEW, interviewId);
        args.putString(ARG_ANSWER, answerId);
        frag.setArguments(args);

        return frag;
    }

    public String getPosition() {
        return getArguments().getString(ARG_POSITION);
    }
    public String getInterview() {
        return getArguments().getString(ARG_INTERVIEW);
    }
    public String getAnswer() {
        // This is null when the two-argument factory was used, which selects interview-wide
        // comments.
        return getArguments().getString(ARG_ANSWER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getLiveActivity casts without checking, so the host type is enforced at attach time.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity)getActivity();
    }

    public ApiState.PopupProvider getPopupProvider() {
        return (ApiState.PopupProvider) ApiState.getInstance().getAppStateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_notes, container, false);
        // The cache may be empty, for example when no per-answer entry exists yet, in which case
        // refreshAdapter waits for the fetch.
        comments = getAnswer() != null ? getLiveActivity().getLiveInfo().perAnswerComments.get(getAnswer()) : getLiveActivity().getLiveInfo().comments;

        Toolbar toolbar = (Toolbar)root.findViewById(R.id.notes_toolbar);
        toolbar.setTitle(R.string.comments);
        toolbar.setNavigationIcon(R.drawable.live_notes_sm);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        refreshAdapter();

        View addComment = root.findViewById(R.id.add_comment);
        addComment.setOnClickListener(this);
        // MULTIPLY tints the button's existing background drawable with the blue color.
        addComment.getBackground().setColorFilter(getResources().getColor(R.color.info_blue_aa), PorterDuff.Mode.MULTIPLY);

        Class<TelvoRio.Live> live = TelvoRio.Live.class;
        LiveInfo info = getLiveActivity().getLiveInfo();
        // The client uses the host stored in LiveInfo rather than a fragment argument.
        hv = TelvoRio.create(live, getActivity(), info.host);

        // Runs after hv is assigned, since refresh skips the fetch while hv is null.
        refresh();

        return root;
    }

    private void refreshAdapter() {
        // Skipped until both the view and a comment list exist. A new adapter is built each time,
        // so the list always reflects the latest fetch. The view's context stays when a fetch
        // returns after the fragment has left its activity.
        if (root != null && comments != null) {
            adapter = new NotesAdapter(root.getContext(), comments);
            ListView lv = (ListView)root.findViewById(R.id.listView);
            lv.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_comment) {
            if (Log.isV) Log.v(TAG, "Add comment requested");
            // The answer id may be null, which gives the dialog interview-level context.
            DialogFragment diag = getPopupProvider().getLiveAddNote(getPosition(), getInterview(), getAnswer());
            diag.show(getFragmentManager(), "frag_live_add_comment");
        }
    }

    public void refresh() {
        final LiveInfo info = getLiveActivity().getLiveInfo();
        if (hv != null) {
            final String answer = getAnswer();
            if (answer == null) {
                hv.getComments(info.position, info.interview, new Callback<List<Comment>>() {
                    @Override
                    public void success(List<Comment> comments, Response response) {
                        // Writing the result into LiveInfo means the next fragment opened starts
                        // from this list.
                        info.comments = comments;
                        LiveNotesFragment.this.comments = comments;
                        refreshAdapter();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (Log.isE) Log.e(TAG, "getComments Failure: " + error.getMessage());
                    }
                });
            } else {
                hv.getComments(info.position, info.interview, answer, new Callback<List<Comment>>() {
                    @Override
                    public void success(List<Comment> comments, Response response) {
                        // Per-answer results are cached under the answer id, the same key
                        // onCreateView looks up.
                        info.perAnswerComments.put(answer, comments);
                        LiveNotesFragment.this.comments = comments;
                        refreshAdapter();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (Log.isE) Log.e(TAG, "getComments Failure: " + error.getMessage());
                    }
                });
            }
        }
    }


    /**
     * Passes 0 as the layout resource because getView always inflates its own row layout.
     */
    public static class NotesAdapter extends ArrayAdapter<Comment> {
        LayoutInflater inflater;

        public NotesAdapter(Context context, List<Comment> comments) {
            super(context, 0, comments);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Recycled rows are reused, and all three text fields are overwritten for the new
            // position.
            if (row == null) {
                row = inflater.inflate(R.layout.view_live_note, parent, false);
            }
            TextView name = (TextView)row.findViewById(R.id.name);
            // Each comment must have an author, since fullName is read without a null check.
            name.setText(getItem(position).author.fullName);
            TextView comment = (TextView)row.findViewById(R.id.comment);
            comment.setText(getItem(position).text);
            TextView date = (TextView)row.findViewById(R.id.date);
            // The creation date is formatted without a year by ViewUtils.makeDateNoYear.
            date.setText(ViewUtils.makeDateNoYear(row.getContext(), getItem(position).createDate));
            return row;
        }
    }
}
