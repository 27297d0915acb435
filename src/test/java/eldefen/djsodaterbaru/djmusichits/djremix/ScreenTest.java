/*
 * Opens the main screen through AppHost and checks what it shows and how its controls act. This
 * covers the list rows and divider, playback of the first track, shuffle and repeat from the
 * indicators and the options menu, sharing, and refresh. Menu choices call onOptionsItemSelected
 * with the toolbar's own items. State is carried through a save, destroy and reopen with the same
 * host, and the playback state is read from the host's AudioService.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen as the launcher opens it, through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest {
    private AppHost host;
    private ActivityController<Audio278083> controller;
    private Audio278083 screen;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * A null bundle opens the screen fresh; a bundle from saveInstanceState reopens it as after
     * recreation.
     */
    private void open(Bundle state) {
        controller = host.open(state);
        screen = controller.get();
        host.advance(200);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out. The tall
     * h1000dp screen set on the class lets all three rows be reached here.
     */
    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The current track's title is bold; a title with no typeface counts as unmarked.
     */
    private boolean marked(int index) {
        Typeface face = ((TextView) row(index).findViewById(R.id.playlist_item_title)).getTypeface();
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses an options menu entry as the toolbar hands it to the screen. */
    private void choose(int id) {
        screen.onOptionsItemSelected(menuItem(id));
        host.serve();
    }

    /**
     * Takes the next started activity, which must be an ACTION_SEND, and returns its text.
     */
    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openShowsTitleRowsAndControlsAndPlaysTheFirstTrack() {
        open(null);
        assertEquals(screen.getString(R.string.Audio278083_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = {"Track One", "Track Two", "Track Three"};
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(i), R.id.playlist_item_title));
            assertEquals(screen.getResources().getStringArray(R.array.Audio278083_track_descriptions)[i],
                    text(row(i), R.id.playlist_item_description));
        }
        // Rows are spaced apart, leaving a gap between one row's bottom and the next row's top.
        assertTrue(row(1).getTop() > row(0).getBottom());
        // the divider is drawn in the gap above its row, not over the row
        RecyclerView.ItemDecoration decoration = recycler.getItemDecorationAt(0);
        decoration.onDraw(new Canvas(), recycler, new RecyclerView.State());
        Rect divider = ((Drawable) ReflectionHelpers.getField(decoration, "divider")).getBounds();
        assertTrue(divider.top >= row(1).getBottom() && divider.bottom == row(2).getTop());
        // Opening alone starts the service playing the first track.
        assertTrue(service().isPlaying());
        assertEquals("Track One", service().getCurrentItem().title);
        assertEquals("Track One", text(screen.getWindow().getDecorView(), R.id.track_title));
        // A total of 0:10 means the first track is ten seconds long, shown as minutes:seconds.
        assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
        // While playing, only the pause button is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(marked(0));
        assertFalse(marked(1));
        // the controls' SlidingPanel takes its duration from the layout's attribute
        assertEquals(250, (int) ReflectionHelpers.getField(screen.findViewById(R.id.music_controls), "duration"));
    }

    @Test
    public void aPlaylistSaveStillRunningLeavesTheListToTheScreen() {
        // the status a running save keeps in the manager's preferences
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager",
                Context.MODE_PRIVATE)
                .edit().putString("STATUS", ManagerStatus.SAVING.name()).commit();
        // Even with that status stored, the screen shows all three rows.
        open(null);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterRecreation() {
        open(null);
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Clicking the shuffle indicator turns shuffle on with a toast. The menu's off and on
        // entries then switch the service's playlist to SEQUENTIAL and back to SHUFFLE.
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        choose(R.id.shuffle_mode_on);

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Each click on the repeat indicator moves to the next mode, each with its own toast:
        // ONE_TRACK, then ALL_TRACKS, then OFF.
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
        // The menu sets ONE_TRACK directly, so the state saved below holds SHUFFLE and ONE_TRACK.
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        Bundle state = new Bundle();
        // After a full teardown with saved state and a reopen, both modes must come back. The test
        // checks the screen's playlist, the service, the checked menu entries and the repeat
        // indicator's icon.
        controller.saveInstanceState(state).pause().stop().destroy();
        open(state);
        Playlist playlist = ReflectionHelpers.getField(screen, "mPlaylist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        ImageView indicator = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromMenuAndFromRowContextMenu() {
        open(null);
        choose(R.id.share);
        // The menu shares the current track, Track One.
        assertEquals(screen.getString(R.string.listening_to, "Track One"), sharedText());

        // A long press on row 2 opens its context menu as a dialog, and the share entry is found
        // by its title rather than by its position.
        assertTrue(row(2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        int share = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_share).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                share = i;
            }
        }
        shadowOf(menu).clickOnItem(share);
        // Sharing from a row names that row's track, Track Three, not the playing one.
        assertEquals(screen.getString(R.string.listening_to, "Track Three"), sharedText());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsRebuiltAndGotoCurrentTrackToasts() {
        open(null);
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view expands as soon as it is chosen. It collapses again after
        // host.serve(), with the list back at three rows.
        assertTrue(refresh.isActionViewExpanded());
        host.serve();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
