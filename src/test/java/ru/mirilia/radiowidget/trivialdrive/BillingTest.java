/*
 * Checks buying expert mode from the settings screen against this package's billing classes, whose
 * static Inventory.owned map holds the purchases. A failed purchase shows the IabResult in a
 * toast. A purchase added later is picked up within seven seconds of looper time. Only a purchase
 * carrying PAYLOAD sets the expert flag. A finished purchase enables the expert settings, shows
 * thanks and sends a Buy hit.
 */
package ru.mirilia.radiowidget.trivialdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ru.mirilia.radiowidget.AppTestBase;
import ru.mirilia.radiowidget.PrefActivity.PrefsFragment;
import ru.mirilia.radiowidget.R;
import ru.mirilia.radiowidget.tools.Billing;
import ru.mirilia.radiowidget.tools.Helper;

/** In this package: only a test's own call adds a purchase to what the billing stand-in holds. */
public class BillingTest extends AppTestBase {
    /**
     * The developer payload a purchase must carry for the expert flag to be stored.
     */
    private static final String PAYLOAD = "You welcome!";

    @After
    public void forgetPurchases() {
        // Inventory.owned is static, so a purchase left behind by one test would make the next
        // test start in expert mode.
        Inventory.owned.clear();
    }

    @Test
    public void buyWhileUnpaidToastsTheFailureAndTheCheckerEnablesExpertOnceBought() {
        PrefsFragment settings = openSettings(null);
        click(settings, "buyExpert");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IabResult"));
        assertFalse(settings.findPreference("onlineWait").isEnabled());

        Inventory.owned.put(Billing.SKU, new Purchase(PAYLOAD));
        // Seven seconds of looper time let the checker see the new purchase, which enables online
        // wait and disables the buy entry.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertTrue(settings.findPreference("onlineWait").isEnabled());
        assertFalse(settings.findPreference("buyExpert").isEnabled());
    }

    @Test
    public void openingSettingsStoresTheExpertFlagOnlyForAPurchaseWithOurPayload() {
        Inventory.owned.put(Billing.SKU, new Purchase("someone else's"));
        openSettings(null);
        assertFalse(Helper.isExpert());

        Inventory.owned.put(Billing.SKU, new Purchase(PAYLOAD));
        openSettings(null);
        assertTrue(Helper.isExpert());
    }

    @Test
    public void finishedPurchaseEnablesExpertThanksAndSendsAHit() throws Exception {
        PrefsFragment settings = openSettings(null);
        // Calls the purchase callback directly with an OK result, as the billing flow would on
        // success.
        settings.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(PAYLOAD));
        assertTrue(settings.findPreference("onlineWait").isEnabled());
        assertEquals(settings.getString(R.string.thanks_successed), ShadowToast.getTextOfLatestToast());
        waitFor(() -> hits().contains("ea=Buy"));
    }
}
