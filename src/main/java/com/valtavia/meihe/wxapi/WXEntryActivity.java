/*
 * WeChat callback entry activity; all its behaviour is inherited from WXCallbackActivity.
 */
package com.valtavia.meihe.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
