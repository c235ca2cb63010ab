package uts.sdk.modules.mmPermission;

public final class R {

	private R() {
	}
}
