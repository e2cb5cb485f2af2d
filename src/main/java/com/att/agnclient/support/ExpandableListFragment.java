/*
 * Builds an ExpandableListView in code on each onCreateView and registers the fragment for child
 * clicks and group expansion. Group clicks go to onListItemClick. The adapter is held in mAdapter
 * separately from the view, so setListAdapter works before the view exists, while it lives and
 * after it is gone. onGroupExpand then collapses every other group. Subclasses supply onChildClick
 * and dialServiceAvailable.
 */
package com.att.agnclient.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A fragment showing an {@link ExpandableListView}, the expandable counterpart of ListFragment.
 * The adapter may be set before the view exists; it is attached when the view is created.
 */
public abstract class ExpandableListFragment extends Fragment implements
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener
{
	protected ExpandableListView mExpandableList;

	private ExpandableListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view each time, with no layout resource behind it.
		mExpandableList = new ExpandableListView(getActivity());
		mExpandableList.setOnGroupExpandListener(this);
		mExpandableList.setOnChildClickListener(this);
		mExpandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				onListItemClick(parent, v, groupPosition, id);
				// not consumed: the list still expands or collapses the group
				return false;
			}
		});
		// Attaches an adapter set while no view existed.
		if (mAdapter != null)
			mExpandableList.setAdapter(mAdapter);
		return mExpandableList;
	}

	@Override
	public void onDestroyView() {
		// Cleared so setListAdapter and onGroupExpand never touch a destroyed view. mAdapter is
		// kept for the next onCreateView.
		mExpandableList = null;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		// With no view, the adapter waits in mAdapter until onCreateView.
		if (mExpandableList != null)
			mExpandableList.setAdapter(adapter);
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		return mAdapter;
	}

	/**
	 * Called when a group row is clicked, before the group expands or collapses.
	 * Subclasses override it; by default a group click only expands or collapses the group.
	 */
	public void onListItemClick(ExpandableListView l, View v, int position, long id) {
	}

	/**
	 * Whether the number in a child row can be dialled on this device.
	 */
	public abstract boolean dialServiceAvailable();

	/**
	 * Keeps one group open at a time: opening a group closes the others.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		// Also guards against an expand arriving after onDestroyView.
		if (mExpandableList == null || mAdapter == null)
			return;
		// Walks every group. Collapsing a group that is already closed changes nothing, so only
		// the previously open one closes.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			if (i != groupPosition)
				mExpandableList.collapseGroup(i);
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// nothing to do: a closed group needs no further work
	}
}
