package com.sohu.cyan.android.sdk;

public final class R {

    public static final class attr {
        public static int trimLength = 2130771968;
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2130903040;
        public static int activity_vertical_margin = 2130903041;
    }

    public static final class id {
        public static int action_settings = 2131165187;
        public static int bbsWebView = 2131165185;
        public static int progressBar = 2131165186;
        public static int webviewRelativeLayout = 2131165184;
    }

    public static final class layout {
        public static int activity_cy_bbs = 2130837504;
    }

    public static final class menu {
        public static int cy = 2131099648;
        public static int main = 2131099649;
    }

    public static final class string {
        public static int action_settings = 2131034112;
        public static int app_name = 2131034113;
        public static int cybbs = 2131034114;
        public static int hello_world = 2131034115;
        public static int title_activity_cy = 2131034116;
        public static int title_activity_cy_bbs = 2131034117;
    }

    public static final class style {
        public static int AppBaseTheme = 2130968576;
        public static int AppTheme = 2130968577;
    }

    public static final class styleable {
        public static final int[] ExpandableTextView = {2130771968};
        public static int ExpandableTextView_trimLength = 0;
    }
}
