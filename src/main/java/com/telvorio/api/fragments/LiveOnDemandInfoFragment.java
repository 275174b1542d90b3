/*
 * Shows a panel of details about the live interview held in the app state: the other party, the
 * position, the duration, the scheduled time window and the support contacts. The newInstance flag
 * decides the point of view: a candidate sees the interviewer under a company heading, and anyone
 * else sees the candidate. Tapping close pops the back stack, while tapping the phone or email row
 * opens a confirmation dialog rather than acting at once.
 */
package com.telvorio.api.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.CustomThemeWithPicasso;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A {@link android.support.v4.app.Fragment} subclass
 * Use the {@link LiveOnDemandInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LiveOnDemandInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached on first use by getInterview, so every later read in this fragment sees the same
     * object even if the app state changes.
     */
    Interview interview;
    View root;

    public static final String EXTRA_IS_CANDIDATE = "candidate";

    public static LiveOnDemandInfoFragment newInstance(boolean isCandidate) {
        LiveOnDemandInfoFragment frag = new LiveOnDemandInfoFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_CANDIDATE, isCandidate);
        frag.setArguments(args);
        return frag;
    }

    public Interview getInterview() {
        if (interview == null) { interview = ApiState.getInstance().getAppStateAdapter().getLiveInterview(); }
        return interview;
    }

    /**
     * Defaults to true when the key is missing, so a fragment created without the flag shows the
     * candidate view.
     */
    public boolean isCandidate() { return getArguments().getBoolean(EXTRA_IS_CANDIDATE, true); }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_od_info, container, false);

        String companyTitle = isCandidate() ? getString(R.string.company_) : getString(R.string.candidate_);
        String companyName = isCandidate() ? getInterview().interviewer : getInterview().candidate;

        setupText(R.id.company_title, companyTitle, false);
        setupText(R.id.company, companyName, false);
        setupText(R.id.position, getInterview().position, false);
        setupText(R.id.duration, getInterview().getFormattedLiveDuration(getActivity()), false);
        setupText(R.id.scheduled, getSchedule(getActivity()), false);
        // Only the call and email rows get this fragment as a click listener; the other rows are
        // plain text.
        setupText(R.id.call, "1.800.555.0100", true);
        setupText(R.id.email, "support@company.example", true);

        // Registering the root makes it consume taps on the panel background, and onClick ignores
        // those taps.
        root.setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);

        CustomThemeWithPicasso.applyCustomTheme(root, getInterview(), true);
        return root;
    }

    private String getSchedule(Context context) {
        String start = getInterview().liveInterviewStartTime;
        String startTime = ViewUtils.makeTimeShort(context, start);

        // The end time is the parsed start plus the interview length in minutes, so a 45-minute
        // interview starting at 10:00 ends at 10:45. Only the end is formatted here, in the
        // device's short time style; the start uses the ViewUtils helper.
        Calendar cal = Calendar.getInstance();
        cal.setTime(ViewUtils.getDate(context, start));
        cal.add(Calendar.MINUTE, getInterview().liveInterviewDurationMinutes);
        Date endTime = cal.getTime();

        DateFormat newFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return startTime + " - " + newFormat.format(endTime);
    }

    private void setupText(int id, String text, boolean hasOnClick) {
        TextView txt = (TextView) root.findViewById(id);
        txt.setText(text);
        if (hasOnClick) { txt.setOnClickListener(this); }
    }

    @Override
    public void onClick(View v) {
        if (v == root) return;

        int id = v.getId();
        if (id == R.id.close) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.call) {
            final String phoneNumber = "18005550100";
            // The confirmation dialog appears only when some app can place the call; otherwise the
            // user gets a toast.
            if (Utils.isCallable(getActivity(), phoneNumber)) {
                LiveInfoVerifyPhoneCallFragment.getInstance(phoneNumber).show(getFragmentManager(), "live_info_verify_phone_call_frag");
            } else {
                Utils.showNoCallableAppToast(getActivity());
            }
        } else if (id == R.id.email) {
            final String mailTo = "support@company.example";
            final Interview interview = getInterview();
            // The interview code becomes the email subject, with a fixed fallback when no
            // interview is available.
            final String subject = interview != null ? interview.code : "unknown";
            final String topic = "Live Interview (On Demand Request)";
            LiveInfoVerifyEmailFragment.getInstance(mailTo, subject, topic).show(getFragmentManager(), "live_info_verify_email_frag");
        }
    }
}
