package com.obbedex.services.core;

import android.app.Activity;
import android.app.Fragment;

import com.obbedex.services.external.hex.LogUtil2;
import com.obbedex.services.external.hex.PayResult;
import com.obbedex.services.external.hex.ResourceUtil2;

/** Base of the SDK's screens, hosted in one activity. */
public class BaseFragment extends Fragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ResourceUtil2.init(activity);
    }

    /** Goes back as the back key would. */
    protected void back() {
        getActivity().onBackPressed();
    }

    /** Ends the SDK screen flow with the given result. */
    protected void closePay(PayResult result) {
        LogUtil2.logDebug("closePay: " + result);
        getActivity().finish();
    }
}
