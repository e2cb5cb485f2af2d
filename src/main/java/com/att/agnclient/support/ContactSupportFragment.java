/*
 * Lists support phone numbers in an expandable list, with one group per country from HelpDeskData.
 * A country's numbers are queried only when PhoneTreeAdapter asks getChildrenCursor for that
 * group. Tapping a number, with a ready SIM, stores its country and number in static fields, and
 * showAlertDialog then hands them to AlertDialogFragment. The helper and both cursors are static,
 * so every instance shares them: loadData creates them only when null, and onDestroy closes and
 * nulls them.
 */
package com.att.agnclient.support;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.att.agnclient.database.HelpDeskData;
import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * A fragment listing the support desk phone numbers grouped by country.
 */
public class ContactSupportFragment extends ExpandableListFragment
{
	public static final String TAG = "ContactSupportFragment";

	/**
	 * Shared by all instances. loadData creates it only when null, and onDestroy closes and nulls
	 * it, so the next onCreate opens a fresh one.
	 */
	protected static HelpDeskData mHelper;

	/**
	 * Country group cursor. It is reused by later instances and queried again only after onDestroy
	 * has cleared it.
	 */
	protected static Cursor mCursor;
	/**
	 * Holds the children cursor most recently returned by getChildrenCursor. Each group query
	 * reassigns it, and onDestroy closes whichever cursor it holds at that time.
	 */
	protected static Cursor childRows;
	private EventLog eLog = EventLog.getInstance();
	private EventLog mLog = EventLog.getInstance();
	
	/**
	 * Country and number of the last tapped child, set in onChildClick just before showAlertDialog
	 * passes them on.
	 */
	private static String sPhoneNumber = "";
	private static String sCountry = "";

	/**
	 * Factory method to create ContactSupportFragment.
	 *
	 * @return A new instance of fragment ContactSupportFragment.
	 */
	public static ContactSupportFragment newInstance(Bundle args)
	{
		ContactSupportFragment fragment = new ContactSupportFragment();

		return fragment;
	}
	
	public static ContactSupportFragment newInstance()
	{
		ContactSupportFragment fragment = new ContactSupportFragment();
		return fragment;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("Ltest", " in onCreate()");
		eLog.writeLn("ContactSupportFragmentonCreate", true);
		super.onCreate(savedInstanceState);

		// Runs in onCreate, so the adapter exists before the list view is created.
		loadData();
	}

	@Override
	public void onListItemClick(ExpandableListView l, View v, int position, long id) {
		Log.d("TAG", "Item selected");
		Log.d("Ltest", "in onListItemClick");

	}

	@Override
	public void onResume() {
		Log.d("Ltest", " in onResume() ");
		super.onResume();
		// Listeners are attached only when the base class list view is present. This fragment
		// itself handles child clicks, group expands and group collapses.
		if (mExpandableList != null) {
			mExpandableList.setGroupIndicator(getResources().getDrawable(R.drawable.country_phone_selector));
			mExpandableList.setOnChildClickListener(this);
			mExpandableList.setOnGroupExpandListener(this);
			mExpandableList.setOnGroupCollapseListener(this);
		}
		// The title is set in both onStart and onResume.
		SetTitle();
	}

	private void SetTitle() 
	{
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().setTitle("Contact Support");
	}


	@Override
	public void onStart() {
		super.onStart();
		SetTitle();
	}


	/**
	 * Builds the dialog text from the tapped child's phone and description views and from the
	 * group's country. It returns true, marking the click as handled, whether or not a dialog
	 * opens.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		ExpandableListAdapter mAdapter = getExpandableListAdapter();
		TextView tv = (TextView) v.findViewById(R.id.country_phone);
		TextView tv2 = (TextView) v.findViewById(R.id.country_description);
		Cursor c = (Cursor) mAdapter.getGroup(groupPosition);
		// Column 2 of the group row is read as the country name, while getChildrenCursor reads
		// column 1 as the code.
		String country = c.getString(2);
		String phoneNumber = "";
		String description = "";
		String toastMessage = "";
		if (tv == null)
			phoneNumber = "";
		else
			phoneNumber = tv.getText().toString();
		if (tv2 == null)
			description = "";
		else
			description = tv2.getText().toString();
		
		mLog.writeLn("onChildClick: ContactSupportFragment, country: " + country + " phoneNumber: " + phoneNumber + " description: " + description, true);
		
		// A dialog opens only when the SIM is ready, the country is non-empty and the phone view
		// exists; otherwise the tap only writes the log line.
		if (dialServiceAvailable() == true)
		{
			if (country != null && !country.equals("")) 
			{
				if (tv != null)
				{
					// These fields must be set before showAlertDialog runs, since it reads them
					// when building the dialog.
					sCountry = country;
					sPhoneNumber = phoneNumber;
					toastMessage = country + "\n" + phoneNumber;
					// description is never null at this point, so a newline is always appended.
					// Country "Peru", number "123" and an empty description give "Peru\n123\n".
					if (description != null)
						toastMessage += "\n" + description;
					showAlertDialog(getActivity().getString(R.string.dialog_title_call_support_desk), 
							toastMessage, false);
				}
			}
		}
		return true;
	}

    /**
     * Method that uses the static AlertDialogFragment class to show a modeless alert.
     * @param alertTitle
     * @param alertMsg
     */
    protected void showAlertDialog(String alertTitle, String alertMsg, boolean okOnly) 
    {
        // newInstance takes the message before the title, the reverse of this method's parameter
        // order.
        DialogFragment dialogFrag = AlertDialogFragment.newInstance(alertMsg, alertTitle, okOnly, sCountry, sPhoneNumber);
        dialogFrag.show(getFragmentManager(), "showAlertDialog");

    }
	
	private void loadData() {
		if (mHelper == null) {
			mHelper = new HelpDeskData();
		}
		Log.d(TAG, "mHelper is " + mHelper.toString());
		try {
			// An earlier instance's cursor is reused unless onDestroy has nulled it.
			if(mCursor == null) {
			mCursor = mHelper.getCountriesForSupport();
			}

			Log.d(TAG, "start managing cursor mCursor");
			// The group and child column names are read from string resources, so they must match
			// the columns of the cursors HelpDeskData returns.
			setListAdapter(new PhoneTreeAdapter(
					AGNCApp.getInstance().getApplicationContext(), 
					mCursor, // Pass in the cursor to bind to.
					// Layout for  groups:
					R.layout.country_list_view,  

					// Names of  columns to build  view with:
					new String[] {getString(R.string.country_name)},

					// View IDs to put  information in:
					new int[] {R.id.country_name}, 

					// Layout for  children:
					R.layout.phone_list_view,

					// Column names for  children to build  view with:
					new String[] {getString(R.string.country_phone_number), getString(R.string.country_phone_description)},

					// View IDs for  children:
					new int[] {R.id.country_phone,R.id.country_description}
					)
					);



		} catch (Exception ex) {
			// Any failure in the query or the adapter setup is only logged, so a failing query
			// leaves the list without an adapter.
			Log.d(TAG, ex.toString());
			eLog.writeLn(TAG, "HotspotDataException caught in loadData(): " + ex.getLocalizedMessage());
		}		
	}

	/**
	 * SimpleCursorTreeAdapter calls getChildrenCursor for each group whose children it needs,
	 * passing the group cursor positioned at that group.
	 */
	class PhoneTreeAdapter extends SimpleCursorTreeAdapter {

		public PhoneTreeAdapter(Context context, Cursor cursor,
				int groupLayout, String[] groupFrom, int[] groupTo,
				int childLayout, String[] childrenFrom, int[] childrenTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childrenFrom, childrenTo);

		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) 
		{
			Log.d(TAG, "view:"
					+ view
					+ "cursor:" + cursor);
			super.bindChildView(view, context, cursor, isLastChild);
		}




		@Override
		protected  Cursor getChildrenCursor(Cursor groupCursor) {
			// Column 1 of the group row is the country code used to query that group's numbers.
			String sCountryCode = groupCursor.getString(1);
			try {
				Log.d(TAG, sCountryCode);
				childRows = mHelper.getHelpdeskNumbersByCountry(sCountryCode);

			} catch (HelpDeskData.HelpDeskDataException e) {
				Log.d(TAG, "childRows failed");
				e.printStackTrace();
				// A null children cursor gives the group no child rows.
				return null;
			}

			Log.d(TAG, "start managing cursor childRows");
			String movetofirsttest;  

			// The query succeeded if this point is reached, so childRows is the cursor for this
			// group.
			if(childRows.moveToFirst())
			{
				movetofirsttest = childRows.getInt(0) + ": " + childRows.getString(1);
			}
			else
			{
				movetofirsttest = " ";
			}
			Log.d(TAG, "moveToFirst() test:" + movetofirsttest);
			StringBuilder sb = new StringBuilder(movetofirsttest);


			// This pass only builds a log string, and it leaves the cursor past its last row
			// before the cursor is returned.
			while(childRows.moveToNext())
			{
				Log.d(TAG, "moveToNext() test:" + sb.toString());
				sb.append(";" + childRows.getInt(0) + ": " + childRows.getString(1));
			}

			Log.d(TAG, "childRows: " + childRows.isClosed());
			return childRows;

		}

	}
	
	@Override
	public boolean dialServiceAvailable()
	{
		boolean result = false;
		// If there is no telephony service, the result stays false.
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = true;
			mLog.writeLn("Telephone Service Available", true);
			int status = tm.getSimState();
			// Dialing is offered only with a ready SIM
			if (status != TelephonyManager.SIM_STATE_READY)
			{
				result = false;
			}
		}
		
		return result;
	}	

	/**
	 * Opens the dialer with the number filled in through ACTION_DIAL; a failure to start it is
	 * logged, not thrown.
	 */
	public void doDialNumber(String HOTSPOTDIR_PHONE_NUMBER)
	{
		eLog.writeLn("Dialing  help desk at: " + HOTSPOTDIR_PHONE_NUMBER + ".", true);
		try
		{
			Intent DIALER_INTENT = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + HOTSPOTDIR_PHONE_NUMBER));
			startActivity(DIALER_INTENT);
		}
		catch (Exception e)
		{
			eLog.writeLn("Dialing Error: " + e.getLocalizedMessage() + ".", true);
		}
	}	

	@Override
	public void onDestroy() {
		Log.d("Ltest", " in onDestroy() ");

		mLog.writeLn("onDestroy: ContactSupportFragment, closing up the database and closing the Listadapter", true);

		// Closing and nulling the static helper and cursors lets the next instance's loadData
		// rebuild them instead of reusing closed ones.
		super.onDestroy();        
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
		}
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		if (childRows != null) {
			childRows.close();
			childRows = null;
		}		
	}	

	@Override
	public void onPause() {
		Log.d("Ltest", " in onPause() ");
		mLog.writeLn("onPause: ContactSupportFragment, closing up the databases", true);        
		super.onPause();
	}
}
