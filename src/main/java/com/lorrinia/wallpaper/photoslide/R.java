package com.lorrinia.wallpaper.photoslide;

public final class R {
    public static final class attr { }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int checkbox=0x7f060000;
        public static final int complete=0x7f060006;
        public static final int listview=0x7f060004;
        public static final int refresh=0x7f060003;
        public static final int seek_duration=0x7f060009;
        public static final int seek_fade_interval=0x7f06000a;
        public static final int slide_layout_1=0x7f060007;
        public static final int slide_layout_2=0x7f060005;
        public static final int textView1=0x7f060008;
        public static final int textview=0x7f060002;
        public static final int thumbnail=0x7f060001;
    }
    public static final class layout {
        public static final int folder_item=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int complete=0x7f050002;
        public static final int cross_fade_interval=0x7f050005;
        public static final int hello=0x7f050000;
        public static final int loading_message=0x7f050007;
        public static final int loading_title=0x7f050006;
        public static final int picture_duration=0x7f050004;
        public static final int refresh=0x7f050003;
    }
    public static final class xml {
        public static final int slide_wallpaper=0x7f040000;
    }
}
