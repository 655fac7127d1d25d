/*
 * Wraps the helpdesk ChatClient singleton: logging in and out, checking for an earlier login,
 * launching ChatActivity, building visitor and queue details, and sending an order card. loginChat
 * and both openChat overloads take the user name from getUserName, which reads the stored phone
 * number. Login, logout and send results reach the caller, or the log, only through a Callback.
 */
package com.valtavia.meihe.utils.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.hyphenate.helpdesk.model.ContentFactory;
import com.hyphenate.helpdesk.model.OrderInfo;
import com.hyphenate.helpdesk.model.QueueIdentityInfo;
import com.hyphenate.helpdesk.model.VisitorInfo;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.library.utils.log.HHLog;
import com.valtavia.meihe.chat.ui.ChatActivity;
import com.valtavia.meihe.config.Configs;

/**
 * 环信聊天的封装
 */
public class ChatHelper {

    /**
     * 登录聊天
     */
    public void loginChat(Callback callBack) {
        // Uses the stored phone number as the user name, with a fixed password string, and reports
        // the outcome to callBack.
        ChatClient.getInstance().login(getUserName(), "CHAT_PASSWORD", callBack);
    }

    /**
     * 登出聊天
     */
    public void loginOutChat(Callback callBack) {
        //true:解除绑定推送；false：不解绑定推送
        ChatClient.getInstance().logout(true, callBack);
    }

    /**
     * 是否已经登录过
     */
    public boolean isLoginChat() {
        // Lets callers skip loginChat when the SDK already holds an earlier login.
        return ChatClient.getInstance().isLoggedInBefore();
    }

    /**
     * 打开聊天
     */
    public void openChat(Context context) {
        Bundle bundleChat = new Bundle();
        String userName = getUserName();
        // The same service IM number is used in both openChat overloads and in sendProductMessage,
        // so all three address one channel.
        String chatImid = "kefuchannelimid_000000";
        // The bundle stores the user's name under the service-number key, while setServiceIMNumber
        // below gets chatImid.
        bundleChat.putString("extra_service_im_number", userName);
        // This overload builds a fresh bundle with img_selected 0; the other writes 3 into the
        // caller's bundle.
        bundleChat.putInt("img_selected", 0);
        Intent intent = new IntentBuilder(context)
                .setTargetClass(ChatActivity.class)
                .setShowUserNick(true)
                .setBundle(bundleChat)
                .setServiceIMNumber(chatImid)
                .build();
        context.startActivity(intent);
    }

    public void openChat(Context context, Bundle bundle) {
        String username = getUserName();
        String chatImid = "kefuchannelimid_000000";
        // Writes into the caller's bundle, so any existing values under these two keys are
        // overwritten and the caller sees the change.
        bundle.putString("extra_service_im_number", username);
        bundle.putInt("img_selected", 3);
        Intent intent = new IntentBuilder(context)
                .setTargetClass(ChatActivity.class)
                .setShowUserNick(true)
                .setBundle(bundle)
                .setServiceIMNumber(chatImid)
                .build();
        context.startActivity(intent);
    }


    /**
     * 创建访客的个人资料
     */
    public static VisitorInfo createVisitorInfo() {
        //构造访客信息。
        VisitorInfo visitorInfo = ContentFactory.createVisitorInfo(null);
        // Each setter returns the same VisitorInfo, so the chain fills one object with fixed
        // values.
        visitorInfo.nickName("张三")
                .name("昵称")
                .qq("10000")
                .phone("10000000000")
                .companyName("easemob")
                .description("")
                .email("visitor@mail.example");
        return visitorInfo;
    }

    /**
     * 创建技能组
     */
    public QueueIdentityInfo createQueueIdentity(String queueName) {
        // A null or empty queue name yields null rather than a queue object, so callers must check
        // for null.
        if (TextUtils.isEmpty(queueName)) {
            return null;
        }
        QueueIdentityInfo queueInfo = ContentFactory.createQueueIdentityInfo(null);
        queueInfo.queueName(queueName);
        return queueInfo;
    }

    /**
     * 发送商品信息
     */
    public void sendProductMessage() {
        String title = "test_order1";
        String order = "订单号：7890";
        String imageUrl = "http://cdn.example/product.png";
        //构建orderInfo
        OrderInfo orderInfo = ContentFactory.createOrderInfo(null);
        orderInfo.title(title)
                .orderTitle(order)
                .price("￥128")
                .desc("2015早春新款高腰复古牛仔裙")
                .imageUrl(imageUrl)
                .itemUrl("https://www.baidu.com");
        // The text body "content" goes to the service number, and the order card is attached to it
        // as extra content.
        Message message = Message.createTxtSendMessage("content", "kefuchannelimid_000000");
        message.addContent(orderInfo);
        //发送消息
        ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
            @Override
            public void onSuccess() {
                // The send result is only logged and never returned, so callers cannot tell
                // whether the card arrived.
                HHLog.w("发送消息成功");
            }

            @Override
            public void onError(int i, String s) {
                HHLog.w("发送消息失败：" + s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * 获取用户的userName
     */
    private String getUserName() {
        // Falls back to "" when no phone number has been stored.
        return (String) SPUtils.get(Configs.BaseKey.getUSER_PHONE(), "");
    }


}
