package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads the next page of the remote track list with Jsoup, appends its rows to
 * indexActivity.songsInetList, and rebinds inetList to the whole accumulated list.
 */
class NextInetPageMP3 extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {

    @SuppressLint("StaticFieldLeak")
    private final IndexActivity indexActivity;
    private ArrayList<HashMap<String, String>> songsNextList = new ArrayList<>();
    private boolean isError = false;

    NextInetPageMP3(IndexActivity indexActivity) {
        this.indexActivity = indexActivity;
    }

    //ЗАГРУЗКА СЛЕДУЮЩЕЙ СТРАНИЦЫ СПИСКА MP3 С ИНТЕРНЕТ-САЙТА AsyncTask
    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(String... data) {

        // intern() returns the same reference for equal strings, so == here compares content. The
        // first character is ignored, so inetBtnNext must be non-empty. Any exception leaves the
        // list as it was or partly extended.
        try {
            //Проверяем статус считывания информации с Интернет-сайта
            if (indexActivity.inetBtnNext.substring(1).intern() == indexActivity.mail_button_next_name.substring(1).intern()) {

                //Подключаемся и считываем данные в Интернет сайте
                Document doc = Jsoup.connect(indexActivity.mail_next_page + indexActivity.inetLinkNext).get();

                //Если данные получены, то  
                if (doc != null) {
                    //Перебираем все MP3 файлы на страничке Интернет сайта
                    for (Element containerTracks : doc.select(indexActivity.mail_track_block)) {
                        // One row per track block: songPath comes from the data-url attribute, and
                        // title and info from the configured selectors.
                        HashMap<String, String> songs = new HashMap<>();
                        songs.put("songPath", containerTracks.attr("data-url"));
                        songs.put("songTitle", containerTracks.select(indexActivity.mail_track_title_path).text());
                        //Добавляем значение продолжительности трека
                        songs.put("songInfo", "( " + containerTracks.select(indexActivity.mail_track_info).text() + " )");
                        //Добавляем ссылку на страницу трека
                        try {
                            // The href is appended to a fixed site prefix. If the link is absent,
                            // attr gives an empty string and only the prefix is stored.
                            songs.put("songPage", "http://zaycev.net" + containerTracks.select("div[class=musicset-track__track-name]").select(indexActivity.mail_button_next_tag).attr("href"));
                        } catch (Exception e) {
                        }
                        //Добавляем обновлённое значение в общий список
                        songsNextList.add(songs);
                    }
                    //Проверяем на наличие кнопки перехода на следующую страничку
                    try {
                        // When no next button exists, last() returns null and the call throws. The
                        // catch then stores a fixed marker, and later pages load only while the
                        // text matches mail_button_next_name.
                        Elements div = doc.select(indexActivity.mail_button_next);
                        //Определяем текст на кнопке
                        indexActivity.inetBtnNext = div.select(indexActivity.mail_button_next_tag).last().text();
                        //Определяем ссылку на следующую страничку
                        if (indexActivity.inetBtnNext.substring(1).intern() == indexActivity.mail_button_next_name.substring(1).intern()) {
                            // The link changes only when the button text matches, so otherwise it
                            // keeps its previous value.
                            indexActivity.inetLinkNext = div.select(indexActivity.mail_button_next_tag).last().attr("href");
                        }
                    } catch (Exception e) {
                        //Если нет далее треков в плейлисте
                        indexActivity.inetBtnNext = "n\u043e mp3";
                    }
                }
            }
        } catch (Exception e) {
            isError = true;
        }

        // Returns this page's rows; onPostExecute appends them to the activity's shared list on the
        // UI thread, where the adapter reads it.
        return songsNextList;
    }

    //ЗАПОЛНЯЕМ СПИСОК ДАННЫХ ИЗ AsyncTask
    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> songList) {
        //Обновляем и заполняем список данными
        indexActivity.songsInetList.addAll(songList);
        SimpleAdapter adapter = new SimpleAdapter(indexActivity, indexActivity.songsInetList, R.layout.inetlist_item, new String[]{"songTitle", "songInfo"}, new int[]{R.id.songTitle, R.id.songInfo});
        // A new adapter is built over the full accumulated list on every page.
        indexActivity.inetList.setAdapter(adapter);

        //Сдвигаем список на последнюю позицию
        indexActivity.inetList.setSelection(indexActivity.inetLastPos);

        //Отмечаем выбранную позицию в Интернет-плейлисте
        if (indexActivity.inetSongIndex != -1) indexActivity.inetList.setItemChecked(indexActivity.inetSongIndex, true);

        // A failed load, or a pull after a failed first search (inetBtnNext still null), shows the
        // search error.
        if (isError)
            Toast.makeText(indexActivity.getApplicationContext(), "Ошибка поиска!", Toast.LENGTH_SHORT).show();
        //Проверяем наличие кнопки перехода на следующую страничку
        else if (indexActivity.inetBtnNext.substring(1).intern() != indexActivity.mail_button_next_name.substring(1).intern())
            Toast.makeText(indexActivity.getApplicationContext(), R.string.nextMessage, Toast.LENGTH_SHORT).show();
        // Hides the progress indicator and then clears the touch block, once the list is rebound.
        indexActivity.inetProgressLoad.setVisibility(View.INVISIBLE);      //Индикация загрузки списка MP3 файлов с Интернета
        //Выключаем блокировку пользовательских действий
        indexActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
