package com.galdenor.whatsdeleted;

/**
 * The view ids that the activities look up, under the name they import: each is R.id's value.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final class Id {
        private Id() {
        }

        public static final int adViewSettingsStart = R.id.adViewSettingsStart;
        public static final int banner_img_view = R.id.banner_img_view;
        public static final int btn_no = R.id.btn_no;
        public static final int btn_no_conc = R.id.btn_no_conc;
        public static final int btn_yes = R.id.btn_yes;
        public static final int btn_yes_conc = R.id.btn_yes_conc;
        public static final int check_box_app_not = R.id.check_box_app_not;
        public static final int check_box_noti = R.id.check_box_noti;
        public static final int clearmsgs_layout = R.id.clearmsgs_layout;
        public static final int fab_delete = R.id.fab_delete;
        public static final int fab_download = R.id.fab_download;
        public static final int fab_set_status = R.id.fab_set_status;
        public static final int fab_share = R.id.fab_share;
        public static final int layout_advert_policy = R.id.layout_advert_policy;
        public static final int layout_invite = R.id.layout_invite;
        public static final int layout_privacy_policy = R.id.layout_privacy_policy;
        public static final int layout_rate = R.id.layout_rate;
        public static final int privacy_web_view = R.id.privacy_web_view;
        public static final int remind_me_later = R.id.remind_me_later;
        public static final int update_button = R.id.update_button;
        public static final int vpager_image = R.id.vpager_image;
    }
}
