/*
 * Shows the agreement screen and, once the user agrees and external storage can be read, moves on
 * to IndexActivity, loads an interstitial ad and saves the agreement in private preferences.
 * onCreate sets the layout and initializes Mobile Ads before any ad object is built. onClick_agree
 * either runs the post-agreement steps straight away or asks for READ_EXTERNAL_STORAGE with
 * request code 1, and onRequestPermissionsResult runs the same steps when that request is granted.
 * The same runnable body appears in three places, so a change to what happens after agreeing has
 * to be made in all three.
 */
package ru.renrerel.playzay;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Agreement screen whose only state is the interstitial created after the user agrees.
 */
public class AgreementActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file that the agreement value is written to.
     */
    public static final String APP_PREFERENCES = "settings";
    public static final String APP_PREFERENCES_LICENSE = "";

    /**
     * Assigned inside each post-agreement runnable; the ad listener reads this field, so it must
     * be set before loadAd reports back.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Initializes the ads SDK with the app id from resources, so it is ready before any
        // runnable creates an InterstitialAd.
        MobileAds.initialize(this, getString(R.string.mobileAds));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, the one used in onClick_agree, is handled; results for any other
        // code are ignored.
        switch (requestCode) {
            case 1: {
                // Only one permission is requested, so grantResults[0] is its result; an empty
                // array, as after a cancelled dialog, counts as a denial and reaches the toast.
                if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    // Posted to a Handler on the main thread and run after 5 milliseconds. In
                    // order, it starts IndexActivity, finishes this screen, loads the ad and
                    // writes the agreement value.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent activ = new Intent(AgreementActivity.this, IndexActivity.class);
                            startActivity(activ);
                            finish();

                            mInterstitialAd = new InterstitialAd(AgreementActivity.this);
                            mInterstitialAd.setAdUnitId(getString(R.string.interstitialAd));
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd.loadAd(adRequest);
                            // The listener shows the interstitial as soon as onAdLoaded fires, and
                            // isLoaded guards the show call.
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    if (mInterstitialAd.isLoaded()) {
                                        mInterstitialAd.show();
                                    }
                                }
                            });

                            // apply() queues the write in the background, so the runnable does not
                            // block on disk.
                            SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
                            SharedPreferences.Editor editor = sPref.edit();
                            editor.putString(APP_PREFERENCES_LICENSE, getString(R.string.agreeKey));
                            editor.apply();
                        }
                    }, 5);
                }
                else {
                    // On denial the screen stays open, and tapping agree again asks for the
                    // permission again.
                    Toast.makeText(this, "Необходимо предоставить разрешение!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Takes a View, so its signature fits a click handler; every path ends in the same runnable or
     * in a permission request.
     */
    public void onClick_agree(View v) {
        // READ_EXTERNAL_STORAGE first exists at API level 16, so on older devices there is nothing
        // to check and the else branch goes straight on.
        if (Build.VERSION.SDK_INT >= 16) {
            // If the permission is missing, the request below runs and the flow continues later in
            // onRequestPermissionsResult with code 1.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
            else {
                // The permission is already granted, so the same post-agreement steps run right
                // away.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent activ = new Intent(AgreementActivity.this, IndexActivity.class);
                        startActivity(activ);
                        finish();

                        mInterstitialAd = new InterstitialAd(AgreementActivity.this);
                        mInterstitialAd.setAdUnitId(getString(R.string.interstitialAd));
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                }
                            }
                        });

                        SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putString(APP_PREFERENCES_LICENSE, getString(R.string.agreeKey));
                        editor.apply();
                    }
                }, 5);
            }
        }
        else {
            // Below API 16 no permission check is made, and the same steps run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent activ = new Intent(AgreementActivity.this, IndexActivity.class);
                    startActivity(activ);
                    finish();

                    mInterstitialAd = new InterstitialAd(AgreementActivity.this);
                    mInterstitialAd.setAdUnitId(getString(R.string.interstitialAd));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                        }
                    });

                    SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putString(APP_PREFERENCES_LICENSE, getString(R.string.agreeKey));
                    editor.apply();
                }
            }, 5);
        }
    }
}
