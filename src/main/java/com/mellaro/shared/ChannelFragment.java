/*
 * Screen that lists the Wi-Fi channels allowed for the country code of a shared DeviceInfo and
 * writes the tapped channel back into it. The caller must assign mDeviceInfo before the view is
 * created, because onCreateView reads its countryCode to build the list and the adapter reads its
 * channel to mark the current choice. Tapping a row or the back button pops the back stack, so the
 * new channel is visible to whoever holds the same DeviceInfo once this screen closes.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.ui.AnimFragment;
import com.mellaro.shared.ui.BarButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Select one channel at a time.
 */
public class ChannelFragment extends AnimFragment {
	/**
	 * Kept across view re-creation so the channel list is built and filled only once per fragment
	 * instance.
	 */
	private View rootView;
    private ListView listView;
    /**
     * Filled once from WiFiBandUtils.getChannels, in the order that method returns; row position
     * indexes directly into this list.
     */
    private List<Integer> mChannelItems = new ArrayList<>();
    private BarButton button_back;

    /**
     * Shared with the caller, which reads the chosen channel from it after this screen is popped.
     */
    public DeviceInfo mDeviceInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment returns from the back stack the cached view is returned as is,
        // avoiding a second inflation and duplicate channel entries.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);
            TextView textView = rootView.findViewById(R.id.text_title);
            textView.setText(R.string.wifi_channel);
            button_back = rootView.findViewById(R.id.button_back);
            button_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
            int channels[] = WiFiBandUtils.getChannels(mDeviceInfo.countryCode);
            for (int i = 0; i < channels.length; i++) {
                mChannelItems.add(channels[i]);
            }

            listView = rootView.findViewById(R.id.list_ap);
            mAdapter = new ChannelAdapter();
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    onSelectItemAt(position);
                }
            });
        }
        return rootView;
    }


    /**
     * The bounds check ignores positions outside the list without changing the channel, but the
     * screen is still popped in every case.
     */
    private void onSelectItemAt(int position) {
        if (position < mChannelItems.size()) {
            mDeviceInfo.channel = mChannelItems.get(position);
        }
        getFragmentManager().popBackStack();
    }

    private ChannelAdapter mAdapter;

    /**
     * Rows reuse the access-point list item layout; all its icons are hidden and only the check
     * mark is shown for the channel equal to mDeviceInfo.channel.
     */
    public class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mChannelItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            if (view != null) {
                v = view;
            } else {
                // Inflated without a parent, so the layout's own height is not applied; the
                // 48-unit minimum height converted by UiUtils.getPixel keeps rows tappable.
                v = getLayoutInflater().inflate(R.layout.list_item_accesspoint, null);
                v.setMinimumHeight(UiUtils.getPixel(48));
            }
            ImageView iv_checked = v.findViewById(R.id.iv_checked);
            TextView textView = v.findViewById(R.id.text_name);
            ImageView iv_signal = v.findViewById(R.id.iv_signal);
            ImageView iv_secure = v.findViewById(R.id.iv_secure);
            ImageView iv_info = v.findViewById(R.id.iv_info);
            // Every icon is reset on each call because recycled views may still show the check
            // mark from a row drawn earlier.
            iv_checked.setVisibility(View.INVISIBLE);
            iv_signal.setVisibility(View.INVISIBLE);
            iv_secure.setVisibility(View.INVISIBLE);
            iv_info.setVisibility(View.INVISIBLE);

            Integer channel = mChannelItems.get(i);
            textView.setText(channel.toString());
            if (channel.intValue() == mDeviceInfo.channel) {
                iv_checked.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }
}
