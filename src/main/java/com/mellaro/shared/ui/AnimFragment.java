package com.mellaro.shared.ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens that slide in over the tabs; the slide and pop animations are set by the
 * transaction that shows them (setCustomAnimations).
 */
public class AnimFragment extends Fragment {
    public AnimFragment() {
    }
}
