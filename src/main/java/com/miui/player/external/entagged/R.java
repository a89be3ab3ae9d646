package com.miui.player.external.entagged;

public final class R {

	private R() {
		// class cannot be instantiate
	}
}
