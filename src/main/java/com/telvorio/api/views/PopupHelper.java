/*
 * Base for dropdown popups whose content layout and wiring come from subclasses. showPopup
 * inflates getResourceId, lets setupInnerView bind the views, builds a focusable PopupWindow that
 * closes when touched outside, then anchors it through showAsDropDown. The popup field also serves
 * as the "showing" flag: it is cleared in onDismiss, which then forwards to the optional listener.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telvorio.api.R;

public abstract class PopupHelper implements PopupWindow.OnDismissListener {

    protected View popupView;
    protected PopupWindow popup;
    protected PopupWindow.OnDismissListener onPopupListener;
    protected FragmentManager fragmentManager;

    public void setOnPopupListener(PopupWindow.OnDismissListener listener) {
        onPopupListener = listener;
    }

    public boolean isPopupShowing() {
        return popup != null;
    }

    public void showPopup(Context context, View root, int x, int y) {
        LayoutInflater inflater = LayoutInflater.from(context);

        popupView = inflater.inflate(getResourceId(), null);
        // The cast requires the context to be a FragmentActivity; subclasses can use the stored
        // manager from setupInnerView, which runs next.
        fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();

        setupInnerView(popupView);

        Resources res = context.getResources();

        popup = new PopupWindow(context);
        popup.setContentView(popupView);
        popup.setBackgroundDrawable(res.getDrawable(R.drawable.popout_border));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(this);
        showAsDropDown(context, root, x, y);
    }

    /**
     * Subclasses may override this to place the popup differently; it runs after the window is
     * fully configured.
     */
    protected void showAsDropDown(Context context, View root, int x, int y) {
        popup.showAsDropDown(root, x, y);
    }

    protected abstract int getResourceId();

    protected abstract void setupInnerView(View root);

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            // Dismissing fires onDismiss through the listener set in showPopup, which clears popup
            // and notifies onPopupListener.
            popup.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        popup = null;
        if (onPopupListener != null) {
            onPopupListener.onDismiss();
        }
    }


}
