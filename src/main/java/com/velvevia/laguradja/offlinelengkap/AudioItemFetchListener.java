/*
 * Passes the outcome of a fetch for one AudioItem to the activity. A result goes straight to
 * onTrackInfoFetched with the item, while an error's reason is kept in fetchErrorMessage only for
 * timeout or IO errors, and any other error is dropped.
 */
package com.velvevia.laguradja.offlinelengkap;

final class AudioItemFetchListener implements FetchService.FetchListener {
    final AudioItem item;
    final Audioplayer activity;

    AudioItemFetchListener(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result) {
        activity.onTrackInfoFetched(item, result);
    }

    @Override
    public final void onError(String reason, int statusCode) {
        // only these status codes keep the message for later display
        if (statusCode == FetchService.ERROR_TIMEOUT ||
            statusCode == FetchService.ERROR_IO) {
            activity.fetchErrorMessage = reason;
        }
    }
}
