/*
 * Runnable that swaps the activity's progress dialog for its track info dialog for one AudioItem.
 * It cancels pending requests, fills the track fields from only the item's title and path, blanks
 * artist, album, year and comment, and marks the info as shown.
 */
package com.velvevia.laguradja.offlinelengkap;

final class AudioItemDialogUpdater implements Runnable {
    final AudioItem item;
    final Audioplayer activity;

    AudioItemDialogUpdater(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer.DIALOG_PROGRESS);
        activity.stopProgress();

        activity.clearPendingRequests();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackInfo();
        activity.trackInfoShown = true;

        activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
