/*
 * Binds the waiting_subtitle TextView from the layout to the activity's interviewDate field,
 * requiring the view to exist and cast to TextView, and sets the field back to null on unbind.
 */
package com.telvorio.candidate;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.candidate.generic.R;

public class LiveInterviewActivity$$ViewBinder<T extends LiveInterviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.waiting_subtitle, "field 'interviewDate'");
    target.interviewDate = (TextView) finder.castView(view, R.id.waiting_subtitle, "field 'interviewDate'");
  }

  @Override public void unbind(T target) {
    target.interviewDate = null;
  }
}
