/*
 * Shows the app's event log in a scrolling text view and lets the user share it as an attached
 * file. When the view is built, a background task fills the shared mText string from the EventLog
 * singleton, then shows it and scrolls to the bottom. The "blank" marker set in onCreate and the
 * empty string saved in onSaveInstanceState both make that task reload the log, so every new view
 * shows current contents. A two-finger double tap on the scroll view writes the log to the
 * Downloads folder, rewrites it with CRLF line endings and opens a share chooser.
 */
package com.att.agnclient.logging;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.att.agnclient.network.InternetStatus;
import com.att.agnclient.support.SimpleTwoFingerDoubleTapDetector;
import com.att.wificlient.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ViewLogFragment extends Fragment implements View.OnTouchListener
{
	public static String TAG = "ViewLogFragment";
	public final boolean USE_SD_CARD = false;

	public static final int UPLOAD_SUCCEEDED = 1;
	public static final int EMAIL_SUCCEEDED = 2;
	public static final int EMAIL_FAILED = 3;

    /**
     * The fragment argument
     */
    private static final String LOG = "log";

	public ProgressDialog mProgressDlg = null;

	private ScrollView sv;

	private EventLog eLog = EventLog.getInstance();

	private static String sLastError = "";

	public void emailLogfile(String path)
    {

    }

	public void ftpUploadCompleted(int result)
	{

	}

	public void emailLogCompleted(int result)
	{

	}

    private LoadLogTextTask mLoadLogTask = null;

    private TextView tv;

    /**
     * Holds the log text across the lifecycle methods and the load task; "blank" or "" both mean
     * the log still has to be read.
     */
    private String mText = "";

    private ProgressBar pbar = null;

    /**
     * Runs on each onCreateView: shows the progress bar, reads the log off the UI thread when
     * mText is empty, then fills the text view.
     */
    public class LoadLogTextTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (pbar != null) {
                pbar.setEnabled(true);
                pbar.setVisibility(View.VISIBLE);
            }

            // Turns the "blank" marker, or a null value, into "" so that doInBackground can test
            // for emptiness alone.
            if (mText != null)
	        {
                if (mText.equals("blank")) {
                    mText = "";
                }
	        } else {
	            mText = new String("");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

                    // Any text already in mText is kept, and the read is skipped; with the
                    // fragment's own flow mText is always empty here, so the log is read every
                    // time.
                    if (mText.isEmpty()) {
                        EventLog eLog = EventLog.getInstance();
                        mText = eLog.readContents(null);
                    }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pbar != null) {
                pbar.setVisibility(View.GONE);
                pbar.setEnabled(false);
            }

            tv.setScrollContainer(true);

            tv.setText(mText);

            if (sv != null)
            {
                // The scroll is posted so it runs after the new text has been laid out; scrolling
                // at once would use the old content height and stop short of the last entries.
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }
    }

	public static String getLastError()
	{
		return sLastError;
	}

	// Rewrites the file with CRLF line endings
	private void convertLineEndings(File scriptFile)
	{
		BufferedReader reader = null;
		BufferedWriter writer = null;
		File temp = null;

		try
		{
			// A missing file is only logged, and nothing is written.
			if (scriptFile.exists() == true)
			{
				File tempFile = new File(scriptFile.getAbsolutePath() + ".normalized");
				tempFile.createNewFile();
				temp = new File(scriptFile.getAbsolutePath() + ".normalized");
				FileInputStream fis = new FileInputStream(scriptFile);
				DataInputStream dis = new DataInputStream(fis);
				reader = new BufferedReader(new InputStreamReader(dis));
				FileOutputStream fos = new FileOutputStream(tempFile);
				DataOutputStream dos = new DataOutputStream(fos);
				writer = new BufferedWriter(new OutputStreamWriter(dos));
				String line;
				while ((line = reader.readLine()) != null)
				{
					writer.write(line + "\r\n");
				}

				reader.close();
				writer.close();
				// The original is deleted before the rename so the CRLF copy can take its name.
				scriptFile.delete();
				tempFile.renameTo(scriptFile);
			}
			else
			{
				Log.e(TAG, "Could not find file to open: " + scriptFile.getAbsolutePath());
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Caught Exception: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
				if (writer != null)
				{
					writer.close();
				}
			}
			catch(IOException e)
			{
				//ignore
			}

			// After a successful rename nothing is left at the ".normalized" path, so this delete
			// only removes a partial copy left by an exception, and the original file stays
			// untouched.
			if (temp != null)
			{
				temp.delete();
			}
		}
	}

	private void sendLogFileViaEmail()
	{
		String path = "";
		File base = null;
		File tempFile = null;

		base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		path = base.getAbsolutePath();
		// A fixed name, so each share replaces the previous export.
		path += "/AGNC_event.log";
		tempFile = new File(path);
		// The old export is removed first so the new file starts empty.
		if (tempFile.exists())
		{
			tempFile.delete();
		}
		try
		{
			tempFile.createNewFile();
		}
		catch(IOException e)
		{
			Log.e(TAG, "sendLogFileViaEmail - Failed to create logcat temp file!");
			return;
		}
		Log.d(TAG,"sendLogFileViaEmail - extracting logcat data...");
		// The fresh empty file is passed to readContents, and convertLineEndings then rewrites its
		// lines with CRLF endings.
		EventLog.getInstance().readContents(tempFile);
		convertLineEndings(tempFile);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AGNC app event log");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "The AGNC event log file is attached.");
		// The authority is the package name plus ".fileprovider", so a matching provider must
		// exist or getUriForFile cannot build a content URI for the file.
		shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this.getContext(), this.getContext().getApplicationContext().getPackageName() + ".fileprovider", tempFile));
		startActivity(Intent.createChooser(shareIntent, "Choose how to send the log:"));

	}

	/**
	 * A two-finger double tap on the log view is the only trigger for the share flow.
	 */
	SimpleTwoFingerDoubleTapDetector multiTouchListener = new SimpleTwoFingerDoubleTapDetector()
	{
		@Override
		public void onTwoFingerDoubleTap()
		{
			sendLogFileViaEmail();
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// When the detector consumes the event, the scroll view never sees it; otherwise the event
		// is forwarded so normal scrolling still works.
		if (multiTouchListener.onTouchEvent(event))
		{
			return true;
		}

		return v.onTouchEvent(event);
	}

	public static ViewLogFragment newInstance() {
		ViewLogFragment fragment = new ViewLogFragment();

		Bundle args = new Bundle();
		// Stores an empty log argument that nothing in this class reads back.
		args.putString(LOG, "");
		fragment.setArguments(args);

		return fragment;
	}

    /**
     * Discards the passed arguments and returns the same fragment as the no-argument factory.
     */
    public static ViewLogFragment newInstance(Bundle arguments)
	{
        return newInstance();
    }

    public ViewLogFragment()
    {

    }

	public interface Callbacks
	{
		void onItemSelected(MenuItem item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment

		super.onCreateView(inflater, container, savedInstanceState);

		View viewRoot = inflater.inflate(R.layout.log_view_fragment, container, false);

        tv = (TextView) viewRoot.findViewById(R.id.text_log_view);
		sv = (ScrollView) viewRoot.findViewById(R.id.log_scroll_view);
        pbar = (ProgressBar) viewRoot.findViewById(R.id.pbLogLoadProgress);

		sv.setOnTouchListener(this);

        if (savedInstanceState != null)
        {
            // The default "blank" applies only when the key is absent; the state saved by this
            // class holds "", which also forces a reload.
            mText = savedInstanceState.getString(LOG, "blank");
        }

        if (tv != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
            }
         }

        mLoadLogTask = new LoadLogTextTask();
        if (mLoadLogTask != null)
        {
            mLoadLogTask.execute();
        }

        return viewRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(false);

        // Seeds mText before onCreateView starts the load task; with no saved state, "blank" marks
        // it as not yet loaded.
        if (savedInstanceState != null)
        {
            mText = savedInstanceState.getString(LOG, "blank");
        } else {
            mText = "blank";
        }

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        // Only an empty string is saved rather than the log text, so a recreated fragment reads
        // the log again instead of storing it in the bundle.
        outState.putString(LOG, "");

        super.onSaveInstanceState(outState);

	}

	public void onUpdateInternetStatus(InternetStatus.OnlineStatus status) {

	}

}
