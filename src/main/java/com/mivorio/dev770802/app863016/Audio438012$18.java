package com.mivorio.dev770802.app863016;

final class Audio438012$18 implements Runnable {
	final Audio438012 this$0;
	final AudioItem val$item;
	
	Audio438012$18(Audio438012 pThis, AudioItem pAudioItem) {
		this$0 = pThis;
		val$item = pAudioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLoad();
		this$0.resetTrackInfoFields();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.updateTrackInfoViews();
	  	this$0.showingTrackInfo = true;
	  	this$0.showDialog(2);
	}
}
