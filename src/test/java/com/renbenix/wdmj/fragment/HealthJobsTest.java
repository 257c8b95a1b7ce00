/*
 * Drives the device's health pages end to end. Each test starts the device through HealthRig,
 * seeds the health service, moves through pages by taps and the more menu, and waits for the
 * screen to show the outcome. HealthServer and HealthRoutes are also queried directly, so most
 * tests check both the page and what the service recorded.
 */
package com.renbenix.wdmj.fragment;

import static com.renbenix.example.ExampleHost.currentPage;
import static com.renbenix.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.stub.health.HealthServer;
import com.renbenix.stub.server.HealthRoutes;
import com.renbenix.util.PreferenceUtil;

import org.junit.Test;

/** The jobs of the health services on the device's home pages. */
public class HealthJobsTest extends HealthRig {
    /** Real-name verification: the platform's name and ID, a photo, commit; the service's review shows. */
    @Test
    public void realNameIsSubmittedWithThePhotoAndTheRefusalShowsItsReason() throws Exception {
        startDevice();
        // The person's name and ID are set on the service side; the device only sees them after
        // serverRefresh makes the home page reload.
        HealthRoutes.setPeopleInfo(uid, "张秀英", ID, 2);
        serverRefresh();
        assertTrue(waitFor(() -> text(home(), "wd_sign_name").startsWith("张秀英"), 5000));
        assertEquals(ID, ((TextView) home().findViewById(R.id.tv_real_id_card)).getText().toString());

        pickPhoto();
        home().findViewById(R.id.btn_commit).performClick();
        assertTrue(waitFor(() -> home().findViewById(R.id.ll_wait).getVisibility() == View.VISIBLE, 5000));
        // The page's waiting panel and the service's certificate status 2 must agree that the
        // submission arrived.
        assertEquals(2, HealthServer.certificateStatus(uuid));

        HealthServer.review(uuid, false, "照片不清晰");
        // Opening the archives entry makes the device fetch the outcome, seen first as WDSTATUS 3
        // in preferences and then as the failure panel.
        more(R.id.tv_archives);
        assertTrue(waitFor(() -> "3".equals(PreferenceUtil.getInstance().getString("WDSTATUS", "")), 5000));
        assertEquals(View.VISIBLE, home().findViewById(R.id.ll_failure).getVisibility());
        assertEquals("照片不清晰", ((TextView) home().findViewById(R.id.tv_reason)).getText().toString());
    }

    /** Vital signs on the sign page; once certified, page 3 is the health record with its reports. */
    @Test
    public void vitalSignsShowTheLatestReadingsAndTheCertifiedRecordShowsTheReports() throws Exception {
        startDevice();
        HealthServer.addReading(uuid, "bloodPressure", "2026-01-10 08:00:00", values("systolic", 150, "diastolic", 95, "pulse", 72));
        // Two blood pressure readings a day apart: the page must show the later one, 128/82, not
        // the higher 150/95, and count both.
        HealthServer.addReading(uuid, "bloodPressure", "2026-01-11 08:00:00", values("systolic", 128, "diastolic", 82, "pulse", 70));
        // Height 160 and weight 64 give 64 / 1.6 squared = 64 / 2.56 = 25.0, shown as BMI 25 with
        // its class.
        HealthServer.addReading(uuid, "bodyMassIndex", "2026-01-11 08:05:00", values("height", 160, "weight", 64));
        // One report with one item, 6.5 against the range 2.8-5.2, which the detail line later
        // marks with an up arrow.
        HealthServer.addReport(uuid, "年度体检", "2026-01-05", "市第一人民医院", "血脂偏高",
                new String[][]{{"总胆固醇", "6.5", "mmol/L", "2.8-5.2"}});
        HealthRoutes.setPeopleInfo(uid, "张秀英", ID, 2);
        serverRefresh();

        more(R.id.tv_monitor);
        assertTrue(waitFor(() -> text(home(), "wd_sign_bloodPressure").contains("共2次"), 5000));
        assertEquals("血压: 收缩压 128.0mmHg  舒张压 82.0mmHg  脉搏 70.0次/分  [正常高值]  2026-01-11 08:00:00  共2次",
                text(home(), "wd_sign_bloodPressure"));
        assertEquals("BMI: 25 (超重)", text(home(), "wd_sign_bmi"));
        assertEquals("血糖: 暂无数据", text(home(), "wd_sign_bloodGlucose"));

        // The record is certified inside the test, because the report list belongs to the
        // certified record page.
        pickPhoto();
        home().findViewById(R.id.btn_commit).performClick();
        assertTrue(waitFor(() -> HealthServer.certificateStatus(uuid) == 2, 5000));
        HealthServer.review(uuid, true, "");
        more(R.id.tv_archives);
        assertTrue(waitFor(() -> home().findViewWithTag("wd_report_list") != null, 5000));
        View report = ((android.view.ViewGroup) home().findViewWithTag("wd_report_list")).getChildAt(0);
        assertEquals("· 2026-01-05 年度体检 (市第一人民医院)", ((TextView) report).getText().toString());
        report.performClick();
        assertTrue(waitFor(() -> text(home(), "wd_record_detail").contains("总胆固醇"), 5000));
        // 6.5 is above 5.2, so the line ends with the up arrow, and the range follows the
        // reference label.
        assertTrue(text(home(), "wd_record_detail").contains("总胆固醇 6.5 mmol/L (参考 2.8-5.2) ↑"));
    }

    /**
     * Pairs alternating name and value arguments into a map, widening any Number to double, so
     * values("systolic", 150) maps systolic to 150.0. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static java.util.Map<String, Double> values(Object... kv) {
        java.util.Map<String, Double> m = new java.util.HashMap<String, Double>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        }
        return m;
    }

    /** Taps the choice button with this text on the current page, once the reply has listed it. */
    private void choose(String label) throws InterruptedException {
        assertTrue(label, waitFor(() -> choice(label) != null, 5000));
        choice(label).performClick();
    }

    /**
     * Returns the first button in the current page's wd_booking_choices list whose text equals the
     * label, or the first button of any text when label is null; returns null when nothing
     * matches. The page must have that list, and its children must be TextViews.
     */
    private View choice(String label) {
        android.view.ViewGroup list = (android.view.ViewGroup) page().findViewWithTag("wd_booking_choices");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView b = (TextView) list.getChildAt(i);
            if (label == null || b.getText().toString().equals(label)) {
                return b;
            }
        }
        return null;
    }

    /** Booking: hospital, department, doctor, slot; the booking is listed; the same slot again is refused. */
    @Test
    public void aBookedSlotIsListedAndBookingItAgainIsRefused() throws Exception {
        startDevice();
        more(R.id.tv_registration);
        assertEquals(OnlineBookingFragment.class.getName(), currentPage());
        // Each choose waits for the next level to be listed, so hospital, department and doctor
        // are taken strictly in that order.
        choose("市第一人民医院");
        choose("心血管内科");
        choose("王医生 主任医师");
        // After the doctor, the list holds slots, and a slot's text carries its remaining count
        // after 余号.
        assertTrue(waitFor(() -> choice(null) != null && ((TextView) choice(null)).getText().toString().contains("余号"), 5000));
        String slot = ((TextView) choice(null)).getText().toString();
        // Booking moves to another page, and the switcher drops a switch within 500 ms of the last
        // one, so the tap waits first.
        pause();
        choice(null).performClick();
        assertTrue(waitFor(() -> BookingRecordFragment.class.getName().equals(currentPage())
                && page().findViewWithTag("wd_booking_item") != null, 5000));
        assertEquals(1, HealthServer.appointments().size());
        com.google.gson.JsonObject a = HealthServer.appointments().get(0);
        assertEquals(uuid, a.get("memberUuid").getAsString());
        // A slot's text begins with date and period followed by two spaces; the part before the
        // first double space must equal serviceDate, a space, then period.
        assertEquals(slot.substring(0, slot.indexOf("  ")), a.get("serviceDate").getAsString() + " " + a.get("period").getAsString());
        assertEquals(a.get("serviceDate").getAsString() + " " + a.get("period").getAsString()
                + "\n市第一人民医院 心血管内科 王医生  待就诊", text(page(), "wd_booking_item"));

        // Two backs, each followed by idle so the switch completes, lead from the record page
        // through the booking page to the home page.
        page().findViewWithTag("wd_back").performClick();
        ExampleHost.idle();
        page().findViewWithTag("wd_back").performClick();
        ExampleHost.idle();
        assertEquals(SubContactFragment.class.getName(), currentPage());
        more(R.id.tv_registration);
        choose("市第一人民医院");
        choose("心血管内科");
        choose("王医生 主任医师");
        // The first booking took one place, so the slot's label is rebuilt with its count one
        // lower; only counts of 5 and 3 are rewritten.
        String again = slot.replace("余号 5", "余号 4").replace("余号 3", "余号 2");
        choose(again);
        assertTrue(waitFor(() -> text(page(), "wd_booking_state").startsWith("预约失败"), 5000));
        assertEquals("预约失败: 已预约该时段", text(page(), "wd_booking_state"));
        assertEquals(OnlineBookingFragment.class.getName(), currentPage());
        assertEquals(1, HealthServer.appointments().size());
    }

    /**
     * Taps the view tagged group_option, so answer("wd_lifeway_3", 1) taps wd_lifeway_3_1; a
     * missing tag gives a NullPointerException.
     */
    private void answer(String group, int option) {
        page().findViewWithTag(group + "_" + option).performClick();
    }

    /** Assessments: lifestyle scores per area and the constitution from the 18 answers. */
    @Test
    public void assessmentsShowTheScoresPerAreaAndTheConstitution() throws Exception {
        startDevice();
        more(R.id.tv_assess);
        assertEquals(HealthAssessFragment.class.getName(), currentPage());
        for (int i = 1; i <= 15; i++) {
            // Questions 1-3 take option 1, 4-6 take option 3 and 7-15 take option 2; the results
            // are matched by substring, so the order of areas does not matter.
            answer("wd_lifeway_" + i, i <= 3 ? 1 : i <= 6 ? 3 : 2);
        }
        page().findViewWithTag("wd_lifeway_submit").performClick();
        assertTrue(waitFor(() -> text(page(), "wd_lifeway_results").contains("总分"), 5000));
        String lifeway = text(page(), "wd_lifeway_results");
        assertTrue(lifeway, lifeway.contains("总分 50 较差"));
        assertTrue(lifeway, lifeway.contains("睡眠 100 良好") && lifeway.contains("饮食 0 较差") && lifeway.contains("运动 50 较差"));

        for (int i = 1; i <= 18; i++) {
            // Questions 3 and 4 take option 5, question 9 takes option 3, question 10 takes option
            // 2, and the rest take option 1.
            answer("wd_tcm_" + i, i == 3 || i == 4 ? 5 : i == 9 ? 3 : i == 10 ? 2 : 1);
        }
        page().findViewWithTag("wd_tcm_submit").performClick();
        assertTrue(waitFor(() -> text(page(), "wd_tcm_results").contains("体质:"), 5000));
        assertTrue(text(page(), "wd_tcm_results"), text(page(), "wd_tcm_results").endsWith("体质: 气虚质  倾向: 痰湿质"));
    }

    /** An unanswered question stops either assessment on the device; nothing is recorded. */
    @Test
    public void anAssessmentWithAMissingAnswerIsRefused() throws Exception {
        startDevice();
        more(R.id.tv_assess);
        // Both areas start with their no-record texts, which are checked again at the end to show
        // that nothing was stored.
        assertTrue(waitFor(() -> text(page(), "wd_lifeway_results").equals("暂无评估记录")
                && text(page(), "wd_tcm_results").equals("暂无辨识记录"), 5000));
        for (int i = 1; i <= 14; i++) {
            answer("wd_lifeway_" + i, 1);
        }
        page().findViewWithTag("wd_lifeway_submit").performClick();
        // Asserted without a wait: the missing answer is caught on the device before any request,
        // naming question 15, the one left out.
        assertEquals("生活方式评估第 15 题未作答", text(page(), "wd_assess_state"));
        for (int i = 1; i <= 18; i++) {
            if (i != 7) {
                answer("wd_tcm_" + i, 2);
            }
        }
        page().findViewWithTag("wd_tcm_submit").performClick();
        assertEquals("体质辨识第 7 题未作答", text(page(), "wd_assess_state"));
        // Half a second lets any request that did go out come back before both result areas are
        // checked as unchanged.
        waitFor(() -> false, 500);
        assertEquals("暂无评估记录", text(page(), "wd_lifeway_results"));
        assertEquals("暂无辨识记录", text(page(), "wd_tcm_results"));
    }

    /** Consultation: a question to a department reaches the service; the doctor's reply shows on refresh. */
    @Test
    public void aQuestionReachesTheDoctorAndTheReplyShows() throws Exception {
        startDevice();
        pause();
        // The consultation entry is a view on the home page itself, not an item of the more menu.
        home().findViewById(R.id.ll_online).performClick();
        ExampleHost.idle();
        assertEquals(OnlinedDoctorFragment.class.getName(), currentPage());
        assertTrue(waitFor(() -> page().findViewWithTag("wd_office") != null, 5000));
        android.view.ViewGroup offices = (android.view.ViewGroup) page().findViewWithTag("wd_office_list");
        for (int i = 0; i < offices.getChildCount(); i++) {
            if (((TextView) offices.getChildAt(i)).getText().toString().equals("心血管内科")) {
                offices.getChildAt(i).performClick();
            }
        }
        ((TextView) page().findViewWithTag("wd_consult_input")).setText("最近血压偏高, 需要调整用药吗?");
        page().findViewWithTag("wd_consult_send").performClick();
        assertTrue(waitFor(() -> page().findViewWithTag("wd_msg_me") != null, 5000));
        // The device stores the question's id under WDQUESTIONID, and the service keys the
        // conversation by it.
        String question = PreferenceUtil.getInstance().getString("WDQUESTIONID", "");
        assertEquals("最近血压偏高, 需要调整用药吗?", HealthServer.consultation(question).get(0).get("msgText").getAsString());

        // The reply is added on the service side; the page only shows it after the refresh tap
        // below.
        assertTrue(HealthServer.doctorReply(question, "请连续三天早晚测量血压后复诊。"));
        page().findViewWithTag("wd_consult_refresh").performClick();
        assertTrue(waitFor(() -> page().findViewWithTag("wd_msg_doctor") != null, 5000));
        assertTrue(text(page(), "wd_msg_doctor").startsWith("医生: 请连续三天早晚测量血压后复诊。"));
    }

    /** Tips and suggestions: the day's tip and the articles for a 76-year-old woman; one opens full screen. */
    @Test
    public void suggestionsFitThePersonAndOpenFullScreen() throws Exception {
        startDevice();
        HealthRoutes.setPeopleInfo(uid, "张秀英", ID, 2);
        serverRefresh();
        more(R.id.tv_suggest);
        android.view.ViewGroup list = (android.view.ViewGroup) home().findViewWithTag("wd_suggest_list");
        assertTrue(waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0)).getText().toString().contains("老年人"), 5000));
        assertEquals(2, list.getChildCount());
        assertEquals("· 老年人合理膳食", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("· 老年人防跌倒", ((TextView) list.getChildAt(1)).getText().toString());
        assertTrue(waitFor(() -> text(home(), "wd_monitor_tips").length() > 0, 5000));

        list.getChildAt(1).performClick();
        ExampleHost.idle();
        assertEquals(WDH5FulScreenFragment.class.getName(), currentPage());
        assertEquals("老年人防跌倒", ((TextView) page().findViewById(R.id.tv_shop_title)).getText().toString());
        android.webkit.WebView web = page().findViewById(R.id.webview_shop);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the article
        // body is checked in that HTML instead of a rendering.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("夜间保持照明"));
    }
}
