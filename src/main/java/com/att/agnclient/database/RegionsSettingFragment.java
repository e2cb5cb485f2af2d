/*
 * Shows the regional hotspot directory databases as a list where each region not yet installed can
 * be marked for download and each installed region can be deleted. When the view is created, a
 * background downloadRunnable probes internet reachability, and downloadHandler labels the
 * download button with the result. The download button collects the marked labels and hands them
 * to a worker thread, which first calls updateDB and then download. The worker posts progress and
 * result messages that downloadHandler turns into progress dialogs and changes to the adapter's
 * per-label StateHolder table. getView reads that shared table to draw each row, so every state
 * change becomes visible through notifyDataSetChanged.
 */
package com.att.agnclient.database;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.network.Gateway;
import com.att.wificlient.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

/**
 * Lists the regional hotspot directory databases and lets the user download or delete them.
 */
public class RegionsSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Serves as the log tag, the progress dialog tag and the prefix of worker thread names, which
     * cancel relies on to find a running download by name.
     */
    public static String TAG = RegionsSettingFragment.class.getSimpleName();

    // Codes to identify UI request types
    public static final int UPDATE = 101;
    /**
     * These are message codes posted by downloadRunnable and handled by downloadHandler.
     * CHECK_INTERNET also serves as a request type for downloadRunnable, and its value is distinct
     * from DELETE (1) and DOWNLOAD (0), so the run switch can tell the three apart.
     */
    public static final int DOWNLOAD_SUCCESS = 105;
    public static final int DOWNLOAD_FAILED  = 106;
    public static final int CHECK_INTERNET   = 107;

    /**
     * Set in onCreateView and read later by the adapter and the handler, so they are null until
     * the view has been created.
     */
    ListView lvMain;
    Button btnDownload;
    RegionAdapter adapter;


    public static RegionsSettingFragment newInstance() {
        RegionsSettingFragment fragment = new RegionsSettingFragment();
        return fragment;
    }

    public RegionsSettingFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.hotspot_regions_fragment, container,
                false);

        lvMain = (ListView) v.findViewById(R.id.listView1);
        btnDownload = (Button) v.findViewById(R.id.btnAdd);

        // The button starts disabled with placeholder text. The CHECK_INTERNET reply replaces the
        // text, and the button is enabled only once some region is marked for download.
        btnDownload.setText("Checking internet status ...");
        btnDownload.setEnabled(false);
        btnDownload.setOnClickListener(this);

        adapter = new RegionAdapter();
        lvMain.setAdapter(adapter);
        // The reachability probe is network work, so it runs off the UI thread. The labels are
        // null because the CHECK_INTERNET branch never reads them.
        new Thread(new downloadRunnable(null, new downloadHandler(), CHECK_INTERNET)).start();
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    // onClick method for Download hotspot directory Button
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnAdd) {
            // getDBNeedToDownload builds a new list on each call; its size here only sizes the
            // typed array passed to toArray.
            int size = adapter.getDBNeedToDownload().size();
            if(!adapter.getDBNeedToDownload().isEmpty()){
                // The worker thread name is TAG plus ".downloadRunnable.download".
                new Thread(new downloadRunnable(adapter.getDBNeedToDownload().toArray(new DBManager.DBLabel[size]),
                        new downloadHandler(), downloadRunnable.DOWNLOAD), TAG + ".downloadRunnable.download").start();
            }
            // The button is disabled whether or not a download started, so a second tap cannot
            // start a parallel download. It is turned back on by a checkbox click or by getView
            // finding a region still marked.
            btnDownload.setEnabled(false);
        }
    }

    // Regions name Adapter
    private class RegionAdapter extends ArrayAdapter<DBManager.DBLabel> implements View.OnClickListener{

        /**
         * db_keys fixes the row order and the row count, and db_table holds the mutable state for
         * each label. Both the adapter and downloadHandler read and write db_table.
         */
        DBManager.DBLabel[] db_keys = DBManager.DBLabel.getRegionalDBLabels();
        Hashtable<DBManager.DBLabel, StateHolder> db_table = new Hashtable<>();

        /**
         * Asks the activity's DBManager whether each region is installed, and starts every region
         * unmarked. The fragment must be attached to an AGNCBaseActivity, or the cast throws
         * ClassCastException.
         */
        public RegionAdapter() {
            super(getActivity(), R.layout.regions_name_row);
            for (DBManager.DBLabel label : this.db_keys) {
                StateHolder holder = new StateHolder();
                holder.installed = ((AGNCBaseActivity) getActivity()).db_mana.isDBInstalled(label.db_name);
                holder.need_to_install = false;
                this.db_table.put(label, holder);
            }
        }

        @Override
        public int getCount() {
            // The count comes from db_keys because the superclass was constructed without items,
            // so its own list is empty.
            return db_keys.length;
        }

        @Override
        public DBManager.DBLabel getItem(int position) {
            return db_keys[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Assign the CheckBox, Button, TextView and DBname to newly inflated row.
            view = convertView;
            // A recycled row is rebound in full below, so a reused view shows no stale state.
            if(convertView == null){
                view = getActivity().getLayoutInflater().
                        inflate(R.layout.regions_name_row, parent, false);
            }

            TextView DBname = (TextView)view.findViewById(R.id.region_nameTV);
            // Each setter reads db_table, so after notifyDataSetChanged every row reflects the
            // latest installed and marked state.
            setDBName(db_keys[position], DBname);

            CheckBox DBdownload = (CheckBox)view.findViewById(R.id.regions_Chbox);
            setDBDownloadCheckBox(db_keys[position], DBdownload);

            ImageButton DBdelete = (ImageButton)view.findViewById(R.id.region_delete_btn);
            setDBDeleteButton(db_keys[position], DBdelete);

            // Tag the row with its database label.
            view.setTag(db_keys[position]);

            // Enable download database button if this region is marked for download
            if(this.db_table.get(db_keys[position]).need_to_install){
                // getView only ever turns the button on; turning it off is left to the two onClick
                // methods.
                btnDownload.setEnabled(true);
            }

            return view;
        }

        /**
         * Installed regions hide their checkbox. Other regions show the box checked exactly when
         * need_to_install is set, which clears the check state left over on a recycled row. The
         * tag carries the label to onClick.
         */
        private void setDBDownloadCheckBox(DBManager.DBLabel label, CheckBox checkBox){
            checkBox.setTag(label);
            if (db_table.get(label).installed) {
                checkBox.setChecked(true);
                checkBox.setEnabled(false);
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setChecked(db_table.get(label).need_to_install);
                checkBox.setEnabled(true);
                checkBox.setVisibility(View.VISIBLE);
            }
            checkBox.setOnClickListener(this);
        }

        /**
         * The delete button appears only for installed regions, making it the counterpart of the
         * download checkbox.
         */
        private void setDBDeleteButton(DBManager.DBLabel label, ImageButton button){
            button.setTag(label);
            if (this.db_table.get(label).installed) {
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setEnabled(false);
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(this);
        }

        /**
         * Installed regions are drawn gray and the others black, so the list shows at a glance
         * what is already on the device.
         */
        private void setDBName(DBManager.DBLabel label, TextView textView){
            textView.setText(label.db_UI_name);
            if (this.db_table.get(label).installed) {
                textView.setTextColor(getResources().getColor(R.color.gray));
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }
        }

        /**
         * Both the checkbox and the delete button of every row share this listener. It identifies
         * the row's region through the label stored in the view tag by the setters.
         */
        public void onClick(View v) {

            int resourceID = v.getId();
            DBManager.DBLabel clickedLabel = (DBManager.DBLabel)v.getTag();

            switch(resourceID){

                // onClick method for database Delete button.
                case R.id.region_delete_btn :
                {
                    final AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(getContext());
                    confirmationBuilder.setTitle("Delete Hotspot Region");
                    confirmationBuilder.setMessage("Are you sure you want to delete \"" + clickedLabel.db_UI_name
                            + "\" hotspot directory region?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // Start a thread to delete the database.
                                    final DBManager.DBLabel[] labels = new DBManager.DBLabel[]{clickedLabel};
                                    // Deletion runs on its own thread, named with the region's
                                    // db_name. The result returns as messages that close the
                                    // progress dialog and update db_table.
                                    new Thread(new downloadRunnable(labels, new downloadHandler(), downloadRunnable.DELETE),
                                            TAG + ".downloadRunnable.delete" + "." + clickedLabel.db_name).start();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog confirmation = confirmationBuilder.create();
                    confirmation.show();
                    break;
                }

                // onClick method for Check Box.
                case R.id.regions_Chbox :
                {
                    // isChecked already holds the new state after the click. For example, checking
                    // an uninstalled region sets need_to_install to true, and unchecking it sets
                    // it back to false. Installed rows hide their checkbox, and their branch keeps
                    // the flag false anyway.
                    boolean checked = ((CheckBox) v).isChecked();
                    if(checked){
                        if(this.db_table.get(clickedLabel).installed) {
                            this.db_table.get(clickedLabel).need_to_install = false;
                        } else {
                            this.db_table.get(clickedLabel).need_to_install = true;
                        }
                    }
                    else {
                        this.db_table.get(clickedLabel).need_to_install = false;
                    }
                    break;
                }
            }

            // Runs after every click, including a delete tap before the dialog is answered. The
            // download button ends up enabled exactly when at least one region is marked.
            boolean any_checked_update = false;
            for (DBManager.DBLabel label : db_keys) {
                if(this.db_table.get(label).need_to_install) {
                    any_checked_update = true;
                    break;
                }
            }

            // need to download, so enable database download button
            if(any_checked_update){
                btnDownload.setEnabled(true);
            }
            // Do not need to download, so disable database download button
            else{
                btnDownload.setEnabled(false);
            }
        }

        /**
         * Scans all live JVM threads for one named TAG + ".downloadRunnable.download." + db_name,
         * interrupts the first alive match and returns true. It returns false when no such thread
         * is alive.
         */
        public boolean cancel(DBManager.DBLabel label){
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread t : threads) {
                if( t.getName().compareTo(TAG + ".downloadRunnable.download" + "." + label.db_name) == 0 ){
                    Log.d("thread", t.getName() + " is alive");
                    if(t.isAlive()){
                        t.interrupt();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the marked labels in db_keys order, or an empty list when nothing is marked.
         */
        public ArrayList<DBManager.DBLabel> getDBNeedToDownload(){
            ArrayList<DBManager.DBLabel> labels = new ArrayList<>();
            for (DBManager.DBLabel label : db_keys) {
                if(this.db_table.get(label).need_to_install) {
                  labels.add(label);
                }
            }
            return labels;
        }


        /**
         * Clears every mark; after a failed download this unchecks all rows on the next redraw.
         */
        public void setAsNoNeedToDownload(){
            for (DBManager.DBLabel label : db_keys) {
                this.db_table.get(label).need_to_install = false;
            }
        }
    }

    /**
     * installed starts from DBManager and is later changed by handler messages. need_to_install
     * records the user's mark and stays false for installed regions.
     */
    class StateHolder{
        boolean installed;
        boolean need_to_install;
    }

    /**
     * Runs a download, delete or internet check request off the UI thread.
     */
    class downloadRunnable implements Runnable {

        public static final int DELETE = 1;
        public static final int DOWNLOAD = 0;

        private DBDownloadManager db_download_mana;

        private downloadHandler handler;
        private DBManager.DBLabel[] labels;
        private int request;

        public downloadRunnable(DBManager.DBLabel[] labels, downloadHandler handler, int request) {
            this.handler = handler;
            this.labels = labels;
            this.request = request;
            // Built on the thread that constructs the runnable, from the fragment's activity, so
            // getActivity must not be null at that point.
            this.db_download_mana = new DBDownloadManager(RegionsSettingFragment.this.getActivity());
        }

        @Override
        public void run() {
            switch (this.request) {
                case DELETE:
                    // Only the first label is deleted; the delete dialog always passes a
                    // one-element array.
                    db_download_mana.delete(labels[0], handler);
                    break;
                case DOWNLOAD:
                    // UPDATE opens the progress dialog first. If updateDB fails, download is never
                    // attempted and only DOWNLOAD_FAILED is posted, with a null obj.
                    sendMessage(UPDATE, null, -1);

                    if(!db_download_mana.updateDB(handler)) {
                        sendMessage(DOWNLOAD_FAILED, null, -1);
                        return;
                    }

                    if(!db_download_mana.download(labels, handler)) {
                        sendMessage(DOWNLOAD_FAILED, null,-1);
                        return;
                    }

                    sendMessage(DOWNLOAD_SUCCESS, null,-1);

                    break;
                case CHECK_INTERNET:
                    Log.d("88", "internet check");
                    boolean reachable = false;
                    Gateway mGate = new Gateway();
                    try {
                        // An exception counts as unreachable. The outcome travels in arg1: 0 for
                        // reachable and -1 otherwise.
                        reachable = mGate.probeSMXForInternet(true);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                    Log.d("88", "internet is reachable " + reachable);
                    if (reachable) {
                        sendMessage(CHECK_INTERNET, null, 0);
                    } else {
                        sendMessage(CHECK_INTERNET, null, -1);
                    }
                    break;
                default:
                    Log.d(TAG, "no this request");
            }
        }

        public void sendMessage(int request, Object obj, int arg1){
            // stop if activity is already destroyed.
            if(this.handler == null) return;

            // obtainMessage reuses a pooled Message that is bound to this handler, so sendMessage
            // delivers it on the handler's thread.
            Message msg = this.handler.obtainMessage();
            msg.what = request;
            msg.obj = obj;
            msg.arg1 = arg1;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Every instance is created on the UI thread in onCreateView, onClick or the delete dialog, so
     * messages are handled there. The label, error and msg_pair fields keep the values from the
     * last 2xx message, and DOWNLOAD_FAILED reuses that error.
     */
    private class downloadHandler extends Handler {
        DBManager.DBLabel label;
        Exception error;
        Object[] msg_pair;

        @Override
        public void handleMessage(Message msg) {


            // stop if activity is already destroyed.
            if(getActivity() == null){
                // getActivity is null once the fragment is detached; late messages from a worker
                // are dropped rather than touching a dead UI.
                return;
            }

            switch (msg.what) {

                case UPDATE:{
                    ((AGNCBaseActivity) getActivity()).showProgressDialog(TAG, "preparing...");
                    ((AGNCBaseActivity) getActivity()).lockOrientation();
                    break;
                }

                case DOWNLOAD_SUCCESS:{
                    ((AGNCBaseActivity) getActivity()).dismissProgressDialog();
                    // Redraws the rows from db_table, whose installed flags were changed by the
                    // earlier 202 and 209 messages.
                    adapter.notifyDataSetChanged();
                    ((AGNCBaseActivity) getActivity()).unLock();
                    break;
                }

                case DOWNLOAD_FAILED:{
                    // The alert text prefers this.error from the last 2xx message, then msg.obj,
                    // then a default. DOWNLOAD_FAILED posted by this file's runnable carries a
                    // null obj.
                    Exception failure = (Exception) msg.obj;
                    ((AGNCBaseActivity) getActivity()).dismissProgressDialog();
                    adapter.setAsNoNeedToDownload();
                    adapter.notifyDataSetChanged();
                    ((AGNCBaseActivity) getActivity()).unLock();
                    ((AGNCBaseActivity) getActivity()).showAlertDialog("Download Failed",
                            this.error == null
                                    ? (failure == null ? "Cannot download database at this time, please try again"
                                            : failure.getLocalizedMessage())
                                    : this.error.getLocalizedMessage());
                    break;
                }

                // Download progress and result messages
                case 201:
                case 202:
                case 203:
                case 208:
                case 209:
                case 210:{
                    // msg.obj is expected to be an Object[] of {label, Exception or null}; a
                    // different shape throws ClassCastException here.
                    this.msg_pair = (Object[])msg.obj;
                    this.label = (DBManager.DBLabel)msg_pair[0];
                    this.error = (Exception)msg_pair[1];

                    // Codes 208–210 mirror 201–203, and only the dialog text changes, from
                    // "downloading" to "updating".
                    boolean update_mode = msg.what == 208 || msg.what == 209 || msg.what == 210;

                    if(msg.what == 201 || msg.what == 208) {
                        // Progress is reported in bytes, /1024 gives kBytes.
                        int value = msg.arg1 / 1024;
                        // For example, arg1 = 2,560,000 and arg2 = 5,120,000 give a dialog showing
                        // 2500 of 5000.
                        int max  = msg.arg2 / 1024;
                        ((AGNCBaseActivity) getActivity()).updateProgressDialog(
                                (update_mode ? "updating " : "downloading ") + this.label.db_name, value, max);
                    }
                    else if(msg.what == 202 || msg.what == 209){
                        // Labels missing from db_table are ignored. No redraw happens here; the
                        // rows refresh on DOWNLOAD_SUCCESS or DOWNLOAD_FAILED.
                        if (adapter.db_table.containsKey(this.label)) {
                            adapter.db_table.get(this.label).installed = true;
                            adapter.db_table.get(this.label).need_to_install = false;
                        }
                    }
                    else{
                        if (adapter.db_table.containsKey(this.label)) {
                            adapter.db_table.get(this.label).installed = false;
                            adapter.db_table.get(this.label).need_to_install = false;
                        }
                    }
                    break;
                }

                // Delete started, finished, or failed
                case 204:
                case 205:
                case 206:{
                    this.msg_pair = (Object[])msg.obj;
                    this.label = (DBManager.DBLabel)msg_pair[0];
                    this.error = (Exception)msg_pair[1];

                    // 204 opens the dialog and locks orientation. 205 marks the region as not
                    // installed. 206 restores it as installed. Both 205 and 206 close the dialog
                    // and unlock.
                    if(msg.what == 204){
                        ((AGNCBaseActivity) getActivity()).showProgressDialog("Deleting Hotspot Region","deleting...");
                        ((AGNCBaseActivity) getActivity()).lockOrientation();
                    }else if(msg.what == 205){
                        if (adapter.db_table.containsKey(this.label)){
                            adapter.db_table.get(this.label).installed = false;
                            adapter.db_table.get(this.label).need_to_install = false;
                            adapter.notifyDataSetChanged();
                        }
                        ((AGNCBaseActivity) getActivity()).dismissProgressDialog();
                        ((AGNCBaseActivity) getActivity()).unLock();
                    }
                    else{
                        if (adapter.db_table.containsKey(this.label)){
                            adapter.db_table.get(this.label).installed = true;
                            adapter.db_table.get(this.label).need_to_install = false;
                            adapter.notifyDataSetChanged();
                        }
                        ((AGNCBaseActivity) getActivity()).dismissProgressDialog();
                        ((AGNCBaseActivity) getActivity()).unLock();
                    }
                    break;
                }

                case 207:{
                    // Only shows a toast; db_table and the dialog are left unchanged.
                    Toast.makeText(getActivity(),"Download is cancelled",Toast.LENGTH_SHORT).show();

                    break;
                }

                case CHECK_INTERNET: {
                    // arg1 0 means reachable, and only the button text differs; enabling the
                    // button is left to the checkbox clicks.
                    if (msg.arg1 == 0) {
                        Log.d("88", "is reachable");
                        btnDownload.setEnabled(false);
                        btnDownload.setText(R.string.access_point_regions_download);
                    } else {
                        Log.d("88", "is not reachable");
                        btnDownload.setEnabled(false);
                        btnDownload.setText(R.string.database_status_not_connected);
                    }
                    break;
                }
                default:
                    // Unknown codes are only logged, so a new message code posted to this handler
                    // has no effect until a case handles it.
                    Log.d(TAG, "no this request");
                    break;
            }
        }
    }
}
