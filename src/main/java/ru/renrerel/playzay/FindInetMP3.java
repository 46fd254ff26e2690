/*
 * Runs an internet track search and shows its results in IndexActivity's inetList. onPreExecute
 * URL-encodes the query text on the UI thread. doInBackground fetches mail_find_link plus that
 * query and builds one map per element matched by mail_track_block, with the keys songPath,
 * songTitle, songInfo and songPage. It also looks for the next-page link. It relies on the
 * selector fields that ConfigIndex fills in. onPostExecute binds the list through a SimpleAdapter,
 * stores it on the activity for DownloadMP3 and clears the selection; on error it keeps the old
 * list and re-checks the previously selected row.
 */
package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * String parameters are declared but not read; the query comes from the activity's EditText.
 */
class FindInetMP3 extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {

    @SuppressLint("StaticFieldLeak")
    private final IndexActivity indexActivity;
    /**
     * Built on the background thread and passed to onPostExecute as the return value.
     */
    private ArrayList<HashMap<String, String>> songsInetList = new ArrayList<>();
    private boolean isError = false;
    /**
     * Encoded query; it stays null if encoding throws, and string concatenation then adds the text
     * "null".
     */
    private String value;

    FindInetMP3(IndexActivity indexActivity) {
        this.indexActivity = indexActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // Runs on the UI thread, so reading the EditText is allowed here; for example "a b"
            // encodes to "a+b".
            value = URLEncoder.encode(indexActivity.inetFindMP3.getText().toString(), "utf-8");
        }
        catch(Exception e) {

        }
    }

    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(String... arg0) {
        try {
            Document doc = Jsoup.connect(indexActivity.mail_find_link+value).get();
            if (doc != null) {
                // The configured string is used as a CSS selector, and each match becomes one row.
                Elements query = doc.select(indexActivity.mail_track_block);

                for (Element el : query) {
                    HashMap<String, String> map = new HashMap<>();
                    // songPath is a relative value that DownloadMP3 appends to zaycev_link.
                    map.put("songPath", el.attr("data-url"));
                    map.put("songTitle", el.select(indexActivity.mail_track_title_path).text());
                    // Wraps the info text in parentheses, so "3:20" becomes "( 3:20 )".
                    map.put("songInfo", "( " + el.select(indexActivity.mail_track_info).text() + " )");
                    try {
                        map.put("songPage", "http://zaycev.net" + el.select("div[class=musicset-track__track-name]").select(indexActivity.mail_button_next_tag).attr("href"));
                    }
                    catch (Exception ee) {

                    }
                    songsInetList.add(map);
                }

                try {
                    // The last matching tag is taken as the next button. Both texts drop their
                    // first character and are interned, so == compares contents; on a match
                    // inetLinkNext is updated, and otherwise it keeps its previous value.
                    Elements elem = doc.select(indexActivity.mail_button_next);
                    indexActivity.inetBtnNext = elem.select(indexActivity.mail_button_next_tag).last().text();
                    if (indexActivity.inetBtnNext.substring(1).intern() == indexActivity.mail_button_next_name.substring(1).intern()) {
                        indexActivity.inetLinkNext = elem.select(indexActivity.mail_button_next_tag).last().attr("href");
                    }
                }
                catch (Exception eee) {
                    // last() returns null when no tag matches, and the exception that follows
                    // lands here and sets a fixed marker string.
                    indexActivity.inetBtnNext = "n\u043e mp3";
                }
            }
        }
        catch (Exception e) {
            isError = true;
        }
        // The list is returned even after an error, possibly partly filled, but onPostExecute does
        // not use it then.
        return songsInetList;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> songsInetList) {
        if (isError) {
            Toast.makeText(indexActivity.getApplicationContext(), "Ошибка поиска!", Toast.LENGTH_SHORT).show();
            // -1 means no row was selected, so there is nothing to restore.
            if (indexActivity.inetSongIndex != -1) {
                indexActivity.inetList.setItemChecked(indexActivity.inetSongIndex, true);
            }
            indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
            indexActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else {
            SimpleAdapter inetListAdapter = new SimpleAdapter(
                    indexActivity,
                    songsInetList,
                    R.layout.inetlist_item,
                    new String[]{"songTitle", "songInfo"},
                    new int[]{R.id.songTitle, R.id.songInfo});
            // The old adapter is detached before the new one is set.
            indexActivity.inetList.setAdapter(null);
            indexActivity.inetList.setAdapter(inetListAdapter);
            // DownloadMP3 reads this list through inetPos, so it is replaced only on success.
            indexActivity.songsInetList = songsInetList;
            indexActivity.inetSongIndex = -1;
            // Keeps the query text that produced the current list.
            indexActivity.inetTextFindMP3 = indexActivity.inetFindMP3.getText().toString();

            indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
            indexActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
