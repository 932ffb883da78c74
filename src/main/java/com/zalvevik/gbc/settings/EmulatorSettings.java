/*
 * Hosts the settings screen, plus static helpers that other code uses to read stored settings. The
 * activity only sets its layout. MainFragment shows a header list beside a detail pane, and each
 * page fragment inflates its own preference XML and wires entries to other activities, system
 * pickers or dialogs. The helpers read the same default SharedPreferences keys the fragments
 * write, such as "syncAccount" and "enableSync". Turning sync on runs in order: account picker,
 * ConfirmSyncOnDialog, a background token fetch, then an optional recovery activity, with results
 * routed back through request codes 1 to 3 in MiscFragment.onActivityResult.
 */
package com.zalvevik.gbc.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.zalvevik.gbc.R;
import com.zalvevik.gbc.RomFiles;
import com.zalvevik.gbc.sync.SyncAdapterHelper;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import app.feedback.VibratorFactory;
import sync.SyncHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Entry point for the "Settings" screen.
/// The actual UI is built by using the framework preference libraries.
public class EmulatorSettings extends AppCompatActivity {

    /**
     * Returns null when no name is saved under "syncAccount"; otherwise SyncAdapterHelper turns
     * the stored name into an account. chooseSyncAccount uses this to preselect the current
     * account in the picker.
     */
    static android.accounts.Account getSyncAccount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String accountName = preferences.getString("syncAccount", null);
        if (accountName == null) {
            return null;
        }
        return SyncAdapterHelper.toAccount(accountName);
    }

    // The value is stored as a string; 8 is used when it is missing or not a number.
    public static float parseFloatSetting(String value) {
        // Null and the empty string skip parsing. A value such as "12.5" yields 12.5f, while "abc"
        // passes through the swallowed exception to the default below.
        if (value != null && value.length() > 0) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return 8f;
    }

    /**
     * Maps the stored orientation string to an ActivityInfo constant. Any other value, including
     * null, gives SCREEN_ORIENTATION_UNSPECIFIED. Calling equals on the literals means a null pref
     * does not throw.
     */
    public static int toScreenOrientation(String pref) {
        if ("sensor".equals(pref)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if ("landscape".equals(pref)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(pref)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("reverse_landscape".equals(pref)) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Null or a non-numeric string such as "auto" falls back to 44100, while "22050" returns
     * 22050. There is no range check, so "0" or a negative number is returned as parsed.
     */
    public static int parseSampleRate(String pref) {
        if (pref != null) {
            try {
                return Integer.parseInt(pref);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return 44100; // fallback to a default value
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity keeps no state of its own; all settings UI comes from this layout's
        // content.
        setContentView(R.layout.settings_activity);
    }

    /**
     * Reads false until "enableSync" is stored as true. MiscFragment's change listener never
     * persists the on state itself; only onSyncSuccess does, through setChecked, once sign-in has
     * finished.
     */
    public static boolean isSyncEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("enableSync", false);
    }

    // Whether the device is a Sony Ericsson R800.
    public static boolean isSonyR800Device() {
        // Joins manufacturer and device with " - " and tests only the prefix, so any device string
        // that extends the matched one also counts.
        String model = Build.MANUFACTURER + " - " + Build.DEVICE;
        return model.startsWith("Sony Ericsson - R800");
    }

    ///////////////////////////////////////////////////////////////////////////
    //  UI fragments.

    public static class MainFragment extends PreferenceHeaderFragmentCompat {

        /**
         * Allowed page classes for the "initialPage" extra. A name that resolves to any other
         * class falls back to the default detail page.
         */
        private static final List<Class<?>> SETTINGS_PAGES = Arrays.asList(
                HeaderFragment.class,
                VideoFragment.class,
                AudioFragment.class,
                CartFeaturesFragment.class,
                InputFragment.class,
                MiscFragment.class,
                AdvancedFragment.class,
                SyncSettingsFragment.class,
                VKeypadFragment.class);

        // Opens the page named by the "initialPage" intent extra, if any.
        @Override
        public Fragment onCreateInitialDetailFragment() {
            Activity activity = requireActivity();
            Intent intent = activity.getIntent();
            // The extra is treated as a class name and resolved with this context's class loader
            // before it is checked.
            String fragmentName = intent.getStringExtra("initialPage");
            if (fragmentName != null) {
                ClassLoader classLoader = requireContext().getClassLoader();
                Class<? extends Fragment> fragmentClass =
                        FragmentFactory.loadFragmentClass(classLoader, fragmentName);
                // The class is compared by identity against SETTINGS_PAGES, so only the listed
                // pages can be opened from an intent.
                if (SETTINGS_PAGES.contains(fragmentClass)) {
                    // Opening the pane shows the requested page in front of the header list when
                    // the layout is too narrow to show both.
                    getSlidingPaneLayout().openPane();
                    FragmentFactory factory = getChildFragmentManager().getFragmentFactory();
                    // Instantiating through the child fragment manager's factory means any factory
                    // set on that manager also applies to this page.
                    return factory.instantiate(classLoader, fragmentName);
                }
            }
            return super.onCreateInitialDetailFragment();
        }

        @Override
        public PreferenceFragmentCompat onCreatePreferenceHeader() {
            return new HeaderFragment();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The same callbacks object listens to the child back stack and supplies the closePane
            // back handler. Registering the handler with the view lifecycle owner removes it when
            // the view is destroyed, so a recreated view does not stack duplicates.
            PreferenceHeaderCallbacks callbacks = new PreferenceHeaderCallbacks(this);
            getChildFragmentManager().addOnBackStackChangedListener(callbacks);
            requireActivity().getOnBackPressedDispatcher()
                    .addCallback(getViewLifecycleOwner(), callbacks.closePane);
        }
    }

    public static class HeaderFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Supplies the header list that MainFragment.onCreatePreferenceHeader places in the
            // left pane.
            setPreferencesFromResource(R.xml.header_preferences, rootKey);
        }
    }

    public static class VideoFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.video_preferences, rootKey);
            Preference screenSize = findPreference("screenSize");
            // Tapping "screenSize" starts the layouts editor through the preference's intent
            // rather than a click listener.
            screenSize.setIntent(LayoutsActivity.createDefaultIntent(requireContext()));
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment fragment = null;
            // Only the "shader" key gets the custom dialog that fills its entries from the shader
            // pack. Every other dialog preference uses the default handling.
            if ("shader".equals(preference.getKey())) {
                fragment = ShaderListPreferenceDialog.newInstance(preference.getKey());
            }
            if (fragment == null) {
                super.onDisplayPreferenceDialog(preference);
            } else {
                // ListPreferenceDialogFragmentCompat finds its preference through the target
                // fragment, using the key passed to newInstance, so the target must be set before
                // the dialog is shown.
                fragment.setTargetFragment(this, 0);
                fragment.show(getParentFragmentManager(), null);
            }
        }
    }

    public static class AudioFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.audio_preferences, rootKey);
        }
    }

    public static class CartFeaturesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.cart_features_preferences, rootKey);

            Context context = requireContext();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // When the device reports no vibrator, rumble is disabled rather than hidden, so its
            // stored value stays but cannot be changed.
            if (!VibratorFactory.hasVibrator(vibrator)) {
                Preference prefRumble = findPreference("enableRumble");
                prefRumble.setEnabled(false);
            }
        }
    }

    public static class InputFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.input_preferences, rootKey);

            Preference prefVKeypad = findPreference("enableVKeypad");
            // The summary shows the current input mode from getInputMethodSummary, not the switch
            // state.
            prefVKeypad.setSummary(getInputMethodSummary());

            Preference profiles = findPreference("keyMappingProfiles");
            // Both entries open KeyProfilesActivity: this one lists the profiles, while
            // "keyMappings" below uses createDefaultIntent.
            profiles.setIntent(new Intent(requireContext(), KeyProfilesActivity.class));

            Preference mappings = findPreference("keyMappings");
            mappings.setIntent(KeyProfilesActivity.createDefaultIntent(requireContext()));

            Preference selectIme = findPreference("selectInputMethod");
            // Shows the system keyboard picker; returning true marks the click as handled.
            selectIme.setOnPreferenceClickListener(pref -> {
                InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                manager.showInputMethodPicker();
                return true;
            });
        }

        private String getInputMethodSummary() {
            Context context = requireContext();
            // Modes 1 and 2 get the on and off summaries. Any other value, for example 0, falls
            // through to the automatic summary.
            switch (VibratorFactory.getInputMode(context)) {
                case 1:
                    return getString(R.string.label_enableDpad_summary_on);
                case 2:
                    return getString(R.string.label_enableDpad_summary_off);
            }
            return getString(R.string.label_enableDpad_summary_auto);
        }
    }

    public static class MiscFragment extends PreferenceFragmentCompat {
        /**
         * Set in onCreatePreferences and read by every later sync step, including the result
         * handlers.
         */
        private SharedPreferences prefs;
        /**
         * Created lazily by getSyncHelper and released in onDestroy.
         */
        private SyncHelper syncHelper;
        /**
         * The "enableSync" switch. Its summaries and enabled state follow the sign-in flow through
         * startSyncSignIn, showSyncAccountSummary and onSyncSuccess.
         */
        private TwoStatePreference syncPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.misc_preferences, rootKey);
            prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            syncPreference = findPreference("enableSync");
            // The on summary shows the saved account name.
            syncPreference.setSummaryOn(prefs.getString("syncAccount", null));
            syncPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean enabled = (boolean) newValue;
                if (enabled) {
                    // When enabling sync, pick account.
                    chooseSyncAccount();
                    // Returning false keeps the switch off and unsaved while the account is
                    // chosen; onSyncSuccess checks it later. Turning it off disables sync at once
                    // and lets the change be stored.
                    return false;
                } else {
                    getSyncHelper().disable();
                    return true;
                }
            });

            Preference importPreference = findPreference("importConfig");
            importPreference.setOnPreferenceClickListener(preference -> {
                // Shown on the child fragment manager, so the import dialog follows this page's
                // lifecycle.
                new ImportConfigDialog().show(getChildFragmentManager(), null);
                return true;
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 1 is the account picker, 2 the Play services error dialog, and 3 the
            // recovery activity launched for an auth error.
            switch (requestCode) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        // The account is saved before confirmation so that startSyncSignIn and
                        // onSyncSuccess can read it back. If the user answers no, the name stays
                        // stored but the switch remains off.
                        prefs.edit().putString("syncAccount", name).apply();
                        // First time enabling sync, must confirm.
                        new ConfirmSyncOnDialog().show(getChildFragmentManager(), null);
                    }
                    break;
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        // Play services error was resolved, pick the account again.
                        chooseSyncAccount();
                    }
                    break;
                case 3:
                    if (resultCode == Activity.RESULT_OK) {
                        // After recovery the token fetch is not repeated: RESULT_OK is taken as
                        // success, and any other result restores the account summary and
                        // re-enables the switch.
                        onSyncSuccess();
                    } else {
                        showSyncAccountSummary();
                    }
                    break;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Released only if it was ever created. Clearing the field makes any later
            // getSyncHelper call build a new helper.
            if (syncHelper != null) {
                syncHelper.release();
                syncHelper = null;
            }
        }

        private void chooseSyncAccount() {
            Context context = requireContext();
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int result = api.isGooglePlayServicesAvailable(context);
            // Any result other than SUCCESS goes to the library's error dialog, whose outcome
            // returns as request code 2.
            if (result == ConnectionResult.SUCCESS) {
                // Let the user pick a Google account.
                Intent intent = AccountPicker.newChooseAccountIntent(
                        new AccountPicker.AccountChooserOptions.Builder()
                                .setSelectedAccount(getSyncAccount(requireContext()))
                                .setAllowableAccountsTypes(Collections.singletonList("com.google"))
                                .build());
                // The chosen account returns as request code 1.
                startActivityForResult(intent, 1);
            } else {
                // Google play services is not installed/enabled.
                Dialog dialog = api.getErrorDialog(this, result, 2);
                // getErrorDialog gives null when the user cannot resolve the error. In that case
                // nothing is shown and the switch stays off.
                if (dialog != null) {
                    dialog.show();
                }
            }
        }

        private void startSyncSignIn() {
            // The switch is disabled while the token fetch runs, so it cannot be toggled mid-flow.
            // Each result path re-enables it: onSyncSuccess, showSyncAccountSummary, or request
            // code 3's handler.
            syncPreference.setSummaryOff(R.string.syncSummary);
            syncPreference.setEnabled(false);

            // Run the permission flow to enable access
            MutableLiveData<Exception> data = new MutableLiveData<>();
            // Observed with this fragment as owner, so the posted result is delivered on the main
            // thread, and only while the fragment is started.
            data.observe(this, this::handleSyncAuthError);
            String accountName = prefs.getString("syncAccount", null);
            GoogleAccountCredential credential = SyncAdapterHelper.createCredential(requireContext());
            credential.setSelectedAccountName(accountName);
            // getToken blocks, so it runs off the main thread. Each call creates its own executor,
            // which ends once the fetch has run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // fetchAuthToken posts null on success or the thrown exception on failure, and
            // handleSyncAuthError receives the result through the observer.
            executor.execute(() -> fetchAuthToken(credential, data));
            executor.shutdown();
        }

        private void handleSyncAuthError(Exception exception) {
            // A null value is the success signal posted by fetchAuthToken.
            if (exception == null) {
                onSyncSuccess();
            } else {
                Intent intent = null;
                if (exception instanceof UserRecoverableAuthException) {
                    intent = ((UserRecoverableAuthException) exception).getIntent();
                }
                // Both recoverable types carry an intent that lets the user grant access. Those
                // intents are launched with request code 3; any other exception only restores the
                // summary.
                if (exception instanceof UserRecoverableAuthIOException) {
                    intent = ((UserRecoverableAuthIOException) exception).getIntent();
                }
                if (intent == null) {
                    showSyncAccountSummary();
                } else {
                    startActivityForResult(intent, 3);
                }
            }
        }

        private void showSyncAccountSummary() {
            // Shows which account the attempt was for and re-enables the switch so the user can
            // try again.
            syncPreference.setSummaryOff(getString(R.string.label_syncWith, prefs.getString("syncAccount", null)));
            syncPreference.setEnabled(true);
        }

        private void onSyncSuccess() {
            String accountName = prefs.getString("syncAccount", null);
            syncPreference.setSummaryOn(accountName);
            syncPreference.setSummaryOff(R.string.label_enableSync);
            // setChecked stores "enableSync" as true, which the change listener never does for the
            // on direction.
            syncPreference.setChecked(true);
            syncPreference.setEnabled(true);
            // The helper is enabled with the account read from the preferences, and then the
            // status screen is opened.
            getSyncHelper().enable(accountName);

            Intent activity = new Intent(requireContext(), SyncStatusDialogActivity.class);
            startActivity(activity);
        }

        private SyncHelper getSyncHelper() {
            // Built only on first use, so a page that never changes sync does not create one.
            if (syncHelper == null) {
                syncHelper = new SyncHelper(requireContext());
            }
            return syncHelper;
        }

        /**
         * Runs on the worker thread; postValue hands the result to the main thread. Catching
         * Exception means any failure, not only auth errors, reaches handleSyncAuthError.
         */
        private static void fetchAuthToken(
                GoogleAccountCredential credential,
                MutableLiveData<Exception> data
        ) {
            try {
                credential.getToken();
                data.postValue(null);
            } catch (Exception exception) {
                data.postValue(exception);
            }
        }
    }

    public static class AdvancedFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.advanced_preferences, rootKey);

            // Request codes 1 and 2 tie each picker to its key in onActivityResult.
            bindBiosPicker("gbBiosUri", 1);
            bindBiosPicker("gbcBiosUri", 2);
        }

        /**
         * Wires the click to the document picker, then shows the name of the stored BIOS file, or
         * an error summary if the stored URI can no longer be described.
         */
        private void bindBiosPicker(String key, int requestCode) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            Preference preference = findPreference(key);
            preference.setOnPreferenceClickListener(pref -> openBiosDocument(requestCode, pref));

            String biosUri = prefs.getString(key, null);
            // With no stored URI, the summary is left as it is.
            if (biosUri != null) {
                try {
                    ContentResolver resolver = requireContext().getContentResolver();
                    RomFiles.RomSource file = RomFiles.describe(resolver, Uri.parse(biosUri));
                    preference.setSummary(file.name);
                } catch (IOException e) {
                    e.printStackTrace();
                    preference.setSummary(R.string.toast_load_bios_file_error);
                }
            }
        }

        private boolean openBiosDocument(int requestCode, Preference preference) {
            // Any MIME type is allowed and only local files are offered. The size check after
            // picking decides whether the file is accepted.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, requestCode);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled pick, or one with no URI, changes nothing.
            if ((requestCode == 1 || requestCode == 2)
                    && resultCode == Activity.RESULT_OK
                    && data.getData() != null) {
                Uri uri = data.getData();
                ContentResolver resolver = requireContext().getContentResolver();
                // Code 1 maps to the GB key and code 2 to the GBC key, matching bindBiosPicker.
                String preferenceKey = requestCode == 1 ? "gbBiosUri" : "gbcBiosUri";
                try {
                    RomFiles.RomSource file = RomFiles.describe(resolver, uri);
                    // The file is checked as a BIOS of the right kind (256 bytes for the GB boot
                    // ROM, 2304 for the GBC one) before anything is saved. The stream is only
                    // opened to validate it.
                    if (requestCode == 1) {
                        RomFiles.openSized(resolver, file, 256).close();
                    } else {
                        RomFiles.openSized(resolver, file, 2304).close();
                    }
                    // The read grant is made persistable so the saved URI still opens later. It is
                    // taken only after the size check, so a rejected file leaves no grant and no
                    // stored value.
                    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    resolver.takePersistableUriPermission(uri, flags);
                    PreferenceManager.getDefaultSharedPreferences(requireContext())
                            .edit()
                            .putString(preferenceKey, uri.toString())
                            .apply();
                    findPreference(preferenceKey).setSummary(file.name);
                } catch (IOException e) {
                    // On failure the previously stored URI is kept, but the summary shows the
                    // error.
                    findPreference(preferenceKey).setSummary(R.string.toast_load_bios_file_error);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Dialogs.

    public static class AboutDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.about_dialog, container, false);
            // The privacy policy label opens a web page through an ACTION_VIEW intent.
            view.findViewById(R.id.label_privacy_policy).setOnClickListener(this::openPrivacyPolicy);
            return view;
        }

        private void openPrivacyPolicy(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://developer.example/#privacy-policy"));
            startActivity(intent);
        }
    }

    public static class SyncSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sync_preferences, rootKey);
        }
    }

    public static class VKeypadFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.vkeypad_preferences, rootKey);

            Preference layoutsPref = findPreference("controlsLayout");
            // Opens the same layouts editor as the video page's "screenSize" entry.
            layoutsPref.setOnPreferenceClickListener(pref -> launchLayoutsEditor(pref));

            Context context = requireContext();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // As with rumble, vibration feedback is disabled rather than hidden when the device
            // reports no vibrator.
            if (!VibratorFactory.hasVibrator(vibrator)) {
                Preference prefVibrator = findPreference("enableVibrator");
                prefVibrator.setEnabled(false);
            }
        }

        private boolean launchLayoutsEditor(Preference preference) {
            Intent intent = LayoutsActivity.createDefaultIntent(requireContext());
            startActivity(intent);
            return true;
        }
    }

    public static class ShaderListPreferenceDialog extends ListPreferenceDialogFragmentCompat {

        public static ShaderListPreferenceDialog newInstance(String key) {
            final ShaderListPreferenceDialog fragment = new ShaderListPreferenceDialog();
            final Bundle args = new Bundle(1);
            // "key" is the argument name the base preference dialog reads to find its preference
            // through the target fragment.
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Entries are loaded only on first creation, before the base onCreate copies them from
            // the preference. After recreation, the base class restores its own saved copy
            // instead.
            if (savedInstanceState == null) {
                Preference preference = getPreference();
                loadShaderEntries((ListPreference) preference);
            }
            super.onCreate(savedInstanceState);
        }

        /**
         * Reads two text arrays from the shader pack app's resources: values from "shaders" and
         * labels from "shader_names". Whatever is found, a "none" entry ends up first.
         */
        private static void loadShaderEntries(ListPreference preference) {
            Context context = preference.getContext();
            CharSequence[] entries = null;
            CharSequence[] entryValues = null;
            try {
                PackageManager pm = preference.getContext().getPackageManager();
                Resources resources = pm.getResourcesForApplication("com.zalvevik.shaderpack");
                int resId = resources.getIdentifier("shaders", "array", "com.zalvevik.shaderpack");
                // getIdentifier returns 0 when the array does not exist, leaving that side null.
                if (resId != 0) {
                    entryValues = resources.getTextArray(resId);
                }
                resId = resources.getIdentifier("shader_names", "array", "com.zalvevik.shaderpack");
                if (resId != 0) {
                    entries = resources.getTextArray(resId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
            // Without the pack app, or without its values array, the list holds only "none".
            if (entryValues == null) {
                entries = new CharSequence[] {context.getText(R.string.pref_shader_none)};
                entryValues = new CharSequence[] {"none"};
            } else {
                // Missing labels, or a label count that differs from the value count, are replaced
                // by the values themselves so that indexes stay aligned. Example: 3 values and 2
                // names give labels equal to the 3 values.
                if (entries == null || entries.length != entryValues.length) {
                    entries = entryValues;
                }
                // Example: values {a, b} become {none, a, b}, and the labels get the localized
                // none label at index 0.
                CharSequence[] updatedValues = new CharSequence[entryValues.length + 1];
                updatedValues[0] = "none";
                System.arraycopy(entryValues, 0, updatedValues, 1, entryValues.length);
                entryValues = updatedValues;

                CharSequence[] updatedNames = new CharSequence[entries.length + 1];
                updatedNames[0] = context.getText(R.string.pref_shader_none);
                System.arraycopy(entries, 0, updatedNames, 1, entries.length);
                entries = updatedNames;
            }
            preference.setEntryValues(entryValues);
            preference.setEntries(entries);
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            // A single entry means only "none" exists, so a neutral button is offered to get the
            // shader pack.
            if (((ListPreference) getPreference()).getEntryValues().length == 1) {
                builder.setNeutralButton(R.string.label_get_shader_pack,
                        (dialog, which) -> openShaderPackStore(dialog, which));
            }
            super.onPrepareDialogBuilder(builder);
        }

        private void openShaderPackStore(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the shader pack's store listing through the market URI scheme.
            intent.setData(Uri.parse("market://details?id=com.zalvevik.shaderpack"));
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                // Ignore, if the store-app is not installed, just don't do anything.
            }
        }
    }

    public static class ConfirmSyncOnDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The negative button only dismisses, which leaves the account saved but sync off.
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.enableSyncConfirmTitle)
                    .setMessage(getString(R.string.enableSyncConfirm, "MyOldBoy"))
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> confirmSync(dialog, which))
                    .create();
        }

        private void confirmSync(DialogInterface dialog, int which) {
            // Requires this dialog to be shown on MiscFragment's child fragment manager, as
            // onActivityResult does; under any other parent, requireParentFragment or the cast
            // throws.
            MiscFragment fragment = (MiscFragment) requireParentFragment();
            fragment.startSyncSignIn();
        }
    }
}
