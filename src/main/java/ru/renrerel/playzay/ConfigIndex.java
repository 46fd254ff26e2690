/*
 * Downloads a remote HTML configuration and copies its selector strings and link prefixes into
 * IndexActivity fields, then starts the first internet search. doInBackground reads three div
 * blocks: search settings, next-page settings and playback or download settings. Each value is the
 * inner HTML or href of a named child div. onPostExecute starts FindInetMP3 only after every field
 * is filled, because that task builds its request and parses the results with these fields. On
 * failure it shows an error toast, hides the progress bar and makes the window touchable again.
 */
package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Takes no input and returns no result; all output goes into fields of the activity it holds.
 */
class ConfigIndex extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the activity strongly for the whole run of the task.
     */
    @SuppressLint("StaticFieldLeak")
    private final IndexActivity indexActivity;
    /**
     * Set on the background thread and read in onPostExecute; either a thrown exception or a null
     * document sets it.
     */
    private boolean isError = false;

    ConfigIndex(IndexActivity indexActivity) {
        this.indexActivity = indexActivity;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // Fetches and parses the configuration page, and an HTTP or network error throws into
            // the catch below.
            Document doc = Jsoup.connect("https://drive.google.com/uc?export=download&id=1sTr1mHATLj4kCF020XXHhiDwRl5mtRqA").get();

            if (doc != null) {
                // Selecting a block that is missing gives empty Elements, so html() and attr()
                // return empty strings and the fields become "" rather than null.
                Elements blockMP3 = doc.select("div.FindInetMP3");
                // Links are stored as href attributes on divs; attr takes the value from the first
                // matching element that has one.
                indexActivity.mail_find_link = blockMP3.select("div.mail_find_link").attr("href");
                indexActivity.mail_track_block = blockMP3.select("div.mail_track_block").html();
                indexActivity.mail_track_title_path = blockMP3.select("div.mail_track_title_path").html();
                indexActivity.mail_track_info = blockMP3.select("div.mail_track_info").html();
                indexActivity.mail_track_durability = blockMP3.select("div.mail_track_durability").html();
                indexActivity.mail_track_size = blockMP3.select("div.mail_track_size").html();
                indexActivity.mail_track_megabyte = blockMP3.select("div.mail_track_megabyte").html();
                indexActivity.mail_track_bitrate = blockMP3.select("div.mail_track_bitrate").html();
                indexActivity.mail_track_kbps = blockMP3.select("div.mail_track_kbps").html();
                indexActivity.mail_track_durability_change = blockMP3.select("div.mail_track_durability_change").html();
                indexActivity.mail_track_size_change = blockMP3.select("div.mail_track_size_change").html();
                indexActivity.mail_track_megabyte_change = blockMP3.select("div.mail_track_megabyte_change").html();
                indexActivity.mail_track_bitrate_change = blockMP3.select("div.mail_track_bitrate_change").html();
                indexActivity.mail_track_kbps_change = blockMP3.select("div.mail_track_kbps_change").html();
                // These three values let FindInetMP3 find the next-page button and check its text.
                indexActivity.mail_button_next = blockMP3.select("div.mail_button_next").html();
                indexActivity.mail_button_next_tag = blockMP3.select("div.mail_button_next_tag").html();
                indexActivity.mail_button_next_name = blockMP3.select("div.mail_button_next_name").html();

                // The next-page block holds a single link.
                Elements blockPageMP3 = doc.select("div.NextInetPageMP3");
                indexActivity.mail_next_page = blockPageMP3.select("div.mail_next_page").attr("href");

                // zaycev_link and zaycev_json_tag from this block are used by DownloadMP3 to build
                // the track request and to pick the file URL from its JSON reply.
                Elements blockPlayMP3 = doc.select("div.PlayInetMP3");
                indexActivity.zaycev_first_track = blockPlayMP3.select("div.zaycev_first_track").html();
                indexActivity.zaycev_first_track_tag = blockPlayMP3.select("div.zaycev_first_track_tag").html();
                indexActivity.zaycev_first_track_tag_attr = blockPlayMP3.select("div.zaycev_first_track_tag_attr").html();
                indexActivity.zaycev_link = blockPlayMP3.select("div.zaycev_link").attr("href");
                indexActivity.zaycev_json_tag = blockPlayMP3.select("div.zaycev_json_tag").html();
            }
            else {
                isError = true;
            }
        }
        catch (Exception e) {
            // Any exception at any step, not only a network error, counts as a connection error.
            isError = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Error path: it restores the UI that was locked while loading, with the progress bar
        // hidden and touches allowed again.
        if (isError) {
            Toast.makeText(indexActivity.getApplicationContext(), "Ошибка подключения!", Toast.LENGTH_SHORT).show();
            indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
            indexActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else {
            // The fields are filled by this point, so the search runs with the configured
            // selectors.
            FindInetMP3 findMP3 = new FindInetMP3(indexActivity);
            findMP3.execute();
            // Set only on success, after the search has been started.
            indexActivity.isComfig = true;
        }
    }
}
