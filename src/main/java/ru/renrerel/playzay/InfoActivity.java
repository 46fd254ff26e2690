/*
 * Shows the info screen: four navigation buttons each swap one text panel in for a logo image, a
 * banner ad appears only once it has loaded, and four link buttons open web pages. The navigation
 * handlers share the isLicense/isAuthors/isHistory/isSettings flags, which keep at most one panel
 * open, and a second click on the open panel's button closes it and brings the logo back. The link
 * handlers open a page only when isComfig is true; otherwise they start ConfigInfo with this
 * activity and set a flag naming the link that was asked for. Every page opened here goes through
 * the startActivity override, which turns a missing handler into a toast.
 */
package ru.renrerel.playzay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class InfoActivity extends AppCompatActivity {

	//Ссылка на системный файл для загрузки
	public final String SystemFile = "https://drive.google.com/uc?export=download&id=FILE_ID";

	//Текст уведомлений о проблеме в загрузке Интернета
	public final String comfigError = "Ошибка подключения!";

	/**
	 * Kept GONE until its listener reports a load, so the layout reserves no blank space while the
	 * request is pending or after it fails.
	 */
	private AdView mAdView;

	private ImageView imgInfo;
	private TextView section;

	/**
	 * Each button shows its _focused image while its panel is open and the plain image otherwise.
	 */
	private ImageButton btnLicense, btnAuthors, btnHistory, btnSettings;

	/**
	 * The handlers leave at most one of these VISIBLE, and imgInfo is shown exactly when they hide
	 * all four.
	 */
	private ScrollView scrollLicense, scrollAuthors, scrollHistory, scrollSettings;

	//Параметры для определения активированных навигационных кнопок
	private boolean isLicense = false, isAuthors = false, isHistory = false, isSettings = false;

	//Параметры для определения активированных контекстных кнопок
	public boolean isComfig = false, isSite = false, isVkontakte = false, isGoogleplay = false, isShop = false;

	//Ссылки на официальный сайт, на страничку ВКонтакте, на страничку Google Play, на магазин
	public String site_link, vkontakte_link, googleplay_link, shop_link;

	/**
	 * Binds the views, starts the ad request and fills the history, authors and settings panels
	 * from HTML string resources. The license panel gets no text here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		// Инициализация библиотеки мобильной рекламы
		MobileAds.initialize(this, getString(R.string.mobileAds));

		// Load the view and its ad.
		mAdView = findViewById(R.id.adView);
		// Hidden before the request, so the banner stays out of the layout unless onAdLoaded runs.
		mAdView.setVisibility(View.GONE);
		AdRequest adRequest= new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				mAdView.setVisibility(View.GONE);
			}
		});

		imgInfo = findViewById(R.id.imgInfo);
		section = findViewById(R.id.section);

		btnLicense = findViewById(R.id.btnLicense);
		btnAuthors = findViewById(R.id.btnAuthors);
		btnHistory = findViewById(R.id.btnHistory);
		btnSettings = findViewById(R.id.btnSettings);

		scrollLicense = findViewById(R.id.scrollLicense);
		scrollAuthors = findViewById(R.id.scrollAuthors);
		scrollHistory = findViewById(R.id.scrollHistory);
		scrollSettings = findViewById(R.id.scrollSettings);

		TextView history = findViewById(R.id.history);
		history.setText(Html.fromHtml(getString(R.string.textHistory)));

		TextView authors = findViewById(R.id.authors);
		authors.setText(Html.fromHtml(getString(R.string.textAuthors)));
		// Only the authors panel gets LinkMovementMethod, which is what lets taps on the links in
		// its HTML text open them.
		authors.setMovementMethod(LinkMovementMethod.getInstance());

		TextView settings = findViewById(R.id.settings);
		settings.setText(Html.fromHtml(getString(R.string.textSettings)));
	}

	/**
	 * Toggle. If license is already open, every flag goes false, all buttons revert, every panel
	 * hides and imgInfo returns. Otherwise license alone opens. Example: with authors open, a
	 * license click sets isAuthors false and isLicense true, swapping both the visible panel and
	 * the focused button.
	 */
	public void onClick_license(View view) {
		if(isLicense) {
			isLicense = false;
			isAuthors = false;
			isHistory = false;
			isSettings = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings);

			scrollLicense.setVisibility(View.INVISIBLE);
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);
			imgInfo.setVisibility(View.VISIBLE);

		} else {
			isLicense = true;
			isAuthors = false;
			isHistory = false;
			isSettings = false;

			btnLicense.setImageResource(R.drawable.btn_license_focused);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings);

			imgInfo.setVisibility(View.INVISIBLE);
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);
			scrollLicense.setVisibility(View.VISIBLE);

			// The heading changes only when a panel opens; closing a panel leaves the last
			// section's title in place.
			section.setText(R.string.sectionLicense);
		}	
	}

	/**
	 * Same toggle as onClick_license, applied to the authors flag, button and panel.
	 */
	public void onClick_authors(View view) {
		if(isAuthors) {
			isAuthors = false;						
			isLicense = false;
			isHistory = false;
			isSettings = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings);

			scrollLicense.setVisibility(View.INVISIBLE);
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);
			imgInfo.setVisibility(View.VISIBLE);

		} else {
			isAuthors = true;
			isLicense = false;
			isHistory = false;
			isSettings = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors_focused);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings);

			imgInfo.setVisibility(View.INVISIBLE);
			scrollLicense.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);
			scrollAuthors.setVisibility(View.VISIBLE);	

			section.setText(R.string.sectionAuthors);
		}	
	}

	/**
	 * Same toggle as onClick_license, applied to the history flag, button and panel.
	 */
	public void onClick_history(View view) {
		if(isHistory) {
			isHistory = false;						
			isLicense = false;
			isAuthors = false;
			isSettings = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings);

			scrollLicense.setVisibility(View.INVISIBLE);
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);
			imgInfo.setVisibility(View.VISIBLE);

		} else {
			isHistory = true;
			isLicense = false;
			isAuthors = false;
			isSettings = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history_focused);
			btnSettings.setImageResource(R.drawable.btn_settings);

			imgInfo.setVisibility(View.INVISIBLE);
			scrollLicense.setVisibility(View.INVISIBLE);			
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);	
			scrollHistory.setVisibility(View.VISIBLE);

			section.setText(R.string.sectionHistory);
		}
	}

	/**
	 * Same toggle as onClick_license, applied to the settings flag, button and panel.
	 */
	public void onClick_settings(View view) {
		if(isSettings) {
			isSettings = false;						
			isLicense = false;
			isAuthors = false;
			isHistory = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings);

			scrollLicense.setVisibility(View.INVISIBLE);
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);
			scrollSettings.setVisibility(View.INVISIBLE);
			imgInfo.setVisibility(View.VISIBLE);

		} else {
			isSettings = true;
			isLicense = false;
			isAuthors = false;
			isHistory = false;

			btnLicense.setImageResource(R.drawable.btn_license);
			btnAuthors.setImageResource(R.drawable.btn_authors);
			btnHistory.setImageResource(R.drawable.btn_history);
			btnSettings.setImageResource(R.drawable.btn_settings_focused);

			imgInfo.setVisibility(View.INVISIBLE);
			scrollLicense.setVisibility(View.INVISIBLE);			
			scrollAuthors.setVisibility(View.INVISIBLE);
			scrollHistory.setVisibility(View.INVISIBLE);	
			scrollSettings.setVisibility(View.VISIBLE);

			section.setText(R.string.sectionSettings);
		}
	}

	/**
	 * All four link handlers follow one rule. With isComfig true, the stored link opens at once.
	 * Otherwise a ConfigInfo task starts and a flag records which link was asked for; this click
	 * itself opens nothing.
	 */
	public void onClick_site(View v) {
		//Если ссылки уже загружены, открываем страницу, иначе загружаем конфигурацию
		if(isComfig) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site_link)));
		} else {
			// The flag is set after execute returns. The task's onPostExecute runs later on this
			// same UI thread, so it sees isSite already true, but onPreExecute runs inside execute
			// and sees the flag still unset.
			new ConfigInfo(this).execute();
			isSite = true;
		}
	}

	/**
	 * While isComfig stays false, every click starts another ConfigInfo task, so two quick clicks
	 * start two tasks.
	 */
	public void onClick_vkontakte(View v) {
		//Если ссылки уже загружены, открываем страницу, иначе загружаем конфигурацию
		if(isComfig) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vkontakte_link)));
		} else {
			new ConfigInfo(this).execute();
			isVkontakte = true;
		}
	}

	/**
	 * Same rule as onClick_site, for googleplay_link and isGoogleplay.
	 */
	public void onClick_googleplay(View v) {
		//Если ссылки уже загружены, открываем страницу, иначе загружаем конфигурацию

		if(isComfig) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googleplay_link)));
		} else {
			new ConfigInfo(this).execute();
			isGoogleplay = true;
		}
	}

	/**
	 * Same rule as onClick_site, for shop_link and isShop.
	 */
	public void onClick_shop(View v) {
		//Если ссылки уже загружены, открываем страницу, иначе загружаем конфигурацию
		if(isComfig) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shop_link)));
		} else {
			new ConfigInfo(this).execute();
			isShop = true;
		}
	}

	/**
	 * Opens the links here and for ConfigInfo. A link that no app can open, such as one that the
	 * config page left empty, shows the connection error instead.
	 */
	@Override
	public void startActivity(Intent intent) {
		// Only ActivityNotFoundException is turned into the comfigError toast; any other exception
		// from super.startActivity still propagates to the caller.
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), comfigError, Toast.LENGTH_SHORT).show();
		}
	}
}
