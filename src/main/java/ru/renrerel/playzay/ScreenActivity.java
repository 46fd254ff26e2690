/*
 * Splash screen that waits three seconds and then routes the user. If the stored license value
 * matches the agreeKey string, it initializes mobile ads, opens IndexActivity, and then loads an
 * interstitial ad that is shown as soon as it has loaded. Otherwise, including when no value is
 * stored, it opens AgreementActivity. Each route finishes this activity, so back navigation does
 * not return to the splash.
 */
package ru.renrerel.playzay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class ScreenActivity extends AppCompatActivity {

    // Preference file name
    public static final String APP_PREFERENCES = "settings";
    /**
     * Key of the license entry in the settings file; whether it is present, and what it holds,
     * decides the route.
     */
    public static final String APP_PREFERENCES_LICENSE = "";
    /**
     * Stored license value, read in onCreate only when the entry exists.
     */
    public String key;
    /**
     * Created inside the delayed runnable on the accepted route; the ad listener reads it back
     * once the ad loads.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        // Opens the private settings file that holds the license entry.
        SharedPreferences mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // A missing entry takes the outer else and a non-matching value takes the inner else; both
        // open AgreementActivity after the same delay.
        if (mSettings.contains(APP_PREFERENCES_LICENSE)) {
            key = mSettings.getString(APP_PREFERENCES_LICENSE, "");
            if (key.substring(1).intern() == getString(R.string.agreeKey).substring(1).intern()) {
                // Ads are initialized only on the accepted route, before the delay starts.
                MobileAds.initialize(this, getString(R.string.mobileAds));
                // The Handler is bound to the looper of the thread running onCreate, so the
                // runnable runs on that thread after 3000 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // This method will be executed once the timer is over
                        // Start your app index activity
                        Intent indexActivity = new Intent(ScreenActivity.this, IndexActivity.class);
                        startActivity(indexActivity);
                        // Close the screen
                        finish();
                        // Create interstitialAd
                        mInterstitialAd = new InterstitialAd(ScreenActivity.this);
                        mInterstitialAd.setAdUnitId(getString(R.string.interstitialAd));
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // Shows the ad only if it still reports being loaded at this
                                // point.
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                }
                            }
                        });
                    }
                }, 3000);
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // This method will be executed once the timer is over
                        // Start your app agreement activity
                        Intent agreementActivity = new Intent(ScreenActivity.this, AgreementActivity.class);
                        startActivity(agreementActivity);
                        // Close the screen
                        finish();
                    }
                }, 3000);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // This method will be executed once the timer is over
                    // Start your app agreement activity
                    Intent agreementActivity = new Intent(ScreenActivity.this, AgreementActivity.class);
                    startActivity(agreementActivity);
                    // Close the screen
                    finish();
                }
            }, 3000);
        }
    }

}
