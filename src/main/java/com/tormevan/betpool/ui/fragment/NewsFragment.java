/*
 * Declares an empty fragment with no view or behaviour of its own.
 */
package com.tormevan.betpool.ui.fragment;

import androidx.fragment.app.Fragment;

public class NewsFragment extends Fragment {
}
