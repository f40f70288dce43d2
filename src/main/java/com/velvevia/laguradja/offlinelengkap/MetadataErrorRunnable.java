/*
 * Runnable that closes the activity's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.widget.Toast;

final class MetadataErrorRunnable implements Runnable {
    final Audioplayer activity;

    MetadataErrorRunnable(Audioplayer activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer.DIALOG_PROGRESS);
        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
