package com.raldalix.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int raldalix_bg = 0x7f050305;
        public static int raldalix_border = 0x7f050306;
        public static int raldalix_coral = 0x7f050307;
        public static int raldalix_coral_border = 0x7f050308;
        public static int raldalix_coral_soft = 0x7f050309;
        public static int raldalix_danger = 0x7f05030a;
        public static int raldalix_ink = 0x7f05030b;
        public static int raldalix_ink_secondary = 0x7f05030c;
        public static int raldalix_plum = 0x7f05030d;
        public static int raldalix_plum_soft = 0x7f05030e;
        public static int raldalix_sage = 0x7f05030f;
        public static int raldalix_sage_soft = 0x7f050310;
        public static int raldalix_surface = 0x7f050311;
        public static int raldalix_surface_soft = 0x7f050312;
        public static int raldalix_white = 0x7f050313;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_bubble = 0x7f070079;
        public static int bg_card = 0x7f07007a;
        public static int bg_chip_default = 0x7f07007b;
        public static int bg_chip_selected = 0x7f07007c;
        public static int bg_code_box = 0x7f07007d;
        public static int bg_sheet = 0x7f07007e;
        public static int ic_raldalix = 0x7f07009e;
    }

    public static final class id {

        private id() {
        }

        public static int btnAcceptConsent = 0x7f080065;
        public static int btnCancelAdminCreds = 0x7f080066;
        public static int btnCheckUpdate = 0x7f080067;
        public static int btnCloseSheet = 0x7f080068;
        public static int btnCycleTones = 0x7f080069;
        public static int btnDeleteAccount = 0x7f08006a;
        public static int btnDownloadUpdate = 0x7f08006b;
        public static int btnEditAdminCreds = 0x7f08006c;
        public static int btnGrantBattery = 0x7f08006d;
        public static int btnGrantOverlay = 0x7f08006e;
        public static int btnOpenA11y = 0x7f08006f;
        public static int btnOpenAppInfo = 0x7f080070;
        public static int btnOpenWhatsApp = 0x7f080071;
        public static int btnRegister = 0x7f080072;
        public static int btnSaveAdminCreds = 0x7f080073;
        public static int btnShareApp = 0x7f080074;
        public static int btnSignIn = 0x7f080075;
        public static int btnSignOut = 0x7f080076;
        public static int btnToggleOverlay = 0x7f080077;
        public static int btnToggleServerBox = 0x7f080078;
        public static int btnTriggerRestricted = 0x7f080079;
        public static int etCurrentAdminPassword = 0x7f0800cc;
        public static int etNewAdminPassword = 0x7f0800cd;
        public static int etNewAdminUsername = 0x7f0800ce;
        public static int etPassword = 0x7f0800cf;
        public static int etServerUrl = 0x7f0800d0;
        public static int etUsername = 0x7f0800d1;
        public static int fanRootContainer = 0x7f0800d6;
        public static int llAccountActions = 0x7f080111;
        public static int llAuthForm = 0x7f080112;
        public static int llBatteryCard = 0x7f080113;
        public static int llReadyActions = 0x7f080114;
        public static int llRestrictedSubsteps = 0x7f080115;
        public static int llServerUrlBox = 0x7f080116;
        public static int llStep1Card = 0x7f080117;
        public static int llStep2Card = 0x7f080118;
        public static int llStep3Card = 0x7f080119;
        public static int llSuggestions = 0x7f08011a;
        public static int llUpdateCard = 0x7f08011b;
        public static int llWizardHeroCard = 0x7f08011c;
        public static int rootBubble = 0x7f080199;
        public static int scrollMain = 0x7f0801a4;
        public static int switchAlwaysShow = 0x7f0801da;
        public static int tvA11yHint = 0x7f08020c;
        public static int tvA11yStatus = 0x7f08020d;
        public static int tvAccountStatus = 0x7f08020e;
        public static int tvActiveContact = 0x7f08020f;
        public static int tvAdminDialogTitle = 0x7f080210;
        public static int tvAppInfoBrandHint = 0x7f080211;
        public static int tvBatchBadge = 0x7f080212;
        public static int tvBatteryStatus = 0x7f080213;
        public static int tvCycleLabel = 0x7f080214;
        public static int tvOverlayError = 0x7f080215;
        public static int tvOverlayIntel = 0x7f080216;
        public static int tvOverlayPermStatus = 0x7f080217;
        public static int tvServerSyncStatus = 0x7f080218;
        public static int tvStep1Title = 0x7f080219;
        public static int tvStep2Title = 0x7f08021a;
        public static int tvStep3Title = 0x7f08021b;
        public static int tvSugText = 0x7f08021c;
        public static int tvSugVibe = 0x7f08021d;
        public static int tvUpdateDetails = 0x7f08021e;
        public static int tvUpdateTitle = 0x7f08021f;
        public static int tvWizardHeadline = 0x7f080220;
        public static int tvWizardStepBadge = 0x7f080221;
        public static int tvWizardSubtitle = 0x7f080222;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int dialog_admin_credentials = 0x7f0b002d;
        public static int item_suggestion = 0x7f0b0030;
        public static int overlay_bubble = 0x7f0b006a;
        public static int overlay_sheet = 0x7f0b006b;
    }

    public static final class string {

        private string() {
        }

        public static int accessibility_service_description = 0x7f0e001b;
        public static int accessibility_service_label = 0x7f0e001c;
        public static int accessibility_service_summary = 0x7f0e001d;
        public static int app_name = 0x7f0e001f;
        public static int overlay_notification_channel = 0x7f0e009e;
        public static int overlay_notification_text = 0x7f0e009f;
        public static int overlay_notification_title = 0x7f0e00a0;
        public static int stop_overlay = 0x7f0e00ad;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_WhatsAppRaldalix = 0x7f0f0274;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f110000;
        public static int raldalix_accessibility_config = 0x7f110001;
    }
}
