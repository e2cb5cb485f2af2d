/*
 * Asks the system for VPN permission on behalf of NativeVpnService, reports the outcome to it, and
 * then closes itself. On start, VpnService.prepare returns null when consent is already held, so
 * the service is told at once. Otherwise the consent dialog is launched and its answer arrives in
 * onActivityResult.
 */
package com.att.agnclient.NativeVpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import com.att.wificlient.R;

public class NativeVpnActivity extends Activity
{
    /**
     * Request code checked in onActivityResult to recognise the reply from the consent dialog.
     */
    private static final int PREPARE_VPN_EVENT_REQUEST = 303;

    private NativeVpnService mVpnService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nd_stubvpn_act);

        mVpnService = NativeVpnService.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            startActivityForResult(intent, PREPARE_VPN_EVENT_REQUEST);
            Log.d("result", "start activity");
        }
        else {
            mVpnService.setIsPreparedForVPN(true);
            mVpnService.proceedWithConnectionAfterPrepare();
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        if(request == PREPARE_VPN_EVENT_REQUEST){
            Log.d("result", "rr ok");

            if (result == RESULT_OK) {
                mVpnService.setIsPreparedForVPN(true);
            }
            else {
                mVpnService.setIsPreparedForVPN(false);
            }

            // Called whether consent was granted or refused, so the service always learns the
            // outcome before this activity finishes.
            mVpnService.proceedWithConnectionAfterPrepare();

            this.finish();
        }
    }

}
