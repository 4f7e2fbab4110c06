/*
 * Drives the player screen and the real AudioService end to end on a Robolectric Device, and
 * unit-tests Playlist stepping, AudioService.updatePlaylist and TimeFormatter. Each screen test
 * calls start, which makes a new Device, records every data source the shadow player opens and
 * every local broadcast the service sends into events, then launches the app. Helpers click views,
 * tap rows or advance the main looper's clock, each followed by settling so started intents reach
 * the service. Assertions then compare events, the service's state and the views, using
 * Device.await for states that take time.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback from the player screen through the real AudioService, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Broadcast actions are this prefix plus ".broadcast." plus a name, and the preferences file
     * is this prefix plus ".AudioActivity".
     */
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    /**
     * The addresses the player is expected to open for rows 1 and 2; the shadow player records
     * them without fetching.
     */
    private static final String WEB_1 = "http://localhost:18080/001.wav";
    private static final String WEB_2 = "http://localhost:18080/002.wav";

    /**
     * The full sequence for starting row 1 from stopped: preparing, the track index, its title,
     * then playing.
     */
    private static final List<String> PLAYS_1 = Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1",
            "NOW_PLAYING_TEXT_CHANGED Al-Baqarah", "STATE_CHANGED Playing");

    private Device device;
    private ActivityController<Audio510456> controller;
    private Audio510456 activity;
    /** The service's broadcasts by name and extra: "STATE_CHANGED Playing", "TRACK_CHANGED 1", ... */
    private final List<String> events = new ArrayList<>();
    /** Every data source the device's player was asked to open. */
    private final List<DataSource> sources = new ArrayList<>();

    /**
     * Launches offline.
     */
    private void start(final Intent extras) throws Exception {
        start(extras, false);
    }

    /** Launches the app on a new device (closing an earlier screen); extras may be null. */
    private void start(final Intent extras, final boolean online) throws Exception {
        if (controller != null) {
            // The old screen is taken down first so its receivers and loops stop before the new
            // device resets the shared statics.
            controller.pause().stop().destroy();
        }
        device = new Device();
        // Must follow new Device, whose constructor installs its own provider; this one keeps the
        // 60-second length but also records each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + ".broadcast." + action);
        }
        // An intent's categories must all be in the filter, so adding the default one lets
        // broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the new device's broadcast manager and before launch, so the first
        // broadcasts of the launch are caught.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final Bundle extras = intent.getExtras(); // each broadcast has one extra
                // For example a TRACK_CHANGED action whose extra is 1 is recorded as
                // "TRACK_CHANGED 1"; a broadcast with no extras would fail here.
                final String name = intent.getAction().substring((P + ".broadcast.").length());
                events.add(name + " " + extras.get(extras.keySet().iterator().next()));
            }
        }, filter);
        // launch has already settled the device when it returns.
        controller = LaunchTest.launch(device, online, extras);
        activity = controller.get();
    }

    private static Intent fromNotification() {
        return new Intent().putExtra("fromNotification", true);
    }

    private AudioService service() {
        return device.service(AudioService.class);
    }

    private View row(final int position) {
        // Throws if the row is not bound in the list.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(final int id) {
        return LaunchTest.text(activity.getWindow().getDecorView(), id);
    }

    private int shown(final int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void click(final int id) {
        // Settles for a fixed time but waits for no state; callers that need one follow with an
        // await.
        activity.findViewById(id).performClick();
        device.settle();
    }

    /** Taps a row of the list and waits until its track plays. */
    private void tap(final int position) {
        row(position).performClick();
        awaitPlaying(position);
    }

    private void awaitPlaying(final int position) {
        // Polls both the service and the static playlist; Device.await fails after 10 s if row
        // position never plays.
        device.await(() -> service().isPlaying() && AudioService.getPlaylist().getCurrentIndex() == position);
    }

    /** Lets playback time pass on the device, then delivers what the app started. */
    private void play(final Duration time) {
        // idleFor moves the main looper's fake clock, running posted progress updates and the
        // shadow player's scheduled completion; settle then delivers the intents those started.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        device.settle();
    }

    /* Jobs */

    @Test
    public void tapOnRowPlaysItsTrackAndTheScreenShowsIt() throws Exception {
        start(fromNotification());
        tap(1);
        assertEquals(PLAYS_1, events);
        // Row 1 is a web address, so the service streams it.
        assertTrue(service().isStreaming());
        assertEquals(DataSource.toDataSource(WEB_1), sources.get(sources.size() - 1));
        assertEquals("Al-Baqarah", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // The 60000 ms length from the info provider sets the bar's maximum and the total time
        // "1:00".
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.playing_indicator).getVisibility());
    }

    @Test
    public void playPauseAndStopButtonsAndMenuControlTheService() throws Exception {
        start(fromNotification());
        click(R.id.play);
        // Play with no row chosen starts row 0.
        awaitPlaying(0);
        play(Duration.ofMillis(3500));
        // 3.5 s of playback shows "0:03": the display drops the partial second.
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        device.await(() -> service().isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        final View time = activity.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: hidden after 500 ms, shown again after the next
        // 500 ms.
        play(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        events.clear();
        click(R.id.play);
        awaitPlaying(0);
        // Resuming sends only a Playing state, with no Preparing or track events.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events); // resumed, not prepared again
        assertEquals("0:03", text(R.id.time_current));

        // Stop clears the title and resets the time and bar to zero.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.await(() -> service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void prevAndNextGoToTheServiceWhileThisListPlaysElseMoveTheSelection() throws Exception {
        start(fromNotification());
        tap(1);
        // While the service plays this screen's list, next and prev move playback itself.
        click(R.id.next);
        awaitPlaying(2);
        assertEquals("Al-Imran", service().getTitle());
        click(R.id.prev);
        awaitPlaying(1);

        // Another list in the service: the buttons only move this screen's selection.
        final Playlist other = list("other", "other.wav");
        // The service now holds another list, so from row 1 the presses next, next, prev move only
        // the selection, 1 to 2 to 3 to 2.
        AudioService.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(isSelected(2));
        assertFalse(isSelected(1));
        assertEquals("Al-Baqarah", service().getTitle());
        // The other list is left unstarted.
        assertEquals(-1, other.getCurrentIndex());
    }

    /** The current row has the highlight background. */
    private boolean isSelected(final int position) {
        final Drawable background = row(position).getBackground();
        // Selection is read from the row's background colour, not from any adapter field.
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == activity.getColor(R.color.current_row);
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheProgressLoopMovesBarAndTime() throws Exception {
        start(fromNotification());
        tap(1);
        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        final long now = SystemClock.uptimeMillis();
        final float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f; // the middle of the bar
        // A down and up at the same point is a tap on the bar's middle, which seeks to roughly
        // half of 60000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
        final int target = bar.getProgress();
        assertTrue("seeked to " + target, target > 20000 && target < 40000);
        // The seek is announced with the exact new position.
        assertTrue(events.contains("POSITION_CHANGED " + target));
        assertEquals(target, service().getPosition());
        assertEquals(TimeFormatter.format(target), text(R.id.time_current));

        play(Duration.ofSeconds(3));
        // After 3 s the bar must have moved at least 2 s, and it may trail the service's position
        // by up to 1000 ms.
        assertTrue(bar.getProgress() >= target + 2000);
        assertTrue(service().getPosition() - bar.getProgress() <= 1000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void aTrackThatEndsGoesOnByTheRepeatAndShuffleModes() throws Exception {
        start(fromNotification());
        tap(3);
        // Row 3 is the last of four tracks; 61 s passes its 60 s length, so it completes and, with
        // repeat off, playback stops.
        play(Duration.ofSeconds(61));
        assertTrue("repeat off stops after the last track", service().isStopped());

        // One press from OFF sets ONE_TRACK, as the mode test below confirms.
        click(R.id.indicator_repeat); // ONE_TRACK
        tap(1);
        events.clear();
        play(Duration.ofSeconds(61));
        // Completion under ONE_TRACK starts row 1 again with the full prepare sequence.
        assertEquals(PLAYS_1, events);

        click(R.id.indicator_repeat); // ALL_TRACKS
        tap(3);
        // Under ALL_TRACKS the last row's completion wraps to row 0.
        play(Duration.ofSeconds(61));
        awaitPlaying(0);

        click(R.id.indicator_shuffle);
        // The order is set by hand after shuffle is on so the next track is known: from 2 the next
        // is 0, and 1, last in the order, wraps to 2 because repeat is still ALL_TRACKS.
        AudioService.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 3, 1);
        tap(2);
        play(Duration.ofSeconds(61));
        awaitPlaying(0);
        tap(1);
        play(Duration.ofSeconds(61));
        awaitPlaying(2);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndSubmenusToggleModesThatARelaunchRestores() throws Exception {
        start(fromNotification());
        final ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The play button serves as the reference for the active colour filter.
        final ImageView playButton = (ImageView) activity.findViewById(R.id.play); // in the active colour

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(playButton.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AudioService.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
        assertNotEquals(playButton.getColorFilter(), shuffle.getColorFilter());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AudioService.getPlaylist().shuffleMode);

        // Three presses cycle ONE_TRACK, ALL_TRACKS, OFF; the indicator is in the active colour
        // for the first two only.
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), toast());
            assertEquals(modes[i], AudioService.getPlaylist().repeatMode);
            assertEquals(i < 2, playButton.getColorFilter().equals(repeat.getColorFilter()));
        }
        // The submenu sets ONE_TRACK again, and both modes are saved as their enum names.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        final String prefs = P + ".AudioActivity";
        assertEquals("SHUFFLE", activity.getSharedPreferences(prefs, 0).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", activity.getSharedPreferences(prefs, 0).getString("REPEAT_MODE", null));

        // The new Device clears the static playlist, so these modes can only come from the saved
        // preferences.
        start(fromNotification());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AudioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AudioService.getPlaylist().repeatMode);
        final Object active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void autoplayPlaysTrackZeroOrTheRequestedTrackButNotFromTheNotification() throws Exception {
        // With no extras the launch autoplays row 0, a local file, so nothing streams.
        start(null);
        awaitPlaying(0);
        assertEquals("silence.wav", service().getCurrentItem().uri);
        assertFalse(service().isStreaming());
        assertEquals("Al-Fatiha", text(R.id.track_title));

        start(new Intent().putExtra("AutoPlayTrack", 2));
        awaitPlaying(2);
        assertEquals("Al-Imran", text(R.id.track_title));

        // Coming from the notification never autoplays, leaving the service stopped with no
        // current item.
        start(fromNotification());
        assertTrue(service().isStopped());
        assertNull(service().getCurrentItem());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shareSendsThePlayingTrackElseTheSelectedElseTheScreenTitle() throws Exception {
        start(fromNotification());
        final String title = activity.getString(R.string.Audio510456_activity_title);
        // With nothing playing or selected, the shared text names the screen's title.
        assertEquals(activity.getString(R.string.listening_to, title), share(new RoboMenuItem(R.id.share)));

        tap(1);
        AudioService.getPlaylist().getItem(1).artist = "Al Qasim"; // only the selected track's text names it
        // The expected texts show the playing track's form omits the artist, while the selected
        // track's form after stop adds it in parentheses.
        assertEquals("Listening to Al-Baqarah " + WEB_1, share(new RoboMenuItem(R.id.share)));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.await(() -> service().isStopped());
        assertEquals("Listening to Al-Baqarah (Al Qasim) " + WEB_1, share(new RoboMenuItem(R.id.share)));

        // A non-zero group routes the item to onContextItemSelected through share; its id 2 yields
        // row 2's track.
        final RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        assertEquals("Listening to Al-Imran " + WEB_2, share(rowShare));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // After stop there is no current track to go to, so only a toast appears.
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }

    /** Selects the options item (or a row's context item, which has a group) and returns the text it sends. */
    private String share(final RoboMenuItem item) {
        if (item.getGroupId() == 0) {
            activity.onOptionsItemSelected(item);
        } else {
            activity.onContextItemSelected(item);
        }
        // Fails with a null pointer if the item started no activity.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAndTheServiceStaysUsable() throws Exception {
        // Registered before launch, so setting WEB_2 as a data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB_2), new IOException("unreachable"));
        start(fromNotification());
        // A plain click is used because tap would wait for a playing state that never comes.
        row(2).performClick();
        final String message = activity.getString(R.string.error_unable_to_play, "Al-Imran");
        device.await(() -> events.contains("ERROR " + message));
        assertTrue(service().isStopped());
        assertEquals(message, text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));

        // The failed open leaves the service able to play another row.
        tap(1);
        assertEquals("Al-Baqarah", text(R.id.track_title));
    }

    /** The notification of the loaded track opens the playlist's screen, which leaves playback alone. */
    @Test
    public void theNotificationShowsTheTrackAndReopensTheScreenOnIt() throws Exception {
        start(fromNotification());
        tap(1);
        final NotificationManager manager = device.app.getSystemService(NotificationManager.class);
        final Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Al-Baqarah", shadowOf(shown).getContentTitle());
        // The saved intent is the one the notification's pending intent would open.
        final Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio510456.class.getName(), open.getComponent().getClassName());
        controller.pause().stop().destroy();
        events.clear();
        // The screen is rebuilt from exactly the notification's intent, and no events follow, so
        // opening it neither restarts nor prepares playback.
        controller = Robolectric.buildActivity(Audio510456.class, open).setup();
        activity = controller.get();
        device.settle();
        assertEquals(Arrays.asList(), events);
        assertEquals("Al-Baqarah", text(R.id.track_title));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.await(() -> service().isStopped());
        // Stopping removes the notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /* The loaded track stays current when its list is replaced */

    /** Waits until a new list replaces the service's one and the screen has taken it. */
    private void awaitNewList(final Playlist old) {
        // Compares identity, so any replacement list ends the wait.
        device.await(() -> AudioService.getPlaylist() != old);
        device.settle();
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrent() throws Exception {
        start(fromNotification());
        tap(1);
        final Playlist old = AudioService.getPlaylist();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        awaitNewList(old);
        // The new list keeps row 1 current, so its indicator stays and next moves on to row 2.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_indicator).getVisibility());
        click(R.id.next);
        awaitPlaying(2);
    }

    @Test
    public void reloadOnComingBackKeepsTheTrackThatPlaysNow() throws Exception {
        // Online, so coming back to the screen reloads the list.
        start(null, true);
        awaitPlaying(0);
        controller.pause().stop();
        device.settle(); // the list is saved with row 0 current
        // The track ends while the screen is stopped and playback moves to row 1.
        play(Duration.ofSeconds(61));
        awaitPlaying(1);
        final Playlist old = AudioService.getPlaylist();
        // The reload brings back the list saved with row 0, yet the service's current row 1 must
        // win.
        controller.restart().resume();
        awaitNewList(old);
        assertEquals(1, AudioService.getPlaylist().getCurrentIndex());
        play(Duration.ofSeconds(61));
        awaitPlaying(2);
    }

    @Test
    public void aLaunchWithABadAutoPlayTrackChangesNothing() throws Exception {
        start(fromNotification());
        tap(1);
        controller.pause().stop().destroy();
        // Track 42 is outside the list, so this launch leaves the loaded row 1 alone and play only
        // resumes it.
        controller = LaunchTest.launch(device, false, new Intent().putExtra("AutoPlayTrack", 42));
        activity = controller.get();
        click(R.id.pause);
        events.clear();
        click(R.id.play);
        awaitPlaying(1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
    }

    /* Rules */

    @Test
    public void aPlayerErrorWhilePlayingStopsWithTheErrorAndTheNextRequestPlays() throws Exception {
        final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error is scheduled 2000 ms into playback, so the 3 s of play below reaches it.
        failing.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_1), failing);
        start(fromNotification());
        tap(1);
        play(Duration.ofSeconds(3));
        final String message = activity.getString(R.string.error_unable_to_play, "Al-Baqarah");
        assertTrue(events.contains("ERROR " + message));
        assertTrue(service().isStopped());
        assertEquals(message, text(R.id.track_title));

        tap(2);
        assertEquals("Al-Imran", text(R.id.track_title));
    }

    /** A list of the given tracks, shuffle order 2, 0, 1 when it has three. */
    private static Playlist list(final String id, final String... files) {
        final Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = id;
        // Only file names are given; the other track arrays are passed as null.
        builder.addTracks(files, null, null, null);
        final Playlist playlist = builder.build();
        // Three-track lists get the fixed order 2, 0, 1; other sizes keep the order the builder
        // made.
        playlist.shuffleOrder = (files.length == 3 ? Arrays.asList(2, 0, 1) : playlist.shuffleOrder);
        return playlist;
    }

    /** Moves from index with advance(reason) (prev when reason is null); returns "moved:index". */
    private static String step(final Playlist playlist, final int from, final Playlist.AdvanceReason reason) {
        // Written by reflection so that -1, which setCurrentIndex would reject, can be used as a
        // start.
        ReflectionHelpers.setField(playlist, "currentIndex", from);
        final boolean moved = (reason == null ? playlist.previous() : playlist.advance(reason));
        return moved + ":" + playlist.getCurrentIndex();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        final Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        final Playlist.AdvanceReason completed = Playlist.AdvanceReason.COMPLETED;
        final Playlist p = list("p", "a.wav", "b.wav", "c.wav");
        // Traces with repeat off: from -1 completion starts 0; from 1 it goes to 2; at the last
        // row it stops; a manual next wraps 2 to 0; previous wraps 0 to 2 and from -1 goes to 0.
        assertEquals("true:0", step(p, -1, completed));
        assertEquals("true:2", step(p, 1, completed));
        assertEquals("false:2", step(p, 2, completed));
        assertEquals("true:0", step(p, 2, manual));
        assertEquals("true:2", step(p, 0, null));
        assertEquals("true:0", step(p, -1, null));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats a completed track, but a manual next still moves on.
        assertEquals("true:1", step(p, 1, completed));
        assertEquals("true:2", step(p, 1, manual));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("true:0", step(p, 2, completed));

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // order 2, 0, 1
        // In order 2, 0, 1: -1 starts at 2, 2 goes to 0, 1 is last so completion stops, manual
        // next wraps 1 to 2, and previous from 2, first in the order, wraps to 1.
        assertEquals("true:2", step(p, -1, completed));
        assertEquals("true:0", step(p, 2, completed));
        assertEquals("false:1", step(p, 1, completed));
        assertEquals("true:2", step(p, 1, manual));
        assertEquals("true:1", step(p, 2, null));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("true:2", step(p, 1, completed));
        // A shuffle order that is not a permutation falls back to list order, so 1 goes to 2.
        p.shuffleOrder = Arrays.asList(0, 0, 1); // not a permutation: sequential order
        assertEquals("true:2", step(p, 1, completed));

        final Playlist empty = list("e");
        // An empty list never moves in either direction.
        assertEquals("false:-1", step(empty, -1, manual));
        assertEquals("false:-1", step(empty, -1, null));
    }

    @Test
    public void isValidAcceptsOnlyIndexesOfTheList() {
        final Playlist p = list("p", "a.wav", "b.wav", "c.wav");
        // Only indexes 0 to size minus 1 are valid.
        assertEquals("false true true false", p.isValid(-1) + " " + p.isValid(0) + " " + p.isValid(2) + " " + p.isValid(3));
        p.setCurrentIndex(1);
        // An invalid index leaves the current one unchanged.
        p.setCurrentIndex(3);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void matchesByIdAndUpdatePlaylistReplacesOnlyTheSameList() {
        // The device is made only to reset the static playlist to null.
        new Device();
        final Playlist a = list("a", "x.wav");
        final Playlist a2 = list("a", "x.wav", "y.wav");
        final Playlist b = list("b", "x.wav");
        assertTrue(a.matches(a2));
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));

        // With no list held, a is taken; b has another id and is ignored, while a2 shares a's id
        // and replaces it.
        AudioService.updatePlaylist(a);
        AudioService.updatePlaylist(b);
        assertTrue(AudioService.getPlaylist() == a);
        AudioService.updatePlaylist(a2);
        assertTrue(AudioService.getPlaylist() == a2);
    }

    @Test
    public void timeFormatterWritesMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative times show as 0:00, seconds are truncated, and minutes do not roll into hours,
        // so an hour reads "60:00".
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("60:00", TimeFormatter.format(3600000));
    }
}

