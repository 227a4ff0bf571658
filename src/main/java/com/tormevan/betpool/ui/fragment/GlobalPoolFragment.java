/*
 * Fragment subclass with no view, fields or behaviour of its own.
 */
package com.tormevan.betpool.ui.fragment;

import androidx.fragment.app.Fragment;

public class GlobalPoolFragment extends Fragment {
}
