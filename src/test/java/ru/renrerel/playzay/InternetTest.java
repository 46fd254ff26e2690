/*
 * Drives IndexActivity's internet tab and InfoActivity against the local site server that Site
 * starts before every test. The tests cover searching by button or Enter, pulling for the next
 * page, streaming a tapped row, downloading through DownloadManager and opening the info links.
 * The helpers chain Host's navigation (openIndex, follow, click, waitFor) with LocalPlayerTest's
 * list helpers. Most steps that start background work end in settle, which polls until
 * inetProgressLoad is invisible again. A test that calls Site.down or Site.config changes what
 * every later request of the app meets, until the next up.
 */
package ru.renrerel.playzay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Jobs 9 to 12 and 14: search, next page, streaming, download and the info links. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {

    /**
     * Runs before each test, so the site answers unless the test stops it; with every stream
     * lasting 5000 ms, the track-end step below needs a pass of more than 5000 ms, hence 5100.
     */
    @Before
    public void up() throws Exception {
        Site.up();
        // What the media framework reads from a stream: 5 s, prepared after 50 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 50));
    }

    @After
    public void down() throws Exception {
        // Stops the server each test started; up binds with port 0 (any free port), so the next
        // test's server does not clash with this one.
        Site.down();
    }

    /**
     * Returns the activity with the internet list showing: the tabs start invisible
     * (LocalPlayerTest checks this), so btnList must be clicked before tab 1 can be selected.
     */
    static IndexActivity openInternetTab() {
        IndexActivity index = Host.openIndex();
        // The local scan must end first: progressLoad belongs to the local library, not to the
        // internet tab.
        Host.waitFor(() -> index.progressLoad.getVisibility() == View.INVISIBLE);
        index.findViewById(R.id.btnList).performClick();
        ((TabHost) index.findViewById(R.id.tabs)).setCurrentTab(1);
        return index;
    }

    /**
     * Submits a query either way a user can. Only an Enter key-down is dispatched, with no key-up,
     * so this path passes only if the search starts on ACTION_DOWN.
     */
    static void find(IndexActivity index, String query, boolean enter) {
        index.inetFindMP3.setText(query);
        if (enter) {
            index.inetFindMP3.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            Host.click(index, "Найти");
        }
        settle(index);
    }

    /** Waits until the internet task that the last action started has ended. */
    static void settle(IndexActivity index) {
        // Bounded by Host.waitFor's 20 s limit, after which the test fails with "timed out".
        Host.waitFor(() -> index.inetProgressLoad.getVisibility() == View.INVISIBLE);
    }

    /**
     * The row view handed to performItemClick is built fresh by the adapter, so the row need not
     * be on screen.
     */
    static void tapAndWait(IndexActivity index, int position) {
        LocalPlayerTest.tap(index.inetList, position);
        settle(index);
    }

    /**
     * Masks out the single FLAG_NOT_TOUCHABLE bit, so other window flags do not affect the answer;
     * false while the activity blocks touches during a task.
     */
    static boolean touchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /**
     * Each search replaces the list instead of adding to it: three rows for the first query, then
     * two for the second.
     */
    @Test
    public void searchShowsTheHitsOfEachQuery() {
        IndexActivity index = openInternetTab();
        find(index, "rock", false);
        ListView list = index.inetList;
        assertEquals(3, list.getCount());
        assertEquals("Northern Lights - Rock the Harbour", LocalPlayerTest.title(list, 0));
        // Before a row is played, its info line holds only the duration; row 1 gains size and
        // bitrate once it is streamed, as the streaming test shows.
        assertEquals("( 03:25 )", index.songsInetList.get(0).get("songInfo"));

        find(index, "velvet COMPASS", true);
        assertEquals(2, list.getCount());
        assertEquals("Velvet Compass - Slow Rivers", LocalPlayerTest.title(list, 1));

        // The field was emptied by the last search, so this click searches for nothing and the app
        // toasts inputText instead.
        Host.click(index, "Найти");
        assertEquals(index.getString(R.string.inputText), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no site at all the config never loads, so isComfig stays false and the error is the
     * connection one. Once a search has loaded the config, a later failure is reported as a search
     * error, and the three rows already shown stay.
     */
    @Test
    public void searchFailuresToastAndKeepTheList() throws Exception {
        Site.down();
        IndexActivity index = openInternetTab();
        find(index, "rock", false);
        assertEquals("Ошибка подключения!", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isComfig);

        Site.up();
        find(index, "rock", false);
        assertEquals(3, index.inetList.getCount());
        Site.down();
        find(index, "compass", false);
        assertEquals("Ошибка поиска!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, index.inetList.getCount());
    }

    /** Scrolls the internet list to its last row, then pulls up past the bottom edge. */
    static void pullAtTheEnd(IndexActivity index) {
        // setSelection moves the list to the last row; the 100 ms pass lets that layout happen
        // before the touch arrives.
        index.inetList.setSelection(index.inetList.getCount() - 1);
        Host.pass(100);
        // A negative dy starts the finger 10 px above the bottom edge and moves it up by 400 px.
        LocalPlayerTest.pull(index.findViewById(R.id.inetRefreshLayout), -400);
    }

    /**
     * Before any search there is nothing to extend, so the pull only toasts updateError. After
     * "rock", the first pull appends three rows (3 to 6), and row 3 is the first of the new page.
     * The second pull appends one row (6 to 7) and toasts nextMessage.
     */
    @Test
    public void pullAtTheBottomAppendsTheNextPage() {
        IndexActivity index = openInternetTab();
        LocalPlayerTest.pull(index.findViewById(R.id.inetRefreshLayout), -400);
        assertEquals(index.getString(R.string.updateError), ShadowToast.getTextOfLatestToast());

        find(index, "rock", false);
        pullAtTheEnd(index);
        settle(index);
        assertEquals(6, index.inetList.getCount());
        assertEquals("Steel Orchard - Rockfall", LocalPlayerTest.title(index.inetList, 3));

        // Clears the toast history so that the nextMessage assertion can only match a toast from
        // the second pull.
        ShadowToast.reset();
        pullAtTheEnd(index);
        settle(index);
        assertEquals(7, index.inetList.getCount());
        assertEquals(index.getString(R.string.nextMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullAfterAFailedSearchShowsTheSearchError() throws Exception {
        // The config loads, but the search address it gives is gone.
        Site.config(page -> page.replace("/search.html", "/gone.html"));
        IndexActivity index = openInternetTab();
        find(index, "rock", false);
        assertEquals("Ошибка поиска!", ShadowToast.getTextOfLatestToast());
        // Without this reset, the toast left by find would satisfy the last assertion even if the
        // pull showed nothing.
        ShadowToast.reset();
        LocalPlayerTest.pull(index.findViewById(R.id.inetRefreshLayout), -400);
        settle(index);
        assertEquals("Ошибка поиска!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Row 1 is streamed and its info line gains size and bitrate. The regex accepts a dot or a
     * comma as the decimal sign, so the check holds under either locale.
     */
    @Test
    public void rowTapStreamsTheTrackAndTheControlsStepThroughTheList() {
        IndexActivity index = openInternetTab();
        find(index, "rock", false);
        tapAndWait(index, 1);

        assertTrue(index.mp.isPlaying());
        assertEquals(DataSource.toDataSource("http://zaycev.net/mp3/103.mp3"), shadowOf(index.mp).getDataSource());
        assertTrue(index.songsInetList.get(1).get("songInfo").matches("\\( 00:04:01 \\| 9[.,]19 Мбайт \\| 320 кбит/с \\)"));
        assertEquals("Paper Kites Band - Rock Garden", index.songTitleLabel.getText().toString());
        assertEquals(1, index.inetList.getCheckedItemPosition());
        assertTrue(index.btnPlay.isEnabled() && index.btnNext.isEnabled());

        // Stepping wraps over the three rows: next goes from 1 to 2, then from 2 to 0, and
        // previous goes from 0 back to 2.
        index.btnNext.performClick();
        settle(index);
        assertEquals(2, index.inetSongIndex);
        index.btnNext.performClick();
        settle(index);
        assertEquals(0, index.inetSongIndex);
        index.btnPrevious.performClick();
        settle(index);
        assertEquals(2, index.inetSongIndex);

        // 5100 ms outruns the 5000 ms track length from up's media info provider, so the track
        // ends on row 2 and the app moves on, wrapping to row 0, whose address the last assertion
        // checks.
        Host.pass(5100);
        Host.waitFor(() -> index.inetProgressLoad.getVisibility() == View.INVISIBLE && index.mp.isPlaying());
        assertEquals(0, index.inetSongIndex);
        assertEquals(DataSource.toDataSource("http://zaycev.net/mp3/101.mp3"), shadowOf(index.mp).getDataSource());
    }

    /**
     * Playing can fail in two ways: the track address yields nothing, or the site is gone after
     * the search. Both end in the playError toast and leave the activity touchable.
     */
    @Test
    public void failedLookupShowsPlayErrorAndIdleControls() throws Exception {
        IndexActivity index = openInternetTab();
        // The MP3 address answers 204 No Content: nothing to play.
        find(index, "empty hall", false);
        tapAndWait(index, 0);
        assertEquals(index.getString(R.string.playError), ShadowToast.getTextOfLatestToast());
        assertTrue(touchable(index));

        find(index, "rock", false);
        // The search runs while the site is up and the site is stopped only before the tap, so the
        // rows exist but the lookup fails.
        Site.down();
        tapAndWait(index, 0);
        assertEquals(index.getString(R.string.playError), ShadowToast.getTextOfLatestToast());
        assertFalse(index.mp.isPlaying());
        assertFalse(index.btnPlay.isEnabled() || index.btnNext.isEnabled());
        // The title label already shows the tapped row even though playing failed.
        assertEquals("Northern Lights - Rock the Harbour", index.songTitleLabel.getText().toString());
    }

    /** Presses a row's download button, allowing write access when asked; returns the enqueued request. */
    static DownloadManager.Request download(IndexActivity index, int position) {
        // Lets the rows be laid out; getChildAt returns null for rows that are not yet attached.
        Host.pass(100);
        ShadowDownloadManager manager = shadowOf((DownloadManager) index.getSystemService(Context.DOWNLOAD_SERVICE));
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Counts taken before the click, so the code below can tell the new request and the new
        // receiver from earlier ones.
        int requests = manager.getRequestCount(), receivers = shadowOf(index.getApplication()).getReceiversForIntent(done).size();
        Host.find(index.inetList.getChildAt(position), "Скачать").performClick();
        // Only a test's first download is asked for write access, under request code 2. Once
        // Host.answer has granted it, later downloads skip the dialog.
        if (requests == 0) {
            assertEquals(2, shadowOf(index).getLastRequestedPermission().requestCode);
            Host.answer(index, true);
        }
        // Registering a new completion receiver marks that the request has been enqueued.
        Host.waitFor(() -> shadowOf(index.getApplication()).getReceiversForIntent(done).size() > receivers);
        // Walks the ids upward from 0 and skips as many existing requests as were counted before
        // the click, so the one returned is the request this click enqueued; this relies on ids
        // being handed out in increasing order.
        for (long id = 0, skip = requests; ; id++) if (manager.getRequest(id) != null && skip-- == 0) return manager.getRequest(id);
    }

    /** DownloadManager's report that the request ended with the status. */
    static void complete(IndexActivity index, DownloadManager.Request request, int status) {
        // The status must be set before the broadcast, since the app reads it on receiving the id.
        shadowOf(request).setStatus(status);
        index.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        // Runs the main-thread work the broadcast queued, so the receiver has acted before the
        // caller checks toasts.
        Host.pass(10);
    }

    /**
     * The test does DownloadManager's work by hand. Opening the request's address with URL goes
     * through the proxy properties Site set, and so reaches the local server.
     */
    @Test
    public void downloadSavesTheTrackIntoMusicAndScansAgain() throws Exception {
        IndexActivity index = openInternetTab();
        find(index, "compass", false);
        DownloadManager.Request request = download(index, 0);
        File target = new File(LocalPlayerTest.music(), "Velvet Compass - Harbour Rock.mp3");
        assertEquals("http://zaycev.net/mp3/107.mp3", shadowOf(request).getUri().toString());
        assertEquals(target.getPath(), shadowOf(request).getDestination().getPath());

        // DownloadManager's part: fetch the address into the file, then report success.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The metadata is registered for the downloaded path, so the rescan finds a length and
        // keeps the file.
        ShadowMediaMetadataRetriever.addMetadata(target.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "276000");
        ShadowMediaMetadataRetriever.addMetadata(target.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        complete(index, request, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Файл удачно загружен!", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> index.localList.getCount() == 1);
        assertEquals("Velvet Compass - Harbour Rock", LocalPlayerTest.title(index.localList, 0));
        // 276000 ms is shown as 00:04:36 and 192000 bit/s as 192 кбит/с.
        assertEquals("( 00:04:36 | 6.32 Мбайт | 192 кбит/с )", index.songsList.get(0).get("songInfo"));
    }

    /**
     * A failed completion toasts and hides the progress bar. The second download must produce
     * exactly one toast, and afterwards no completion receiver is left registered, so the receiver
     * goes away once it has reported.
     */
    @Test
    public void failedDownloadsToast() throws Exception {
        IndexActivity index = openInternetTab();
        find(index, "compass", false);
        complete(index, download(index, 1), DownloadManager.STATUS_FAILED);
        assertEquals("Ошибка файла!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, index.inetProgressLoad.getVisibility());
        // A second download: only its own completion is reported, once.
        DownloadManager.Request second = download(index, 0);
        ShadowToast.reset();
        complete(index, second, DownloadManager.STATUS_FAILED);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(shadowOf(index.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

        // The MP3 address answers 204 No Content: nothing to download.
        find(index, "empty hall", false);
        // The rows of the new search must be laid out before getChildAt(0) can be used.
        Host.pass(100);
        // No DownloadManager request is made here: the lookup of the address fails first, so
        // settle, not complete, ends the step.
        Host.find(index.inetList.getChildAt(0), "Скачать").performClick();
        settle(index);
        assertEquals("Ошибка загрузки!", ShadowToast.getTextOfLatestToast());
        assertTrue(touchable(index));

        ShadowToast.reset();
        Site.down();
        Host.find(index.inetList.getChildAt(0), "Скачать").performClick();
        settle(index);
        assertEquals("Ошибка загрузки!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each pass of the loop follows a fresh InfoActivity, and its first press starts nothing at
     * once (the assertNull runs right after the click); the view intent comes only after the
     * config has loaded, while a second press opens its link at once. After Site.down the next
     * fresh activity only toasts, and even 100 ms later no activity has been started.
     */
    @Test
    public void infoLinksLoadTheConfigOnFirstPressAndOpenDirectlyLater() throws Exception {
        IndexActivity index = Host.openIndex();
        String[][] links = {{"Сайт", "https://example.com/"}, {"ВКонтакте", "https://vk.com/"},
                {"Google Play", "https://play.google.com/store/apps/details?id=ru.renrerel.playzay"}, {"Магазин", "https://example.com/shop"}};
        for (String[] link : links) {
            Host.click(index, "Инфо");
            Activity info = Host.follow(index);
            Host.click(info, link[0]);
            assertNull(shadowOf(info).peekNextStartedActivity());
            Host.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
            Intent view = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());

            Host.click(info, link[0]);
            assertEquals(link[1], shadowOf(info).getNextStartedActivity().getDataString());
        }

        Site.down();
        Host.click(index, "Инфо");
        Activity info = Host.follow(index);
        Host.click(info, "Сайт");
        Host.waitFor(() -> "Ошибка подключения!".equals(ShadowToast.getTextOfLatestToast()));
        Host.pass(100);
        assertNull(shadowOf(info).peekNextStartedActivity());
    }

    @Test
    public void aLinkMissingFromTheConfigToastsInsteadOfCrashing() throws Exception {
        // The (?s) flag lets .* run across line breaks, so everything from the InfoActivity block
        // to the end of the body is cut out.
        Site.config(page -> page.replaceAll("(?s)<div class=\"InfoActivity\">.*</body>", "</body>"));
        IndexActivity index = Host.openIndex();
        Host.click(index, "Инфо");
        InfoActivity info = (InfoActivity) Host.follow(index);
        // As on a device: an intent that no app handles is refused.
        shadowOf(info.getApplication()).checkActivities(true);
        Host.click(info, "Сайт");
        // Waits until the config has loaded; after that the second link toasts at once, with no
        // further wait.
        Host.waitFor(() -> info.isComfig);
        assertEquals("Ошибка подключения!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Host.click(info, "Магазин");
        assertEquals("Ошибка подключения!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).peekNextStartedActivity());
    }
}
