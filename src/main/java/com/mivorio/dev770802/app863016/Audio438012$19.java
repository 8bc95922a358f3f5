package com.mivorio.dev770802.app863016;

import android.widget.Toast;

final class Audio438012$19 implements Runnable {
	final Audio438012 this$0;
	
	Audio438012$19(Audio438012 pThis) {
		this$0 = pThis;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
