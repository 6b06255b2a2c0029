package com.fenvirel.mrx.theme;

public final class R {
    public static final class color {
        public static final int dark_blue = 0x7f0c0023;
        public static final int transparent = 0x7f0c0054;
    }
    public static final class drawable {
        public static final int empty = 0x7f020098;
        public static final int mrxtheme_activated_background_holo_light = 0x7f0200f5;
        public static final int mrxtheme_btn_default_disabled_focused_holo_light = 0x7f0200f6;
        public static final int mrxtheme_btn_default_disabled_holo_light = 0x7f0200f7;
        public static final int mrxtheme_btn_default_focused_holo_light = 0x7f0200f8;
        public static final int mrxtheme_btn_default_holo_light = 0x7f0200f9;
        public static final int mrxtheme_btn_default_normal_holo_light = 0x7f0200fa;
        public static final int mrxtheme_btn_default_pressed_holo_light = 0x7f0200fb;
        public static final int mrxtheme_btn_radio_holo_light = 0x7f0200fc;
        public static final int mrxtheme_btn_radio_off_disabled_focused_holo_light = 0x7f0200fd;
        public static final int mrxtheme_btn_radio_off_disabled_holo_light = 0x7f0200fe;
        public static final int mrxtheme_btn_radio_off_focused_holo_light = 0x7f0200ff;
        public static final int mrxtheme_btn_radio_off_holo_light = 0x7f020100;
        public static final int mrxtheme_btn_radio_off_pressed_holo_light = 0x7f020101;
        public static final int mrxtheme_btn_radio_on_disabled_focused_holo_light = 0x7f020102;
        public static final int mrxtheme_btn_radio_on_disabled_holo_light = 0x7f020103;
        public static final int mrxtheme_btn_radio_on_focused_holo_light = 0x7f020104;
        public static final int mrxtheme_btn_radio_on_holo_light = 0x7f020105;
        public static final int mrxtheme_btn_radio_on_pressed_holo_light = 0x7f020106;
        public static final int mrxtheme_edit_text_holo_light = 0x7f020107;
        public static final int mrxtheme_item_background_holo_light = 0x7f020108;
        public static final int mrxtheme_list_activated_holo = 0x7f020109;
        public static final int mrxtheme_list_focused_holo = 0x7f02010a;
        public static final int mrxtheme_list_longpressed_holo = 0x7f02010b;
        public static final int mrxtheme_list_pressed_holo_light = 0x7f02010c;
        public static final int mrxtheme_list_selector_background_transition_holo_light = 0x7f02010d;
        public static final int mrxtheme_list_selector_disabled_holo_light = 0x7f02010e;
        public static final int mrxtheme_list_selector_holo_light = 0x7f02010f;
        public static final int mrxtheme_textfield_activated_holo_light = 0x7f020110;
        public static final int mrxtheme_textfield_default_holo_light = 0x7f020111;
        public static final int mrxtheme_textfield_disabled_focused_holo_light = 0x7f020112;
        public static final int mrxtheme_textfield_disabled_holo_light = 0x7f020113;
        public static final int mrxtheme_textfield_focused_holo_light = 0x7f020114;
    }
    public static final class style {
        public static final int ButtonMrxTheme = 0x7f080010;
        public static final int DarkBlueTheme = 0x7f080011;
        public static final int EditTextMrxTheme = 0x7f0800af;
        public static final int ImageButtonMrxTheme = 0x7f080012;
        public static final int ListViewMrxTheme = 0x7f0800b0;
        public static final int ListViewMrxTheme_White = 0x7f0800b1;
        public static final int RadioButtonMrxTheme = 0x7f0800bb;
        public static final int SpinnerItemMrxTheme = 0x7f0800bc;
    }
}
