package com.dx.xtol;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int dialog_button_color=0x7f040001;
        public static final int detail_balck=0x7f040002;
        public static final int detail_gray=0x7f040003;
        public static final int white=0x7f040004;
        public static final int grayf8=0x7f040005;
        public static final int graye4=0x7f040006;
        public static final int grayd9=0x7f040007;
        public static final int graycc=0x7f040008;
        public static final int grayed=0x7f040009;
        public static final int grayb2=0x7f04000a;
        public static final int gray82=0x7f04000b;
        public static final int gray33=0x7f04000c;
        public static final int black=0x7f04000d;
        public static final int input_fade_color=0x7f040000;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int input_bg=0x7f020002;
        public static final int input_icon=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int mood_photobg=0x7f020005;
        public static final int sample_yuanbao=0x7f020006;
        public static final int space=0x7f020007;
        public static final int tab_background=0x7f020008;
        public static final int widget_header=0x7f020009;
        public static final int taball=0x7f02000a;
        public static final int background=0x7f02000b;
        public static final int textblue=0x7f02000c;
        public static final int textwhite=0x7f02000d;
        public static final int textgary=0x7f02000e;
        public static final int textsoftmsg=0x7f02000f;
        public static final int black_skin_text_color=0x7f020010;
        public static final int trans=0x7f020011;
        public static final int tab_bottom_select_color=0x7f020012;
        public static final int list_item_color=0x7f020013;
    }
    public static final class id {
        public static final int image_head_1=0x7f060000;
        public static final int main_content=0x7f060001;
        public static final int imageView1=0x7f060002;
        public static final int layer_download=0x7f060003;
        public static final int textView1=0x7f060004;
        public static final int download_progessbar=0x7f060005;
        public static final int layer_install=0x7f060006;
        public static final int progressBar1=0x7f060007;
        public static final int image_head_2=0x7f060008;
        public static final int et_input=0x7f06000a;
        public static final int btn_ok=0x7f06000b;
        public static final int view1=0x7f060009;
        public static final int img_icon=0x7f06000c;
        public static final int tv_title=0x7f06000d;
        public static final int imageView2=0x7f06000e;
    }
    public static final class layout {
        public static final int layout_download=0x7f030000;
        public static final int layout_edit_text=0x7f030001;
        public static final int main_webview=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int application_name=0x7f050001;
        public static final int button_ok=0x7f050002;
        public static final int notify_tile=0x7f050003;
        public static final int notify_content_1=0x7f050004;
        public static final int notify_content_2=0x7f050005;
    }
}
