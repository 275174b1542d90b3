/*
 * Runs the parent binder, then binds the optional numResponsesRemaining view into numRetries;
 * unbind lets the parent clear its fields first and then nulls numRetries.
 */
package com.telvorio.candidate;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.candidate.baseactivities.PracticePlaybackActivity$$ViewBinder;
import com.telvorio.candidate.generic.R;

// Generated code from Butter Knife. Do not modify!
public class PracticeVideoPlaybackActivity$$ViewBinder<T extends PracticeVideoPlaybackActivity> extends PracticePlaybackActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // A layout without this id leaves numRetries null rather than failing, so onCreate only fills
    // in the attempts text when the view exists.
    view = finder.findOptionalView(source, R.id.numResponsesRemaining, null);
    target.numRetries = finder.castView(view, R.id.numResponsesRemaining, "field 'numRetries'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.numRetries = null;
  }
}
