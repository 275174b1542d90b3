/*
 * Shows one chat transcript inside a live-session activity, using the manager-only or the group
 * chat client depending on an argument flag. The fragment registers with that client as its
 * callback on attach and unregisters on detach. Incoming messages refresh the list adapter, which
 * reads the client's transcript directly on every call. The text input's background is a white
 * layer under the input's own background, inset at the bottom by a padding built from the tab bar
 * height and the activity's required margin. The send button's bottom margin and the input's
 * reduced click height use the same padding, and refreshScreenHeight recomputes all three.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.views.ReducedClickHeightEditText;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.ChatClient;

public class LiveChatFragment extends Fragment implements ChatClient.ChatCallback, View.OnClickListener {
	public static final String EXTRA_IS_MANAGER_CHAT = "manager_chat";
	public static final String EXTRA_IS_CANDIDATE = "is_candidate";

	ChatAdapter adapter;
	View root;
	ListView listView;
	ReducedClickHeightEditText chatInput;
	Interview interview;

	/**
	 * Kept so that refreshScreenHeight can wrap the same layers in a new inset when the padding
	 * changes.
	 */
	LayerDrawable layerDrawable;
	int editTextDrawableHeight;

	public static LiveChatFragment newInstance(boolean isCandidate, boolean isManagerChat) {
		final LiveChatFragment frag = new LiveChatFragment();
		final Bundle args = new Bundle();
		args.putBoolean(EXTRA_IS_CANDIDATE, isCandidate);
		args.putBoolean(EXTRA_IS_MANAGER_CHAT, isManagerChat);
		frag.setArguments(args);
		return frag;
	}

	public Interview getInterview() {
		if (interview == null) {
			interview = ApiState.getInstance().getAppStateAdapter().getLiveInterview();
		}
		return interview;
	}

	/**
	 * Reads the arguments without a null check, so the fragment must be created through
	 * newInstance; a missing key counts as manager chat.
	 */
	public boolean isManagerChat() {
		return getArguments().getBoolean(EXTRA_IS_MANAGER_CHAT, true);
	}

	public boolean isCandidate() {
		return getArguments().getBoolean(EXTRA_IS_CANDIDATE, false);
	}

	public ChatClient getChatClient() {
		// Casts the host to AbstractLiveActivity, so this only works after onAttach has checked
		// the host type.
		return isManagerChat() ? getLiveActivity().getManagerOnlyChatClient() : getLiveActivity().getGroupChatClient();
	}

	public int getInsetPadding() {
		// Candidates get no tab-bar offset; with a 48px tab bar and a 10px required margin, a
		// non-candidate gets 58 and a candidate gets 10.
		int result = isCandidate() ? 0 : (int) getResources().getDimension(R.dimen.live_tab_bar_height);
		result += getLiveActivity().requiredChatMarginBottom();
		return result;
	}

	public AbstractLiveActivity getLiveActivity() {
		return (AbstractLiveActivity) getActivity();
	}

	public void refreshScreenHeight() {
		int pad = getInsetPadding();
		// A new InsetDrawable is built around the existing layers, because the inset amount is
		// fixed when the drawable is created.
		final InsetDrawable d = new InsetDrawable(layerDrawable, 0, 0, 0, pad);
		Utils.setBackgroundDrawable(chatInput, d);
		chatInput.setReduceHeightBy(pad);
		View sendButton = root.findViewById(R.id.chat_send);
		RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
		// Called on every layout pass: a margin set again would ask for another pass, and so on.
		if (sendParams.bottomMargin != pad) {
			sendParams.bottomMargin = pad;
			sendButton.setLayoutParams(sendParams);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked before getChatClient, which casts the activity and would fail on any other host.
		if (!(activity instanceof AbstractLiveActivity)) {
			throw new RuntimeException("This requires an AbstractLiveActivity.");
		}
		getChatClient().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getChatClient().unregister(this);

		// Only the group chat re-enables the activity's main view when it goes away.
		if (!isManagerChat()) {
			getLiveActivity().enableMainView();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.frag_live_chat, container, false);

		TextView emptyView = (TextView) root.findViewById(android.R.id.empty);
		emptyView.setText(isManagerChat() ? R.string.chat_seen_only_by_evals : R.string.chat_seen_by_both);

		final AbstractLiveActivity activity = (AbstractLiveActivity) getActivity();
		adapter = new ChatAdapter(activity, getChatClient());

		listView = (ListView) root.findViewById(R.id.chat_transcript);
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		// Normal transcript mode scrolls to new rows only when the list is already at the bottom,
		// and stacking from the bottom keeps short transcripts next to the input.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		listView.setStackFromBottom(true);

		chatInput = (ReducedClickHeightEditText) root.findViewById(R.id.chat_input);
		chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Sends on the IME send action, or on actionId 0 with a key-down event such as
				// Enter. It always returns true, so every editor action is consumed here.
				if (actionId == EditorInfo.IME_ACTION_SEND || (actionId == 0 && event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendMessage();
				}
				return true;
			}
		});

		// White background layered behind the input's own background.
		Drawable[] drawables = new Drawable[] {
				new ColorDrawable(getResources().getColor(R.color.white)),
				chatInput.getBackground(),
		};

		// Intrinsic height of the chatInput's background drawable.
		editTextDrawableHeight = drawables[1].getIntrinsicHeight();

		// Minimum height of the input: the intrinsic height of its original background plus its
		// top padding.
		int minPad = editTextDrawableHeight + chatInput.getPaddingTop();

		// Get inset to offset for custom tab layout plus fragment offsets.
		final int pad = getInsetPadding();

		layerDrawable = new LayerDrawable(drawables);
		final InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, 0, 0, 0, pad);
		Utils.setBackgroundDrawable(chatInput, insetDrawable);

		// Move the send button above the inset too.
		View sendButton = root.findViewById(R.id.chat_send);
		RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
		// The margin is set on the params before the first layout, so the send button starts above
		// the inset.
		sendParams.bottomMargin = pad;
		sendButton.setOnClickListener(this);

		// Set the offset to keep editText above that inset.
		chatInput.setReduceHeightBy(pad);

		if (isCandidate()) {
			// Opening the chat as a candidate counts as reading everything already in it.
			getChatClient().markAllAsRead();
		}

		// Selects the last row so the transcript opens at its newest message.
		listView.setSelection(adapter.getCount() - 1);
		return root;
	}

	/**
	 * The input text is sent as typed, without trimming, and then the field is cleared.
	 */
	public void sendMessage() {
		getChatClient().sendMessage(chatInput.getText().toString());
		chatInput.setText("");
	}

	@Override
	public void onMessageReceived(ChatClient.ChatMessage message) {
		// The adapter reads the client's transcript live, so a notify is enough to show the new
		// message; candidates also mark it read while the chat is open.
		adapter.notifyDataSetChanged();
		if (isCandidate()) {
			getChatClient().markAllAsRead();
		}
	}

	@Override
	public void onMessagesMarkedRead() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.chat_send) {
			sendMessage();
		}
	}

	/**
	 * Uses two row types, TYPE_MINE for the user's own messages and TYPE_THEIRS for everyone
	 * else's. Because getViewTypeCount returns 2, the ListView recycles a row only into a slot of
	 * the same type, so getView can reuse a view without checking its layout.
	 */
	public static class ChatAdapter extends BaseAdapter {
		private static final int TYPE_MINE = 1;
		private static final int TYPE_THEIRS = 0;

		final LayoutInflater inflater;
		final ChatClient chat;

		public ChatAdapter(Activity activity, ChatClient chat) {
			this.inflater = LayoutInflater.from(activity);
			this.chat = chat;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).isMessageFromMe ? TYPE_MINE : TYPE_THEIRS;
		}

		@Override
		public int getCount() {
			return chat.getTranscript().size();
		}

		@Override
		public ChatClient.ChatMessage getItem(int position) {
			return (ChatClient.ChatMessage) chat.getTranscript().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids are not stable when the transcript changes.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new row is inflated only when there is no recycled view; otherwise the recycled
			// view is filled in again below.
			if (view == null) {
				int resId = getItemViewType(position) == TYPE_MINE ? R.layout.view_chat_mine : R.layout.view_chat_theirs;
				view = inflater.inflate(resId, parent, false);
			}
			ChatClient.ChatMessage message = getItem(position);

			TextView speaker = (TextView) view.findViewById(R.id.speaker);	// Not every chat layout has a speaker view.
			if (speaker != null) {
				speaker.setText(message.name);
			}

			TextView time = (TextView) view.findViewById(R.id.chat_time_stamp);
			time.setText(ViewUtils.makeTimeShort(view.getContext(), message.timestamp));

			TextView messageView = (TextView) view.findViewById(R.id.chat_message);
			messageView.setText(message.message);
			return view;
		}
	}
}
