/*
 * An input method service whose input view and candidates view both come from the
 * InputMethodService defaults; each override only delegates to the base class.
 */
package com.mellaro.shared.keyboard;

import android.inputmethodservice.InputMethodService;
import android.view.View;

public class AVInputMethodService extends InputMethodService {

    @Override
    public View onCreateInputView() {
        return super.onCreateInputView();
    }

    @Override
    public View onCreateCandidatesView() {
        return super.onCreateCandidatesView();
    }
}
