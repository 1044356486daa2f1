package com.fenvidex.phone2crm.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the history fragments.
 */
public class BaseFragment extends Fragment {
}
