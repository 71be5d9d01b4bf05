package com.obmero.touchless_a3d;

public final class R {

	public static final class string {

		public static final int license_connection_dialog_message = 2131230780;

		public static final int license_denied_dialog_message = 2131230781;

		public static final int ok = 2131230782;

	}

}
