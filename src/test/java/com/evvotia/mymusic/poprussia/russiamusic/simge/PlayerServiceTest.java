/*
 * Checks PlayerService under Robolectric through the routes Android uses: start intents,
 * notification button PendingIntents, the binder, and time passing on the main looper. Every test
 * calls start, which registers three tracks of fixed length under their plain and %20-escaped
 * paths, starts the service and idles the looper. The helpers inflate the last foreground
 * notification to click a button or read what it shows, and they read state from PlayerService's
 * static fields and from the recorded broadcasts. preparesSlowly and rejectInvalidCalls together
 * catch any call made on a player that is not ready.
 */
package com.evvotia.mymusic.poprussia.russiamusic.simge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Every entry holds a space, so the played data source shows whether the service escaped it;
     * two are web URLs and one is a file path.
     */
    private static final String[] URLS = {"http://host.test/a song.mp3", "http://host.test/b song.mp3", "/sdcard/My Music/c.mp3"};
    /**
     * Track lengths in ms by index; play(LENGTHS[i]) runs track i to its end.
     */
    private static final int[] LENGTHS = {5000, 6000, 7000};

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent started;
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    /** Starts the service as Android does and lets the first track prepare. */
    private void start(String mode, int selected) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < URLS.length; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, URLS[i], "lyrics " + i));
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTHS[i], 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[i]), info);
            // Registering the escaped form too makes both strings valid data sources, and the
            // assertions then tell which one was used.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[i].replaceAll(" ", "%20")), info);
        }
        started = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
        // Start id 1; the second start in the first test uses id 2.
        controller = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** What the notification shows, clicks handed to the given handler. */
    private View notificationView(RemoteViews.InteractionHandler handler) {
        // Applies the RemoteViews to a fresh parent; a non-null handler receives each clicked
        // PendingIntent in place of the default handling.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app), handler);
    }

    /** Taps a notification button: the system sends its PendingIntent. */
    private void click(int buttonId) {
        // The handler sends the PendingIntent itself and returns true to mark the click as
        // handled; a cancelled intent fails the test.
        notificationView((view, pendingIntent, response) -> {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            return true;
        }).findViewById(buttonId).performClick();
        // Lets the sent broadcast reach its receivers before the caller checks anything.
        idle();
    }

    private String notificationName() {
        return ((TextView) notificationView(null).findViewById(R.id.player_song_name)).getText().toString();
    }

    private boolean notificationShows(int buttonId) {
        return notificationView(null).findViewById(buttonId).getVisibility() == View.VISIBLE;
    }

    private static void assertPlays(String url) {
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private static String escaped(int i) {
        return URLS[i].replaceAll(" ", "%20");
    }

    private Intent last(String action) {
        Intent found = null;
        // Keeps overwriting on each match, so the newest broadcast with that action wins; null if
        // there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction())) found = intent;
        return found;
    }

    private int previewIcon() {
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    /** Track i is still preparing after idle(); its player then fails on any call the device rejects. */
    private static void preparesSlowly(int i) {
        // The 1000 ms preparation delay keeps track i preparing, because idle() runs only tasks
        // that are already due.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(escaped(i)), new ShadowMediaPlayer.MediaInfo(LENGTHS[i], 1000));
    }

    private static void rejectInvalidCalls() {
        // With ASSERT the shadow throws on any call that is invalid in the player's current state.
        shadowOf(PlayerService.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    }

    private static void play(long ms) {
        // Moves the clock forward and runs the tasks that fall due, so the playback position
        // advances and completion can fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        start("online", 1);
        assertEquals(1, last(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        // Expects the foreground notification to use id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 1", notificationName());
        assertPlays(escaped(1));
        assertEquals(LENGTHS[1], service.maxDurations());

        // A second start replaces the player, and each button press is still heard once.
        MediaPlayer first = PlayerService.mediaPlayer;
        controller.withIntent(new Intent(started).putExtra("SELECTED", 2)).startCommand(0, 2);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Next from track 2 wraps to 0; if both starts' receivers heard the click, the selection
        // would move twice and land on 1.
        click(R.id.player_next);
        assertEquals(0, PlayerService.currentSelected);
    }

    @Test
    public void pauseAndPlayButtonsResumeWhereItWasAndSwapIcons() {
        start("online", 0);
        // Building the screen sets the static button whose icon the service swaps on pause and
        // play.
        Robolectric.buildActivity(PreviewActivity.class).setup();
        play(1000);
        click(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(notificationShows(R.id.player_play));
        assertFalse(notificationShows(R.id.player_pause));
        assertEquals(R.mipmap.playys, previewIcon());
        int pausedAt = service.currentPositions();
        assertTrue(pausedAt >= 1000);

        // Half a second passes while paused, so resuming must report pausedAt, not pausedAt + 500.
        play(500);
        click(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(pausedAt, service.currentPositions());
        assertTrue(notificationShows(R.id.player_pause));
        assertFalse(notificationShows(R.id.player_play));
        assertEquals(R.mipmap.pausse, previewIcon());
    }

    @Test
    public void nextPlaysFollowingTrackAndAnnouncesIt() {
        start("online", 0);
        click(R.id.player_next);
        assertEquals(1, PlayerService.currentSelected);
        assertPlays(escaped(1));
        Intent change = last(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(1, change.getIntExtra("SELECT", -1));
        assertEquals("id1", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 1", change.getStringExtra("LYRICS"));
        assertEquals("Song 1", notificationName());

        // Track 2 stays preparing after this click, and with invalid calls asserted, the following
        // next must not touch the unready player; it wraps to track 0.
        preparesSlowly(2);
        click(R.id.player_next);
        rejectInvalidCalls();
        click(R.id.player_next);
        assertPlays(escaped(0));
    }

    @Test
    public void previousPlaysTrackBeforeAndAnnouncesIt() {
        start("online", 2);
        click(R.id.player_previous);
        assertEquals(1, PlayerService.currentSelected);
        assertPlays(escaped(1));
        assertEquals("id1", last(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID"));
        assertEquals("Song 1", notificationName());
    }

    @Test
    public void closeButtonSendsCloseToTheServiceReceiver() {
        start("online", 0);
        // A one-slot array lets the lambda hand out the PendingIntent; here the click is captured,
        // not sent.
        PendingIntent[] sent = new PendingIntent[1];
        notificationView((view, pendingIntent, response) -> {
            sent[0] = pendingIntent;
            return true;
        }).findViewById(R.id.player_close).performClick();
        Intent close = shadowOf(sent[0]).getSavedIntent();
        assertTrue(shadowOf(sent[0]).isBroadcast());
        assertEquals(PlayerService.NOTIFY_CLOSE, close.getAction());
        boolean heard = false;
        // Passes only when the service's own playerReceiver is registered with a filter that
        // includes the close action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            heard |= wrapper.broadcastReceiver == service.playerReceiver
                    && wrapper.intentFilter.hasAction(close.getAction());
        assertTrue(heard);
    }

    @Test
    public void notificationTapOpensPreviewWithLyrics() throws Exception {
        start("online", 2);
        // Sending the content intent only records an activity start, so the test builds
        // PreviewActivity from the recorded intent.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("SELECT", -1));
        assertEquals("notification", opened.getStringExtra("NOTI"));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        assertEquals("lyrics 2", ((TextView) preview.findViewById(R.id.lyrics)).getText().toString());
        assertEquals(preview.findViewById(R.id.play_pause), PreviewActivity.playPauseButton);
    }

    @Test
    public void trackEndPlaysNextWrappingAndAnnouncesNewTrack() {
        start("online", 2);
        // Running track 2 for its full 7000 ms ends it; the index wraps to 0, and the completion
        // broadcast names the new track, id0, not the one that finished.
        play(LENGTHS[2]);
        assertEquals(0, PlayerService.currentSelected);
        assertPlays(escaped(0));
        Intent completed = last(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
    }

    @Test
    public void boundScreenChangesSeeksAndPauses() {
        start("online", 0);
        PlayerService player =
                ((PlayerService.PlayerBinder) service.onBind(new Intent(app, PlayerService.class))).getService();
        player.changeTrack(2);
        idle();
        assertPlays(escaped(2));
        assertEquals(LENGTHS[2], player.maxDurations());
        assertEquals("Song 2", notificationName());
        // 3000 ms lies within track 2's 7000 ms, and playback must continue after the seek.
        player.seekPosition(3000);
        idle();
        assertEquals(3000, player.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        player.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void destroyReleasesPlayerAndStopsListening() {
        start("online", 0);
        // Track 1 is still preparing when destroy runs, and calls invalid in that state fail the
        // test.
        preparesSlowly(1);
        click(R.id.player_next);
        rejectInvalidCalls();
        MediaPlayer player = PlayerService.mediaPlayer;
        Intent change = last(PlayerService.ACTION_PLAY_CHANGE);
        controller.destroy();
        // After destroy the static player is cleared and the old one reaches END; a later
        // NOTIFY_NEXT must leave currentSelected at 1 and send no further change broadcast.
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idle();
        assertEquals(1, PlayerService.currentSelected);
        assertSame(change, last(PlayerService.ACTION_PLAY_CHANGE));

        // A service only bound, never started, is destroyed too.
        Robolectric.buildService(PlayerService.class).create().destroy();
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        start("online", 2);
        click(R.id.player_next);
        assertEquals(0, PlayerService.currentSelected);
        click(R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertPlays(escaped(2));
    }

    @Test
    public void mainModePicksRandomTracksWhileSelectKeepsAskedIndex() {
        start("main", 0);
        Set<Integer> changed = new HashSet<>();
        int unorderedEnds = 0;
        // Thirty rounds over three tracks make both final checks very likely to hold; each change
        // asks for index 1, which SELECT echoes back, while TRACKID names the track that was
        // picked.
        for (int i = 0; i < 30; i++) {
            service.changeTrack(1);
            int picked = PlayerService.currentSelected;
            Intent change = last(PlayerService.ACTION_PLAY_CHANGE);
            assertEquals(1, change.getIntExtra("SELECT", -1));
            assertEquals("id" + picked, change.getStringExtra("TRACKID"));
            changed.add(picked);
            idle();
            play(LENGTHS[picked]);
            // Counts track ends that do not move to (picked + 1) mod 3; after track 2, for
            // example, an ordered end would give 0.
            if (PlayerService.currentSelected != (picked + 1) % URLS.length) unorderedEnds++;
        }
        assertTrue(changed.size() > 1);
        assertTrue(unorderedEnds > 0);
    }

    @Test
    public void offlineKeepsStoredUrlOnStartChangeAndTrackEnd() {
        start("offline", 0);
        // Offline mode plays the stored string unescaped, spaces and all, on start, on next and at
        // track end.
        assertPlays(URLS[0]);
        click(R.id.player_next);
        assertPlays(URLS[1]);
        play(LENGTHS[1]);
        assertPlays(URLS[2]);
    }
}
