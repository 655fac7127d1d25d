package com.umeng;

public final class R {
	
	private R() {
	}
	
	public static final class drawable {
        public static final int umeng_socialize_back_icon=2131231078;
        public static final int umeng_socialize_btn_bg=2131231079;
        public static final int umeng_socialize_copy=2131231080;
        public static final int umeng_socialize_copyurl=2131231081;
        public static final int umeng_socialize_delete=2131231082;
        public static final int umeng_socialize_edit_bg=2131231083;
        public static final int umeng_socialize_menu_default=2131231085;
        public static final int umeng_socialize_more=2131231086;
        public static final int umeng_socialize_share_music=2131231089;
        public static final int umeng_socialize_share_video=2131231090;
        public static final int umeng_socialize_share_web=2131231091;
        
        private drawable() {
        }
    }
    
    public static final class id {
        public static final int progress_bar_parent=2131297103;
        
        public static final int root=2131297193;
        
        public static final int socialize_image_view=2131297276;
        public static final int socialize_text_view=2131297277;
        public static final int umeng_back=2131297732;
        public static final int umeng_del=2131297733;
        public static final int umeng_image_edge=2131297734;
        public static final int umeng_share_btn=2131297735;
        public static final int umeng_share_icon=2131297736;
        public static final int umeng_socialize_follow=2131297737;
        public static final int umeng_socialize_follow_check=2131297738;
        public static final int umeng_socialize_share_bottom_area=2131297739;
        public static final int umeng_socialize_share_edittext=2131297740;
        public static final int umeng_socialize_share_titlebar=2131297741;
        public static final int umeng_socialize_share_word_num=2131297742;
        public static final int umeng_socialize_titlebar=2131297743;
        public static final int umeng_title=2131297744;
        public static final int umeng_web_title=2131297745;
        public static final int webView=2131297784;
        
        private id() {
        }
    }
    
    public static final class layout {
        public static final int socialize_share_menu_item=2131493247;
        public static final int umeng_socialize_oauth_dialog=2131493264;
        public static final int umeng_socialize_share=2131493265;
        
        private layout() {
        }
    }
    
    
    public static final class string {
        public static final int app_name=2131755035;
        public static final int umeng_socialize_sharetodouban=2131755246;
        public static final int umeng_socialize_sharetolinkin=2131755247;
        public static final int umeng_socialize_sharetorenren=2131755248;
        public static final int umeng_socialize_sharetosina=2131755249;
        public static final int umeng_socialize_sharetotencent=2131755250;
        public static final int umeng_socialize_sharetotwitter=2131755251;
        
        private string() {
        }
    }
    
    
    public static final class style {
        public static final int Theme_UMDefault=2131821058;
        
        
        public static final int umeng_socialize_popup_dialog=2131821311;
        
        private style() {
        }
    }
    

}
