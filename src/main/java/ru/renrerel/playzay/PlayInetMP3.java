/*
 * Resolves the selected online track into a playable stream and starts it on the activity's shared
 * MediaPlayer, off the UI thread. doInBackground reads the entry at inetSongIndex in
 * songsInetList. It fetches a JSON document from zaycev_link plus that entry's songPath, takes the
 * stream URL under the configured JSON tag and checks that URL's HTTP status. It then scrapes the
 * track page for duration, size and bitrate, writes them back into the list, and points mp at the
 * stream with an asynchronous prepare whose listener starts playback and re-enables the controls.
 * onPostExecute either resets player and controls to a disabled state when isError is set, or
 * rebuilds the list adapter so the new info shows.
 */
package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class PlayInetMP3 extends AsyncTask<Void, Void, Void> {

    /**
     * The activity's list, index, player and controls act as shared state that this task reads and
     * writes from both the background and the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private final IndexActivity indexActivity;
    /**
     * Set by any failure in doInBackground and read by onPostExecute to choose between the error
     * reset and the list refresh.
     */
    private boolean isError = false;
    /**
     * True only when embedded cover art was decoded without an exception; read by both onPrepared
     * and onPostExecute.
     */
    private boolean isMP3img;
    /**
     * Decoded cover art, meaningful only while isMP3img is true.
     */
    private Bitmap songImage;

    PlayInetMP3(IndexActivity indexActivity) {
        this.indexActivity = indexActivity;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        try {
            // inetSongIndex is read from the activity at each use rather than kept, so every
            // lookup in this task follows its current value.
            String actualZayLink = indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songPath");
            String zaycevJsonLink = indexActivity.zaycev_link + actualZayLink;
            // ignoreContentType lets Jsoup return a non-HTML body such as JSON; any network or
            // HTTP error throws into the outer catch, which sets isError.
            String jSonZayChecker = Jsoup.connect(zaycevJsonLink).ignoreContentType(true).execute().body();
            if (jSonZayChecker != null) {
                // getString throws when the tag is missing, which also ends in the error branch.
                String urlWithMp3 = new JSONObject(jSonZayChecker).getString(indexActivity.zaycev_json_tag);
                // A second request to the stream URL, made only to read its status message; the
                // body is not used.
                String actualSetMp3 = Jsoup.connect(urlWithMp3).ignoreContentType(true).execute().statusMessage();
                // When this check fails, nothing plays and isError sends onPostExecute down the
                // error branch.
                if (actualSetMp3.substring(1).intern() == "OK".substring(1).intern()) {

                    // Failures while scraping are swallowed so that playback still goes ahead with
                    // the old list entry.
                    try { //Get mp3 info
                        Document doc = Jsoup.connect(indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songPage")).get();
                        if (doc != null) {
                            // Each value is the text of the paragraph with the given class, after
                            // the activity's regex replacements; an absent element yields an empty
                            // string rather than an exception.
                            String track_durability_get = doc.select("p[class=" + "audiotrack__duration]").text().replaceAll(indexActivity.mail_track_durability, indexActivity.mail_track_durability_change);
                            String track_size_get = doc.select("p[class=" + "audiotrack__size]").text().replaceAll(indexActivity.mail_track_size, indexActivity.mail_track_size_change).replaceAll(indexActivity.mail_track_megabyte, indexActivity.mail_track_megabyte_change);
                            String track_bitrate_get = doc.select("p[class=" + "audiotrack__bitrate]").text().replaceAll(indexActivity.mail_track_bitrate, indexActivity.mail_track_bitrate_change).replaceAll(indexActivity.mail_track_kbps, indexActivity.mail_track_kbps_change);

                            // A new map replaces the entry, copying songPath, songTitle and
                            // songPage and adding songInfo; any other keys of the old entry are
                            // dropped.
                            HashMap<String, String> songPush = new HashMap<>();

                            songPush.put("songPath", indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songPath"));
                            songPush.put("songTitle", indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songTitle"));
                            // The three parts are joined by single spaces, so if none of the
                            // elements exists songInfo is just two spaces.
                            songPush.put("songInfo", track_durability_get + " " + track_size_get + " " + track_bitrate_get);
                            songPush.put("songPage", indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songPage"));

                            indexActivity.songsInetList.set(indexActivity.inetSongIndex, songPush);
                        }
                    } catch (Exception e) {
                    }

                    // Stops progress updates for the previous track; onPrepared restarts them
                    // through updateProgressBar.
                    indexActivity.mHandler.removeCallbacks(indexActivity.mUpdateTimeTask);

                    // With a null mp nothing plays: the cover art is still read, and the error
                    // branch runs.
                    if (indexActivity.mp != null) {
                        if (indexActivity.mp.isPlaying()) {
                            indexActivity.mp.stop();
                        }
                        // reset returns the player to the idle state that setDataSource needs,
                        // whether it was playing, paused or stopped.
                        indexActivity.mp.reset();
                        indexActivity.mp.setDataSource(urlWithMp3);
                        indexActivity.mp.prepareAsync();
                        indexActivity.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // Starts playback and puts back the normal control images that the
                                // error branch of onPostExecute swaps for other ones.
                                mediaPlayer.start();
                                indexActivity.updateProgressBar();
                                indexActivity.isStop = false;
                                indexActivity.btnPlay.setEnabled(true);
                                indexActivity.btnStop.setEnabled(true);
                                indexActivity.btnPrevious.setEnabled(true);
                                indexActivity.btnNext.setEnabled(true);
                                indexActivity.btnRepeat.setEnabled(true);
                                indexActivity.btnShuffle.setEnabled(true);
                                indexActivity.songProgressBar.setEnabled(true);
                                indexActivity.btnStop.setImageResource(R.drawable.btn_stop);
                                indexActivity.btnPrevious.setImageResource(R.drawable.btn_previous);
                                indexActivity.btnNext.setImageResource(R.drawable.btn_next);
                                indexActivity.songProgressBar.setThumb(ResourcesCompat.getDrawable(indexActivity.getResources(), R.drawable.seek_handler, null));
                                // Repeat and shuffle icons are reset only when that mode is off,
                                // so an icon showing an active mode is left as it is.
                                if (!indexActivity.isRepeat) {
                                    indexActivity.btnRepeat.setImageResource(R.drawable.btn_repeat);
                                }
                                if (!indexActivity.isShuffle) {
                                    indexActivity.btnShuffle.setImageResource(R.drawable.btn_shuffle);
                                }
                                indexActivity.inetList.setSelection(indexActivity.inetSongIndex);
                                // isMP3img is set after prepareAsync is called, so this reads
                                // whatever value it holds when preparation finishes.
                                if (isMP3img) {
                                    indexActivity.imgLogo.setImageBitmap(songImage);
                                } else {
                                    indexActivity.imgLogo.setImageResource(R.drawable.img_track);
                                }
                                indexActivity.btnPlay.setImageResource(R.drawable.btn_pause);
                                indexActivity.songProgressBar.setProgress(0);
                                // Progress runs on a 0 to 100 scale.
                                indexActivity.songProgressBar.setMax(100);
                                indexActivity.songCurrentDurationLabel.setText(R.string._00_00_00);
                                indexActivity.songTotalDurationLabel.setText(R.string._00_00_00);
                                indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
                                // Lifts the touch block on the window; the error branch clears the
                                // same flag, so input comes back on either outcome.
                                indexActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    } else {
                        isError = true;
                    }

                    // Opens the stream URL a second time just to read embedded cover art; the
                    // empty map adds no request headers.
                    MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                    metaRetriver.setDataSource(urlWithMp3, new HashMap<String, String>());
                    try {
                        byte[] art = metaRetriver.getEmbeddedPicture();
                        // With no picture in the file, art is null and art.length throws, which
                        // the catch turns into isMP3img being false.
                        songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                        isMP3img = true;
                    } catch (Exception e) {
                        isMP3img = false;
                    }
                    metaRetriver.release();
                } else {
                    isError = true;
                }
            }
        } catch (Exception e) {
            // Exceptions from the JSON step, the status check, setDataSource or prepareAsync all
            // land here; onPostExecute then resets a player that may already have been given the
            // new source.
            isError = true;
        }
        return null;
    }

    /**
     * Runs on the UI thread once doInBackground returns and applies its outcome to the activity's
     * views.
     */
    @Override
    protected void onPostExecute(Void unused) {
        if (isError) {
            Toast.makeText(indexActivity.getApplicationContext(), R.string.playError, Toast.LENGTH_SHORT).show();
            indexActivity.mHandler.removeCallbacks(indexActivity.mUpdateTimeTask);
            try {
                if (indexActivity.mp != null) {
                    if (indexActivity.mp.isPlaying()) {
                        indexActivity.mp.stop();
                    }
                    // reset leaves the player idle for the next track; exceptions from a player in
                    // an unsuitable state are ignored.
                    indexActivity.mp.reset();
                }
            } catch (Exception e) {
            }
            indexActivity.songProgressBar.setProgress(0);
            indexActivity.songCurrentDurationLabel.setText(R.string._00_00_00);
            indexActivity.songTotalDurationLabel.setText(R.string._00_00_00);
            String songTitle = indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songTitle");
            indexActivity.songTitleLabel.setText(songTitle);
            indexActivity.btnPlay.setImageResource(R.drawable.btn_play);
            indexActivity.btnPlay.setEnabled(false);
            indexActivity.btnStop.setEnabled(false);
            indexActivity.btnPrevious.setEnabled(false);
            indexActivity.btnNext.setEnabled(false);
            indexActivity.btnRepeat.setEnabled(false);
            indexActivity.btnShuffle.setEnabled(false);
            // Clearing repeat and shuffle means the next onPrepared restores their plain icons.
            indexActivity.isRepeat = false;
            indexActivity.isShuffle = false;
            indexActivity.songProgressBar.setEnabled(false);
            // The play image set above is replaced here, so the button ends up showing the
            // img_btn_play_enabled drawable.
            indexActivity.btnPlay.setImageResource(R.drawable.img_btn_play_enabled);
            indexActivity.btnStop.setImageResource(R.drawable.img_btn_stop_enabled);
            indexActivity.btnPrevious.setImageResource(R.drawable.img_btn_previous_enabled);
            indexActivity.btnNext.setImageResource(R.drawable.img_btn_next_enabled);
            indexActivity.btnRepeat.setImageResource(R.drawable.img_btn_repeat_enabled);
            indexActivity.btnShuffle.setImageResource(R.drawable.img_btn_shuffle_enabled);
            indexActivity.songProgressBar.setThumb(ResourcesCompat.getDrawable(indexActivity.getResources(), R.drawable.seek_handler_enabled, null));
            indexActivity.imgLogo.setImageResource(R.drawable.img_logo);
            indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
            indexActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            // The adapter is rebuilt over songsInetList so the songInfo written in doInBackground
            // is shown.
            SimpleAdapter adapter = new SimpleAdapter(indexActivity, indexActivity.songsInetList,
                    R.layout.inetlist_item, new String[]{"songTitle", "songInfo"}, new int[]{
                    R.id.songTitle, R.id.songInfo});
            indexActivity.inetList.setAdapter(adapter);
            // Marks the row only for a real index; -1 means that no row is checked.
            if (indexActivity.inetSongIndex != -1) {
                indexActivity.inetList.setItemChecked(indexActivity.inetSongIndex, true);
            }
            String songTitle = indexActivity.songsInetList.get(indexActivity.inetSongIndex).get("songTitle");
            indexActivity.songTitleLabel.setText(songTitle);
            // The cover is read after the stream starts preparing, so onPrepared may have shown
            // the placeholder before it was known.
            if (isMP3img) indexActivity.imgLogo.setImageBitmap(songImage);
        }
    }
}
