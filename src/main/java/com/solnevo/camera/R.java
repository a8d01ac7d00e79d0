package com.solnevo.camera;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink = 0x7f050067;
        public static int paper = 0x7f0502fb;
        public static int paper_recessed = 0x7f0502fc;
        public static int blue = 0x7f050021;
        public static int card = 0x7f050030;
        public static int divider = 0x7f05005f;
        public static int error = 0x7f050060;
        public static int muted = 0x7f0502f6;
        public static int navy = 0x7f0502f7;
        public static int off = 0x7f0502fa;
    }

    public static final class drawable {
        private drawable() {}
        public static int account_chip = 0x7f070077;
        public static int ic_edit = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_launcher_monochrome = 0x7f070093;
        public static int ic_mark = 0x7f070097;
        public static int ic_stat_camera = 0x7f07009d;
        public static int link_card = 0x7f07009f;
        public static int setup_card = 0x7f0700e8;
        public static int status_dot = 0x7f0700e9;
        public static int status_pill = 0x7f0700ea;
    }

    public static final class id {
        private id() {}
        public static int accountChip = 0x7f080030;
        public static int cameraName = 0x7f08005f;
        public static int cameraNameRow = 0x7f080060;
        public static int cameraPanel = 0x7f080061;
        public static int monitoringHint = 0x7f0800fe;
        public static int previewView = 0x7f08014e;
        public static int root = 0x7f08015a;
        public static int setupCard = 0x7f080174;
        public static int setupText = 0x7f080175;
        public static int signInButton = 0x7f08017a;
        public static int signInMessage = 0x7f08017b;
        public static int signInPanel = 0x7f08017c;
        public static int statLast = 0x7f080193;
        public static int statSkipped = 0x7f080194;
        public static int statUploaded = 0x7f080195;
        public static int statusDot = 0x7f080198;
        public static int statusText = 0x7f080199;
        public static int toggleButton = 0x7f0801c1;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class plurals {
        private plurals() {}
        public static int setup_needed = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int account_details = 0x7f0f001b;
        public static int account_title = 0x7f0f001c;
        public static int app_name = 0x7f0f001e;
        public static int camera_label = 0x7f0f002d;
        public static int cancel = 0x7f0f002e;
        public static int close = 0x7f0f0033;
        public static int monitoring_hint = 0x7f0f0066;
        public static int notification_channel_alerts = 0x7f0f00a5;
        public static int notification_channel_alerts_desc = 0x7f0f00a6;
        public static int notification_channel_capture = 0x7f0f00a7;
        public static int notification_channel_capture_desc = 0x7f0f00a8;
        public static int open_settings = 0x7f0f00a9;
        public static int permissions_denied = 0x7f0f00af;
        public static int rename_body = 0x7f0f00b0;
        public static int rename_failed = 0x7f0f00b1;
        public static int rename_title = 0x7f0f00b2;
        public static int save = 0x7f0f00b3;
        public static int setup_battery = 0x7f0f00b8;
        public static int setup_fix = 0x7f0f00b9;
        public static int setup_overlay = 0x7f0f00ba;
        public static int setup_overlay_hint = 0x7f0f00bb;
        public static int setup_title = 0x7f0f00bc;
        public static int sign_in = 0x7f0f00bf;
        public static int sign_in_body = 0x7f0f00c0;
        public static int sign_in_cancelled = 0x7f0f00c1;
        public static int sign_in_offline = 0x7f0f00c2;
        public static int sign_in_title = 0x7f0f00c3;
        public static int sign_out = 0x7f0f00c4;
        public static int sign_out_body = 0x7f0f00c5;
        public static int sign_out_title = 0x7f0f00c6;
        public static int signing_in = 0x7f0f00c7;
        public static int start_monitoring = 0x7f0f00c8;
        public static int stat_last_upload = 0x7f0f00c9;
        public static int stat_skipped = 0x7f0f00ca;
        public static int stat_uploaded = 0x7f0f00cb;
        public static int status_monitoring = 0x7f0f00cd;
        public static int status_off = 0x7f0f00ce;
        public static int status_permission = 0x7f0f00cf;
        public static int stop_monitoring = 0x7f0f00d0;
    }

    public static final class style {
        private style() {}
        public static int Theme_Solnevo = 0x7f100227;
    }
}
