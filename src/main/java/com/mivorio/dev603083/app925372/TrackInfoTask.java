package com.mivorio.dev603083.app925372;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups. A screen keeps the running one while its progress dialog
 * shows, and cancels it (cancel(true)) when it goes away; a cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
