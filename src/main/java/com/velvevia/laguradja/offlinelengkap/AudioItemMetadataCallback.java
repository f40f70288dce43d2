/*
 * Metadata callback for one AudioItem that closes the progress dialog and opens the track info
 * dialog. It takes the title and path from the item and the artist, album and year from the
 * metadata, using empty strings when the metadata is null; the comment is always blanked before
 * pending requests are cleared.
 */
package com.velvevia.laguradja.offlinelengkap;

final class AudioItemMetadataCallback implements TrackMetadataCallback {
    final Audioplayer activity;
    final AudioItem item;

    AudioItemMetadataCallback(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        activity.removeDialog(Audioplayer.DIALOG_PROGRESS);
        activity.stopProgress();

        activity.trackTitle = item.title;
        if (meta != null) {
            activity.trackArtist = meta.artist;
            activity.trackAlbum = meta.album;
            activity.trackYear = meta.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackInfo();
        activity.trackInfoShown = true;

        activity.clearPendingRequests();
        activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
