/*
 * Passes stream metadata for the item it was built with to the owner's showTrackInfo, and on the
 * two error codes checked below stores the failing address in the owner's lastBadHtml.
 */
package com.mivorio.dev770802.app863016;

final class Audio438010MetadataListener implements Callbacks.Listener
{
    final Audio438010 owner;
    final AudioItem item;

    Audio438010MetadataListener(final Audio438010 activity, final AudioItem newItem)
    {
        owner = activity;
        item = newItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onMetadata(final StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    /** {@inheritDoc} */
    @Override
    public final void onError(final String address, final int error)
    {
        // Only error codes -3 and -1 remember the address
        if (error == -3 || error == -1)
            owner.lastBadHtml = address;
    }
}
