package com.att.agnclient.hotspot;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the hotspots found around the searched point: venue on the first line; address,
 * distance and SSID on the second.
 */
public class HotspotListFragment extends ListFragment {

    private final List<Hotspot> mHotspots = new ArrayList<>();
    private ArrayAdapter<Hotspot> mAdapter = null;

    /**
     * Attaches the adapter over the fragment's hotspot list, once.
     */
    public void onSetListAdapter() {
        if (mAdapter == null) {
            mAdapter = new ArrayAdapter<Hotspot>(getActivity(), android.R.layout.simple_list_item_2,
                    android.R.id.text1, mHotspots) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    Hotspot hs = getItem(position);
                    ((TextView) view.findViewById(android.R.id.text1)).setText(hs.getVenueName());
                    String details = hs.getVenueAddress() + ", " + hs.getCityName();
                    if (hs.getRelativeDistance() >= 0) {
                        details += String.format(" (%.2f miles)", hs.getRelativeDistance() / 1609.34);
                    }
                    ((TextView) view.findViewById(android.R.id.text2)).setText(details + "\n" + hs.getSsid());
                    return view;
                }
            };
            setListAdapter(mAdapter);
        }
    }

    /**
     * @param clear true to replace the shown hotspots, false to add to them
     */
    public void onUpdateHotspotList(ArrayList<Hotspot> hotspots, boolean clear) {
        if (clear) {
            mHotspots.clear();
        }
        if (hotspots != null) {
            mHotspots.addAll(hotspots);
        }
    }

    public void onNotifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
