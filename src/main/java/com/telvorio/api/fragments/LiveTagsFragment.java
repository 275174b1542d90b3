/*
 * Declares an empty support-library fragment with no view or behavior of its own.
 */
package com.telvorio.api.fragments;

import android.support.v4.app.Fragment;

public class LiveTagsFragment extends Fragment {
}
