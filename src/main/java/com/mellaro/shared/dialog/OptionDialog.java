/*
 * Shows a list of ListOption rows inside the message dialog frame, each with a check mark, a title
 * and an optional icon, in single- or multiple-choice mode. setItems copies the options into a
 * list that the adapter, the row click handler and the confirm handler all share, and clicks flip
 * each option's selected flag directly. On confirm, each selected option's own listener gets its
 * id and the dialog listener gets the list of selected options. The list height is computed from
 * the option count when the view is built.
 */
package com.mellaro.shared.dialog;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.mellaro.shared.R;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog extends MessageDialog {
    protected ListView dlg_list;
    /**
     * setItems replaces this list's contents, but the ListOption objects themselves are shared
     * with the caller, whose selected flags change as the user clicks.
     */
    private List<ListOption> options = new ArrayList<>();
    private OptionAdapter adapter;
    /**
     * False gives single choice, where a click selects one option and clears all others.
     */
    public boolean multipleOptions = false;

    /**
     * Guarantees a selection in a non-empty list: if no option is selected, the first becomes
     * selected, so three unselected options leave option 0 checked; an empty list stays empty.
     */
    public void setItems(List<ListOption> items) {
        options.clear();
        options.addAll(items);

        boolean all_non_selected = true;
        for (ListOption opt : options) {
            if (opt.selected) {
                all_non_selected = false;
                break;
            }
        }

        if (all_non_selected && options.size() > 0) {
            options.get(0).selected = true;
        }
    }

    @Override
    protected View initContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_list, null);

        dlg_icon = view.findViewById(R.id.dlg_icon);
        dlg_title = view.findViewById(R.id.dlg_title);
        dlg_message = view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = view.findViewById(R.id.dlg_cancel);
        dlg_confirm = view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);
        dlg_list = view.findViewById(R.id.dlg_list);


        // Unlike the base dialog, a missing icon hides the icon view here.
        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
        } else {
            dlg_icon.setVisibility(View.GONE);
        }

        dlg_title.setText(title);
        if (TextUtils.isEmpty(title)) {
            dlg_title.setVisibility(View.GONE);
        }

        dlg_message.setText(message);
        if (TextUtils.isEmpty(message)) {
            dlg_message.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        if (cancelButtonHidden && confirmButtonHidden) {
            dlg_button_panel.setVisibility(View.GONE);
        } else if (cancelButtonHidden) {
            dlg_cancel.setVisibility(View.GONE);
            button_border.setVisibility(View.GONE);
        } else if (confirmButtonHidden) {
            dlg_confirm.setVisibility(View.GONE);
            button_border.setVisibility(View.GONE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dlg_cancel.setLayoutParams(p);
        }

        // Cancel and confirm both dismiss here whatever allowDismiss holds.
        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionDialog.this.onCancel();
                dismiss();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options are visited in list order, so per-option listeners fire in that order
                // before the dialog listener receives the selected list; objectInfo is not passed.
                List<ListOption> selected_options = new ArrayList<>();
                for (ListOption o : options) {
                    if (o.selected) {
                        selected_options.add(o);
                        if (o.listener != null)
                            o.listener.optionSelected(o.id);
                    }
                }
                OptionDialog.this.onConfirm(selected_options);
                dismiss();
            }
        });

        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager wm = getActivity().getWindowManager();
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            // Set the max height of the list:
            // screen height minus 175 dp, divided into items of 50 dp each
            int maxitems = (int)((int)(size.y - (175.0f * dm.scaledDensity)) / (50.0f * dm.scaledDensity));
            // The list shows as many 50-unit rows as fit in the screen height less 175 units,
            // truncated; with a 1600 px screen and scale 2, (1600 - 350) / 100 = 12.5 gives 12, so
            // 5 options get a 500 px list and 20 options a 1200 px scrolling one.
            if (maxitems > options.size()) {
                ViewGroup.LayoutParams lp = dlg_list.getLayoutParams();
                lp.height = (int) (50.0f * dm.scaledDensity * options.size());
                dlg_list.setLayoutParams(lp);
            } else {
                ViewGroup.LayoutParams lp = dlg_list.getLayoutParams();
                lp.height = (int) (50.0f * dm.scaledDensity * maxitems);
                dlg_list.setLayoutParams(lp);
            }

            adapter = new OptionAdapter(getContext());
            dlg_list.setAdapter(adapter);
            dlg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    OptionDialog.this.onItemSelected(view, i);
                }
            });
        }

        return view;
    }

    /**
     * In single choice a click on the already selected row is ignored, so the selection cannot
     * become empty; otherwise the flag flips and the clicked row's check mark updates at once.
     */
    private void onItemSelected(View view, int index) {
        ListOption opt = options.get(index);
        if (!multipleOptions && opt.selected)
            return; // do nothing for single selection options

        opt.selected = !opt.selected;
        ViewHolder holder = (ViewHolder)view.getTag();
        boolean selected = opt.selected;
        holder.icon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        // Every other option is cleared, and the check marks of the other rows now on screen are
        // hidden; rows off screen show the cleared flag when getView binds them again.
        if (!multipleOptions) {
            for (int i = 0; i < options.size(); i++) {
                ListOption opt2 = options.get(i);
                if (opt2 != opt)
                    opt2.selected = false;
            }

            for (int i = 0; i < dlg_list.getChildCount(); i++) {
                View v = dlg_list.getChildAt(i);
                if (v != view) {
                    ViewHolder h2 = (ViewHolder) v.getTag();
                    h2.icon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public OptionAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row gets a ViewHolder stored as its tag, which
            // onItemSelected also reads to reach the check mark.
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_item_option, parent, false);
                ViewHolder h = new ViewHolder();
                h.icon = view.findViewById(R.id.list_item_option_checked);
                h.icon2 = view.findViewById(R.id.list_item_option_icon);
                h.title = view.findViewById(R.id.list_item_option_title);
                view.setTag(h);
            }

            // The minimum row height uses the same 50-unit size as the list height computation, so
            // the computed number of rows fits.
            view.setMinimumHeight((int)(50.0f * getResources().getDisplayMetrics().scaledDensity));

            ViewHolder holder = (ViewHolder)view.getTag();
            holder.index = position;
            ListOption opt = options.get(position);

            boolean selected = opt.selected;
            // INVISIBLE keeps the check mark's space reserved whether or not the row is checked.
            holder.icon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

            holder.title.setText(opt.title);

            // Only a positive icon id is drawn; otherwise the recycled row's old icon is cleared.
            if (opt.iconResId > 0) {
                holder.icon2.setImageResource(opt.iconResId);
            } else {
                holder.icon2.setImageDrawable(null);
            }

            return view;
        }
    }



    private class ViewHolder {
        ImageView icon;
        ImageView icon2;
        TextView title;
        int index;
    }


}
