package com.amazon.device.messaging.sdk.internal.library;

public final class R {
	public static final class drawable {
		public static final int ic_download_amazon_active = 0x7f020000;
		public static final int ic_download_amazon_dark = 0x7f020001;
		public static final int ic_download_amazon_light = 0x7f020002;
		public static final int ic_settings_amazon_active = 0x7f020003;
		public static final int ic_settings_amazon_dark = 0x7f020004;
		public static final int ic_settings_amazon_light = 0x7f020005;
		public static final int icon = 0x7f020006;
	}
	
	public static final class attr {
	}
}
