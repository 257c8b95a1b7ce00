/*
 * Checks both refusals of real-name verification in order. First, a commit with no photo is
 * stopped on the device by a toast. Then, after a photo is picked, the service rejects the ID, and
 * the device shows its message, leaves the status at 0 and keeps the not-verified panel.
 */
package com.renbenix.wdmj.fragment;

import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.health.HealthServer;
import com.renbenix.stub.server.HealthRoutes;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The refusals of real-name verification (a class of its own: the page keeps its photo file per process). */
public class RealNameRulesTest extends HealthRig {

    /** Real-name errors: no photo is refused on the device, a wrong ID check digit by the service. */
    @Test
    public void realNameWithoutPhotoOrWithAWrongCheckDigitIsRefused() throws Exception {
        startDevice();
        // HealthRig's valid ID with its last digit 7 changed to 8, so only the check digit is
        // wrong.
        HealthRoutes.setPeopleInfo(uid, "张秀英", "110105195003070028", 2);
        serverRefresh();
        assertTrue(waitFor(() -> "110105195003070028".equals(((TextView) home().findViewById(R.id.tv_real_id_card)).getText().toString()), 5000));

        home().findViewById(R.id.btn_commit).performClick();
        // Idle runs the posted toast before it is checked.
        ExampleHost.idle();
        assertTrue(ShadowToast.showedToast("请选择照片"));

        pickPhoto();
        home().findViewById(R.id.btn_commit).performClick();
        assertTrue(waitFor(() -> "身份证号码校验位不正确".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, HealthServer.certificateStatus(uuid));
        assertEquals(View.VISIBLE, home().findViewById(R.id.ll_real_no).getVisibility());
    }
}
