/*
 * Lists the Wi-Fi regions from WiFiBandUtils and writes the tapped region code into the DeviceInfo
 * the caller supplied, then pops back. The caller must set mDeviceInfo before the list is drawn,
 * as both the rows and the selection read it. The row for the current code shows a check mark, and
 * the other icons of the shared access-point row layout stay hidden.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.text.TextUtils;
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

public class CountryFragment extends AnimFragment {
    public DeviceInfo mDeviceInfo;
    private BarButton button_back;

    private View rootView;
    private ListView listView;

    private List<String> mCountryItems = new ArrayList<>();
    private CountryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);

            TextView textTitle = rootView.findViewById(R.id.text_title);
            textTitle.setText(R.string.wifi_region);

            button_back = rootView.findViewById(R.id.button_back);
            button_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            // Filled only on first view creation; since rootView is reused, the regions are never
            // appended twice.
            mCountryItems.addAll(WiFiBandUtils.getRegions());

            listView = rootView.findViewById(R.id.list_ap);
            mAdapter = new CountryAdapter();
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onSelectItemAt(position);
                }
            });
        }
        return rootView;
    }

    /**
     * A position past the list end changes nothing but still closes the screen. The choice is
     * written straight into the shared DeviceInfo, and nothing is returned to the caller.
     */
    private void onSelectItemAt(int position) {
        String country;
        if (position < mCountryItems.size()) {
            country = mCountryItems.get(position);
            mDeviceInfo.countryCode = country;
        }

        getFragmentManager().popBackStack();
    }

    /**
     * getItem returns null and getItemId returns 0, so rows look up mCountryItems by position
     * themselves.
     */
    public class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCountryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every icon's visibility is reset below on each bind; a
                // reused row never keeps a stale check mark.
                convertView = getLayoutInflater().inflate(R.layout.list_item_accesspoint, null);
                convertView.setMinimumHeight(UiUtils.getPixel(48));
            }

            ImageView ivChecked = convertView.findViewById(R.id.iv_checked);
            TextView text_name = convertView.findViewById(R.id.text_name);
            ImageView iv_signal = convertView.findViewById(R.id.iv_signal);
            ImageView iv_secure = convertView.findViewById(R.id.iv_secure);
            ImageView iv_info = convertView.findViewById(R.id.iv_info);

            ivChecked.setVisibility(View.INVISIBLE);
            iv_signal.setVisibility(View.INVISIBLE);
            iv_secure.setVisibility(View.INVISIBLE);
            iv_info.setVisibility(View.INVISIBLE);

            String country = mCountryItems.get(position);
            // Row text is the code, a dash, then the region name WiFiBandUtils gives for that
            // code.
            String text = country + " - " + WiFiBandUtils.getRegionName(country);
            text_name.setText(text);
            if (TextUtils.equals(country,mDeviceInfo.countryCode)) {
                ivChecked.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
