/*
 * Plays a list of tracks in an Android service that runs both started and bound, with a foreground
 * notification offering previous, next, play, pause and close buttons. A start command supplies
 * the track list, the selected index and a mode string, and the service builds the notification,
 * replaces any existing MediaPlayer and prepares the chosen URL asynchronously. Playback starts
 * and the track duration is recorded once preparation finishes. Notification buttons send
 * broadcasts to playerReceiver, registered in onCreate and unregistered in onDestroy, which steps
 * the index with wraparound and calls changeTrack, while onCompletion advances the same way on its
 * own. Playlist, index, player and duration live in static fields shared by all these paths.
 * ACTION_PLAY_START, ACTION_PLAY_CHANGE and ACTION_PLAY_COMPLETED broadcasts report the new index
 * to listeners.
 */
package com.evvotia.mymusic.poprussia.russiamusic.simge;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * The one live player: release and onCompletion set it to null, and each start, track change
     * or completion replaces it with a fresh instance.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Playlist read from the "SONGS" extra of the start command; currentSelected indexes into it.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * Mode from the "ACTIVITY" extra: "main" picks tracks at random and "offline" keeps URLs
     * unchanged; it must be non-null before changeTrack or onCompletion run, since both call
     * equals on it.
     */
    public static String currentActivity;
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static int currentSelected;
    /**
     * URL handed to setDataSource; outside offline mode spaces become %20, so "a b.mp3" becomes
     * "a%20b.mp3".
     */
    public static String track_url_start;
    /**
     * Length in milliseconds, written in each onPrepared callback and returned by maxDurations.
     */
    public static int duration =0;
    public static final String INTENT_BASE_NAME = "com.evvotia.mymusic.poprussia.russiamusic.simge.PlayerService";
    /**
     * Notification button actions are the base name with a suffix appended directly, so
     * NOTIFY_NEXT ends in "PlayerServicemusicplayer.next"; playerReceiver matches them exactly.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";

    /**
     * Broadcast by onCompletion with the next track's index and id.
     */
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";

    /**
     * Custom notification layout; noti creates it and setListeners attaches the button intents to
     * it.
     */
    RemoteViews contentView;
    /**
     * Rebuilt by noti; the receiver and changeTrack edit its content view and repost it under id
     * 5, which replaces the shown notification.
     */
    NotificationCompat.Builder notificationBuilder;
    public static String trackID;
    final IBinder mBinder = new PlayerBinder();
    /**
     * Bound clients get the service itself through getService and call pauseTrack, seekPosition,
     * maxDurations and currentPositions directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }


    /**
     * Handles the broadcasts fired by the notification buttons; every branch that changes the view
     * reposts it through startForeground so the edit becomes visible.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both the play and pause branches call pauseTrack, which toggles on whether the
            // player is currently playing, so the action only decides which of the two buttons is
            // shown.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Wraps forward: with three tracks, index 2 goes to 0; changeTrack may still swap
                // this for a random index in "main" mode.
                if (currentSelected == songArray.size()-1)
                    currentSelected = 0;
                else
                    currentSelected=++currentSelected;
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }
            else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole application process, not only this service.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Wraps backward: with three tracks, index 0 goes to 2.
                if (currentSelected == 0)
                    currentSelected = songArray.size()-1;
                else
                    currentSelected=--currentSelected;
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer)
        {
            mediaPlayer.start();
        }
    }

    /**
     * Requires non-null extras with a serializable "SONGS" list and a non-null "ACTIVITY" string;
     * a missing "SELECTED" defaults to index 0, which still needs a non-empty list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList)intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED",0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes any earlier notification before noti posts the new one under the same id.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        // Offline mode overrides the encoded URL set just above with the raw one.
        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();

        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);
        // The old player is stopped and released before a new one is created, so two tracks never
        // play together.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; playback begins in the listener below when
                // preparation completes.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        // duration is set only once preparation finishes; until then maxDurations
                        // returns the previous track's length, or 0 before any track.
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
                // A bad data source is only printed; the player stays unprepared and the service
                // keeps running silently.
                e.printStackTrace();
            }
        }

        // The system will not restart the service with a null intent, which matters because this
        // method reads the intent's extras without a check.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay and sets PreviewActivity's button icon to pausse after
     * resuming or playys after pausing; with no player it does nothing.
     */
    public void pauseTrack () {
        if (mediaPlayer != null) {
            Drawable drawable;
            // Passing the current position makes a resume continue where playback stopped.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                // From Lollipop on the theme-aware getDrawable overload is used; older APIs fall
                // back to the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);

            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            }
        }
    }

    /**
     * In "main" mode the requested index is replaced by a random one; the broadcast's "SELECT"
     * carries the argument, while "TRACKID" and "LYRICS" come from the track actually chosen.
     */
    public void changeTrack(int select)
    {
        currentSelected = select;
        if (currentActivity.equals("main"))
        {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", select);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // Releases the previous player before building the next, as onStartCommand does.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // notificationBuilder is null until noti has run, so a track change before the first start
        // command skips the notification update.
        if (notificationBuilder!=null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused; before starting it seeks to
     * position, so passing the current position resumes in place.
     */
    public boolean mPausePlay(int position)
    {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else
        {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            return true;
        }
    }
    /**
     * Seeking also starts playback, so seeking while paused resumes; needs a non-null player.
     */
    public void seekPosition (int position)
    {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the cached value rather than querying the player, so it answers even while a new
     * player is still preparing.
     */
    public int maxDurations()
    {
        return duration;
    }

    /**
     * Needs a non-null player; it reads the live position of whichever instance is current.
     */
    public int currentPositions ()
    {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Same forward wraparound as the next button, followed by the random pick in "main" mode.
        if (currentSelected == songArray.size()-1)
            currentSelected = 0;
        else
            currentSelected = ++currentSelected;

        if (currentActivity.equals("main"))
        {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        // The finished player is stopped and released before its replacement is made.
        if (mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only a playing player, then releases it and nulls the field so later null checks see
     * no player.
     */
    private void release() {
        /* Stops the music and releases the player */
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    @Override
    public void onDestroy() {
        // Releases the player and drops the receiver registered in onCreate.
        release();
        if(playerReceiver !=null)
        unregisterReceiver(playerReceiver);
        super.onDestroy();
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Listens for all five notification actions; registration here pairs with
        // unregisterReceiver in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, intentFilter);
    }

    public void noti ( ArrayList<ItemListTrack> songs, int pos) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT",pos);
        intent.putExtra("LYRICS", songs.get(pos).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras, so tapping the notification opens PreviewActivity with the latest "SELECT" and
        // "LYRICS".
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songs.get(pos).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songs.get(pos).getTrackName());
        setListeners(contentView);
        // Posting under id 5 puts the service in the foreground; later calls with the same id
        // update this notification.
        startForeground(5, notificationBuilder.build());
    }
    /**
     * Each button's intent has its own action, so the five broadcast pending intents stay distinct
     * although all use request code 0.
     */
    public void setListeners(RemoteViews view) {
        try {
            /*Previous button*/
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntent);
            /*Close button*/
            Intent close = new Intent(NOTIFY_CLOSE);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntent);
            /*Pause button*/
            Intent pause = new Intent(NOTIFY_PAUSE);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntent);
            /*Next button*/
            Intent next = new Intent(NOTIFY_NEXT);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntent);
            /*Play button*/
            Intent play = new Intent(NOTIFY_PLAY);
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntent);

    } catch (Exception e) {
      e.printStackTrace();
    }
}
}
