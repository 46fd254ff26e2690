/*
 * Checks IndexActivity's local library and player. The app scans the Music folder on external
 * storage and lists each MP3 with a line of duration, size and bitrate. From that list it plays,
 * pauses, stops, steps, repeats, shuffles, seeks and deletes. song writes a file and registers in
 * Robolectric the metadata and player info for its path. openWith writes the files before
 * Host.openIndex, so that the first scan already finds them. InternetTest reuses title, row, tap
 * and pull on its own list.
 */
package ru.renrerel.playzay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

/** Jobs 3 to 8: the local library and its player, on IndexActivity as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {

    static File music() {
        // Robolectric's external storage starts without this folder, which the first test relies
        // on to see the app create it.
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** Writes an MP3 file and tells the media framework what it would read from it. */
    static File song(String name, int seconds, int kbps) throws IOException {
        File file = new File(music(), name);
        // kbps × 125 is the number of bytes per second (kbps × 1000 / 8). For example, 10 s at 128
        // kbit/s gives 160,000 bytes, which the app shows as 0.15 Мбайт, so sizes there are
        // divided by 1,048,576.
        Files.write(file.toPath(), new byte[seconds * kbps * 125]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(kbps * 1000));
        // The preparation delay of 0 lets playback start as soon as a row is tapped, with no
        // main-thread time having to pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    static IndexActivity openWith(String... names) throws IOException {
        // Files.write does not create parent folders, so Music must exist before song writes into
        // it.
        music().mkdirs();
        // Every file gets the same 10 s at 128 kbit/s, which the track-end tests outrun with 10100
        // ms passes.
        for (String name : names) song(name, 10, 128);
        IndexActivity index = Host.openIndex();
        // The count alone is not enough; the progress bar must also be hidden before the scan
        // counts as finished.
        Host.waitFor(() -> index.localList.getCount() == names.length && index.progressLoad.getVisibility() == View.INVISIBLE);
        return index;
    }

    static String title(ListView list, int position) {
        // Rows are maps keyed "songTitle", holding the file name without its extension, e.g. "b"
        // for b.mp3.
        return ((HashMap<?, ?>) list.getItemAtPosition(position)).get("songTitle").toString();
    }

    static int row(ListView list, String title) {
        // Returns the first match, or -1 when no row has that title; tests use -1 to show that a
        // file was left out.
        for (int i = 0; i < list.getCount(); i++) if (title(list, i).equals(title)) return i;
        return -1;
    }

    static void tap(ListView list, int position) {
        // Builds the row view through the adapter with no recycled view, so the position need not
        // be visible.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** A finger pulling the list's layout by dy pixels, as a user's swipe would. */
    static void pull(View layout, float dy) {
        long t = SystemClock.uptimeMillis();
        // x is the horizontal middle. A downward pull (dy > 0) starts 10 px below the top edge and
        // an upward one 10 px above the bottom edge, so the whole movement stays inside a layout
        // taller than |dy| + 10 px.
        float x = layout.getWidth() / 2f, y = dy > 0 ? 10 : layout.getHeight() - 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger reaches dy/2 after 50 ms and dy after 100 ms, then lifts at 150 ms, like a
        // short swipe.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    static String text(IndexActivity index, int id) {
        return ((TextView) index.findViewById(id)).getText().toString();
    }

    /**
     * Only files ending in .mp3 are listed, in either case: notes.txt is skipped and LOUD.MP3 is
     * counted. 3725 s shows as 01:02:05, and 3725 × 320 × 125 = 149,000,000 bytes, divided by
     * 1,048,576, gives 142.10.
     */
    @Test
    public void musicFolderIsMadeAndScannedAndAPullScansAgain() throws IOException {
        assertFalse(music().exists());
        IndexActivity index = Host.openIndex();
        Host.waitFor(() -> index.progressLoad.getVisibility() == View.INVISIBLE);
        assertTrue(music().isDirectory());
        assertEquals(0, index.localList.getCount());

        song("Song One.mp3", 10, 128);
        song("LOUD.MP3", 3725, 320);
        Files.write(new File(music(), "notes.txt").toPath(), new byte[10]);
        pull(index.findViewById(R.id.swipyrefreshlayout), 400);
        Host.waitFor(() -> index.localList.getCount() == 2);

        // This checks the text the adapter renders into the row view, while the assertion below
        // checks the songsList map behind it.
        View row = index.localList.getAdapter().getView(row(index.localList, "LOUD"), null, index.localList);
        assertEquals("( 01:02:05 | 142.10 Мбайт | 320 кбит/с )", ((TextView) row.findViewById(R.id.songInfo)).getText().toString());
        assertEquals("( 00:00:10 | 0.15 Мбайт | 128 кбит/с )", index.songsList.get(row(index.localList, "Song One")).get("songInfo"));
    }

    /**
     * A file with no registered length is dropped from the list without stopping the scan: two of
     * three files remain, and the first one is absent.
     */
    @Test
    public void aFileWithoutLengthIsLeftOutAndTheScanGoesOn() throws IOException {
        music().mkdirs();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) Files.write(new File(music(), name).toPath(), new byte[10]);
        // The first file that the scan meets is one the media framework reads no length from.
        File[] files = music().listFiles();
        // Starts at 1, so files[0] gets no metadata.
        for (int i = 1; i < files.length; i++) song(files[i].getName(), 10, 128);
        IndexActivity index = Host.openIndex();
        Host.waitFor(() -> index.progressLoad.getVisibility() == View.INVISIBLE);
        assertEquals(2, index.localList.getCount());
        assertEquals(-1, row(index.localList, files[0].getName().replace(".mp3", "")));
    }

    /**
     * Play is disabled until a row is tapped.
     */
    @Test
    public void rowTapPlaysAndPlayPausesAndStopResets() throws IOException {
        IndexActivity index = openWith("a.mp3", "b.mp3");
        assertFalse(index.btnPlay.isEnabled());
        int b = row(index.localList, "b");
        tap(index.localList, b);

        assertEquals("b", text(index, R.id.songTitleLabel));
        assertEquals(R.drawable.img_track, shadowOf(index.imgLogo.getDrawable()).getCreatedFromResId());
        assertTrue(index.btnPlay.isEnabled() && index.btnNext.isEnabled() && index.songProgressBar.isEnabled());
        assertTrue(index.mp.isPlaying());
        Host.pass(2500);
        // After 2500 ms the label shows the whole 2 s, and the progress is 20 rather than 25,
        // which matches 2 s out of 10.
        assertEquals("00:00:02", text(index, R.id.songCurrentDurationLabel));
        assertEquals("00:00:10", text(index, R.id.songTotalDurationLabel));
        assertEquals(20, index.songProgressBar.getProgress());

        index.btnPlay.performClick();
        assertFalse(index.mp.isPlaying());
        index.btnPlay.performClick();
        assertTrue(index.mp.isPlaying());

        // Stop zeroes both labels, and they stay zero through a further 500 ms, so the progress
        // updates have stopped.
        index.btnStop.performClick();
        assertFalse(index.mp.isPlaying());
        assertEquals("00:00:00", text(index, R.id.songCurrentDurationLabel));
        assertEquals("00:00:00", text(index, R.id.songTotalDurationLabel));
        Host.pass(500);
        assertEquals("00:00:00", text(index, R.id.songCurrentDurationLabel));
        // Play after stop restarts the same row from its beginning, below 1000 ms.
        index.btnPlay.performClick();
        assertTrue(index.mp.isPlaying());
        assertEquals(b, index.currentSongIndex);
        assertTrue(index.mp.getCurrentPosition() < 1000);
    }

    /**
     * With three rows, previous from row 0 wraps to 2, and next goes from 2 to 0, then to 1.
     */
    @Test
    public void previousAndNextWrapAndTrackEndFollowsTheMode() throws IOException {
        IndexActivity index = openWith("a.mp3", "b.mp3", "c.mp3");
        tap(index.localList, 0);
        index.btnPrevious.performClick();
        assertEquals(2, index.currentSongIndex);
        assertEquals(title(index.localList, 2), text(index, R.id.songTitleLabel));
        assertEquals(2, index.localList.getCheckedItemPosition());
        index.btnNext.performClick();
        assertEquals(0, index.currentSongIndex);
        index.btnNext.performClick();
        assertEquals(1, index.currentSongIndex);

        // Repeat replays row 1 when its 10 s end (10100 ms passes).
        index.btnRepeat.performClick();
        assertEquals(index.getString(R.string.repeatOn), ShadowToast.getTextOfLatestToast());
        Host.pass(10100);
        assertEquals(1, index.currentSongIndex);
        assertTrue(index.mp.isPlaying());

        // Turning shuffle on turns repeat off. The next row is then random, so only its range and
        // the label that matches it can be checked.
        index.btnShuffle.performClick();
        assertEquals(index.getString(R.string.shuffleOn), ShadowToast.getTextOfLatestToast());
        assertFalse(index.isRepeat);
        Host.pass(10100);
        assertTrue(index.currentSongIndex >= 0 && index.currentSongIndex < 3);
        assertEquals(title(index.localList, index.currentSongIndex), text(index, R.id.songTitleLabel));

        // The first click turns shuffle off and the second turns repeat off again, leaving plain
        // order: after the track ends the index moves from "from" to (from + 1) % 3.
        index.btnRepeat.performClick();
        assertFalse(index.isShuffle);
        index.btnRepeat.performClick();
        index.btnNext.performClick();
        index.btnNext.performClick();
        index.btnNext.performClick();
        int from = index.currentSongIndex;
        Host.pass(10100);
        assertEquals((from + 1) % 3, index.currentSongIndex);
        assertTrue(index.mp.isPlaying());
    }

    @Test
    public void lettingGoOfTheSeekBarSeeksInWholeSeconds() throws IOException {
        music().mkdirs();
        File file = song("long.mp3", 125, 128);
        // Replaces the 125000 ms length that song gave with 125500 ms, so the seek shows whether
        // half a second is kept or dropped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(125500, 0));
        IndexActivity index = Host.openIndex();
        Host.waitFor(() -> index.localList.getCount() == 1);
        tap(index.localList, 0);

        index.songProgressBar.setProgress(50);
        shadowOf(index.songProgressBar).getOnSeekBarChangeListener().onStopTrackingTouch(index.songProgressBar);
        Host.pass(0);
        // 50% of 125.5 s would be 62750 ms; the seek lands on 62000 ms, 50% of the whole 125 s
        // (62.5) cut down to 62 s.
        assertEquals(62000, index.mp.getCurrentPosition());
        // The label catches up only after main-thread time passes, hence the 150 ms pass.
        Host.pass(150);
        assertEquals("00:01:02", text(index, R.id.songCurrentDurationLabel));
    }

    /**
     * Deleting asks for write access first. Deny shows a toast and keeps the file; allow deletes
     * it and rescans. The playing row keeps playing, and both the checked row and currentSongIndex
     * follow it to its new position. Deleting the playing row itself stops playback, sets the
     * index to -1, disables the controls and restores the default title.
     */
    @Test
    public void deleteButtonDeletesTheFileAndKeepsOrClearsTheCurrentTrack() throws IOException {
        IndexActivity index = openWith("a.mp3", "b.mp3", "c.mp3");
        index.findViewById(R.id.btnList).performClick();
        // The row views must be laid out before getChildAt(0) can return one.
        Host.pass(100);
        String playing = title(index.localList, 1);
        tap(index.localList, 1);

        View deleteFirst = index.localList.getChildAt(0).findViewById(R.id.btnDel);
        String first = title(index.localList, 0);
        deleteFirst.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(index).getLastRequestedPermission().requestedPermissions[0]);
        Host.answer(index, false);
        assertEquals("Необходимо предоставить разрешение!", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(music(), first + ".mp3").exists());

        deleteFirst.performClick();
        Host.answer(index, true);
        Host.waitFor(() -> index.localList.getCount() == 2 && index.progressLoad.getVisibility() == View.INVISIBLE);
        assertFalse(new File(music(), first + ".mp3").exists());
        assertEquals("Файл удален с устройства", ShadowToast.getTextOfLatestToast());
        assertEquals(row(index.localList, playing), index.localList.getCheckedItemPosition());
        assertEquals(row(index.localList, playing), index.currentSongIndex);
        assertTrue(index.mp.isPlaying());

        Host.pass(100);
        // No permission answer is needed this time: it was granted above.
        index.localList.getChildAt(index.currentSongIndex).findViewById(R.id.btnDel).performClick();
        Host.waitFor(() -> index.localList.getCount() == 1 && index.progressLoad.getVisibility() == View.INVISIBLE);
        assertFalse(new File(music(), playing + ".mp3").exists());
        assertFalse(index.mp.isPlaying());
        assertEquals(-1, index.currentSongIndex);
        assertFalse(index.btnPlay.isEnabled() || index.btnNext.isEnabled());
        assertEquals("Название композиции", text(index, R.id.songTitleLabel));
    }

    /**
     * btnList toggles between the logo and the tabs: each click makes one visible and the other
     * invisible.
     */
    @Test
    public void listButtonSwapsTheLogoAndTheTabs() throws IOException {
        IndexActivity index = openWith("a.mp3");
        View tabs = index.findViewById(R.id.tabs);
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        index.findViewById(R.id.btnList).performClick();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.INVISIBLE, index.imgLogo.getVisibility());
        index.findViewById(R.id.btnList).performClick();
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, index.imgLogo.getVisibility());
    }
}
