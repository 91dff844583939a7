package com.ralnevan.android.shellappsdk;

public final class R {
	public static final class style {
		public static final int RalnevanSASFullscreenDialog = 0x7f0a0000;
		public static final int RalnevanSASProductChooserDialog = 0x7f0a0001;
	}

	public static final class string {
		public static final int ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device = 0x7f090027;
		public static final int ralnevan_sas_could_not_display_advertisement = 0x7f090028;
		public static final int ralnevan_sas_could_not_get_advertising_information = 0x7f090029;
		public static final int ralnevan_sas_network_error = 0x7f09002a;
		public static final int ralnevan_sas_ok = 0x7f09002b;
		public static final int ralnevan_sas_please_check_your_internet_connection = 0x7f09002c;
		public static final int ralnevan_sas_product_chooser_faq = 0x7f09002d;
		public static final int ralnevan_sas_product_chooser_notes = 0x7f09002e;
		public static final int ralnevan_sas_product_chooser_purchase_limit = 0x7f09002f;
		public static final int ralnevan_sas_product_chooser_title = 0x7f090030;
		public static final int ralnevan_sas_product_chooser_tokushouhou = 0x7f090031;
		public static final int ralnevan_sas_server_connection_error = 0x7f090032;
        public static final int ralnevan_sas_system_error = 0x7f090033;
	}

	public static final class layout {
		public static final int ralnevan_sas_dialog = 0x7f070003;
		public static final int ralnevan_sas_dialog_footer = 0x7f070004;
		public static final int ralnevan_sas_notification_largeicon = 0x7f070005;
		public static final int ralnevan_sas_notification_normal = 0x7f070006;
		public static final int ralnevan_sas_product_chooser_view = 0x7f070007;
	}

	public static final class id {
		public static final int ralnevan_sas_dialog_back = 0x7f050010;
		public static final int ralnevan_sas_dialog_close = 0x7f050011;
		public static final int ralnevan_sas_dialog_footer = 0x7f050012;
		public static final int ralnevan_sas_dialog_game_icon = 0x7f050013;
		public static final int ralnevan_sas_dialog_progress_view = 0x7f050014;
		public static final int ralnevan_sas_dialog_webview_holder = 0x7f050015;
		public static final int ralnevan_sas_notification_image = 0x7f050016;
		public static final int ralnevan_sas_notification_text = 0x7f050017;
		public static final int ralnevan_sas_notification_time = 0x7f050018;
		public static final int ralnevan_sas_notification_title = 0x7f050019;
		public static final int ralnevan_sas_product_chooser_webview_holder = 0x7f05001a;
		public static final int ralnevan_sas_top_layout = 0x7f05001b;
	}

	public static final class drawable {
		public static final int ralnevan_sas_dialog_back = 0x7f040026;
		public static final int ralnevan_sas_dialog_back_disable = 0x7f040027;
		public static final int ralnevan_sas_dialog_back_normal = 0x7f040028;
		public static final int ralnevan_sas_dialog_back_pressed = 0x7f040029;
		public static final int ralnevan_sas_dialog_close = 0x7f04002a;
		public static final int ralnevan_sas_dialog_close_normal = 0x7f04002b;
		public static final int ralnevan_sas_dialog_close_pressed = 0x7f04002c;
		public static final int ralnevan_sas_dialog_spinner_background = 0x7f04002d;
	}
}
