/*
 * Shows the manager the list of interview sessions and lets them switch into another of their own
 * sessions. The list starts from the sessions already in the live info and is replaced when the
 * sessions request returns. That request is sent once, when the manager client is first obtained.
 * Each row shows the session name, status icon, start time and up to three shortened participant
 * names, all dimmed once the session has finished. When the arguments say a pick is required,
 * closing the panel shows a leave-interview prompt instead of popping the back stack.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.ManagerMultiSessionClient;
import com.telvorio.api.webrtc.MultiSessionClient;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A {@link Fragment} subclass .
 * <p/>
 */
@TargetApi(14)
public class LiveScheduleFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "LiveScheduleFragment";
    SessionAdapter adapter;
    ListView listView;
    ManagerMultiSessionClient multiSessionClient;
    View root;

    public static final String ARG_HOST = "host";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_CODE = "code";
    public static final String ARG_MUST_PICK = "must_pick";

    public static LiveScheduleFragment newInstance(String host, String username, String code, boolean isPickRequired) {
        LiveScheduleFragment frag = new LiveScheduleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HOST, host);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_CODE, code);
        args.putBoolean(ARG_MUST_PICK, isPickRequired);
        frag.setArguments(args);
        return frag;
    }

    public AbstractLiveActivity getLiveActivity() { return (AbstractLiveActivity) getActivity(); }
    public String getHVHost() { return getArguments().getString(ARG_HOST); }
    public String getUsername() { return getArguments().getString(ARG_USERNAME); }
    public String getCode() { return getArguments().getString(ARG_CODE); }
    public boolean getIsPickRequired() { return getArguments().getBoolean(ARG_MUST_PICK); }

    /**
     * Fetches the client lazily and, on the first non-null fetch, asks it for this user's
     * sessions. The cached field lets later calls, including those from getView, reuse the client
     * without sending the request again. While the activity still has no client, each call tries
     * the fetch again. A failed request leaves the list unchanged.
     */
    public ManagerMultiSessionClient getMultiSessionClient() {
        if (multiSessionClient == null) {
            multiSessionClient = (ManagerMultiSessionClient) getLiveActivity().getMultiSessionClient();
            if (multiSessionClient != null) {
                multiSessionClient.requestSessions(getUsername(), getCode(), new Callback<List<Session>>() {
                    @Override
                    public void success(List<Session> sessions, Response response) {
                        // The adapter exists by now, because onCreateView runs before the onResume
                        // call that sends this request.
                        adapter.replace(sessions);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        }
        return multiSessionClient;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A missing client is allowed here; only a client that is not the manager variant is
        // rejected, which keeps candidates off this screen.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
        final MultiSessionClient client = getLiveActivity().getMultiSessionClient();
        if (client != null && !(client instanceof ManagerMultiSessionClient)) {
            throw new RuntimeException("Candidates should not see the schedule");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called for its side effect: the first resume with a client available sends the sessions
        // request.
        getMultiSessionClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.frag_live_schedule, container, false);
        root.findViewById(R.id.close).setOnClickListener(this);
        // Making the root clickable consumes taps on the background, and onClick ignores them
        // because it handles only the close id.
        root.setOnClickListener(this);

        listView = (ListView) root.findViewById(R.id.listView);
        adapter = new SessionAdapter(getLiveActivity().getLiveInfo().getAllSessions());
        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            if (getIsPickRequired()) {
                onClickStolenBySchedule(v.getContext());
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * With the live activity as context the user is asked whether to leave the interview; any
     * other context only gets a toast asking them to pick a session.
     */
    public static void onClickStolenBySchedule(Context context) {
        if (context instanceof AbstractLiveActivity) {
            ((AbstractLiveActivity)context).showLeaveInterviewDialog();
        } else {
            Toast.makeText(context, R.string.pick_a_session, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows bind to whichever list was passed in last; replace swaps in the whole new list and
     * redraws.
     */
    private class SessionAdapter extends BaseAdapter implements View.OnClickListener {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<Session> sessions;

        public SessionAdapter(List<Session> sessions) {
            this.sessions = sessions;
        }

        public void replace(List<Session> sessions) {
            this.sessions = sessions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Session getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.view_live_schedule, parent, false);
            }
            Session session = getItem(position);
            final boolean isFinished = session.isFinished();
            final float alpha = isFinished ? 0.5f : 1.0f;

            TextView name = (TextView) view.findViewById(R.id.session_name);
                name.setText(session.name);
                name.setAlpha(alpha);

            ImageView status = (ImageView) view.findViewById(R.id.status);
                status.setImageResource(session.getStatusIcon());

            TextView time = (TextView) view.findViewById(R.id.session_time);
                time.setText(ViewUtils.makeTimeShortNotUTC(view.getContext(), session.startTime));
                time.setAlpha(alpha);

            // A single session always counts as current, so its enter button stays hidden whatever
            // the client reports.
            final boolean isSingleSession = sessions.size() == 1;
            final ManagerMultiSessionClient client = getMultiSessionClient();
            final boolean isMySession = client != null && client.isMySession(session);
            final boolean isCurrentSession = isSingleSession || (client != null && client.isActiveSession(session));

            final View enterButton = view.findViewById(R.id.enter_button);
                enterButton.setOnClickListener(this);
                enterButton.setTag(position);
                // The button appears only for the user's own session when it is neither finished
                // nor already active.
                enterButton.setVisibility(isMySession && !isFinished && !isCurrentSession ? View.VISIBLE : View.INVISIBLE);

            // Rows show at most three participants; unused slots are removed from the layout with
            // GONE, so two participants leave no blank third line.
            int remaining = session.participants != null ? session.participants.size() : 0;

            final TextView m1 = (TextView) view.findViewById(R.id.participant1);
                m1.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
                m1.setText(remaining > 0 ? fixName(session.participants.get(0).fullName) : "");
                m1.setAlpha(alpha);

            final TextView m2 = (TextView) view.findViewById(R.id.participant2);
                m2.setVisibility(remaining > 1 ? View.VISIBLE : View.GONE);
                m2.setText(remaining > 1 ? fixName(session.participants.get(1).fullName) : "");
                m2.setAlpha(alpha);

            final TextView m3 = (TextView) view.findViewById(R.id.participant3);
                m3.setVisibility(remaining > 2 ? View.VISIBLE : View.GONE);
                m3.setText(remaining > 2 ? fixName(session.participants.get(2).fullName) : "");
                m3.setAlpha(alpha);

            final View line = view.findViewById(R.id.horizontal_line);
                line.setAlpha(alpha);

            return view;
        }

        // Shortens "First Middle Last" to "First L."
        private String fixName(String fullName) {
            if (fullName == null) { return ""; }

            // Splitting on single spaces means only the first and last pieces count: "A B C"
            // becomes "A C." and a lone "A" stays "A". A name made only of spaces splits into an
            // empty array, which the length check handles.
            String[] parts = fullName.split(" ");
            int last = parts.length-1;

            return parts.length > 0 ? parts[0] + (parts.length > 1 && parts[last].length() > 0 ? (" " + parts[last].charAt(0) + ".") : "") : "";
        }

        @Override
        public void onClick(View v) {
            // The tag set in getView maps the button back to its session, whose code names the
            // room to join.
            final int position = (Integer) v.getTag();
            getLiveActivity().joinRoom(getItem(position).code);
        }
    }
}
