package com.mellaro.shared.dialog;

/**
 * One entry of an OptionDialog; on confirm a selected entry's listener gets its id.
 */
public class ListOption {
    public interface OnOptionSelectedListener {
        void optionSelected(int id);
    }

    public boolean selected;
    public int id;
    public String title;
    public int iconResId;
    public OnOptionSelectedListener listener;
}
