/*
 * Soundboard playback on top of AudioService. It supplies its own action strings, player type 1
 * and notification id 2, and onStartCommand dispatches incoming intents to play, pause, skip,
 * stop, rewind, URL handling and the conditional pause or play methods. A play request for a sound
 * already playing seeks back to zero first. A receiver for the audio-becoming-noisy broadcast is
 * registered in onCreate and unregistered in onDestroy, and it turns that broadcast into a pause
 * command. Audio focus is transient with ducking allowed, and on API 26 and later it uses one
 * cached AudioFocusRequest.
 */
package com.mivorio.dev603083.app925372;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioServiceBinder<SoundboardService>(this);
    }

    /**
     * onStartCommand compares each intent action to these strings, so senders must use exactly the
     * same values.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev603083.app925372.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev603083.app925372.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev603083.app925372.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev603083.app925372.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev603083.app925372.soundboard.action.REWIND";
    }

    /**
     * If the state is Playing and the player supports SEEK_TO, the position is reset to 0 before
     * the superclass plays. Pressing the same sound twice therefore restarts it, and in every
     * other case the call is passed on unchanged.
     */
    @Override
    final void play(Intent intent)
    {
        // restart a sound that is already playing from its beginning
        if (playbackState == PlaybackState.Playing
            && player != null && player.supports(AudioPlayer.Action.SEEK_TO))
        {
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onPlaybackStopped()
    {

    }

    @Override
    protected final void onPlaybackPaused()
    {

    }

    @Override
    protected final void onPlaybackResumed()
    {

    }

    @Override
    protected final void onPlaybackCompleted()
    {

    }

    @Override
    protected final void onTitleChanged(String newTitle)
    {

    }

    @Override
    protected final void onTrackChanged(String newTrack, long position)
    {

    }

    /**
     * The platform sends ACTION_AUDIO_BECOMING_NOISY when output is about to move to the speaker,
     * for example when headphones are unplugged. This receiver builds a pause intent and passes it
     * straight to onStartCommand instead of starting the service, so the pause runs immediately on
     * the thread that delivers the broadcast.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Intent newIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                // This extra is set on the intent, but onStartCommand chooses pause(true) from the
                // action alone.
                newIntent.putExtra("com.mivorio.dev603083.app925372.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(newIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // The receiver is registered on the application context, and onDestroy uses that same
            // context to unregister it. Any exception is swallowed so that a failed registration
            // does not stop onCreate.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Unregistering a receiver that was never registered throws. The catch covers the case
            // where registration failed in onCreate.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    final int getPlayerType()
    {
        return 1;
    }

    @Override
    final int getNotificationId()
    {
        return 2;
    }

    /**
     * This runs when the MediaPlayer finishes preparing. The state is set to Playing before the
     * notification and playback, so the notification text is the track title followed by the
     * audio_notification_playing string in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlaybackState(PlaybackState.Playing);
        updateNotification((getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")"));
        startPlayback();
    }

    protected AudioFocusRequest focusRequest = null;

    /**
     * The request is built once and cached, so requesting and abandoning focus pass the same
     * object. setWillPauseWhenDucked(true) makes the system notify focusHelper instead of lowering
     * the volume itself, and setAcceptsDelayedFocusGain allows focus to be granted later.
     */
    @Override
    final AudioFocusRequest getFocusRequest()
    {
        if (focusRequest == null)
        {
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }

        return focusRequest;
    }

    /**
     * Focus is requested only while audioFocus is not Focused and focusHelper exists. Below API 26
     * the legacy gain type is passed; from API 26 the cached request is used. audioFocus becomes
     * Focused only when the helper reports success, and otherwise keeps its previous value.
     */
    @Override
    final void requestAudioFocus()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if (audioFocus != AudioFocus.Focused
                    && focusHelper != null
                    && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    )
            {
                audioFocus = AudioFocus.Focused;
            }
        }
        else
        {
            if (audioFocus != AudioFocus.Focused
                    && focusHelper != null
                    && focusHelper.requestFocus(getFocusRequest())
                    )
            {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    /**
     * This mirrors requestAudioFocus. It acts only while Focused, and it sets NoFocus only when
     * the helper confirms the abandon.
     */
    @Override
    final void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if (audioFocus == AudioFocus.Focused
                    && focusHelper != null
                    && focusHelper.abandonFocus()
                    )
            {
                audioFocus = AudioFocus.NoFocus;
            }
        }
        else
        {
            if (audioFocus == AudioFocus.Focused
                    && focusHelper != null
                    && focusHelper.abandonFocus(getFocusRequest())
                    )
            {
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }


    /**
     * A null intent is ignored, and so is an action that matches none of the strings. Each test
     * calls equals on the constant, so a null action is safe. START_NOT_STICKY tells the system
     * not to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getSkipAction().equals(action))
            {
                skip();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev603083.app925372.soundboard.action.URL".equals(action))
            {
                handleUrl(intent);
            }
            else if ("com.mivorio.dev603083.app925372.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev603083.app925372.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }
}
