/*
 * Turns the selected search result into a direct file URL and hands it to the system
 * DownloadManager, then reacts when that download completes. The songPath of
 * songsInetList[inetPos] is appended to zaycev_link, and the JSON body fetched from that URL gives
 * the file URL under the key zaycev_json_tag. The file URL is then probed, and the download is
 * queued only if the probe status matches. The file is saved in the Music folder of external
 * storage, named after the song title. onPostExecute handles only errors that occur before the
 * download is queued. On success, the progress bar stays visible until the completion receiver
 * fires, shows a toast and restores the UI.
 */
package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.io.File;
import java.io.IOException;

class DownloadMP3 extends AsyncTask<Void, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    private final IndexActivity indexActivity;
    private boolean isError = false;
    /**
     * Download id returned by enqueue and read by the receiver; the boxed Long is unboxed when
     * compared with the long extra.
     */
    private Long did;

    DownloadMP3(IndexActivity indexActivity) {
        this.indexActivity = indexActivity;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // inetPos must be a valid index into songsInetList, otherwise the exception is caught
            // and reported as a download error.
            String url_mp3 = indexActivity.songsInetList.get(indexActivity.inetPos).get("songPath");
            String connectZaycev = indexActivity.zaycev_link+url_mp3;

            // ignoreContentType lets Jsoup accept a non-HTML reply, and body() returns the raw
            // text that is parsed as JSON below.
            final String source = Jsoup.connect(connectZaycev).ignoreContentType(true).execute().body();

            if (source != null) {
                JSONObject jsonObject = new JSONObject(source);
                // getString throws a JSONException if the configured key is absent, and that ends
                // in isError.
                final String linkPathMP3 = jsonObject.getString(indexActivity.zaycev_json_tag);
                // Both sides drop their first character and are interned, so == compares text. A
                // status message of "OK" becomes "K" and matches. On no match nothing is enqueued
                // and isError shows the download error.
                String mp3 = Jsoup.connect(linkPathMP3).ignoreContentType(true).execute().statusMessage().substring(1).intern();
                String ok = "OK".substring(1).intern();

                if (mp3 == ok) {
                    final DownloadManager downloadManager = (DownloadManager) indexActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri urlpathmp3 = Uri.parse(linkPathMP3);
                    DownloadManager.Request request = new DownloadManager.Request(urlpathmp3);
                    request.setTitle(indexActivity.songsInetList.get(indexActivity.inetPos).get("songTitle"));
                    request.setDescription("Загрузка…");
                    // Files go to the Music folder at the root of primary external storage.
                    File musicDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Music/");
                    // The song title comes from the scraped page, so the canonical path is
                    // checked. A title such as "../a" resolves outside Music, and the IOException
                    // it throws ends in isError.
                    File mp3File = new File(musicDir, indexActivity.songsInetList.get(indexActivity.inetPos).get("songTitle") + ".mp3");
                    if (!mp3File.getCanonicalPath().startsWith(musicDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name");
                    }
                    request.setDestinationUri(Uri.fromFile(mp3File));

                    // Returns at once; the download runs in the system service, independent of
                    // this task.
                    did = downloadManager.enqueue(request);

                    BroadcastReceiver onComplete = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // ACTION_DOWNLOAD_COMPLETE fires for every finished download, so the
                            // receiver answers only the one for did, and only once.
                            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != did) return;
                            // Unregistered before any other work, so a later completion broadcast
                            // cannot reach this receiver again.
                            indexActivity.unregisterReceiver(this);
                            DownloadManager.Query request = new DownloadManager.Query();
                            request.setFilterById(did);
                            Cursor c = downloadManager.query(request);
                            // If no row exists for the id, no toast is shown and the cursor is
                            // still closed.
                            if (c.moveToFirst()) {
                                // A status other than failed or successful leaves message empty,
                                // and the UI lock is not released.
                                int depotStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                String message = "";
                                if (depotStatus == DownloadManager.STATUS_FAILED) {
                                    message = "Ошибка файла!";
                                    indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
                                    indexActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                                else if (depotStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    message = "Файл удачно загружен!";
                                    // On success it also starts FindLocalMP3 with the activity.
                                    FindLocalMP3 localMP3 = new FindLocalMP3(indexActivity);
                                    localMP3.execute();
                                    indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
                                    indexActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                                Toast.makeText(indexActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }
                            c.close();

                        }
                    };
                    IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // Registered on the activity without a Handler, so onReceive runs on the main
                    // thread, where touching views is allowed.
                    indexActivity.registerReceiver(onComplete, intentFilter);
                } else {
                    // The probe status did not match, so nothing is queued.
                    isError = true;
                }
            }
        }
        catch (Exception e) {
            isError = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // On success nothing happens here, because the receiver above finishes the UI work.
        if (isError) {
            Toast.makeText(indexActivity.getApplicationContext(), "Ошибка загрузки!", Toast.LENGTH_SHORT).show();
            indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);
            indexActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
