/*
 * Robolectric tests that drive the planner and assistant-chat screens through their real views,
 * with the in-memory server store as the shared state. Each test seeds plans or chat records
 * through the store, logs a user in, starts the activity and taps views or dialog buttons. It
 * waits for asynchronous loads to settle in the UI, then asserts on both the views and the store's
 * lists. The helpers at the end find calendar cells, list rows and texts by walking view
 * hierarchies, so they depend on the layout shapes they cast to.
 */
package com.valtavia.meihe.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.tie.DeepseekAct;
import com.valtavia.meihe.ui.act.user.ReservationAct;
import com.valtavia.meihe.widget.calendarview.CalendarView;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The planner and the assistant chat; a phone-sized screen holds a six-week month above the list. */
@Config(qualifiers = "w360dp-h780dp")
public class PlannerTest extends AppTest {

    // ---------------------------------------------------------------- the planner

    /** Pick a day, add a plan for it, then edit its text and time; the day gets its mark. */
    @Test
    public void addsAndEditsAPlanOfTheSelectedDay() {
        loginAs(2);
        ReservationAct act = start(ReservationAct.class, null);
        CalendarView calendar = act.findViewById(R.id.calendarView);
        // Any day other than today, so the tap actually moves the selection away from today; 15 or
        // 16 exist in every month.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15;
        String date = date(0, day);
        // Selecting a cell is awaited through the date header, because later steps need the list
        // to be loaded for that day.
        click(cell(calendar, day));
        waitFor("the picked day shown", () -> text(act, R.id.textDate).equals(date));

        act.findViewById(R.id.btnAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_remark)).setText("做面部护理");
        add.findViewById(R.id.btn_add).performClick();
        // Both conditions are polled together, since the list row and the calendar dot are
        // refreshed separately after the save.
        waitFor("the plan listed and its day marked", () -> shows(list(act), "做面部护理") && marked(calendar, day));
        assertFalse(add.isShowing());
        assertEquals(1, store().plans.size());
        Store.Plan plan = store().plans.get(0);
        assertEquals(2, plan.uid);
        // Only the date part is checked; the time comes from whatever default the add dialog set.
        assertTrue(plan.plan_time, plan.plan_time.startsWith(date + " "));

        // The edit area inside the row, not the row itself, opens the edit dialog; a tap on the
        // row itself toggles completion, as the next test shows.
        click(row(list(act), "做面部护理").findViewById(R.id.edit_layout));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("修改预约", ((TextView) edit.findViewById(R.id.yyDialogTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_remark)).setText("面部护理和补水");
        edit.findViewById(R.id.yyTime).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = views(picker.getWindow().getDecorView(), NumberPicker.class);
        // Wheel values are taken from the "yyyy-MM-dd" string: characters 0 to 4 give the year and
        // 5 to 7 the month, so "MM" such as 03 parses to 3.
        int[] picked = {Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)), day, 14, 30};
        // Assumes the picker's wheels are found in the order year, month, day, hour, minute.
        for (int i = 0; i < picked.length; i++) wheels.get(i).setValue(picked[i]);
        click(withText(picker.getWindow().getDecorView(), "确定"));
        edit.findViewById(R.id.btn_add).performClick();
        waitFor("the edited plan listed", () -> shows(list(act), "面部护理和补水"));
        assertTrue(shows(list(act), date + " 14:30"));
        assertEquals(1, store().plans.size());
        // The reference taken before the edit now shows the new text, so the edit changes the
        // stored object in place; the size check above rules out a second plan.
        assertEquals("面部护理和补水", plan.content);
        assertEquals(date + " 14:30", plan.plan_time);
    }

    /** A tap marks a plan done and another undoes it; deleting the day's only plan clears its mark. */
    @Test
    public void marksAPlanDoneAndDeletesIt() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Seeded before login and start so that the first load already includes it.
        Store.Plan plan = plan("买面霜", date(0, today) + " 10:00");
        loginAs(2);
        ReservationAct act = start(ReservationAct.class, null);
        CalendarView calendar = act.findViewById(R.id.calendarView);
        waitFor("today's plan", () -> shows(list(act), "买面霜") && marked(calendar, today));

        click(row(list(act), "买面霜"));
        // Only one plan exists, so the first row's radio icon is this plan's.
        waitFor("marked done", () -> plan.is_complete == 1 && radio(act) == R.mipmap.pic_radio_check);
        click(row(list(act), "买面霜"));
        waitFor("marked not done", () -> plan.is_complete == 0 && radio(act) == R.mipmap.pic_radio);

        // Deleting goes through a confirm dialog; the plan is removed only after its confirm
        // button is tapped.
        click(row(list(act), "买面霜").findViewById(R.id.delete_layout));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        waitFor("deleted and unmarked", () -> !shows(list(act), "买面霜") && !marked(calendar, today));
        assertTrue(store().plans.isEmpty());
    }

    /** Moving to the next month selects its first day, lists that day and marks the month's days; back again. */
    @Test
    public void movingMonthListsAndMarksThatMonth() {
        // Day 1 and day 20 of next month, so the list can differ from the calendar marks.
        plan("月初复诊", date(1, 1) + " 09:00");
        plan("月中护理", date(1, 20) + " 15:00");
        // Reassigned to user 1 after seeding; it must appear neither marked nor listed for user 2.
        plan("别人的预约", date(1, 25) + " 15:00").uid = 1;
        loginAs(2);
        ReservationAct act = start(ReservationAct.class, null);
        CalendarView calendar = act.findViewById(R.id.calendarView);

        act.findViewById(R.id.imgNextMonth).performClick();
        // Moving to a month selects its first day, so only day 1's plan is listed, while the marks
        // cover every day in the month that has a plan of user 2.
        waitFor("next month's first day listed", () -> text(act, R.id.textDate).equals(date(1, 1))
                && shows(list(act), "月初复诊") && marked(calendar, 20));
        assertTrue(marked(calendar, 1));
        assertFalse(marked(calendar, 25));
        assertFalse(shows(list(act), "月中护理"));

        act.findViewById(R.id.imgLastMonth).performClick();
        // Going back selects today rather than the first of the month.
        waitFor("back on today", () -> text(act, R.id.textDate).equals(date(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))
                && !shows(list(act), "月初复诊"));
    }

    /** A plan without text never leaves the dialog; a token that no longer holds logs the user out. */
    @Test
    public void planWithoutTextIsRefusedAndBadTokenLogsOut() {
        loginAs(2);
        ReservationAct act = start(ReservationAct.class, null);
        act.findViewById(R.id.btnAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Pressed with the text field left empty.
        add.findViewById(R.id.btn_add).performClick();
        idle();
        assertEquals("请填写预约详情", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertTrue(store().plans.isEmpty());

        // Logs user 2 in again on the store side; the test then expects the app's saved token to
        // be refused on its next request, which the day tap below triggers.
        store().login(store().user(2));
        click(cell(act.findViewById(R.id.calendarView), 1));
        waitFor("logged out", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())
                && (Integer) SPUtils.get(Configs.BaseKey.getUID(), -1) == -1);
    }

    /** The shop-side planner shell opens with its layout. */
    @Test
    public void shopReservationShellOpens() {
        // Fully qualified because it shares its simple name with the imported user-side activity.
        com.valtavia.meihe.ui.act.shop.reservation.ReservationAct act =
                start(com.valtavia.meihe.ui.act.shop.reservation.ReservationAct.class, null);
        assertNotNull(act.findViewById(R.id.rv_week));
    }

    // ---------------------------------------------------------------- the assistant chat

    /** The user's history under the quick questions; a question typed in the dialog shows with its answer, both kept. */
    @Test
    public void asksAQuestionAndSeesItWithTheAnswer() {
        // Two records for user 2 and one for user 1; only user 2's may be listed.
        chat(2, "user", "上次的问题");
        chat(2, "assistant", "上次的回答");
        chat(1, "user", "别人的问题");
        loginAs(2);
        DeepseekAct act = start(DeepseekAct.class, null);
        waitFor("the history", () -> shows(list(act), "上次的回答"));
        // A RecyclerView only has children for laid-out rows, so the list is scrolled to the top
        // before the quick questions can be found.
        list(act).scrollToPosition(0);
        waitFor("the quick questions on top", () -> shows(list(act), "怎么申请退款？"));
        assertFalse(shows(list(act), "别人的问题"));

        act.findViewById(R.id.text_ask).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_send_content)).setText("露屿的口红多少钱");
        input.findViewById(R.id.tv_send).performClick();
        waitFor("question and answer", () -> shows(list(act), "露屿的口红多少钱") && shows(list(act), "丝绒口红"));
        assertFalse(input.isShowing());
        List<Store.ChatRecord> mine = Store.where(store().chat_records, r -> r.uid == 2);
        // Two history records, then the new question and its answer, in that order.
        assertEquals(4, mine.size());
        assertEquals("露屿的口红多少钱", mine.get(2).content);
        assertEquals("assistant", mine.get(3).role);
        // The stored answer itself, not only the list, must carry the product line.
        assertTrue(mine.get(3).content, mine.get(3).content.contains("「露屿 丝绒口红 #01」¥99"));
    }

    /** A quick question is asked with one tap and answered from the user's own data. */
    @Test
    public void quickQuestionIsAskedWithOneTap() {
        plan("做面部护理", date(0, 28) + " 09:00");
        loginAs(2);
        DeepseekAct act = start(DeepseekAct.class, null);
        waitFor("the quick questions", () -> shows(list(act), "我最近有哪些预约？"));
        click(row(list(act), "我最近有哪些预约？"));
        waitFor("the answer", () -> shows(list(act), "做面部护理"));
        // The tap on a quick question stores exactly one question and one answer.
        assertEquals(2, store().chat_records.size());
        assertEquals("我最近有哪些预约？", store().chat_records.get(0).content);
    }

    /** The forum tab's assistant icon asks a guest to log in and opens the chat for a logged-in user. */
    @Test
    public void forumIconOpensTheAssistantOnlyWhenLoggedIn() {
        HomeTabAct home = start(HomeTabAct.class, null);
        click(home.findViewById(R.id.tab_meihe));
        while (shadowOf(home).getNextStartedActivity() != null) ;
        click(home.findViewById(R.id.deepSeekImg));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您尚未登录，前去登录？"));
        // A guest gets the login prompt and no activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());

        loginAs(2);
        click(home.findViewById(R.id.deepSeekImg));
        nextStarted(home, DeepseekAct.class);
    }

    /** Blank input stays in the dialog with a toast and asks nothing. */
    @Test
    public void blankQuestionIsNotSent() {
        loginAs(2);
        DeepseekAct act = start(DeepseekAct.class, null);
        act.findViewById(R.id.img_ask).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_send_content)).setText("   ");
        input.findViewById(R.id.tv_send).performClick();
        idle();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        assertTrue(store().chat_records.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** "yyyy-MM-dd" of the day in the month that many months from now. */
    private static String date(int months, int day) {
        Calendar c = Calendar.getInstance();
        // The day field is reset before the shift, and the day written out is the argument; the
        // caller must pass a day that exists in that month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        // Calendar.MONTH is zero-based, hence the plus one; with months=1 in December the year
        // rolls over and the month prints as 01.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day);
    }

    private Store.Plan plan(String content, String time) {
        Store.Plan p = new Store.Plan();
        // Each new plan gets the next free id in the store's list and belongs to user 2 unless the
        // caller changes it.
        p.id = Store.nextId(store().plans);
        p.uid = 2;
        p.content = content;
        p.plan_time = time;
        store().plans.add(p);
        // The live store object is returned, so tests can change its owner or watch its completion
        // flag.
        return p;
    }

    private void chat(int uid, String role, String content) {
        Store.ChatRecord r = new Store.ChatRecord();
        r.id = Store.nextId(store().chat_records);
        r.uid = uid;
        r.role = role;
        r.content = content;
        // A fixed creation time; nothing in these tests depends on it.
        r.create_time = "2024-03-05 10:00:00";
        store().chat_records.add(r);
    }

    private static RecyclerView list(android.app.Activity act) {
        return act.findViewById(R.id.recyclerView);
    }

    private static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The list row showing the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows currently attached to the list are searched; the first match is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    private static int radio(ReservationAct act) {
        ImageView radio = list(act).getChildAt(0).findViewById(R.id.yyRadio);
        // The shadow reports which resource the drawable was created from, which tells the checked
        // icon from the unchecked one.
        return shadowOf(radio.getDrawable()).getCreatedFromResId();
    }

    /** The day's cell (weekday names are the first row). */
    private static TextView cell(CalendarView calendar, int day) {
        // Starts at child 1 to skip the weekday-name row; each week row holds frame cells whose
        // first child is the day number.
        for (int r = 1; r < calendar.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) calendar.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) ((FrameLayout) row.getChildAt(c)).getChildAt(0);
                // The first cell whose text equals the number wins, so a number shown twice in the
                // grid resolves to the earlier one.
                if (cell.getText().toString().equals(String.valueOf(day))) return cell;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** A marked day carries a dot beside its number. */
    private static boolean marked(CalendarView calendar, int day) {
        // A cell's frame holds only the number unless a dot was added beside it.
        return ((ViewGroup) cell(calendar, day).getParent()).getChildCount() > 1;
    }

    private static View withText(View root, String text) {
        // The text must match exactly; the first such view found is returned.
        for (TextView v : views(root, TextView.class)) {
            if (v.getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no " + text);
    }
}
