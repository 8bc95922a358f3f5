package com.mivorio.dev770802.app863016;

final class Audio438012$16 implements Callbacks.Listener {
	final Audio438012 this$0;
	final AudioItem val$item;
	
	Audio438012$16(Audio438012 pThis, AudioItem pAudioItem) {
		this$0 = pThis;
		val$item = pAudioItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata pStreamMetadata) {
		this$0.showTrackInfo(val$item, pStreamMetadata);
	}

	@Override
	public final void onError(String pString, int pError) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. Any other error is
		// ignored.
		if (pError != -3 && pError != -1) {
			return;
		}
		this$0.lastBadHtml = pString;
	}
}
