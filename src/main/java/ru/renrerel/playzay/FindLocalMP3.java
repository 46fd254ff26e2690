package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Scans the Music folder on external storage for MP3 files and builds one row map per file with
 * the keys songTitle, songPath and songInfo. It then binds the rows to indexActivity.localList and
 * applies any pending refresh or delete follow-up to the player state.
 */
class FindLocalMP3 extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {

	/**
	 * Resolved once, when the task is constructed. The trailing slash is part of the path.
	 */
	private final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath() + "/Music/";

	@SuppressLint("StaticFieldLeak")
	private final IndexActivity indexActivity;

	private Utilities utils = new Utilities();
	/**
	 * One retriever is reused for every file, and each setDataSource call replaces the previous
	 * source. It is released when the scan ends.
	 */
	private MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	
	/**
	 * This list belongs to this task. An AsyncTask can be executed only once, so every rescan
	 * needs a new instance.
	 */
	private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
	
	FindLocalMP3(IndexActivity indexActivity) {
		this.indexActivity = indexActivity;
	}

	//ОПЕРАЦИИ ПЕРЕД НАЧАЛОМ ЗАГРУЗКИ AsyncTask
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// onPreExecute runs on the UI thread before doInBackground starts.
		indexActivity.progressLoad.setVisibility(View.VISIBLE);	//Включаем анимацию загрузки списка MP3 файлов
	}
	
	//ЗАГРУЗКА И ЗАПРОС НА НАЛИЧИЕ MP3 ФАЙЛОВ НА УСТРОЙСТВЕ AsyncTask
	@Override
	protected ArrayList<HashMap<String, String>> doInBackground(String... data) {
		// Runs off the UI thread and ignores its parameters. If Music is missing or is not a
		// directory, listFiles returns null and the length check throws, which ends the scan. A
		// file that fails is left out, and the scan goes on with the next one.
		File home = new File(MEDIA_PATH);		//Определяем путь на существование директории Music

		try {
			FilenameFilter fileExtFilter = new FilenameFilter() {		//Функция проверки расширения файла
				public boolean accept(File dir, String name) {
					// Matches only an all-lowercase or all-uppercase extension, so "a.Mp3" is
					// skipped.
					if(name.endsWith(".mp3") || name.endsWith(".MP3")) {
						return true;
					} else {
						return false;
					}
				}
			};
			if (home.listFiles(fileExtFilter).length > 0) {				//Проверка на количество файлов директории Music (если файлов > 0)
				for (File file : home.listFiles(fileExtFilter)) {		//Запрос списка файлов с нужным расширением из указанного пути 
					try {
						HashMap<String, String> song = new HashMap<>();
						// Drops the last four characters, the extension: "song.mp3" becomes "song".
						song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));//Созаем список с названиями MP3 файлов
						song.put("songPath", file.getPath());				//Созаем список с полными путями к MP3 файлам
						mmr.setDataSource(file.getPath());					//Извлекаем из MP3 файла нужную информацию
						// Duration metadata is a millisecond string. If it is null or not numeric,
						// parsing throws and this file is left out.
						String mmr_duration = utils.milliSecondsToTimer(Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
						// Bytes to MiB with two decimals and the default locale's separator: 5242880
						// bytes gives "5.00", or "5,00" in a Russian locale.
						String mmr_size = String.format(Locale.getDefault(),"%.2f", ((file.length() / 1024.0) / 1024.0)) + " Мбайт";
						// Bitrate is in bits per second, and integer division truncates: 128500 gives
						// 128.
						String mmr_bitrate = String.valueOf((Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000)) + " кбит/с";
						song.put("songInfo", "( " + mmr_duration + " | " + mmr_size + " | " + mmr_bitrate + " )");
						// A song is added only after all three values succeed, so a failing file never
						// leaves a half-filled row.
						songsList.add(song);								//Добавляем в список значения продолжительности, размера и битрейта MP3 файла
					} catch(Exception ignored) {}
				}
			}
		} catch(Exception ignored) {}
		try { mmr.release(); } catch(Exception ignored) {}
		return songsList;										//Передаем список данных
	}

	//ЗАПОЛНЯЕМ СПИСОК ДАННЫХ ИЗ AsyncTask
	@Override
	protected void onPostExecute(ArrayList<HashMap<String, String>> songsList) {
		//Обновляем и заполняем список данными
		SimpleAdapter adapter = new SimpleAdapter(indexActivity, songsList, R.layout.playlist_item, new String[] { "songTitle", "songInfo" }, new int[] { R.id.songTitle, R.id.songInfo });

		indexActivity.localList.setAdapter(null);				//Очищаем список
		indexActivity.localList.setAdapter(adapter);			//заполняем новыми данными

		// The activity now holds this same list, so localList row i and songsList index i refer to
		// the same song.
		indexActivity.songsList = songsList;

		//Если обновляем список MP3 плеера (пользователь нажал кнопку "Обновить")
		if(indexActivity.isRefresh) {
			if(indexActivity.currentSongIndex != -1) {
				// Every row whose title equals the label text is checked, so duplicate titles are
				// all marked.
				for(int i = 0; i < indexActivity.localList.getCount(); i++) {
					if(indexActivity.songTitleLabel.getText().equals(indexActivity.songsList.get(i).get("songTitle"))) {
						indexActivity.localList.setItemChecked(i, true);
					}
				}
			}
			// Scrolls to the last row. With an empty list this passes -1.
			indexActivity.localList.setSelection(indexActivity.localList.getCount() - 1);
			indexActivity.isRefresh = false;											//Выключаем параметр для обновления списка 
		}

		//Если удаляем MP3 файл (пользователь нажал кнопку "Удалить с устройства")
		if(indexActivity.isDeleted) {
			//Если в плейлисте есть текущий трек, то
			if(indexActivity.currentSongIndex != -1) {
				//Если позиция удаляемого трека выше позиции текущего трека, то
				if(indexActivity.pos > indexActivity.currentSongIndex) {
					indexActivity.localList.setItemChecked(indexActivity.currentSongIndex, true);
					indexActivity.localList.setSelection(indexActivity.pos - 1);
					//Если позиция удаляемого трека ниже позиции текущего трека, то
				} else if(indexActivity.pos < indexActivity.currentSongIndex) {
					// The deleted row was before the current song, so the index moves down one to
					// keep pointing to the same song.
					indexActivity.currentSongIndex = indexActivity.currentSongIndex - 1;
					indexActivity.localList.setItemChecked(indexActivity.currentSongIndex, true);
					indexActivity.localList.setSelection(indexActivity.pos - 1);
					//Если позиция удаляемого трека равна позиции текущего трека, то
				} else if(indexActivity.pos == indexActivity.currentSongIndex) {
					// The current song itself was deleted: the index becomes -1, playback stops,
					// the player resets and the controls are disabled.
					indexActivity.currentSongIndex = -1;
					indexActivity.mHandler.removeCallbacks(indexActivity.mUpdateTimeTask);	//Останавливаем обновление продолжительности трека
					if(indexActivity.mp != null) {
						if (indexActivity.mp.isPlaying()){ 	//Если плеер воспроизводил песню,
							indexActivity.mp.stop();       	//то останавливаем его
						}										
						indexActivity.mp.reset();
					}
					//Сбрасываем индикаторы плеера
					indexActivity.songProgressBar.setProgress(0);
					indexActivity.songCurrentDurationLabel.setText(R.string._00_00_00);
					indexActivity.songTotalDurationLabel.setText(R.string._00_00_00);
					indexActivity.songTitleLabel.setText("Название композиции");
					//Выключаем кнопки управления плеером
					indexActivity.btnPlay.setImageResource(R.drawable.btn_play);
					indexActivity.btnPlay.setEnabled(false);
					indexActivity.btnStop.setEnabled(false);
					indexActivity.btnPrevious.setEnabled(false);
					indexActivity.btnNext.setEnabled(false);
					indexActivity.btnRepeat.setEnabled(false);
					indexActivity.btnShuffle.setEnabled(false);

					//Выключаем параметр повтора и рандом
					indexActivity.isRepeat = false;
					indexActivity.isShuffle = false;
					//Выключаем ползунок плеера
					indexActivity.songProgressBar.setEnabled(false);

					indexActivity.btnPlay.setImageResource(R.drawable.img_btn_play_enabled);
					indexActivity.btnStop.setImageResource(R.drawable.img_btn_stop_enabled);
					indexActivity.btnPrevious.setImageResource(R.drawable.img_btn_previous_enabled);
					indexActivity.btnNext.setImageResource(R.drawable.img_btn_next_enabled);
					indexActivity.btnRepeat.setImageResource(R.drawable.img_btn_repeat_enabled);
					indexActivity.btnShuffle.setImageResource(R.drawable.img_btn_shuffle_enabled);
					indexActivity.songProgressBar.setThumb(ResourcesCompat.getDrawable(indexActivity.getResources(), R.drawable.seek_handler_enabled, null));
					indexActivity.imgLogo.setImageResource(R.drawable.img_logo);

					// Scrolls to the row before the deleted position. When pos is 0 this passes
					// -1.
					indexActivity.localList.setSelection(indexActivity.pos - 1);
				}

				//Если текущий играющий трек больше не совпадает с треком на его позиции в плейлисте, то
				try {
					// After the index adjustment, the title at currentSongIndex must still match
					// the label. When the index is -1 or out of range, get throws and the catch
					// skips the reset.
					if(!indexActivity.songTitleLabel.getText().equals(indexActivity.songsList.get(indexActivity.currentSongIndex).get("songTitle"))) {
						indexActivity.currentSongIndex = -1;
						indexActivity.mHandler.removeCallbacks(indexActivity.mUpdateTimeTask);	//Останавливаем обновление продолжительности трека
						if(indexActivity.mp != null) {
							if (indexActivity.mp.isPlaying()){  	//Если плеер воспроизводил песню,
								indexActivity.mp.stop();       	//то останавливаем его
							}										
							indexActivity.mp.reset();
						}
						//Сбрасываем индикаторы плеера
						indexActivity.songProgressBar.setProgress(0);
						indexActivity.songCurrentDurationLabel.setText(R.string._00_00_00);
						indexActivity.songTotalDurationLabel.setText(R.string._00_00_00);
						indexActivity.songTitleLabel.setText("Название композиции");
						//Выключаем кнопки управления плеером
						indexActivity.btnPlay.setImageResource(R.drawable.btn_play);
						indexActivity.btnPlay.setEnabled(false);
						indexActivity.btnStop.setEnabled(false);
						indexActivity.btnPrevious.setEnabled(false);
						indexActivity.btnNext.setEnabled(false);
						indexActivity.btnRepeat.setEnabled(false);
						indexActivity.btnShuffle.setEnabled(false);

						//Выключаем параметр повтора и рандом
						indexActivity.isRepeat = false;
						indexActivity.isShuffle = false;
						//Выключаем ползунок плеера
						indexActivity.songProgressBar.setEnabled(false);

						indexActivity.btnPlay.setImageResource(R.drawable.img_btn_play_enabled);
						indexActivity.btnStop.setImageResource(R.drawable.img_btn_stop_enabled);
						indexActivity.btnPrevious.setImageResource(R.drawable.img_btn_previous_enabled);
						indexActivity.btnNext.setImageResource(R.drawable.img_btn_next_enabled);
						indexActivity.btnRepeat.setImageResource(R.drawable.img_btn_repeat_enabled);
						indexActivity.btnShuffle.setImageResource(R.drawable.img_btn_shuffle_enabled);
						indexActivity.songProgressBar.setThumb(ResourcesCompat.getDrawable(indexActivity.getResources(), R.drawable.seek_handler_enabled, null));
						indexActivity.imgLogo.setImageResource(R.drawable.img_logo);

						indexActivity.localList.setSelection(indexActivity.pos - 1);
					}
				} catch (Exception ignored) {}
			} else {
				//Если текущего трека нет, то просто сдвигаем список
				indexActivity.localList.setSelection(indexActivity.pos - 1);
			}
			//Выводим всплывающее сообщение об удалении выбранного файла
			Toast.makeText(indexActivity.getApplicationContext(), "Файл удален с устройства", Toast.LENGTH_SHORT).show();
		}
		// Cleared after every scan, whether or not a delete started it.
		indexActivity.isDeleted = false;						//Выключаем параметр для удаления файла
		// The progress indicator is hidden and FLAG_NOT_TOUCHABLE is cleared last. Touch input
		// therefore returns only after the list and player state are updated.
		indexActivity.progressLoad.setVisibility(View.INVISIBLE);	//Индикация загрузки списка MP3 файлов
		//Выключаем блокировку пользовательских действий
		indexActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);	
	}	
}
