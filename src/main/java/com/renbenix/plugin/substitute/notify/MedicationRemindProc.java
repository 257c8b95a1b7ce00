/*
 * Refreshes the stored medication schedule. The notification body is ignored, the list is fetched
 * from the server, and the raw response string is saved under the "medication_remind" preference.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;

/**
 * 服药提醒-同步服药单
 */
public class MedicationRemindProc implements NotificationProcessItf {

    @Override
    public void process(final String notificationStr) {

        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void processMessage(String s) {

                Log.e("sub", "medication_remind=" + s);
                // Each success overwrites the previous value with the unparsed response.
                PreferenceUtil.getInstance().setString("medication_remind", s);

            }

            @Override
            public void onError(int i) {

                // Failure leaves the saved schedule unchanged and only hides the loading
                // indicator.
                LoadingHelper.hide();
            }
        };

        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getMedication", null, null, resultCallback);

    }
}
