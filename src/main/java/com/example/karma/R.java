package com.example.karma;

public final class R {
    private R() {}

    public static final class color {
        public static int black          = 0x7f060021;
        public static int white          = 0x7f06006a;
        public static int purple_200     = 0x7f060055;
        public static int purple_500     = 0x7f060056;
        public static int purple_700     = 0x7f060057;
        public static int teal_200       = 0x7f060064;
        public static int teal_700       = 0x7f060065;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800ad;
        public static int ic_launcher_foreground = 0x7f0800ae;
        private drawable() {}
    }

    public static final class id {
        public static int homeLayout          = 0x7f0a00c4;
        public static int headerLayout        = 0x7f0a00be;
        public static int tvHeaderPlaylist    = 0x7f0a013f;
        public static int tvHeaderCategory    = 0x7f0a013d;
        public static int tvHeaderExpiry      = 0x7f0a013e;
        public static int tvHeaderTrial       = 0x7f0a0140;
        public static int btnHomeSettings     = 0x7f0a0050;
        public static int btnHomeInfo         = 0x7f0a004c;
        public static int btnHomeLanguage     = 0x7f0a004d;
        public static int btnHomePower        = 0x7f0a004e;
        public static int btnHomeRefresh      = 0x7f0a004f;
        public static int btnHomeChangePlaylist = 0x7f0a004b;
        public static int tvHomePlaylsit      = 0x7f0a0143;
        public static int tvHomeExpiry        = 0x7f0a0141;
        public static int tvHomeMAC           = 0x7f0a0142;
        public static int notActivatedLayout  = 0x7f0a00e0;
        public static int btnNotActivatedPower = 0x7f0a0056;
        public static int playerLayout        = 0x7f0a00e9;
        public static int playerView          = 0x7f0a00ea;
        public static int tvMacAddress        = 0x7f0a0148;
        public static int channelsColumn      = 0x7f0a0068;
        public static int etSearch            = 0x7f0a007f;
        public static int listCategories      = 0x7f0a00d1;
        public static int btnLiveTV           = 0x7f0a0052;
        public static int btnMovies           = 0x7f0a0055;
        public static int btnSeries           = 0x7f0a0059;
        public static int btnRadios           = 0x7f0a0057;
        public static int btnLogout           = 0x7f0a0053;
        public static int btnSettings        = 0x7f0a005a;
        public static int btnReload           = 0x7f0a0058;
        public static int btnSortCategories  = 0x7f0a005f;
        public static int listChannels        = 0x7f0a00d2;
        public static int btnSortContent     = 0x7f0a0060;

        public static int btnSideHome         = 0x7f0a005e;
        public static int btnSideFavorites    = 0x7f0a005c;
        public static int btnSideFullscreen   = 0x7f0a005d;
        public static int tvSideFavoritesIcon = 0x7f0a014d;
        public static int tvCurrentTime       = 0x7f0a013c;

        public static int epgProgress         = 0x7f0a007e;
        public static int nextProgramsContainer= 0x7f0a00dd;
        public static int epgLayout           = 0x7f0a007d;

        public static int switchLastChannel   = 0x7f0a0113;
        public static int switchLockMac       = 0x7f0a0114;
        public static int switchSearchCategory= 0x7f0a0115;
        public static int btnMediaCodec       = 0x7f0a0054;
        public static int btnSettingsClose    = 0x7f0a005b;

        public static int channelLogo         = 0x7f0a0065;
        public static int channelName         = 0x7f0a0066;
        public static int channelNumber       = 0x7f0a0067;
        public static int tvNowPlaying        = 0x7f0a014c;
        public static int tvCurrentProgram    = 0x7f0a013b;
        public static int tvNextTime          = 0x7f0a014a;
        public static int tvNextTitle         = 0x7f0a014b;

        public static int tvMacBottom            = 0x7f0a0149;
        public static int btnChangePIN           = 0x7f0a004a;
        public static int btnInfoClose           = 0x7f0a0051;
        public static int tvInfoPlaylist           = 0x7f0a0146;
        public static int tvInfoExpiry           = 0x7f0a0144;
        public static int tvInfoTrial           = 0x7f0a0147;
        public static int tvInfoMac           = 0x7f0a0145;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int channel_item  = 0x7f0d001d;
        public static int dialog_settings = 0x7f0d0020;
        public static int dialog_info = 0x7f0d001f;
        public static int epg_next_item = 0x7f0d0021;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001e;
        private string() {}
    }

    public static final class style {
        public static int Theme_Karma = 0x7f110133;
        private style() {}
    }
}
