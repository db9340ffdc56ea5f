/*
 * Checks the link rows of the settings list by clicking them and reading the intent Robolectric
 * records: the store page, the share chooser, the publisher search and a mail chooser. It also
 * covers the fallback to the web store page when the store link can't be resolved. Finally, the
 * remove-ads row should show the billing service's price and stay the same when the purchase is
 * refused.
 */
package com.norlerio.manga_en_espanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.norlerio.manga_en_espanol.activity.MainActivity;
import com.norlerio.manga_en_espanol.common.MangaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsLinksTest {

    /**
     * Takes the next intent recorded after the click; it is null if the click started nothing.
     */
    static Intent clickAndGetIntent(MainActivity activity, ListView list, int position) {
        SettingsTest.click(list, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheStoreShareAndMail() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        ListView list = SettingsTest.openSettings(activity);

        assertEquals("market://details?id=com.norlerio.manga_en_espanol", clickAndGetIntent(activity, list, 11).getDataString());

        Intent share = clickAndGetIntent(activity, list, 12);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.norlerio.manga_en_espanol", shared.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("market://search?q=pub:ExampleStudio", clickAndGetIntent(activity, list, 13).getDataString());

        // Row 16 starts a chooser; the mail intent sits in its EXTRA_INTENT, and its address is
        // the scheme-specific part of the mailto data.
        Intent mail = clickAndGetIntent(activity, list, 16).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@examplestudio.example", mail.getData().getSchemeSpecificPart());

        // without a store app the web store opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.norlerio.manga_en_espanol")),
                new android.content.pm.ResolveInfo());
        assertEquals("https://play.google.com/store/apps/details?id=com.norlerio.manga_en_espanol",
                clickAndGetIntent(activity, list, 11).getDataString());
    }

    @Test
    public void removeAdsShowsTheStorePriceAndTheRefusedPurchaseChangesNothing() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        ListView list = SettingsTest.openSettings(activity);
        // Row 10 shows the price the billing service lists for removeads.
        assertEquals("US$ 1,99", SettingsTest.value(list, 10));

        SettingsTest.click(list, 10);
        // The billing service refuses the buy request, so nothing is started for a result and the
        // row keeps the same price.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(MangaUtils.flagged);
        assertEquals("US$ 1,99", SettingsTest.value(list, 10));
    }
}
