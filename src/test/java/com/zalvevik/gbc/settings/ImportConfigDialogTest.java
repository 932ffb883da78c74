/*
 * Checks importing an exported settings folder. The test builds a folder with a preferences file,
 * layouts.xml and a saves folder, opens the import dialog from the misc settings page, and picks
 * folders through pick. An empty folder is refused with an error message. After the export is
 * picked, its preference values, layouts file and saves turn up in the app's preferences, data
 * directory and save directory.
 */
package com.zalvevik.gbc.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.zalvevik.gbc.R;

import app.storage.AppStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ImportConfigDialogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportedFolderIsImportedAndOtherFoldersAreRefused() throws Exception {
		File export = folder.newFolder("export");
		new File(export, "shared_prefs").mkdirs();
		// The file sits where Android keeps default shared preferences: the package name followed
		// by _preferences.
		Files.write(new File(export, "shared_prefs/com.zalvevik.gbc_preferences.xml").toPath(),
				("<map><int name=\"soundVolume\" value=\"40\" />"
						+ "<string name=\"layoutProfile\">Pad</string></map>").getBytes("UTF-8"));
		Files.write(new File(export, "layouts.xml").toPath(), "<profiles/>".getBytes("UTF-8"));
		new File(export, "saves").mkdirs();
		Files.write(new File(export, "saves/game.sav").toPath(), new byte[] {1, 2, 3});

		EmulatorSettings activity = EmulatorSettingsTest.open(EmulatorSettings.MiscFragment.class);
		EmulatorSettings.MiscFragment misc = EmulatorSettingsTest.page(activity, EmulatorSettings.MiscFragment.class);
		misc.findPreference("importConfig").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is the first child fragment of the misc page after the click.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) misc.getChildFragmentManager()
				.getFragments().get(0)).requireDialog();
		TextView message = dialog.findViewById(android.R.id.message);

		// An empty folder lacks the export's files and is refused; the message view shows the
		// error text.
		pick(activity, dialog, folder.newFolder("empty"));
		assertEquals(activity.getString(R.string.prompt_import_config_error), message.getText().toString());

		pick(activity, dialog, export);
		String done = activity.getString(R.string.import_config_done);
		// The done message arrives some time after the pick, so the test waits up to 100 rounds of
		// 50 ms, idling the looper each round.
		for (int i = 0; i < 100 && !done.contentEquals(message.getText()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, message.getText().toString());
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(activity).getInt("soundVolume", 100));
		assertEquals("<profiles/>", new String(Files.readAllBytes(
				new File(AppStorage.getDataDirectory(), "layouts.xml").toPath()), "UTF-8"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(
				new File(AppStorage.getSaveDirectory(), "game.sav").toPath()));
	}

	private static void pick(Activity activity, AlertDialog dialog, File picked) {
		// The neutral button asks for a folder through ACTION_OPEN_DOCUMENT_TREE. The request is
		// answered with the folder's file uri, and idling lets the dialog react.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
