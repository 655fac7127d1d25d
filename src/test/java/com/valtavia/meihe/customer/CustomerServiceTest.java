/*
 * Robolectric tests that drive the customer-service screens against the local backend and check
 * both what the screens show and what the backend's Store records. Each screen is started through
 * start or open, which keep its controller so that closeScreens can close it after the test. Tests
 * then poll with waitFor until an HTTP reply or a socket push has been handled. Steps on the other
 * side of the chat go straight over HTTP through post, kefu and customer: staff calls carry their
 * token in the X-Kefu-Token header, and customer calls carry uid and token in the JSON body.
 * settle and answered wait until a screen's socket is ready and OkGo holds no pending call for
 * that screen, so an older reply cannot land after a later socket message.
 */
package com.valtavia.meihe.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import com.google.gson.JsonObject;
import com.lzy.okgo.OkGo;
import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.ui.act.customer.CustomerServiceChatAct;
import com.valtavia.meihe.ui.act.customer.StaffKefuAct;
import com.valtavia.meihe.ui.act.customer.StaffKefuChatAct;
import com.valtavia.meihe.ui.act.customer.StaffKefuLoginAct;
import com.valtavia.meihe.ui.act.customer.StaffKefuSession;
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.server.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The customer's chat, the staff login, the workbench and the agent's chat, over HTTP and /ws/kefu. */
public class CustomerServiceTest extends AppTest {
    /**
     * One OkHttp client, shared by every test, for the requests the test sends itself; these go
     * outside the app's OkGo.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Each JUnit test runs on a new instance, so this list starts empty and holds only the screens
     * opened by the current test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** As AppTest's, but the screens are closed after the test, so their sockets hear no later test. */
    @Override
    protected <T extends Activity> T start(Class<T> cls, Bundle extras) {
        // Null extras are replaced by an empty Bundle, so callers can pass null when a screen
        // needs no arguments.
        return open(new Intent(BaseApp.getApp(), cls).putExtras(extras == null ? new Bundle() : extras), cls);
    }

    /**
     * setup() takes the activity through its creation lifecycle up to resumed and visible. The
     * controller is recorded before idling so the screen is closed even if a later wait fails.
     * Tests call this directly when they already hold an Intent, such as one captured with
     * getNextStartedActivity.
     */
    private <T extends Activity> T open(Intent intent, Class<T> cls) {
        // The intent is used exactly as given, so extras the app put into a started Intent reach
        // the screen unchanged.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        // Idling the main looper runs work the screen posted during setup before the test looks at
        // it.
        idle();
        return controller.get();
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void closeScreens() {
        // close drives each controller through the rest of the lifecycle down to destroy, in the
        // order the screens were opened.
        for (ActivityController<?> controller : opened) controller.close();
    }

    // ---------------------------------------------------------------- the customer's chat

    @Test
    public void customerChatsAboutProductAndAgentReplyArrivesLive() throws Exception {
        // uid 2 is the customer account that every customer-side test here uses.
        loginAs(2);
        // Extras as a product page passes them; the chat shows them as a product card with quick
        // questions.
        Bundle extras = new Bundle();
        extras.putInt("product_id", 1);
        extras.putString("product_name", "山岚 修护面霜 50g");
        extras.putString("product_image", "");
        extras.putString("product_price", "159");
        extras.putString("product_sales", "1520");
        CustomerServiceChatAct chat = start(CustomerServiceChatAct.class, extras);
        // Sending is only checked once the socket is up, so the agent's later reply can arrive
        // live.
        waitFor("the socket", chat::getSocketReady);
        waitFor("the card with its quick replies", () -> showsNow(chat, "山岚 修护面霜 50g") && showsNow(chat, "敏感肌可以用吗？"));
        assertTrue(showsNow(chat, "正在为您接入客服"));

        // With an empty input, sending is refused with a toast and nothing reaches the backend.
        chat.findViewById(R.id.customer_send).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        assertTrue(store().chat_messages.isEmpty());

        type(chat, R.id.customer_input, "有现货吗");
        chat.findViewById(R.id.customer_send).performClick();
        // The input is cleared only after the send, so waiting for both means the send has
        // finished on the screen as well as on the server.
        waitFor("the sent text", () -> !store().chat_messages.isEmpty()
                && ((TextView) chat.findViewById(R.id.customer_input)).length() == 0);
        // The first message created the conversation; it belongs to uid 2 and counts one unread
        // message for staff.
        Store.Conversation c = store().conversations.get(0);
        assertEquals(2, c.uid);
        assertEquals("有现货吗", last().content);
        assertEquals(1, c.unread_staff);

        // The agent claims the conversation and replies over HTTP, and the reply must reach the
        // open chat through the socket, along with the name of the agent now serving.
        String staff = staffToken();
        kefu("/Kefu/claim", staff, "{\"conversation_id\":" + c.id + "}");
        kefu("/Kefu/send", staff, "{\"conversation_id\":" + c.id + ",\"message_type\":\"text\",\"content\":\"有的，今天发货\"}");
        waitFor("the agent's reply over the socket", () -> showsNow(chat, "有的，今天发货") && showsNow(chat, "客服小林正在为您服务"));

        // A quick question stores the question and then a system answer, so the question sits
        // second from the end.
        clickText(chat.getWindow().getDecorView(), "敏感肌可以用吗？");
        waitFor("the quick answer", () -> showsNow(chat, "敏感肌可用"));
        assertEquals("system", last().sender_type);
        assertEquals("敏感肌可以用吗？", store().chat_messages.get(store().chat_messages.size() - 2).content);

        // Tapping 咨询 on the card sends the product itself as a user message that carries the
        // product id.
        clickText(chat.getWindow().getDecorView(), "咨询");
        waitFor("the card sent to the agent", () -> "product".equals(last().message_type));
        assertEquals("user", last().sender_type);
        assertEquals(1, last().product_id);
    }

    @Test
    public void aTextSentWhileTheChatReloadsStaysShown() throws Exception {
        // Checks that a text sent while a reload is in flight is not wiped out when the reload's
        // older reply is applied.
        loginAs(2);
        CustomerServiceChatAct chat = start(CustomerServiceChatAct.class, null);
        settle(chat);
        // The backend's MockWebServer and its dispatcher are private, so they are read by
        // reflection to wrap the dispatcher.
        MockWebServer server = (MockWebServer) field(backend, "server");
        Dispatcher original = (Dispatcher) field(server, "dispatcher");
        // taken opens once the reload's request has reached the server; release lets its held
        // reply go out.
        CountDownLatch taken = new CountDownLatch(1), release = new CountDownLatch(1);
        // The reply is built from the store at once, so it reflects the conversation before the
        // new text, and only its delivery waits.
        server.setDispatcher(new Dispatcher() { // the reload's reply is taken now and handed over on release
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse reply = original.dispatch(request);
                // Only the first request for messages is held; any later one passes straight
                // through.
                if ("/app/CustomerService/messages".equals(request.getPath()) && taken.getCount() > 0) {
                    taken.countDown();
                    release.await();
                }
                return reply;
            }
        });
        try {
            // Feeding a ready message to the handler starts the same reload that a real socket
            // ready would.
            chat.handleSocket("{\"action\":\"ready\"}");
            waitFor("the reload's reply taken", () -> taken.getCount() == 0);
            type(chat, R.id.customer_input, "还在吗");
            chat.findViewById(R.id.customer_send).performClick();
            waitFor("the sent text", () -> showsNow(chat, "还在吗"));
            // The stale reply is let go only after the new text is on screen, and answered then
            // waits until the screen has handled that reply.
            release.countDown();
            answered(chat);
            assertTrue(showsNow(chat, "还在吗"));
        } finally {
            release.countDown();
            server.setDispatcher(original);
        }
    }

    @Test
    public void customerSendsImageAndOrderCard() throws Exception {
        loginAs(2);
        CustomerServiceChatAct chat = start(CustomerServiceChatAct.class, null);
        waitFor("the conversation", () -> chat.getConversationId() > 0);

        // Picking one photo uploads it and sends it as an image message.
        chat.findViewById(R.id.customer_image).performClick();
        pickPhotos(chat, photoDir(1), 1);
        waitFor("the image message", () -> !store().chat_messages.isEmpty());
        assertEquals("image", last().message_type);
        // The media URL is the backend base URL plus the upload's path; the remainder must name a
        // stored upload.
        assertNotNull(store().upload(last().media_url.substring(backend.baseUrl().length())));

        chat.findViewById(R.id.customer_send_order).performClick();
        // The order sheet lists paid orders only, and its search field filters them.
        Dialog sheet = chat.getOrderDialog();
        waitFor("the paid order", () -> showsNow(sheet, "202403150001"));
        type(sheet, R.id.customer_orders_search, "口红");
        // Advancing the main looper clock by 400 ms runs any work the search posted with a delay
        // up to that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("no match", () -> showsNow(sheet, "暂无符合条件的已支付订单"));
        type(sheet, R.id.customer_orders_search, "面霜");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("the match", () -> showsNow(sheet, "202403150001"));
        clickText(sheet.getWindow().getDecorView(), "202403150001");
        // Choosing an order sends it as an order card and closes the sheet.
        waitFor("the order card", () -> showsNow(chat, "订单号：202403150001") && "order".equals(last().message_type));
        assertFalse(sheet.isShowing());
        assertEquals(1, last().order_id);
        assertEquals("order", last().message_type);
    }

    @Test
    public void customerAsksForLogisticsAndOpensTracking() {
        // Order 1 is given the current time before it is shipped through the admin endpoint, which
        // needs no staff token.
        Store.find(store().orders, 1).create_time = Store.now();
        kefu("/Admin/ship_order", null, "{\"order_id\":1,\"company\":\"中通快递\",\"number\":\"ZT100200\"}");
        loginAs(2);
        CustomerServiceChatAct chat = start(CustomerServiceChatAct.class, null);
        waitFor("the conversation", () -> chat.getConversationId() > 0);
        chat.findViewById(R.id.customer_logistics).performClick();
        // The logistics button shows its sheet as a plain dialog, so the latest dialog is taken.
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitFor("the shipped order", () -> showsNow(sheet, "202403150001") && showsNow(sheet, "待收货"));
        clickText(sheet.getWindow().getDecorView(), "202403150001");
        // Tapping the shipped order opens tracking with the order id, the logistics id, the
        // carrier and the tracking number as extras.
        Intent next = nextStarted(chat, OrderLogisticsAct.class);
        assertEquals(1, next.getExtras().getInt("orderId"));
        assertEquals(1, next.getExtras().getInt("wuliuId"));
        assertEquals("中通快递", next.getExtras().getString("logisticsTitle"));
        assertEquals("ZT100200", next.getExtras().getString("logisticsCode"));
    }

    @Test
    public void guestOpeningChatIsSentToLogin() {
        // No loginAs: the chat is opened by a guest.
        CustomerServiceChatAct chat = start(CustomerServiceChatAct.class, null);
        waitFor("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // A second of looper time lets the delayed move to the login screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nextStarted(chat, UserLoginAct.class);
        // A guest's chat never creates a conversation.
        assertTrue(store().conversations.isEmpty());
    }

    @Test
    public void memberTabOpensChatAndStaffLogin() {
        // uid 1 is the account that also has an agent login, so the member tab shows the staff
        // entry.
        loginAs(1);
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_member).performClick();
        waitFor("the staff entry of an agent's account", () -> {
            // Laid out on each poll, since the entry's visibility only counts once the tab is laid
            // out.
            layout(home.getWindow().getDecorView());
            View entry = home.findViewById(R.id.staff_kefu_layout);
            return entry != null && entry.getVisibility() == View.VISIBLE;
        });
        home.findViewById(R.id.staff_kefu_layout).performClick();
        nextStarted(home, StaffKefuLoginAct.class);
        home.findViewById(R.id.chat_layout).performClick();
        nextStarted(home, CustomerServiceChatAct.class);
    }

    // ---------------------------------------------------------------- staff login, logout

    @Test
    public void staffLogsInAfterWrongPassword() {
        // The login screen is opened without a saved staff session.
        StaffKefuLoginAct login = start(StaffKefuLoginAct.class, null);
        type(login, R.id.staff_login_username, "kefu01");
        type(login, R.id.staff_login_password, "wrong");
        login.findViewById(R.id.staff_login_submit).performClick();
        waitFor("the refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login saves no token.
        assertEquals("", StaffKefuSession.INSTANCE.token());

        type(login, R.id.staff_login_password, "kefu2024");
        login.findViewById(R.id.staff_login_submit).performClick();
        // A successful login finishes the login screen and opens the workbench, saving the staff's
        // token and id.
        waitFor("the workbench", login::isFinishing);
        nextStarted(login, StaffKefuAct.class);
        assertEquals(Store.find(store().staff, 1).token, StaffKefuSession.INSTANCE.token());
        assertEquals(1, StaffKefuSession.INSTANCE.staffId());
    }

    @Test
    public void staffLogoutEndsTokenAndLoginKeepsLastAccount() {
        // The session is saved directly, as a successful login would save it.
        staffSession();
        StaffKefuAct bench = start(StaffKefuAct.class, null);
        bench.findViewById(R.id.staff_logout).performClick();
        // Logout ends the token on the backend as well as in the app.
        waitFor("the token ended", () -> Store.find(store().staff, 1).token.isEmpty());
        nextStarted(bench, StaffKefuLoginAct.class);
        // A fresh login screen is prefilled with the last account's username.
        StaffKefuLoginAct login = start(StaffKefuLoginAct.class, null);
        assertEquals("kefu01", ((EditText) login.findViewById(R.id.staff_login_username)).getText().toString());
    }

    // ---------------------------------------------------------------- the workbench

    @Test
    public void workbenchListsQueueFiltersAndRefreshesLive() throws Exception {
        loginAs(2);
        // The customer's side goes over HTTP: ensure returns the conversation, whose id the next
        // sends use as a string field.
        int id = customer("/CustomerService/ensure", "").getAsJsonObject("conversation").get("id").getAsInt();
        customer("/CustomerService/send", ",\"conversation_id\":\"" + id + "\",\"message_type\":\"text\",\"content\":\"在吗\"");
        staffSession();
        StaffKefuAct bench = start(StaffKefuAct.class, null);
        waitFor("the waiting conversation", () -> showsNow(bench, "演示用户") && showsNow(bench, "在吗") && showsNow(bench, "等待接入"));

        // The socket's ready reload must be handled first, or its reply could reset the list after
        // the filter tab is chosen.
        settle(bench);
        bench.findViewById(R.id.staff_tab_closed).performClick();
        waitFor("the closed filter", () -> showsNow(bench, "暂无会话"));
        bench.findViewById(R.id.staff_tab_waiting).performClick();
        waitFor("the waiting filter", () -> showsNow(bench, "在吗"));

        customer("/CustomerService/send", ",\"conversation_id\":\"" + id + "\",\"message_type\":\"text\",\"content\":\"还在吗\"");
        RecyclerView list = bench.findViewById(R.id.staff_conversation_list);
        // The second message must raise the first row's unread count to 2 through the socket,
        // without any poll.
        waitFor("the new message without a poll", () -> showsNow(bench, "还在吗")
                && "2".equals(((TextView) list.getChildAt(0).findViewById(R.id.staff_row_unread)).getText().toString()));
        list.getChildAt(0).performClick();
        Intent open = nextStarted(bench, StaffKefuChatAct.class);
        // The row opens the agent's chat with the conversation id as a long and its current
        // status.
        assertEquals(id, open.getExtras().getLong("conversation_id"));
        assertEquals("waiting", open.getExtras().getString("conversation_status"));
    }

    @Test
    public void rejectedStaffTokenSendsAgentBackToLogin() {
        // A token the backend does not know: the workbench must give up and send the agent to
        // login.
        StaffKefuSession.INSTANCE.save("stale", "kefu01", 1);
        StaffKefuAct bench = start(StaffKefuAct.class, null);
        waitFor("the workbench closed", bench::isFinishing);
        nextStarted(bench, StaffKefuLoginAct.class);

        // Saved again because the first refusal cleared the session.
        StaffKefuSession.INSTANCE.save("stale", "kefu01", 1);
        Bundle extras = new Bundle();
        extras.putLong("conversation_id", 1);
        StaffKefuChatAct chat = start(StaffKefuChatAct.class, extras);
        waitFor("the chat closed", chat::isFinishing);
        nextStarted(chat, StaffKefuLoginAct.class);
        // After a refusal the saved token is empty.
        assertEquals("", StaffKefuSession.INSTANCE.token());
    }

    // ---------------------------------------------------------------- the agent's chat

    @Test
    public void agentClaimsAnswersWithCardAndImageThenCloses() throws Exception {
        loginAs(2);
        CustomerServiceChatAct customer = start(CustomerServiceChatAct.class, null);
        // The customer's socket is up first, so later agent messages arrive live.
        waitFor("the customer's socket", customer::getSocketReady);
        type(customer, R.id.customer_input, "你好");
        customer.findViewById(R.id.customer_send).performClick();
        waitFor("sent", () -> !store().chat_messages.isEmpty());

        staffSession();
        StaffKefuAct bench = start(StaffKefuAct.class, null);
        waitFor("the row", () -> showsNow(bench, "你好"));
        ((RecyclerView) bench.findViewById(R.id.staff_conversation_list)).getChildAt(0).performClick();
        // The Intent is taken from the workbench and opened here so its controller is kept and
        // closed after the test.
        Intent open = shadowOf(bench).getNextStartedActivity();
        StaffKefuChatAct agent = open(open, StaffKefuChatAct.class);
        waitFor("the history", () -> showsNow(agent, "你好") && showsNow(agent, "等待接入"));
        // Opening the agent's chat marks the customer's messages as read for staff.
        assertEquals(0, store().conversations.get(0).unread_staff);
        // The ready reload is handled before the claim, so its older reply cannot overwrite the
        // claimed state.
        settle(agent);

        // Claiming makes the conversation active under staff 1 and tells the customer through the
        // socket.
        agent.findViewById(R.id.staff_chat_claim).performClick();
        waitFor("claimed", () -> showsNow(agent, "由我接待"));
        assertEquals("active", store().conversations.get(0).status);
        assertEquals(1, store().conversations.get(0).current_staff_id);
        waitFor("the customer told", () -> showsNow(customer, "客服小林已接入"));

        type(agent, R.id.staff_chat_input, "您好，请问想了解哪款？");
        agent.findViewById(R.id.staff_chat_send).performClick();
        waitFor("the reply at the customer", () -> showsNow(customer, "您好，请问想了解哪款？"));
        type(customer, R.id.customer_input, "口红有货吗");
        customer.findViewById(R.id.customer_send).performClick();
        waitFor("the customer's next message at the agent", () -> showsNow(agent, "口红有货吗"));

        agent.findViewById(R.id.staff_chat_product).performClick();
        waitFor("the products", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView products = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third item of the product list is product 3, which is sent as a staff card.
        products.performItemClick(null, 2, 2);
        waitFor("the card at the customer", () -> showsNow(customer, "露屿 丝绒口红 #01"));
        assertEquals(3, last().product_id);
        assertEquals("staff", last().sender_type);

        agent.findViewById(R.id.staff_chat_image).performClick();
        pickPhotos(agent, photoDir(1), 1);
        waitFor("the image", () -> "image".equals(last().message_type));
        // The image send's reply is handled before closing, so it cannot bring back an older
        // status.
        answered(agent);

        agent.findViewById(R.id.staff_chat_close).performClick();
        // Closing shows 已结束 at the agent, hides the input bar and tells the customer the
        // conversation has ended.
        waitFor("closed", () -> "已结束".contentEquals(((TextView) agent.findViewById(R.id.staff_chat_status)).getText())
                && showsNow(customer, "会话已结束"));
        assertEquals("closed", store().conversations.get(0).status);
        assertEquals(View.GONE, agent.findViewById(R.id.staff_chat_input_bar).getVisibility());
        answered(agent);

        type(customer, R.id.customer_input, "还有一个问题");
        customer.findViewById(R.id.customer_send).performClick();
        // A customer message after closing puts the conversation back in the queue as waiting, and
        // the agent's open chat shows it.
        waitFor("back in the queue", () -> showsNow(agent, "还有一个问题") && showsNow(agent, "等待接入"));
        assertEquals("waiting", store().conversations.get(0).status);
    }

    // ---------------------------------------------------------------- helpers

    private Store.ChatMessage last() {
        // Precondition: at least one message exists; an empty list throws
        // IndexOutOfBoundsException.
        List<Store.ChatMessage> all = store().chat_messages;
        return all.get(all.size() - 1);
    }

    /** Logs the agent in on the replacement and stores it as StaffKefuLoginAct does. */
    private void staffSession() {
        StaffKefuSession.INSTANCE.save(staffToken(), "kefu01", 1);
    }

    private String staffToken() {
        // Logs in with the seed agent's password and returns the token from the reply's data.
        return post("/Kefu/login", null, "{\"username\":\"kefu01\",\"password\":\"kefu2024\"}").getAsJsonObject("data").get("token").getAsString();
    }

    /**
     * Any reply whose code is not 200 fails the test, with the whole reply as the message.
     */
    private JsonObject kefu(String path, String token, String body) {
        JsonObject reply = post(path, token, body);
        assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
        return reply;
    }

    /** The demo customer's side over HTTP, with uid and token as the app sends them. */
    private JsonObject customer(String path, String fields) {
        // fields must start with a comma, since it is appended straight after the token; uid is
        // sent as a string.
        String body = "{\"uid\":\"2\",\"token\":\"" + store().user(2).token + "\"" + fields + "}";
        return kefu(path, null, body).getAsJsonObject("data");
    }

    /**
     * Sends JSON to the backend's /app path, with the staff token as a header only when it is
     * given.
     */
    private static JsonObject post(String path, String staffToken, String body) {
        Request.Builder request = new Request.Builder().url(backend.baseUrl() + "/app" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body));
        if (staffToken != null) request.header("X-Kefu-Token", staffToken);
        // try-with-resources closes the response after its body is read; an I/O failure becomes an
        // AssertionError.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return json(response.body().string());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setText fires the field's text watchers just as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static boolean showsNow(Activity activity, String text) {
        return showsNow(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsNow(Dialog dialog, String text) {
        return showsNow(dialog.getWindow().getDecorView(), text);
    }

    /** Lays the window out first, so a list shows its rows. */
    private static boolean showsNow(View root, String text) {
        // Without a layout pass, a list may not have bound its rows, and their text would not be
        // found.
        layout(root);
        return shows(root, text);
    }

    /** The socket's "ready" reloads the screen: that reply is handled before the test acts on it. */
    private static void settle(Activity screen) {
        // socketReady is private to the screen, so it is read by reflection.
        waitFor("the socket", () -> (Boolean) field(screen, "socketReady"));
        answered(screen);
    }

    /**
     * Every request of the screen has been answered and handled, so no older reply (with an older
     * state of the conversation) lands after the socket's news of the next step.
     */
    private static void answered(Activity screen) {
        // OkGo's private map of pending calls is keyed by the tag a request was sent with; here
        // the screen is the key.
        Map<?, ?> calls = (Map<?, ?>) field(OkGo.getInstance(), "calls");
        waitFor("the replies", () -> {
            // Read under the map's own lock, since calls are added and removed away from the test
            // thread.
            synchronized (calls) {
                return !calls.containsKey(screen);
            }
        });
        // Idling afterwards runs the main-thread callbacks that handle the last replies.
        idle();
    }

    /**
     * getDeclaredField only searches the object's own class, not its superclasses; a missing field
     * fails the test.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
