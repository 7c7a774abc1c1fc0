/*
 * Drives PlayerService under Robolectric as a scripted session. The song file builds the track
 * list and gives each track's length to ShadowMediaPlayer. One start command launches the service,
 * and each comma-separated action then becomes a broadcast, a binder call, a clock advance or a
 * lifecycle step. After the start and after every action, the main looper is drained so queued
 * callbacks run. print then reports the new broadcasts and the service's static state, and
 * broadcastsSeen carries across calls so each broadcast is reported only once.
 */
package com.evvotia.mymusic.poprussia.russiamusic.simge;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The start: does the host's part that Android does on a phone. It starts PlayerService with a track
 * list read from -Dsongs (id|name|url|lyrics|lengthMs a line), then carries out -Dactions in order
 * and prints what the service shows after each. Left out of the plain test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index of the first recorded broadcast not yet printed; it only ever grows.
     */
    private int broadcastsSeen;
    /**
     * Set only once the tap action has built PreviewActivity, because before that
     * PreviewActivity.playPauseButton is null and print must not read it.
     */
    private boolean previewOpen;

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs")))) {
            if (line.trim().isEmpty()) continue;
            // The -1 limit keeps empty trailing fields instead of dropping them, so field
            // positions stay fixed; a line with fewer than five fields throws
            // ArrayIndexOutOfBoundsException.
            String[] f = line.split("\\|", -1);
            songs.add(new ItemListTrack(f[0], f[1], f[2], f[3]));
            // The stand-in for the device's player knows each track at its stored path and its escaped URL.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(f[4].trim()), 0);
            // In MediaInfo, lengthMs is the track duration and 0 is the preparation delay, so
            // preparing finishes on the next looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[2]), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[2].replaceAll(" ", "%20")), info);
        }
        Intent start = new Intent(app, PlayerService.class);
        start.putExtra("SONGS", songs);
        start.putExtra("SELECTED", Integer.parseInt(System.getProperty("selected", "0")));
        start.putExtra("ACTIVITY", System.getProperty("mode", "online"));
        // startCommand(0, 1) hands the intent to onStartCommand with no flags and start id 1; the
        // later start action uses id 2.
        ServiceController<PlayerService> controller =
                Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        PlayerService service = controller.get();
        // Runs queued main-thread work, such as the first track's prepare callback, before the
        // first report.
        shadowOf(getMainLooper()).idle();
        print("start", service);

        // With no -Dactions the empty string splits into one empty entry, and the loop skips it.
        for (String action : System.getProperty("actions", "").split(",")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            // For seek:3000 the arg is 3000 and the switch key is seek; an action without a colon
            // gets an empty arg, which parseInt rejects for seek, change and start.
            String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
            switch (action.replaceAll(":.*", "")) {
                case "pause": app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE)); break;
                case "play": app.sendBroadcast(new Intent(PlayerService.NOTIFY_PLAY)); break;
                case "next": app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT)); break;
                case "previous": app.sendBroadcast(new Intent(PlayerService.NOTIFY_PREVIOUS)); break;
                case "close":
                    System.out.println("close: the service ends the process");
                    app.sendBroadcast(new Intent(PlayerService.NOTIFY_CLOSE));
                    break;
                case "tap":
                    // Sends the notification's content PendingIntent as a tap would; Robolectric
                    // only records the activity start, so PreviewActivity is built from that
                    // recorded intent.
                    shadowOf(service).getLastForegroundNotification().contentIntent.send();
                    shadowOf(getMainLooper()).idle();
                    Robolectric.buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
                    previewOpen = true;
                    break;
                case "complete":
                    // Advances the clock by the time left, for example 5000 − 1200 = 3800 ms, so
                    // the current track reaches its end and its completion handling runs.
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(
                            service.maxDurations() - service.currentPositions()));
                    break;
                // seek and change go through the binder, the same way a bound screen calls the
                // service.
                case "seek": bound(service).seekPosition(Integer.parseInt(arg)); break;
                case "change": bound(service).changeTrack(Integer.parseInt(arg)); break;
                // Sends the first start intent again with only SELECTED replaced, as a second
                // startService would, under start id 2.
                case "start": controller.withIntent(new Intent(start).putExtra("SELECTED", Integer.parseInt(arg))).startCommand(0, 2); break;
                case "stop": controller.destroy(); break;
                default: throw new IllegalArgumentException("unknown action: " + action);
            }
            // Delivers whatever the action queued, such as broadcast receipt, so print sees its
            // effects.
            shadowOf(getMainLooper()).idle();
            print(action, service);
        }
    }

    private PlayerService bound(PlayerService service) {
        // onBind returns a PlayerBinder whose getService gives back the running instance, so its
        // public methods can be called directly.
        return ((PlayerService.PlayerBinder) service.onBind(new Intent(app, PlayerService.class))).getService();
    }

    private void print(String action, PlayerService service) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Visits only broadcasts recorded since the last call: with 3 already seen and 5 recorded,
        // it prints entries 3 and 4 and leaves broadcastsSeen at 5.
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent b = sent.get(broadcastsSeen);
            if (b.getAction().startsWith(PlayerService.INTENT_BASE_NAME + "musicplayer.")) continue;
            StringBuilder line = new StringBuilder("  broadcast " + b.getAction());
            // Putting the extra keys in a TreeSet prints them in sorted order, so a run's output
            // is the same every time.
            for (String key : new TreeSet<>(b.getExtras().keySet()))
                line.append(' ').append(key).append('=').append(b.getExtras().get(key));
            System.out.println(line);
        }
        // Reads the service's static list and index rather than instance fields.
        ItemListTrack track = PlayerService.songArray.get(PlayerService.currentSelected);
        // A null static mediaPlayer is reported as released; otherwise the player shows as playing
        // or paused, with position over length in ms.
        String player = PlayerService.mediaPlayer == null ? "released"
                : (PlayerService.mediaPlayer.isPlaying() ? "playing " : "paused ")
                + service.currentPositions() + "/" + service.maxDurations() + " ms";
        String notification = "none";
        Notification n = shadowOf(service).getLastForegroundNotification();
        if (n != null) {
            // Inflates the notification's RemoteViews into a throwaway parent to read its title
            // and see whether the pause or the play button is visible.
            View shown = n.contentView.apply(app, new FrameLayout(app));
            notification = "#" + shadowOf(service).getLastForegroundNotificationId()
                    + " '" + ((TextView) shown.findViewById(R.id.player_song_name)).getText() + "' ["
                    + (shown.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE ? "Pause" : "Play") + "]";
        }
        String preview = "none";
        if (previewOpen) {
            // Tells the icon apart by the resource the drawable was created from; any other
            // resource prints as ?.
            int icon = shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
            preview = icon == R.mipmap.pausse ? "pausse" : icon == R.mipmap.playys ? "playys" : "?";
        }
        System.out.println(action + ": selected=" + PlayerService.currentSelected + " '" + track.getTrackName()
                + "' url=" + PlayerService.track_url_start + " player=" + player
                + " notification=" + notification + " preview=" + preview);
    }
}
