/*
 * Settings screen for the stream player. The activity initializes Helper and billing, keeps itself
 * and its launch intent in static fields because the static nested PrefsFragment reads them, and
 * shows that fragment. The fragment builds the screen from several XML resources and handles
 * clicks and value changes. It runs a playback test through PlayHelper, whose result arrives as a
 * state broadcast. When the activity was opened with a playlist URI, the fragment parses it and
 * offers to save the stream URL through a dialog that calls back into onClick. Purchases end in
 * onIabPurchaseFinished, which stores a flag under Billing.prName.
 */
package ru.mirilia.radiowidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.pavelsikun.seekbarpreference.SeekBarPreference;

import java.io.IOException;

import ru.mirilia.radiowidget.tools.AppCompatPreferenceActivity;
import ru.mirilia.radiowidget.tools.Billing;
import ru.mirilia.radiowidget.tools.BuyChecker;
import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.ParsedUriDialog;
import ru.mirilia.radiowidget.tools.PlayHelper;
import ru.mirilia.radiowidget.tools.PlayListParser;
import ru.mirilia.radiowidget.trivialdrive.IabHelper;
import ru.mirilia.radiowidget.trivialdrive.IabResult;
import ru.mirilia.radiowidget.trivialdrive.Purchase;

public class PrefActivity extends AppCompatPreferenceActivity {
    static String TAG = "PrefActivity";
    static Intent appIntent;
    static Context context;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Helper.init(context);
        new Billing(context);
        appIntent = getIntent();
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }

    /**
     * PreferenceActivity only lets fragments named here be attached from an intent; any other name
     * is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PrefsFragment.class.getName().equals(fragmentName) || PrefActivity.class.getName().equals(fragmentName);
    }

    public static class PrefsFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener,
            IabHelper.OnIabPurchaseFinishedListener,
            DialogInterface.OnClickListener {
        String intentUrl;
        Billing billing;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            reloadXml();
            chkIntent();
        }

        private void reloadXml() {
            // Clearing the screen first lets this method run again, after a station change,
            // without duplicating entries.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.pref_music);
            addPreferencesFromResource(R.xml.pref_funcs);
            // The buy section, and its buyExpert preference, exists only for non-expert users,
            // which is why chkExpert null-checks it.
            if (!Helper.isExpert()) {
                addPreferencesFromResource(R.xml.pref_buy);
                findPreference("buyExpert").setOnPreferenceClickListener(this);
            }
            addPreferencesFromResource(R.xml.pref_expert);
            addPreferencesFromResource(R.xml.pref_other);



            // Each key must exist in the XML loaded above, because its preference is used
            // directly; the same fragment receives both the click and the change callbacks.
            String[] keys = {
                    "url",
                    "urlTest",
                    "volume",
                    "stations",
                    "sendEmail",
            };
            for (String k : keys) {
                findPreference(k).setOnPreferenceClickListener(this);
                findPreference(k).setOnPreferenceChangeListener(this);
            }
            setUrlSummary(null);

            SeekBarPreference sbVolume = (SeekBarPreference) findPreference("volume");
            sbVolume.setCurrentValue(Helper.getPr().getInt("volume", 100));
            Preference prVersion = findPreference("version");
            prVersion.setTitle(getString(R.string.version) + " " + Helper.getVersion());
            chkExpert();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the volume key returns true; every other key, urlTest included, reaches the
            // else branch and returns false.
            boolean ret = true;
            String key = preference.getKey();
            if (key.equals("urlTest")) {
                testUrl();
            }
            if (key.equals("volume")) {
                Helper.logd(PrefActivity.TAG, "CLICK");
            } else {
                if (key.equals("buyExpert")) {
                    try {
                        // Creating Billing with this fragment as listener routes the result to
                        // onIabPurchaseFinished; any exception here only shows a billing error
                        // toast.
                        billing = new Billing(context, this);
                        new BuyChecker(context, this);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.BillingError, Toast.LENGTH_LONG).show();
                    }
                }
                if (key.equals("sendEmail")) {
                    Helper.sendEmail();
                }
                ret = false;
            }
            return ret;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the preference store the new value. url and volume are stored as
            // usual; stations is rejected, its value is written into url instead, and the screen
            // is then fully reloaded.
            boolean ret = true;
            String key = preference.getKey();
            if (key.equals("url")) {
                setUrlSummary(newValue);
            } else if (key.equals("volume")) {
                Helper.logd(PrefActivity.TAG, newValue.toString());
            } else {
                if (key.equals("stations")) {
                    Helper.getPr().edit().putString("url", newValue.toString()).commit();
                    reloadXml();
                }
                ret = false;
            }
            return ret;
        }

        private void setUrlSummary(Object newValue) {
            String str;
            // Null means read the stored URL, with a built-in default when none is saved;
            // otherwise the new value is shown before it is stored.
            if (newValue == null) {
                str = Helper.getPr().getString("url", "http://mp3.nashe.ru:80/ultra-128.mp3");
            } else {
                str = (String) newValue;
            }
            findPreference("url").setSummary(str);
        }

        private void testUrl() {
            // A running player is stopped first so the test opens the URL now in the settings; the
            // button stays disabled until statusRecv or stopService enables it.
            if (PlayHelper.isRunning()) {
                PlayHelper.stop();
            }
            PlayHelper.start();
            findPreference("urlTest").setEnabled(false);
        }

        /**
         * The expert section is enabled exactly when Helper.isExpert is true, and the buy entry,
         * if present, the other way round.
         */
        public void chkExpert() {
            if (Helper.isExpert()) {
                findPreference("expert").setEnabled(true);
                Preference buy = findPreference("buyExpert");
                if (buy != null) {
                    buy.setEnabled(false);
                }
            } else {
                findPreference("expert").setEnabled(false);
                Preference buy = findPreference("buyExpert");
                if (buy != null) {
                    buy.setEnabled(true);
                }
            }
        }


        BroadcastReceiver statusRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ERR reports failure and re-enables the test button at once; ON reports success
                // and schedules stopService 4000 ms later. Other states are ignored.
                if (action.equals(Widget.WIDGET_STATE)) {
                    int state = intent.getIntExtra("state", 0);
                    switch (state) {
                        case Player.STATE_ERR:
                            Toast.makeText(context, R.string.testFailed, Toast.LENGTH_LONG).show();
                            findPreference("urlTest").setEnabled(true);
                            break;
                        case Player.STATE_ON:
                            Toast.makeText(context, R.string.testSuccess, Toast.LENGTH_SHORT).show();
                            Handler handlerStop = new Handler(stopService);
                            handlerStop.sendMessageDelayed(new Message(), 4000);
                            break;
                    }
                }
            }
        };

        @Override
        public void onStart() {
            // Registered in onStart and removed in onStop, so test results that arrive while the
            // fragment is stopped are not seen; a failed unregister is ignored.
            context.registerReceiver(statusRecv, new IntentFilter(Widget.WIDGET_STATE));
            super.onStart();
        }

        @Override
        public void onStop() {
            try {
                context.unregisterReceiver(statusRecv);
            } catch (Exception ignored) {}
            super.onStop();
        }



        Handler.Callback stopService = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Helper.logd(TAG, "stopService Handler.Callback()");
                // Fades only if the player is still running, and the test button is re-enabled
                // only in that case.
                if (PlayHelper.isRunning()) {
                    PlayHelper.fade();
                    findPreference("urlTest").setEnabled(true);
                }
                return false;
            }
        };

        private void chkIntent() {
            if (appIntent != null) {
                Uri uri = appIntent.getData();
                // PlayListParser turns the opened file's URI into a stream URL; an IOException
                // shows its message instead of the dialog.
                if (uri != null) {
                    try {
                        intentUrl = PlayListParser.parse(uri);
                        Helper.logi(TAG, "Got URL from file: " + intentUrl);
                        ParsedUriDialog puriDialog = new ParsedUriDialog();
                        puriDialog.init(intentUrl, this);
                        puriDialog.show(getFragmentManager(), TAG);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Stores the parsed URL whatever the button index i is, then updates the summary to
            // match.
            Helper.getPr().edit().putString("url", intentUrl).commit();
            setUrlSummary(intentUrl);
            Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
        }

        // после покупки
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // A failed purchase only shows the result. A successful one stores true under
            // Billing.prName, logs a Buy event and refreshes the enabled states. Either way the
            // billing helper is destroyed and dropped.
            if (result.isFailure()) {
                Helper.loge(TAG, "Error purchasing: " + result);
                Toast.makeText(Helper.getContext(), result.toString(), Toast.LENGTH_LONG).show();
            } else {
                Helper.getPr().edit().putBoolean(Billing.prName, true).commit();
                Analytics.sendAction("Application", Billing.prName, "Buy");
                chkExpert();
                Toast.makeText(Helper.getContext(), R.string.thanks_successed, Toast.LENGTH_LONG).show();
            }
            if (billing != null) {
                billing.destroy();
                billing = null;
            }
        }
    }
}
