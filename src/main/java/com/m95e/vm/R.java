package com.m95e.vm;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int cancel=0x7f020001;
        public static final int cancel_pressed=0x7f020002;
        public static final int crop_rotate_btn=0x7f020003;
        public static final int crop_rotate_btn_normal=0x7f020004;
        public static final int crop_rotate_btn_pressed=0x7f020005;
        public static final int crop_zoomin_btn=0x7f020006;
        public static final int crop_zoomin_btn_normal=0x7f020007;
        public static final int crop_zoomin_btn_pressed=0x7f020008;
        public static final int crop_zoomout_btn=0x7f020009;
        public static final int crop_zoomout_btn_normal=0x7f02000a;
        public static final int crop_zoomout_btn_pressed=0x7f02000b;
    }
    public static final class id {
        public static final int action=0x7f050000;
        public static final int cancle=0x7f050002;
        public static final int crop=0x7f050003;
        public static final int crop_rotate=0x7f050004;
        public static final int crop_zoomin=0x7f050006;
        public static final int crop_zoomout=0x7f050005;
        public static final int select=0x7f050001;
    }
    public static final class layout {
        public static final int crop_image=0x7f030000;
        public static final int crop_image_action=0x7f030001;
    }
    public static final class raw {
        public static final int shake=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
