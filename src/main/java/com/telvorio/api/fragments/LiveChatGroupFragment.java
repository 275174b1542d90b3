/*
 * Builds its whole view in code: a full-size frame that holds the two child chat fragments, with a
 * tab bar overlaid along its bottom edge. The first time the view is created, both chats are added
 * in one transaction with the interviewers-only chat hidden. On any later view creation, the
 * existing chats are found by tag and the tab highlight is rebuilt from which chat is hidden. A
 * tab click shows one chat, hides the other and dims the other tab. The host activity must be an
 * AbstractLiveActivity, because the tab bar's bottom margin is read from it.
 */
package com.telvorio.api.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.webrtc.AbstractLiveActivity;

/**
 * Interviewers' chat panel. It holds two LiveChatFragments, the group chat (seen by the candidate
 * too) and the interviewers-only chat, and a tab bar along the bottom switches between them. The
 * tab bar covers the bottom of the chats, which is why LiveChatFragment insets its input by
 * live_tab_bar_height for non-candidates. Both chats stay attached while hidden.
 */
public class LiveChatGroupFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key written by newInstance; isCandidate reads it with a default of false and needs
     * these arguments, since getArguments() is null for an instance made without them.
     */
    public static final String EXTRA_IS_CANDIDATE = "is_candidate";
    /**
     * Tags under which the child fragment manager keeps the chats, so they can be found again
     * after the view or the fragment is recreated.
     */
    private static final String TAG_GROUP_CHAT = "group_chat";
    private static final String TAG_MANAGER_CHAT = "manager_chat";

    /**
     * Rebuilt on every onCreateView and null before the first one; refreshScreenHeight uses a null
     * tabBar as the sign that there is no view yet.
     */
    LinearLayout tabBar;
    TextView groupTab;
    TextView managerTab;

    public static LiveChatGroupFragment newInstance(boolean isCandidate) {
        LiveChatGroupFragment frag = new LiveChatGroupFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_CANDIDATE, isCandidate);
        frag.setArguments(args);
        return frag;
    }

    public boolean isCandidate() {
        return getArguments().getBoolean(EXTRA_IS_CANDIDATE, false);
    }

    /**
     * Casts the host, so a host of another type throws ClassCastException, and a detached fragment
     * gets null.
     */
    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);

        // The chats are added to this frame's id, R.id.frag_frame, so the child fragment manager
        // finds their container inside this view whenever the view is rebuilt.
        FrameLayout chats = new FrameLayout(context);
        chats.setId(R.id.frag_frame);
        root.addView(chats, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tabBar = new LinearLayout(context);
        tabBar.setBackgroundColor(getResources().getColor(R.color.white));
        groupTab = addTab(tabBar, R.string.chat_everyone);
        managerTab = addTab(tabBar, R.string.chat_interviewers);
        // The bar's height is the live_tab_bar_height dimension, and Gravity.BOTTOM lays it over
        // the lower part of the chats.
        root.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.live_tab_bar_height), Gravity.BOTTOM));

        // The chats outlive this view (back stack, recreation), so they are added only once.
        FragmentManager fm = getChildFragmentManager();
        // If the manager chat exists, the group chat was added in the same transaction, so both
        // exist.
        Fragment managerChat = fm.findFragmentByTag(TAG_MANAGER_CHAT);
        if (managerChat == null) {
            managerChat = LiveChatFragment.newInstance(isCandidate(), true);
            // The commit runs later, so until it does, findFragmentByTag still returns null for
            // both tags.
            fm.beginTransaction()
                    .add(R.id.frag_frame, managerChat, TAG_MANAGER_CHAT)
                    .hide(managerChat)
                    .add(R.id.frag_frame, LiveChatFragment.newInstance(isCandidate(), false), TAG_GROUP_CHAT)
                    .commit();
            // Matches the state just committed: the group tab is at full opacity and the
            // interviewers tab is dimmed.
            setTabSelected(false);
        } else {
            // A visible manager chat means its tab is the selected one.
            setTabSelected(!managerChat.isHidden());
        }
        // Runs after addView, so tabBar already has FrameLayout.LayoutParams for
        // refreshTabBarMargin to cast.
        refreshTabBarMargin();
        return root;
    }

    /**
     * Each tab has width 0 and weight 1, so two tabs split the bar's width in half.
     */
    private TextView addTab(LinearLayout bar, int textId) {
        TextView tab = new TextView(bar.getContext());
        tab.setText(textId);
        tab.setTextColor(Color.BLACK);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(this);
        bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return tab;
    }

    private void setTabSelected(boolean managerChat) {
        // The selected tab is drawn at alpha 1 and the other at 0.5.
        groupTab.setAlpha(managerChat ? 0.5f : 1f);
        managerTab.setAlpha(managerChat ? 1f : 0.5f);
    }

    /**
     * The tab bar sits above the margin the activity keeps clear at the bottom, like the chat
     * input above it.
     */
    private void refreshTabBarMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabBar.getLayoutParams();
        params.bottomMargin = getLiveActivity().requiredChatMarginBottom();
        tabBar.setLayoutParams(params);
    }

    /**
     * Does nothing before the first onCreateView.
     */
    public void refreshScreenHeight() {
        if (tabBar == null) {
            return;
        }
        refreshTabBarMargin();
        for (String tag : new String[] { TAG_GROUP_CHAT, TAG_MANAGER_CHAT }) {
            Fragment chat = getChildFragmentManager().findFragmentByTag(tag);
            // A chat is skipped while it is missing or its view has not been created yet.
            if (chat != null && chat.getView() != null) {
                ((LiveChatFragment) chat).refreshScreenHeight();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than managerTab counts as the group tab.
        boolean showManagerChat = v == managerTab;
        FragmentManager fm = getChildFragmentManager();
        Fragment show = fm.findFragmentByTag(showManagerChat ? TAG_MANAGER_CHAT : TAG_GROUP_CHAT);
        Fragment hide = fm.findFragmentByTag(showManagerChat ? TAG_GROUP_CHAT : TAG_MANAGER_CHAT);
        // Both chats must be found; a click that lands before the first commit has run is ignored,
        // and the highlight stays as it was.
        if (show != null && hide != null) {
            fm.beginTransaction().show(show).hide(hide).commit();
            setTabSelected(showManagerChat);
        }
    }
}
