package com.solvirel.picdownloader;

public final class R {
    private R() {
    }

    public static final class color {

        public static int black = 2131034145;

        public static int white = 2131034856;

        private color() {}
    }

    public static final class drawable {

        public static int ic_launcher_background = 2131165329;

        public static int ic_launcher_foreground = 2131165330;

        private drawable() {}
    }

    public static final class id {

        public static int VersionText = 2131230734;

        public static int addLinkButton = 2131230792;

        public static int downloadButton = 2131230879;

        public static int imageView = 2131230944;

        public static int linkEditText = 2131230964;

        public static int progressBar = 2131231081;

        public static int progressText = 2131231082;

        public static int recyclerView = 2131231088;

        public static int startDownloadButton = 2131231148;

        public static int urlTextView = 2131231209;

        private id() {}
    }

    public static final class layout {

        public static int activity_main = 2131427356;

        public static int item_image = 2131427375;

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {

        public static int app_name = 2131689500;

        public static int version_1_0 = 2131689639;

        private string() {}
    }

    public static final class style {

        public static int Base_Theme_PicDownloader = 2131755128;

        public static int Theme_PicDownloader = 2131755634;

        private style() {}
    }

    public static final class xml {

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int network_security_config = 2131886082;

        private xml() {}
    }
}
