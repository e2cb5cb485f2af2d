/*
 * Runs three network diagnostics against a host the user types (ping, DNS lookup, and a traceroute
 * built from repeated pings) and shows their output live on screen. onClick checks that a host was
 * entered, stops any running ping or traceroute, and starts one of three AsyncTask inner classes.
 * Each task does its work on a background thread. It appends a record to AGNC_diagnostics.log in
 * the public Downloads directory and writes the same lines into a pipe. publishProgress makes the
 * UI thread drain that pipe into a StringBuilder and the output TextView, and a text watcher keeps
 * the view scrolled to the bottom. The progress bar and Stop button show whether a ping or
 * traceroute is running.
 */
package com.att.agnclient.support;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public class PDToolsFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = "PDTools";

	/**
	 * Shared EventLog singleton. The three helpers below differ only in the tag suffix (I, D or E)
	 * they pass to writeLn.
	 */
	private static EventLog eLog = EventLog.getInstance();
	
	private void LogToBoth(String msg)
	{
		eLog.writeLn("PDTools/I", msg);
	}
	
	private void LogToBothD(String msg)
	{
		eLog.writeLn("PDTools/D", msg);
	}
	
	private void LogToBothE(String msg)
	{
		eLog.writeLn("PDTools/E", msg);
	}
	
	/**
	 * One reference per task kind. The Stop helpers act only when the referenced task is RUNNING,
	 * so a finished task left here does no harm and the next click replaces it.
	 */
	private PingTask mPingTask = null;
	private DnsLookupTask mDnsLookupTask = null;
	private TracerouteTask mTracerouteTask = null;
	
	private ProgressBar prog_bar;
	private Button upload_btn, stop_btn;
	private TextView ping, dns, traceroute, viewlogs, cmd_output;
	private EditText hostname;
	private ScrollView sv_cmdout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedState) 
	{
		// attachToRoot is false because the fragment returns this view and the framework attaches
		// it.
		View fl = inflater.inflate(R.layout.pd_tools_fragment, parent, false);
		
		ping = (TextView)fl.findViewById(R.id.btnPing);
		dns = (TextView)fl.findViewById(R.id.btnDNS);
		traceroute = (TextView)fl.findViewById(R.id.btnTraceRoute);
		hostname = (EditText)fl.findViewById(R.id.txtHostIP);
		sv_cmdout = (ScrollView)fl.findViewById(R.id.svCmdOutput);
		cmd_output = (TextView)fl.findViewById(R.id.txtCmdOutput);
		viewlogs = (TextView)fl.findViewById(R.id.btnViewLogs);
		upload_btn = (Button)fl.findViewById(R.id.btnUpload);
		stop_btn = (Button)fl.findViewById(R.id.btnStop);
		prog_bar = (ProgressBar)fl.findViewById(R.id.pbProgress);
	
		// Set button listeners
		ping.setOnClickListener(this);
		dns.setOnClickListener(this);
		traceroute.setOnClickListener(this);
		viewlogs.setOnClickListener(this);
		upload_btn.setOnClickListener(this);
		stop_btn.setOnClickListener(this);
		
		// Make the progress bar invisible until an I/O task is running
		prog_bar.setVisibility(View.INVISIBLE);
		
		// Each onProgressUpdate sets the whole text, so this watcher fires on every new line and
		// scrolls to the bottom to keep the newest output visible.
		cmd_output.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				sv_cmdout.fullScroll(View.FOCUS_DOWN);
			}
		});
		
		return fl;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);			
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Leaving the screen kills a running ping or traceroute so its external ping process does
		// not outlive the fragment.
		StopPingTask();
		StopTraceTask();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	public static PDToolsFragment newInstance()
	{
		return new PDToolsFragment();
	}
	
	/**
	 * Always hides the progress bar and Stop button first, then stops the ping task only if it is
	 * RUNNING. The return value tells onClick whether a ping was actually stopped, which makes the
	 * Ping button a toggle: a click while pinging only stops it.
	 */
	private boolean StopPingTask()
	{
		prog_bar.setVisibility(View.INVISIBLE);
		stop_btn.setVisibility(View.INVISIBLE);
		stop_btn.setEnabled(false);
		
		if(mPingTask != null && mPingTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mPingTask.stop();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Same contract as StopPingTask, for the traceroute task: returns true only when a running
	 * traceroute was stopped.
	 */
	private boolean StopTraceTask()
	{
		prog_bar.setVisibility(View.INVISIBLE);
		stop_btn.setVisibility(View.INVISIBLE);
		stop_btn.setEnabled(false);
		
		if(mTracerouteTask != null && mTracerouteTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mTracerouteTask.stop();
			return true;
		}
		else
			return false;
	}
	
	@Override
	public void onClick(View v) {
		// View-logs and upload need no hostname, so they return before the host check. Both cast
		// the host activity to PDToolsActivity, which throws if the fragment sits in any other
		// activity.
		if(v.getId() == R.id.btnViewLogs)
		{
			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((PDToolsActivity)getActivity()).loadViewLogFragment();
				}
			});
			
			return;
		}
		
		if(v.getId() == R.id.btnUpload)
		{
			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((PDToolsActivity)getActivity()).loadUploadFragment();
				}
			});
			
			return;
		}
		
		if(v.getId() == R.id.btnStop)
		{
			// Stops whichever of ping or traceroute is running; each helper ignores a task that is
			// not running.
			StopPingTask();
			StopTraceTask();
			return;
		}
		
		// Check if there is a string present in the Hostname/IP address box
		String h = hostname.getText().toString().trim();
		
		if(h == null || h.isEmpty())
		{
			LogToBothE("Error: must enter an IP address or hostname");
			
			Toast.makeText(getActivity(), "You must enter an IP address or hostname", Toast.LENGTH_LONG).show();
			
			return;
		}
		
		// Hide soft keyboard when a button is pressed
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(imm != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		
		switch(v.getId())
		{
		case R.id.btnPing:

			LogToBothD("User clicked Ping button");
			
			// only allow one concurrent task at a time
			StopTraceTask();
			
			// Example: a first click starts a ping, a second click during the ping returns true
			// here and only stops it, and a third click starts a fresh ping.
			if(StopPingTask() == false)
			{
				if(isNetworkAvailable())
				{
					mPingTask = new PingTask();
					mPingTask.execute(h);
				}
				else
				{
					Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
				}
			}
			
			break;
			
		case R.id.btnDNS:
			
			LogToBothD("User clicked DNS button");
			
			// Only allow one concurrent task at a time
			StopPingTask();
			StopTraceTask();
			
			if(isNetworkAvailable())
			{
				mDnsLookupTask = new DnsLookupTask();
				mDnsLookupTask.execute(h);
			}
			else
			{
				Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
			}
			
			break;
			
		case R.id.btnTraceRoute:
			
			LogToBothD("User clicked Traceroute button");
			
			// Only allow one concurrent task at a time
			StopPingTask();
			
			// Toggles the same way as Ping: a click during a running traceroute only stops it.
			if(StopTraceTask() == false)
			{
				if(isNetworkAvailable())
				{
					mTracerouteTask = new TracerouteTask();
					mTracerouteTask.execute(h);
				}
				else
				{
					Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
				}
			}
			
			break;
		}
	}

	
	/**
	 * Returns true only when an active network exists and reports connected; with no active
	 * network (for example, airplane mode) getActiveNetworkInfo gives null and the result is
	 * false.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null && ni.isConnected())
			return true;
		
		return false;
	}
	
	// AsyncTask subclass for a ping operation
	class PingTask extends AsyncTask<String,Void,Void>
	{	
		/**
		 * mProcess is written on the background thread and read by stop() on the UI thread. The
		 * pipe carries output lines from doInBackground to onProgressUpdate.
		 */
		Process mProcess;
		PipedInputStream mPIn;
		PipedOutputStream mPOut;
		BufferedReader mReader;
		
		/**
		 * Holds the whole transcript, because each update replaces the TextView text rather than
		 * appending to it.
		 */
		private StringBuilder sb = null;
		
		@Override
		protected void onPreExecute() {
			cmd_output.setText("");
			
			prog_bar.setVisibility(View.VISIBLE);
			stop_btn.setVisibility(View.VISIBLE);
			stop_btn.setEnabled(true);

			// The pipe is connected on the UI thread before doInBackground starts. If that fails,
			// the cancel makes doInBackground return at its isCancelled check before launching
			// ping.
			mPOut = new PipedOutputStream();
			
			try {
				mPIn = new PipedInputStream(mPOut);
				mReader = new BufferedReader(new InputStreamReader(mPIn));
			} catch (IOException e) {
				cancel(true);
			}
			
			sb = new StringBuilder();
		}
		
		/**
		 * AsyncTask skips onPostExecute for a cancelled task, so after a stop the widgets are
		 * reset by StopPingTask instead.
		 */
		@Override
        protected void onPostExecute(Void results) {
          super.onPostExecute(results);
          
          prog_bar.setVisibility(View.INVISIBLE);
          stop_btn.setVisibility(View.INVISIBLE);
          stop_btn.setEnabled(false);
       }
		
		/**
		 * Destroying the process closes its output, which ends the readLine loop in
		 * doInBackground. cancel(true) also interrupts the worker and makes isCancelled return
		 * true.
		 */
		public void stop()
		{
			LogToBothD("Attempting to stop Ping task...");
			
			if(mProcess != null)
			{
				mProcess.destroy();
			}
			
			cancel(true);
		}
		
		@Override
		protected Void doInBackground(String... arg0) 
		{
			boolean processRunning = false;
			
			PrintWriter pw = null;
			
			try 
			{
				// Every run appends to the same log file. setReadable(true, false) grants read
				// access to all users, not only the owner.
				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				
				if(downloadDir != null)
					downloadDir.mkdirs();
				
				File agncDiag = new File(downloadDir, "AGNC_diagnostics.log");
				
				if(!agncDiag.exists() || !agncDiag.isFile() || !agncDiag.canRead())
				{
					Log.d(TAG, "AGNC_diagnostics file did not exist, creating it.");
					
					agncDiag.createNewFile();
					agncDiag.setReadable(true, false);
				}
				else
				{
					Log.d(TAG, "Diag cmds file already exists");
				}
				
				// FileWriter opens in append mode, so earlier diagnostic runs stay in the file.
				pw = new PrintWriter(new BufferedWriter(new FileWriter(agncDiag, true)));
				
				pw.println("\n\n>>> Pinging: " + arg0[0]);
			}
			catch(FileNotFoundException e)
			{
				LogToBothE("FileNotFoundException: " + e.getMessage());
				return null;
			}
			catch(UnknownHostException e)
			{
				LogToBothE("Error: must enter a valid IP address or hostname");
				return null;
			}
			catch(IOException e)
			{
				LogToBothE("IOException: " + e.getMessage());
				return null;
			}
			
			try
			{	
				if(isCancelled())
					return null;
				
				// Resolves the host only to choose the tool: an IPv6 result runs ping6, anything
				// else runs ping. A lookup failure here is an IOException subclass, so the catch
				// below logs it.
				InetAddress addr = InetAddress.getByName(arg0[0]);
				
				if(addr instanceof Inet6Address)
				{
					// Use ping6
					mProcess = new ProcessBuilder()
						.command("ping6", "-c 10", arg0[0])
						.redirectErrorStream(true)
						.start();
				}
				else
				{
					mProcess = new ProcessBuilder()
						.command("ping", "-c 10", arg0[0])
						.redirectErrorStream(true)
						.start();
				}
				
				// Stays true unless the loop breaks on cancellation, which decides whether the
				// normal-completion path below runs.
				processRunning = true;
				
				BufferedReader br = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
				
				String line = null;
				// Each output line goes to both the log file and the pipe, flushed line by line so
				// onProgressUpdate sees it at once.
				PrintWriter ppw = new PrintWriter(new OutputStreamWriter(mPOut));
				
				while((line = br.readLine()) != null)
				{
					if(isCancelled())
					{
						processRunning = false;
						break;
					}
					
					Log.d(TAG, line);
					
					pw.println(line);
					pw.flush();
					
					ppw.println(line);
					ppw.flush();
			
					publishProgress();
				}
				
				// On normal end, waitFor reaps the process. Nulling mProcess keeps the finally
				// block from destroying it, and the finally still runs after this return and
				// closes the file.
				if(processRunning)
				{
					pw.flush();
					ppw.flush();
					publishProgress();
					
					try
					{
						mProcess.waitFor();
					}
					catch(InterruptedException e)
					{
						// ignore
					}
					
					mProcess = null;
					
					return null;
				}
			}
			catch(IOException e)
			{
				LogToBothE("caught IOException during Ping: " + e.getMessage());
			}
			finally
			{
				// pw is non-null here because every failure in the file block returned before this
				// try.
				pw.flush();
				pw.close();
				
				// If the process is still running, stop it 
				if(mProcess != null)
				{	
					mProcess.destroy();
					mProcess = null;
				}
			}
			
			return null;
		}
		
		// Called by PingTask.publishProgress
		protected void onProgressUpdate(Void... progress) {
			try 
			{
				while(mReader.ready())
				{
					sb.append(mReader.readLine() + "\n");
					
					cmd_output.setText(sb.toString());
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	
	/**
	 * Unlike ping and traceroute, this task does not touch the progress bar or the Stop button,
	 * and it starts no external process.
	 */
	class DnsLookupTask extends AsyncTask<String,Void,Void>
	{
		PipedInputStream mPIn;
		PipedOutputStream mPOut;
		BufferedReader mReader;
		
		StringBuilder sb = null;
		
		@Override
		protected void onPreExecute() {
			cmd_output.setText("");
			
			mPOut = new PipedOutputStream();
			
			try {
				mPIn = new PipedInputStream(mPOut);
				mReader = new BufferedReader(new InputStreamReader(mPIn));
			} catch (IOException e) {
				cancel(true);
			}
			
			sb = new StringBuilder();
		}

		protected void onProgressUpdate(Void... progress) {
			try 
			{
				while(mReader.ready())
				{
					sb.append(mReader.readLine() + "\n");
					
					cmd_output.setText(sb.toString());
				}
			} catch (IOException e) {
				// ignore
			}
		}
		
		public void stop()
		{
			cancel(true);
		}
		
		@Override
		protected Void doInBackground(String... arg0) {
			
			InetAddress addr = null;
			
			// Any failure while opening the log, including a non-IO Throwable, clears this flag,
			// and the task then ends without a lookup.
			boolean success = true;
			
			PrintWriter pw = null;
			
			try 
			{
				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				
				if(downloadDir != null)
					downloadDir.mkdirs();
				
				File agncDiag = new File(downloadDir, "AGNC_diagnostics.log");
				
				if(!agncDiag.exists() || !agncDiag.isFile() || !agncDiag.canRead())
				{
					Log.d(TAG, "AGNC_diagnostics file did not exist, creating it.");
					
					agncDiag.createNewFile();
					agncDiag.setReadable(true, false);
				}
				else
				{
					Log.d(TAG, "Diag cmds file already exists");
				}
				
				pw = new PrintWriter(new BufferedWriter(new FileWriter(agncDiag, true)));
				
				pw.println("\n\n>>> DNS Lookup: " + arg0[0]);
			}
			catch(FileNotFoundException e)
			{
				LogToBothE("FileNotFoundException: " + e.getMessage());
				success = false;
			}
			catch(IOException e)
			{
				LogToBothE("IOException: " + e.getMessage());
				success = false;
			}
			catch(Throwable e)
			{
				LogToBothE("Exception or Error: " + e.getMessage());
				success = false;
			}
			
			if(!success)
			{
				LogToBothE("Exception in DnsLookupTask.doInBackground, cannot continue");
				return null;
			}
			
			// Created only after the log opened, so every later line reaches both the file and the
			// screen.
			PrintWriter pipePW = new PrintWriter(new OutputStreamWriter(mPOut));
			
			if(pw != null)
				pw.println("Looking up: " + arg0[0] + " ...");
			
			pipePW.println("Looking up: " + arg0[0] + " ...");
			pipePW.flush();
			
			publishProgress();
			
			try {
				addr = InetAddress.getByName(arg0[0]);
				
				String ipv6str = null;
				String ipv4str = null;
				
				if(addr instanceof Inet6Address)
					ipv6str = ((Inet6Address)addr).getHostAddress();
				else if(addr instanceof Inet4Address)
					ipv4str = ((Inet4Address)addr).getHostAddress();
				else
					throw new UnknownHostException();
				
				String hostAddr = addr.getHostAddress();
				
				if(hostAddr != null)
				{
					String respLine = "Lookup Result: " + arg0[0] + " resolves to: " + hostAddr;
					
					pw.println(respLine);
					
					pipePW.println(respLine);
					pipePW.flush();
					
					publishProgress();
				}
				
			} catch (UnknownHostException e) {
				LogToBothE("caught UnknownHostException during DNS Lookup: " + e.getMessage());
				
				pw.println("Failed to lookup hostname for: " + arg0[0]);
				pipePW.println("Failed to lookup hostname for: " + arg0[0]);
				pipePW.flush();
				
				publishProgress();
			}
			catch(Exception e)
			{
				// Other lookup errors are ignored
			}
			finally
			{
				// The pipe writer closes after the last publishProgress. Lines already in the pipe
				// stay readable for any pending update.
				pipePW.close();
				
				if(pw != null)
				{
					pw.flush();
					pw.close();
				}
			}
			
			return null;
		}
	}
	
	/**
	 * One hop found by a traceroute probe. hostname is the reply address text parsed from ping
	 * output, or "fail" when a probe got no recognised reply. respTime is in milliseconds for
	 * TTL-exceeded replies and 0.0 otherwise.
	 */
	class HopData
	{
		public String hostname;
		public double respTime;
	};
	
	/**
	 * doInBackground returns a status code for onPostExecute: 0 complete, 2 unknown host, 1 or 3
	 * log-file errors, 77 cancelled, and 99 for anything that ends the run early.
	 */
	class TracerouteTask extends AsyncTask<String,Void,Integer>
	{	
		PipedInputStream mPIn;
		PipedOutputStream mPOut;
		BufferedReader mReader;
		
		private Process mProcess = null;
		/**
		 * Shadows the fragment's EditText of the same name. It keeps the target string for the
		 * unknown-host message.
		 */
		private String hostname = "";
		private StringBuilder sb = null;
		
		@Override
		protected void onPreExecute() {
			cmd_output.setText("");
			
			prog_bar.setVisibility(View.VISIBLE);
			stop_btn.setVisibility(View.VISIBLE);
			stop_btn.setEnabled(true);

			mPOut = new PipedOutputStream();
			
			try {
				mPIn = new PipedInputStream(mPOut);
				mReader = new BufferedReader(new InputStreamReader(mPIn));
			} catch (IOException e) {
				cancel(true);
			}
			
			sb = new StringBuilder();
		}
		
		@Override
        protected void onPostExecute(Integer results) {
          super.onPostExecute(results);
          
          prog_bar.setVisibility(View.INVISIBLE);
          stop_btn.setVisibility(View.INVISIBLE);
          stop_btn.setEnabled(false);
          
          // 77 means the task was cancelled
          if(results == 77)
        	  return;
          
          // Example: a target that fails to resolve returns 2 and shows "traceroute: unknown host"
          // with the name. Codes 1, 3 and 99 all show the generic error.
          if(results == 0)
        	  sb.append("Traceroute is complete.\n");
          else if(results == 2)
          {
        	  if(hostname != null)
        		  sb.append("traceroute: unknown host " + hostname + "\n");
        	  else
        		  sb.append("traceroute: Invalid hostname or address\n");
          }
          else
        	  sb.append("Error during Traceroute\n");
          
          cmd_output.setText(sb.toString());
          
          sv_cmdout.fullScroll(View.FOCUS_DOWN);
		}
		
		public void stop()
		{
			// Cancelling first makes the isCancelled checks in the probe loops return 77.
			// Destroying the process ends any blocking readLine.
			cancel(true);
			
			LogToBothD("Attempting to stop Traceroute AsyncTask");
			
			if(mProcess != null)
				mProcess.destroy();
		}
		
		@Override
		protected Integer doInBackground(String... arg0) {
			
			// Stays at 99 (reported as an error) unless the traceroute finishes
			Integer result = 99;
			
			hostname = arg0[0];
			
			boolean tracerouteComplete = false;
			int ttl = 0;
			
			InetAddress addr = null;
			
			ArrayList<HopData> hops = new ArrayList<HopData>(2);
			
			PrintWriter pw = null;
			
			try
			{
				// Resolution comes before the log file is opened, so an unknown host writes
				// nothing to the log.
				addr = InetAddress.getByName(arg0[0]);
			}
			catch(UnknownHostException e)
			{
				return new Integer(2);
			}
			
			try 
			{
				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				
				if(downloadDir != null)
					downloadDir.mkdirs();
				
				File agncDiag = new File(downloadDir, "AGNC_diagnostics.log");
				
				if(!agncDiag.exists() || !agncDiag.isFile() || !agncDiag.canRead())
				{
					Log.d(TAG, "AGNC_diagnostics file did not exist, creating it.");
					
					agncDiag.createNewFile();
					agncDiag.setReadable(true, false);
				}
				else
				{
					Log.d(TAG, "Diag cmds file already exists");
				}
				
				pw = new PrintWriter(new BufferedWriter(new FileWriter(agncDiag, true)));
				
				pw.println("\n\n>>> Traceroute to: " + arg0[0]);
			}
			catch(FileNotFoundException e)
			{
				LogToBothE("FileNotFoundException: " + e.getMessage());
				
				return new Integer(1);
			}
			catch(IOException e)
			{
				LogToBothE("IOException: " + e.getMessage());
				
				return new Integer(3);
			}
			
			LogToBoth("Starting traceroute...");
			
			PrintWriter pipePW = new PrintWriter(new OutputStreamWriter(mPOut));
			
			pipePW.println("Starting traceroute...");
			pipePW.flush();
			
			publishProgress();
			
			try
			{
				// First phase, probing with rising TTL. ttl is incremented before each probe, so
				// the probes use 1, 2, ... 30. When ++ttl reaches 30 the flag is set, so TTL 30 is
				// the last probe unless a reply from the target ended the loop sooner.
				while(!tracerouteComplete)
				{		
					if(isCancelled())
					{
						return new Integer(77);
					}
					
					// An interrupt from stop() surfaces here as InterruptedException. The catch
					// below returns the current result, 99.
					Thread.sleep(10);
					
					if(++ttl >= 30)
					{
						tracerouteComplete = true;
					}
					
					String ttlArg = "-t " + ttl;
					
					Log.d(TAG, "*** Doing a ping with TTL of: " + ttl);
					
					String line = null;
					
					if(isCancelled())
					{
						return new Integer(77);
					}
					
					// Send an echo request, use Numeric output, send only 1 ping, wait max of 2 sec for response, time to live = ttl
					if(addr instanceof Inet6Address)
					{
						// Use ping6
						mProcess = new ProcessBuilder()
							.command("ping6", "-n", "-c 1", "-w 2", ttlArg, arg0[0])
							.redirectErrorStream(true)
							.start();
					}
					else
					{
						mProcess = new ProcessBuilder()
							.command("ping", "-n", "-c 1", "-w 2", ttlArg, arg0[0])
							.redirectErrorStream(true)
							.start();
					}
					
					if(isCancelled())
					{
						return new Integer(77);
					}
					
					// Timed from just after launch, so respTime covers process start-up plus the
					// round trip. Example: a 12,500,000 ns gap gives 12.5 ms.
					long start = System.nanoTime();
			
					BufferedReader br = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
					
					HopData data = null;
					
					boolean gotHopData = false;
					
					while((line = br.readLine()) != null)
					{
						if(isCancelled())
						{
							return new Integer(77);
						}
						
						Log.d(TAG, line);
						// Lowercased so the phrase matches below do not depend on the ping tool's
						// capitalisation.
						line = line.toLowerCase().trim();
						
						data = new HopData();
						
						if(addr instanceof Inet6Address)
						{
							// IPv6 replies: the hop is the text between "from " and the space
							// before "icmp". For example, "from fe80::1 icmp_seq=1 time exceeded"
							// gives "fe80::1". The target counts as reached when the hop text
							// contains the target as typed.
							if(line.contains("from"))
							{
								data.hostname = line.substring(line.indexOf("from") + 5, line.indexOf("icmp") - 1);
								data.respTime = 0.0d;
								
								// A router or target that answers several probes is listed once.
								// The printed hop number is the list size after adding.
								if(!isHostnameAdded(hops, data.hostname))
								{
									hops.add(data);
									
									printHopNumber(pipePW, hops.size());
								}
								
								if(data.hostname.contains(arg0[0]))
									tracerouteComplete = true;
								
								gotHopData = true;
							}
						}
						else
						{
							if(line.contains("time to live exceed"))
							{
								long gotResp = System.nanoTime();
								
								double respTime = (gotResp - start) / 1000000.0d;
								
								String[] words = line.split("\\s+");
								
								String hostname = "";
								
								if(words.length >= 2)
								{
									hostname = (words[1].trim());
									
									if(hostname.charAt(hostname.length() - 1) == ':')
										hostname = hostname.substring(0, hostname.length() - 1);
								}
								
								data.hostname = hostname;
								data.respTime = respTime;
								
								if(!isHostnameAdded(hops, data.hostname))
								{
									hops.add(data);
									
									printHopNumber(pipePW, hops.size());
								}
								if(data.hostname.contains(arg0[0]))
									tracerouteComplete = true;
								
								gotHopData = true;
							}
							else if(line.contains("bytes from"))
							{
								// An echo reply means the target itself was reached
								data.hostname = line.substring(line.indexOf("from") + 5, line.indexOf(':'));
								data.respTime = 0.0d;
								
								if(!isHostnameAdded(hops, data.hostname))
								{
									hops.add(data);
									
									printHopNumber(pipePW, hops.size());
								}
								
								tracerouteComplete = true;
								
								gotHopData = true;
							}
						}
					}
					
					// A probe with no recognised reply adds a "fail" entry without the duplicate
					// check, so each silent TTL keeps its own row in the final listing.
					if(!gotHopData)
					{
						data = new HopData();
						data.hostname = "fail";
						data.respTime = 0.0d;
						hops.add(data);
						
						printHopNumber(pipePW, hops.size());
					}
					
					pw.flush();
					br.close();
					
					if(isCancelled())
					{
						return new Integer(77);
					}
					
					try
					{
						mProcess.waitFor();
					}
					catch(InterruptedException e)
					{
						// ignore
					}
					
					// The probe has exited by now. Nulling mProcess prevents a second destroy in
					// the finally block.
					mProcess.destroy();
					mProcess = null;
				}
				
				// Ping every discovered hop and print the route
				LogToBothD("Continuing with traceroute...");
				
				if(isCancelled())
				{
					return new Integer(77);
				}
				
				String hostAddr = addr.getHostAddress();
				
				// The 30-hop maximum in this header matches the TTL cap in the probe loop.
				pw.println("Tracing route to " + arg0[0] + " [" + hostAddr + "] over a maximum of 30 hops:\n");
				pipePW.println("\nTracing route to " + arg0[0] + " [" + hostAddr + "] over a maximum of 30 hops:\n");
				pipePW.flush();
				
				publishProgress();
				
				Iterator<HopData> it = hops.iterator();
				int hopNum = 0;
				
				while(it.hasNext())
				{
					HopData hop = it.next();
					String hopName = hop.hostname;
					
					if(isCancelled())
					{
						return new Integer(77);
					}
					
					hopNum++;
					
					// "fail" entries print the row of asterisks. Every other hop is pinged three
					// times with a five-second deadline to collect round-trip times.
					if(!hop.hostname.equalsIgnoreCase("fail"))
					{
						StringBuilder times = new StringBuilder();
						
						if(isCancelled())
						{
							return new Integer(77);
						}
						
						if(addr instanceof Inet6Address)
						{
							mProcess = new ProcessBuilder()
								.command("ping6", "-c 3", "-w 5", hop.hostname)
								.redirectErrorStream(true)
								.start();
						}
						else
						{
							mProcess = new ProcessBuilder()
								.command("ping", "-c 3", "-w 5", hop.hostname)
								.redirectErrorStream(true)
								.start();
						}
						
						if(isCancelled())
						{
							return new Integer(77);
						}
						
						BufferedReader hopReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
						
						String hopLine = null;
						
						while((hopLine = hopReader.readLine()) != null)
						{
							if(isCancelled())
							{
								return new Integer(77);
							}
							
							Log.d(TAG, hopLine);
							hopLine = hopLine.toLowerCase();
							
							// Keeps the text after " time=" from each reply. For example, "...
							// ttl=64 time=3.21 ms" adds "3.21 ms" followed by spaces, and three
							// replies give three times on one row.
							if(hopLine.contains(" bytes from "))
							{
								times.append(hopLine.substring(hopLine.indexOf(" time=") + 6));
								times.append("    ");
							}
							else if(hopLine.contains("timed out"))
							{
								break;
							}
						}
						
						String pingTimes = times.toString().trim();
						// Used only when the hop answered no direct ping. For example, respTime
						// 12.5 gives " 12.5 ms", and IPv6 or echo-reply hops show "  0.0 ms".
						String ttlTime = String.format("%5.1f ms", hop.respTime);
						
						// Fall back to the time measured while probing the hop
						if(pingTimes.length() <= 0)
							pingTimes = ttlTime;
						
						pw.format(" %2d %30s  %s\n", hopNum, pingTimes, hop.hostname);
						pipePW.format(" %2d %30s  %s\n", hopNum, pingTimes, hop.hostname);
						pipePW.flush();
					}
					else
					{
						pw.println(" " + hopNum + "     *          *          *     Request timed out.");
						pipePW.println(" " + hopNum + "     *          *          *     Request timed out.");
						pipePW.flush();
					}
					
					publishProgress();
					
					// Ends the listing at the hop that equals the target's numeric address, with
					// or without a trailing colon, so entries recorded after it are not printed.
					if((hostAddr + ":").equals(hopName) || hostAddr.equals(hopName))
						break;
				}
				
				// Reached only after the listing finishes. Every early return keeps 99, or returns
				// a cancel or file-error code instead.
				result = 0;
				
				pipePW.flush();
				LogToBoth("Traceroute is complete!");
				publishProgress();
			}
			catch(InterruptedException e)
			{
				return result;
			}
			catch(IOException e)
			{
				LogToBothE("caught IOException during traceroute: " + e.getMessage());
				
				return result;
			}
			finally
			{
				// pw is non-null here because both log-file failures returned before this try.
				// Closing the pipe after the final publishProgress still leaves its buffered lines
				// readable.
				pipePW.flush();
				pipePW.close();
				
				pw.flush();
				pw.close();
				
				if(mProcess != null)
				{
					mProcess.destroy();
					mProcess = null;
				}
			}
			
			return result;
		}
		
		/**
		 * Writes a progress line to the pipe only, not to the log file, and pushes it to the
		 * screen at once.
		 */
		private void printHopNumber(PrintWriter ppw, int hopNum)
		{
			ppw.println("Getting information on hop number:  " + hopNum);
			ppw.flush();
			publishProgress();
		}
		
		/**
		 * Linear scan with exact comparison. Both sides come from lowercased output, so case
		 * differences cannot create duplicates.
		 */
		private boolean isHostnameAdded(ArrayList<HopData> h, String name)
		{
			for(int i = 0; i < h.size(); i++)
			{
				if(h.get(i).hostname.equals(name))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Same pipe-draining logic as the other tasks: reads only buffered lines and shows the
		 * full transcript each time.
		 */
		@Override
		protected void onProgressUpdate(Void... progress) {
			try 
			{
				while(mReader.ready())
				{
					sb.append(mReader.readLine() + "\n");
					
					cmd_output.setText(sb.toString());
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
