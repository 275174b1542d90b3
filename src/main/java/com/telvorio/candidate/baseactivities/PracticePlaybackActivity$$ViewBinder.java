/*
 * Attaches debounced click listeners for PracticePlaybackActivity using ButterKnife: each of three
 * buttons is looked up as optional, and a click calls continueSetup, submitAnswer or
 * reRecordAnswer on the target. unbind does nothing, so the listeners stay on the views.
 */
package com.telvorio.candidate.baseactivities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvorio.candidate.generic.R;

public class PracticePlaybackActivity$$ViewBinder<T extends PracticePlaybackActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findOptionalView returns null when the id is absent, so layouts lacking a button are simply
    // skipped.
    view = finder.findOptionalView(source, R.id.btnContinueSetup, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.continueSetup();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.btnSubmit, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.submitAnswer();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.btnReRecord, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.reRecordAnswer();
        }
      });
    }
  }

  @Override public void unbind(T target) {
  }
}
