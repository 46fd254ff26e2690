/*
 * Runs a music player screen with two tabs: audio files found on the device (songsList shown in
 * localList) and tracks found online (songsInetList shown in inetList). One MediaPlayer and the
 * two index fields are shared by every control. Row clicks start playback. Previous, next and
 * track completion reuse those click handlers through performItemClick, so each path runs the same
 * code. Slow work such as scanning, searching, paging, online playback and download is handed to
 * helper classes started with execute(). The window is made untouchable before each of those
 * starts. A self-reposting Runnable on mHandler refreshes the time labels and the seek bar every
 * 100 ms.
 */
package ru.renrerel.playzay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Receives its own MediaPlayer completion events for auto-advance and its own seek bar events for
 * seeking.
 */
public class IndexActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    public ImageView imgLogo, localmp3;
    public ImageButton btnPlay, btnStop, btnPrevious, btnNext, btnRepeat, btnShuffle, btnDel;
    public TextView songTitleLabel, songCurrentDurationLabel, songTotalDurationLabel;
    public ProgressBar progressLoad, inetProgressLoad;
    public ListView localList, inetList;
    public EditText inetFindMP3;
    public SeekBar songProgressBar;
    /**
     * The single player for both lists; it is reset before each local track and released in
     * onDestroy.
     */
    public MediaPlayer mp;
    private Utilities utils;
    public final String SystemFile = "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID";
    public String zaycev_link, zaycev_json_tag, zaycev_first_track, zaycev_first_track_tag, zaycev_first_track_tag_attr,
            mail_find_link, mail_next_page, mail_button_next, mail_button_next_tag,
            mail_button_next_name, mail_track_block, mail_track_title_path, mail_track_info,
            mail_track_size, mail_track_bitrate, mail_track_durability, mail_track_megabyte,
            mail_track_kbps, mail_track_size_change, mail_track_bitrate_change,
            mail_track_durability_change, mail_track_megabyte_change, mail_track_kbps_change;
    /**
     * Fixed Russian message texts kept as public fields; the toasts raised in this class use
     * string resources instead.
     */
    public final String findError = "Ошибка поиска!", comfigError = "Ошибка подключения!",
            songTitleLabelText = "Название композиции",deleteOk = "Файл удален с устройства",
            load = "Загрузка…", loadError = "Ошибка загрузки!", fileLoadOk = "Файл удачно загружен!",
            fileError = "Ошибка файла!";
    /**
     * isDeleted is set true after a file is removed and before the rescan starts. isRefresh is set
     * by the pull-to-refresh gesture. isLocal chooses which list the transport buttons and
     * completion handling act on.
     */
    public boolean isDeleted = false, isRefresh = false, isLocal;
    /**
     * pos is the local row whose delete button was pressed, and -1 means none. currentSongIndex is
     * -1 when no local track is current. inetLastPos holds the last row index before another page
     * is requested.
     */
    public int pos = -1, currentSongIndex = -1, inetLastPos;
    public ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
    /**
     * inetPos is the online row whose download button was pressed; inetSongIndex is -1 when no
     * online track is current.
     */
    public int inetPos = -1, inetSongIndex = -1;
    public ArrayList<HashMap<String, String>> songsInetList = new ArrayList<>();
    private ImageButton btnList;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread and may touch views.
     */
    public Handler mHandler = new Handler();
    /**
     * While isComfig is false, a search first runs ConfigIndex instead of FindInetMP3, and paging
     * is refused. isStop makes the play button reload the track instead of resuming it. isShuffle
     * and isRepeat are kept mutually exclusive by their toggles.
     */
    public boolean isComfig = false, isStop = false, isShuffle = false, isRepeat = false;
    private boolean isList = false;
    private TabHost tabs;
    private AdView mAdView;
    private SwipyRefreshLayout mSwipyRefreshLayout, inetRefreshLayout;
    /**
     * The text the search field is compared against; if the field still equals it, a hint toast is
     * shown instead of a search.
     */
    public String inetTextFindMP3, inetBtnNext, inetLinkNext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        // The banner starts hidden and becomes visible only when the ad listener reports a loaded
        // ad.
        MobileAds.initialize(this, getString(R.string.mobileAds));
        mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });

        imgLogo = findViewById(R.id.imgLogo);
        localmp3 = findViewById(R.id.localmp3);
        tabs = findViewById(R.id.tabs);
        localList = findViewById(R.id.localList);
        btnDel = findViewById(R.id.btnDel);
        progressLoad = findViewById(R.id.progressLoad);

        mSwipyRefreshLayout = findViewById(R.id.swipyrefreshlayout);
        inetList = findViewById(R.id.inetList);
        inetFindMP3 = findViewById(R.id.inetFindMP3);
        inetProgressLoad = findViewById(R.id.inetProgressLoad);
        inetRefreshLayout = findViewById(R.id.inetRefreshLayout);

        songTitleLabel = findViewById(R.id.songTitleLabel);
        songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
        songProgressBar = findViewById(R.id.songProgressBar);
        btnPlay = findViewById(R.id.btnPlay);
        btnStop = findViewById(R.id.btnStop);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        btnRepeat = findViewById(R.id.btnRepeat);
        btnShuffle = findViewById(R.id.btnShuffle);
        btnList = findViewById(R.id.btnList);
        // Raises both spinners above their lists so they stay visible while the lists are redrawn.
        progressLoad.bringToFront();
        inetProgressLoad.bringToFront();

        // setup() must run before addTab when the TabHost is looked up by id rather than hosted by
        // a TabActivity.
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.tab1Name));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getString(R.string.tab2Name));
        tabs.addTab(spec);
        tabs.setCurrentTab(0);

        // The completion listener registered below drives auto-advance, repeat and shuffle.
        mp = new MediaPlayer();
        utils = new Utilities();
        songProgressBar.setOnSeekBarChangeListener(this);
        mp.setOnCompletionListener(this);

        // Initial state: the list tabs are hidden, and every transport control is disabled and
        // shows its greyed image until a track is chosen.
        tabs.setVisibility(View.INVISIBLE);
        btnPlay.setEnabled(false);
        btnStop.setEnabled(false);
        btnPrevious.setEnabled(false);
        btnNext.setEnabled(false);
        btnRepeat.setEnabled(false);
        btnShuffle.setEnabled(false);
        songProgressBar.setEnabled(false);
        btnPlay.setImageResource(R.drawable.img_btn_play_enabled);
        btnStop.setImageResource(R.drawable.img_btn_stop_enabled);
        btnPrevious.setImageResource(R.drawable.img_btn_previous_enabled);
        btnNext.setImageResource(R.drawable.img_btn_next_enabled);
        btnRepeat.setImageResource(R.drawable.img_btn_repeat_enabled);
        btnShuffle.setImageResource(R.drawable.img_btn_shuffle_enabled);
        songProgressBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_handler_enabled, null));

        // The scan runs only once the Music folder on external storage exists. If the folder is
        // missing and cannot be created, only a toast is shown and the list stays empty.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Music");
        if (!file.exists()) {
            if (file.mkdir()) {
                new FindLocalMP3(IndexActivity.this).execute();
            } else {
                Toast.makeText(getApplicationContext(), R.string.dirError, Toast.LENGTH_SHORT).show();
            }
        } else {
            new FindLocalMP3(IndexActivity.this).execute();
        }

        // Pull-to-refresh blocks touches and marks isRefresh before rescanning.
        // setRefreshing(false) hides the swipe spinner at once, because the scan continues through
        // execute.
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                isRefresh = true;
                new FindLocalMP3(IndexActivity.this).execute();
                mSwipyRefreshLayout.setRefreshing(false);
            }
        });

        // Requests the next result page only after the configuration has loaded. inetLastPos
        // records the last row before the page arrives; with 20 rows it becomes 19.
        inetRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (isComfig) {
                    inetLastPos = (inetList.getCount()) - 1;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    inetProgressLoad.setVisibility(View.VISIBLE);

                    new NextInetPageMP3(IndexActivity.this).execute();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.updateError, Toast.LENGTH_SHORT).show();
                }
                inetRefreshLayout.setRefreshing(false);
            }
        });

        // Choosing a local row clears any online selection and plays the file straight away
        // through playSong, then enables the controls. The repeat and shuffle icons are left alone
        // while their mode is on, so the highlighted icon stays.
        localList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isLocal = true;
                isStop = false;
                if (inetSongIndex != -1) {
                    inetList.setItemChecked(inetSongIndex, false);
                }
                inetSongIndex = -1;
                inetPos = -1;
                currentSongIndex = position;
                playSong(currentSongIndex);

                btnPlay.setEnabled(true);
                btnStop.setEnabled(true);
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(true);
                btnRepeat.setEnabled(true);
                btnShuffle.setEnabled(true);
                songProgressBar.setEnabled(true);
                btnStop.setImageResource(R.drawable.btn_stop);
                btnPrevious.setImageResource(R.drawable.btn_previous);
                btnNext.setImageResource(R.drawable.btn_next);
                if (!isRepeat) btnRepeat.setImageResource(R.drawable.btn_repeat);
                if (!isShuffle) btnShuffle.setImageResource(R.drawable.btn_shuffle);
                songProgressBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_handler, null));
            }
        });

        // Choosing an online row clears the local selection and blocks touches while PlayInetMP3
        // loads the track. The controls are not enabled here.
        inetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                inetProgressLoad.setVisibility(View.VISIBLE);
                isLocal = false;
                isStop = false;
                if (currentSongIndex != -1) {
                    localList.setItemChecked(currentSongIndex, false);
                }
                currentSongIndex = -1;
                pos = -1;
                inetSongIndex = position;
                new PlayInetMP3(IndexActivity.this).execute();
            }
        });

        // Enter in the search field behaves like the search button. The handler returns true only
        // for Enter's ACTION_DOWN, so the field still handles every other key.
        inetFindMP3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (inetFindMP3.getText().toString().equals(inetTextFindMP3))
                        Toast.makeText(getApplicationContext(), R.string.inputText, Toast.LENGTH_SHORT).show();
                    else {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        inetProgressLoad.setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(inetFindMP3.getWindowToken(), 0);
                        if (isComfig) {
                            new FindInetMP3(IndexActivity.this).execute();
                        } else new ConfigIndex(IndexActivity.this).execute();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * When playing, the track is paused and isStop is cleared, so the next press resumes it with
     * start(). After the stop button, the player has been reset and cannot simply resume. The
     * track is then reloaded from the kept index, locally through playSong or online through
     * PlayInetMP3.
     */
    public void onClick_play(View v) {
        if (mp.isPlaying()) {
            if (mp != null) {
                mp.pause();
                isStop = false;
                btnPlay.setImageResource(R.drawable.btn_play);
            }
        } else {
            if (mp != null) {
                if (!isStop) {
                    mp.start();
                    btnPlay.setImageResource(R.drawable.btn_pause);
                } else {
                    if (isLocal) {
                        playSong(currentSongIndex);
                    } else {
                        new PlayInetMP3(IndexActivity.this).execute();
                    }
                }
            }
        }
    }

    /**
     * The update task is removed first so it no longer polls a player being reset. After reset()
     * the player is idle, which is why isStop forces a reload on the next play.
     */
    public void onClick_stop(View v) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.reset();
        }
        songProgressBar.setProgress(0);
        songCurrentDurationLabel.setText(R.string._00_00_00);
        songTotalDurationLabel.setText(R.string._00_00_00);
        btnPlay.setImageResource(R.drawable.btn_play);
        isStop = true;
    }

    /**
     * Steps back through the active list and wraps at the start. With 5 songs and index 0, the
     * index becomes 4. The jump is done as a simulated row click, so the row click handler resets
     * the other list and starts playback.
     */
    public void onClick_previous(View v) {
        if (isLocal) {
            if (currentSongIndex > 0) {
                currentSongIndex = currentSongIndex - 1;
                localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
            } else {
                currentSongIndex = songsList.size() - 1;
                localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
            }
        } else {
            if (inetSongIndex > 0) {
                inetSongIndex = inetSongIndex - 1;
                inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
            } else {
                inetSongIndex = songsInetList.size() - 1;
                inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
            }
        }
    }

    /**
     * Steps forward and wraps at the end; with 5 songs and index 4, the index becomes 0.
     */
    public void onClick_next(View v) {
        if (isLocal) {
            if (currentSongIndex < (songsList.size() - 1)) {
                currentSongIndex = currentSongIndex + 1;
                localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
            } else {
                currentSongIndex = 0;
                localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
            }
        } else {
            if (inetSongIndex < (songsInetList.size() - 1)) {
                inetSongIndex = inetSongIndex + 1;
                inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
            } else {
                inetSongIndex = 0;
                inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
            }
        }
    }

    /**
     * Turning repeat on also turns shuffle off and restores its plain icon, so at most one mode is
     * ever active.
     */
    public void onClick_repeat(View v) {
        if (isRepeat) {
            isRepeat = false;
            Toast.makeText(getApplicationContext(), R.string.repeatOff, Toast.LENGTH_SHORT).show();
            btnRepeat.setImageResource(R.drawable.btn_repeat);
        } else {
            isRepeat = true;
            Toast.makeText(getApplicationContext(), R.string.repeatOn, Toast.LENGTH_SHORT).show();
            isShuffle = false;
            btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
            btnShuffle.setImageResource(R.drawable.btn_shuffle);
        }
    }

    /**
     * Mirror of onClick_repeat: turning shuffle on also switches repeat off.
     */
    public void onClick_shuffle(View v) {
        if (isShuffle) {
            isShuffle = false;
            Toast.makeText(getApplicationContext(), R.string.shuffleOff, Toast.LENGTH_SHORT).show();
            btnShuffle.setImageResource(R.drawable.btn_shuffle);
        } else {
            isShuffle = true;
            Toast.makeText(getApplicationContext(), R.string.shuffleOn, Toast.LENGTH_SHORT).show();
            isRepeat = false;
            btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
            btnRepeat.setImageResource(R.drawable.btn_repeat);
        }
    }

    /**
     * Toggles between the logo and the tabbed lists. On opening, it scrolls the active list to its
     * current track if there is one.
     */
    public void onClick_list(View v) {
        if (isList) {
            isList = false;
            btnList.setImageResource(R.drawable.btn_list);
            tabs.setVisibility(View.INVISIBLE);
            imgLogo.setVisibility(View.VISIBLE);
        } else {
            isList = true;
            btnList.setImageResource(R.drawable.btn_list_focused);
            imgLogo.setVisibility(View.INVISIBLE);
            tabs.setVisibility(View.VISIBLE);
            if (isLocal) {
                if (currentSongIndex != -1) localList.setSelection(currentSongIndex);
            } else {
                if (inetSongIndex != -1) inetList.setSelection(inetSongIndex);
            }
        }
    }

    public void onClick_Info(View v) {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }

    /**
     * Periodic updates stop while the thumb is dragged so the task does not move it back under the
     * finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * The bar's progress is turned into milliseconds with utils.progressToTimer against the track
     * duration. playSong sets the bar's maximum to 100, so the progress acts as a percentage.
     * After the seek, updates restart.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        mp.seekTo(currentPosition);
        updateProgressBar();
    }


    /**
     * Stops the update chain before releasing the player so no queued tick reads a released
     * player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.reset();
            mp.release();
            songProgressBar.setProgress(0);
        }
    }

    /**
     * Plays a local track synchronously. It resets the player, loads the "songPath" entry of the
     * chosen map, then prepare() blocks until the file is ready and start() begins playback. After
     * that it shows the "songTitle" entry and the cover art, and starts the progress updates. If
     * loading fails, the trace is printed, and the labels and image keep their previous values.
     */
    public void playSong(int songIndex) {
        try {
            mp.reset();
            // Forced true so that play, stop, next and completion act on the local list even when
            // this is called directly.
            isLocal = true;
            mp.setDataSource(songsList.get(songIndex).get("songPath"));
            mp.prepare();
            mp.start();
            localList.setSelection(songIndex);
            String songTitle = (songsList.get(songIndex).get("songTitle"));
            songTitleLabel.setText(songTitle);
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(songsList.get(songIndex).get("songPath"));
            // getEmbeddedPicture returns null for a file without artwork, so reading art.length
            // throws and falls into the catch below.
            try {
                byte[] art = metaRetriver.getEmbeddedPicture();
                Bitmap songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                imgLogo.setImageBitmap(songImage);
            } catch (Exception m) {
                // No embedded cover art: show the default track image
                imgLogo.setImageResource(R.drawable.img_track);
            }
            // Frees the retriever's native resources once the artwork has been read.
            metaRetriver.release();
            btnPlay.setImageResource(R.drawable.btn_pause);
            songProgressBar.setProgress(0);
            // A maximum of 100 matches the percentage produced by utils.getProgressPercentage in
            // mUpdateTimeTask.
            songProgressBar.setMax(100);
            updateProgressBar();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a chain of updates. Each run of the task reposts itself, so the chain lasts until
     * removeCallbacks(mUpdateTimeTask) is called.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Each tick reads the duration and position in milliseconds, writes both as timers through
     * utils.milliSecondsToTimer, and sets the bar to the percentage played. It then schedules
     * itself again 100 ms later.
     */
    public Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = mp.getDuration();
            long currentDuration = mp.getCurrentPosition();

            songTotalDurationLabel.setText(String.format("%s", utils.milliSecondsToTimer(totalDuration)));
            songCurrentDurationLabel.setText(String.format("%s", utils.milliSecondsToTimer(currentDuration)));

            int progress = utils.getProgressPercentage(currentDuration, totalDuration);
            songProgressBar.setProgress(progress);
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Picks the next track when one ends. Repeat replays the same index. Shuffle picks a random
     * index with nextInt(size), so for 5 songs the result is 0 to 4 and can be the same track.
     * Otherwise it advances and wraps to 0 after the last row. Each case goes through
     * performItemClick, so the row click handler performs the playback.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        if (isLocal) {
            if (isRepeat) {
                localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
            } else if (isShuffle) {
                Random rand = new Random();
                currentSongIndex = rand.nextInt((songsList.size() - 1) + 1);
                localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
            } else {
                if (currentSongIndex < (songsList.size() - 1)) {
                    currentSongIndex = currentSongIndex + 1;
                    localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
                } else {
                    currentSongIndex = 0;
                    localList.performItemClick(localList.getAdapter().getView(currentSongIndex, null, null), currentSongIndex, localList.getAdapter().getItemId(currentSongIndex));
                }
            }
        } else {
            // Any exception while starting the next online track is handled below by returning the
            // screen to its initial state.
            try {
                if (isRepeat) {
                    inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
                } else if (isShuffle) {
                    Random rand = new Random();
                    inetSongIndex = rand.nextInt((songsInetList.size() - 1) + 1);
                    inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
                } else {
                    if (inetSongIndex < (songsInetList.size() - 1)) {
                        inetSongIndex = inetSongIndex + 1;
                        inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
                    } else {
                        inetSongIndex = 0;
                        inetList.performItemClick(inetList.getAdapter().getView(inetSongIndex, null, null), inetSongIndex, inetList.getAdapter().getItemId(inetSongIndex));
                    }
                }
            } catch (Exception e) {
                // Recovery path: the update chain is stopped, the player is reset and the timers
                // are zeroed. The controls go back to their disabled greyed images, repeat and
                // shuffle are cleared, and the logo returns. The touch block and spinner are
                // removed so the user can choose again.
                Toast.makeText(getApplicationContext(), R.string.playError, Toast.LENGTH_SHORT).show();
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (mp != null) {
                    if (mp.isPlaying())
                        mp.stop();
                    mp.reset();
                }
                songProgressBar.setProgress(0);
                songCurrentDurationLabel.setText(R.string._00_00_00);
                songTotalDurationLabel.setText(R.string._00_00_00);
                songTitleLabel.setText(songsInetList.get(inetSongIndex).get("songTitle"));
                btnPlay.setImageResource(R.drawable.btn_play);
                btnPlay.setEnabled(false);
                btnStop.setEnabled(false);
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(false);
                btnRepeat.setEnabled(false);
                btnShuffle.setEnabled(false);
                isRepeat = false;
                isShuffle = false;
                songProgressBar.setEnabled(false);
                btnPlay.setImageResource(R.drawable.img_btn_play_enabled);
                btnStop.setImageResource(R.drawable.img_btn_stop_enabled);
                btnPrevious.setImageResource(R.drawable.img_btn_previous_enabled);
                btnNext.setImageResource(R.drawable.img_btn_next_enabled);
                btnRepeat.setImageResource(R.drawable.img_btn_repeat_enabled);
                btnShuffle.setImageResource(R.drawable.img_btn_shuffle_enabled);
                songProgressBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_handler_enabled, null));
                imgLogo.setImageResource(R.drawable.img_logo);
                inetProgressLoad.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
    }

    /**
     * The button sits inside a list row, so its parent view gives the row position through
     * getPositionForView. On API 16 and later, without write permission, the request is sent with
     * code 3. The deletion then continues in onRequestPermissionsResult using the pos saved here.
     * Below API 16 the deletion runs directly.
     */
    public void onClick_del(View v) {
        final View parentRow = (View) v.getParent();
        pos = localList.getPositionForView(parentRow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                progressLoad.setVisibility(View.VISIBLE);
                File del_file = new File((songsList.get(pos).get("songPath")));
                // On success, touches stay blocked and the spinner stays visible while the cleared
                // songsList is refilled by the rescan. Only the failure branch unblocks here.
                if (del_file.delete()) {
                    isDeleted = true;
                    songsList.clear();
                    new FindLocalMP3(IndexActivity.this).execute();
                } else {
                    isDeleted = false;
                    Toast.makeText(getApplicationContext(), R.string.deleteError, Toast.LENGTH_SHORT).show();
                    progressLoad.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            } catch (Exception ignored) {
            }
        }
    } else {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                progressLoad.setVisibility(View.VISIBLE);
                File del_file = new File((songsList.get(pos).get("songPath")));
                if (del_file.delete()) {
                    isDeleted = true;
                    songsList.clear();
                    new FindLocalMP3(IndexActivity.this).execute();
                } else {
                    isDeleted = false;
                    Toast.makeText(getApplicationContext(), R.string.deleteError, Toast.LENGTH_SHORT).show();
                    progressLoad.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same steps as the Enter key handler. The keyboard is hidden, and the first search loads the
     * configuration through ConfigIndex before any FindInetMP3 runs.
     */
    public void onClick_find(View v) {
        if (inetFindMP3.getText().toString().equals(inetTextFindMP3))
            Toast.makeText(getApplicationContext(), R.string.inputText, Toast.LENGTH_SHORT).show();
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            inetProgressLoad.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(inetFindMP3.getWindowToken(), 0);
            if (isComfig) {
                new FindInetMP3(IndexActivity.this).execute();
            } else new ConfigIndex(IndexActivity.this).execute();
        }
    }

    /**
     * The row position is saved in inetPos before any permission prompt. A grant that arrives
     * later in onRequestPermissionsResult then starts DownloadMP3 for the same row.
     */
    public void onClick_download(View v) {
        final View parentRow = (View) v.getParent();
        inetPos = inetList.getPositionForView(parentRow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            inetProgressLoad.setVisibility(View.VISIBLE);
            new DownloadMP3(IndexActivity.this).execute();
        }
    } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            inetProgressLoad.setVisibility(View.VISIBLE);
            new DownloadMP3(IndexActivity.this).execute();
        }
    }

    // Request code 2 comes from onClick_download, 3 from onClick_del
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only codes 2 and 3 are handled, and any other code returns at once. One permission is
        // requested each time, so only grantResults[0] is checked. An empty result, as with a
        // cancelled dialog, counts as refused.
        switch(requestCode){
            default: return;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    inetProgressLoad.setVisibility(View.VISIBLE);
                    new DownloadMP3(IndexActivity.this).execute();
                }
                else{
                    Toast.makeText(IndexActivity.this, "Необходимо предоставить разрешение!", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // Repeats the deletion from onClick_del for the row saved in pos, with the same
                // success and failure handling.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    try {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        progressLoad.setVisibility(View.VISIBLE);
                        File del_file = new File((songsList.get(pos).get("songPath")));
                        if (del_file.delete()) {
                            isDeleted = true;
                            songsList.clear();
                            new FindLocalMP3(IndexActivity.this).execute();
                        } else {
                            isDeleted = false;
                            Toast.makeText(getApplicationContext(), R.string.deleteError, Toast.LENGTH_SHORT).show();
                            progressLoad.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    } catch (Exception ignored) {
                    }
                }
                else{
                    Toast.makeText(IndexActivity.this, "Необходимо предоставить разрешение!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
