package velnerel.game.closing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int metaButtonBarButtonStyle = 0x7f020015;
        public static final int metaButtonBarStyle = 0x7f020016;
    }
    public static final class color {
        private color() {}

        public static final int black_overlay = 0x7f040002;
    }
    public static final class drawable {
        private drawable() {}

        public static final int box = 0x7f060004;
        public static final int box_pressed = 0x7f060005;
        public static final int btnbox = 0x7f060006;
        public static final int cloud_download = 0x7f060007;
        public static final int cloud_upload = 0x7f060008;
        public static final int icon_card_sam = 0x7f060023;
        public static final int icon_mahjong = 0x7f060024;
        public static final int icon_mc = 0x7f060025;
        public static final int icon_puzzle = 0x7f060026;
        public static final int icon_reversi = 0x7f060027;
        public static final int icon_speed = 0x7f060028;
        public static final int icon_spot = 0x7f060029;
        public static final int icon_taxi2 = 0x7f06002a;
        public static final int icon_td = 0x7f06002b;
        public static final int icon_tkg = 0x7f06002c;
        public static final int icon_wcc = 0x7f06002d;
        public static final int icon_zombie = 0x7f06002e;
    }
    public static final class id {
        private id() {}

        public static final int Cancel = 0x7f070000;
        public static final int OK = 0x7f070001;
        public static final int app1 = 0x7f07002a;
        public static final int app2 = 0x7f07002b;
        public static final int app3 = 0x7f07002c;
        public static final int app4 = 0x7f07002d;
        public static final int app5 = 0x7f07002e;
        public static final int app6 = 0x7f07002f;
        public static final int app7 = 0x7f070030;
        public static final int app8 = 0x7f070031;
        public static final int app9 = 0x7f070032;
        public static final int body = 0x7f070036;
        public static final int fullscreen_content_controls = 0x7f070043;
    }
    public static final class layout {
        private layout() {}

        public static final int ms_quit_dialog = 0x7f090006;
    }
    public static final class string {
        private string() {}

        public static final int InAppResult0 = 0x7f0c0009;
        public static final int InAppResult1 = 0x7f0c000a;
        public static final int InAppResult2 = 0x7f0c000b;
        public static final int InAppResult3 = 0x7f0c000c;
        public static final int InAppResult4 = 0x7f0c000d;
        public static final int Quit = 0x7f0c0018;
        public static final int Review = 0x7f0c001d;
        public static final int Update = 0x7f0c0022;
        public static final int UpdateForce = 0x7f0c0023;
        public static final int Update_Later = 0x7f0c0024;
        public static final int Update_Now = 0x7f0c0025;
        public static final int mcl_Quit = 0x7f0c0053;
        public static final int mcl_Resume = 0x7f0c0054;
    }
    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0d0000;
        public static final int AppTheme = 0x7f0d0001;
        public static final int ButtonBar = 0x7f0d0002;
        public static final int ButtonBarButton = 0x7f0d0003;
        public static final int FullscreenActionBarStyle = 0x7f0d0004;
        public static final int FullscreenTheme = 0x7f0d0005;
        public static final int QuitTheme = 0x7f0d0006;
        public static final int TransparentDialog = 0x7f0d000e;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] ButtonBarContainerTheme = {
            0x7f020015, 0x7f020016
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }
}
