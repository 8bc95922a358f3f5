package com.mivorio.dev770802.app863016;

final class Audio438012$17 implements TrackInfoCallback {
	final Audio438012 this$0;
	final AudioItem val$item;

	Audio438012$17(Audio438012 pThis, AudioItem pAudioItem) {
		this$0 = pThis;
		val$item = pAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLoad();
		this$0.trackTitle = val$item.title;
		// Null track info blanks artist, album and year instead of leaving the previous track's
		// values.
		if (pTrackInfo != null) {
	    	this$0.trackArtist = pTrackInfo.artist;
	    	this$0.trackAlbum = pTrackInfo.album;
	    	if (!"".equals(pTrackInfo.year)) {
	    		this$0.trackYear = pTrackInfo.year;
	    	}
	    	else {
	    		this$0.trackYear = "";
	    	}
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.updateTrackInfoViews();
	 	this$0.showingTrackInfo = true;
		this$0.resetTrackInfoFields();
		this$0.showDialog(2);
	}
}
