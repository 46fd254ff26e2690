/*
 * Downloads the same remote configuration, reads four links from its InfoActivity block into
 * InfoActivity, and then opens the chosen ones. onPostExecute checks the isSite, isVkontakte,
 * isGoogleplay and isShop flags only after the download finishes, and starts an ACTION_VIEW intent
 * for each flag that is true. On failure it shows a toast and opens nothing.
 */
package ru.renrerel.playzay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class ConfigInfo extends AsyncTask<Void, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    private final InfoActivity infoActivity;
    /**
     * Set by either a null document or any exception, and read on the UI thread in onPostExecute.
     */
    private boolean isError = false;

    ConfigInfo(InfoActivity infoActivity) {
        this.infoActivity = infoActivity;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            Document doc = Jsoup.connect("https://drive.google.com/uc?export=download&id=1sTr1mHATLj4kCF020XXHhiDwRl5mtRqA").get();

            if (doc != null) {
                Elements blockInfo = doc.select("div.InfoActivity");
                // A missing div leaves the link as an empty string, because Jsoup's attr returns
                // "" when no element has the attribute.
                infoActivity.site_link = blockInfo.select("div.site_link").attr("href");
                infoActivity.vkontakte_link = blockInfo.select("div.vkontakte_link").attr("href");
                infoActivity.googleplay_link = blockInfo.select("div.googleplay_link").attr("href");
                infoActivity.shop_link = blockInfo.select("div.shop_link").attr("href");
            }
            else {
                isError = true;
            }
        }
        catch (Exception e) {
            isError = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isError) {
            Toast.makeText(infoActivity.getApplicationContext(), "Ошибка подключения!", Toast.LENGTH_SHORT).show();
        }
        else {
            // Each flag is checked on its own, so if several are true, several viewers start in
            // the order site, VK, Google Play, shop.
            if (infoActivity.isSite == true) {
                Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(infoActivity.site_link));
                infoActivity.startActivity(site);
            }
            if (infoActivity.isVkontakte == true) {
                Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(infoActivity.vkontakte_link));
                infoActivity.startActivity(site);
            }
            if (infoActivity.isGoogleplay == true) {
                Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(infoActivity.googleplay_link));
                infoActivity.startActivity(site);
            }
            if (infoActivity.isShop == true) {
                Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(infoActivity.shop_link));
                infoActivity.startActivity(site);
            }
            // Set only after a successful fetch.
            infoActivity.isComfig = true;
        }
    }
}
