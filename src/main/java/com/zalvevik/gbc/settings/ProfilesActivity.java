/*
 * Base screen that lists named profiles from an XML file as a single-choice list, where the
 * checked row is the active profile the subclass persists through saveCurrentProfile. The list is
 * read once in onCreate, and each add or delete rewrites the whole file from the adapter.
 * Subclasses supply the file and decide how a profile is opened, which profile is current and what
 * else a deletion removes. Both menus disable Delete on the first row, so at least one profile
 * stays listed.
 */
package com.zalvevik.gbc.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zalvevik.gbc.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public abstract class ProfilesActivity extends AppCompatActivity {
  private final File profileFile;
  private ArrayAdapter<String> adapter;
  private ListView listView;

  public ProfilesActivity(File profileFile) {
    this.profileFile = profileFile;
  }

  /**
   * Exact, case-sensitive match against the adapter's names; returns -1 when absent.
   */
  private int indexOfProfile(String profileName) {
    for (int i = 0, n = adapter.getCount(); i < n; ++i) {
      if (adapter.getItem(i).equals(profileName)) {
        return i;
      }
    }
    return -1;
  }

  private void onProfileSelected(AdapterView<?> parent, View view, int position, long id) {
    saveCurrentProfile(adapter.getItem(position));
  }

  private void onNewProfileClicked(View v) {
    new NewProfileDialog().show(getSupportFragmentManager(), null);
  }

  /**
   * Reads the name attribute of each profile element in the file; a missing file gives an empty
   * list silently, and any other failure is printed and yields the names read so far.
   */
  private ArrayList<String> loadProfiles() {
    ArrayList<String> items = new ArrayList<>();
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(profileFile);
      NodeList profileNodes = doc.getDocumentElement().getElementsByTagName("profile");
      for (int i = 0, n = profileNodes.getLength(); i < n; ++i) {
        Element node = (Element) profileNodes.item(i);
        items.add(node.getAttribute("name"));
      }
    } catch (FileNotFoundException ignored) {
      // no profiles saved yet
    } catch (Exception e) {
      e.printStackTrace();
    }
    return items;
  }

  private void deleteProfileAt(int position) {
    String profileName = adapter.getItem(position);
    deleteProfileLayouts(profileName);

    // The checked position is read before removal and then shifted to keep the same profile
    // checked: with Default, A, B, C listed, C checked and A deleted, position 3 becomes 2, still
    // C; deleting the checked row falls back to row 0.
    int profilePos = listView.getCheckedItemPosition();
    adapter.remove(profileName);
    saveProfiles();

    if (profilePos == position) {
      profilePos = 0;
    } else if (profilePos > position) {
      --profilePos;
    }
    listView.setItemChecked(profilePos, true);
    saveCurrentProfile(adapter.getItem(profilePos));
  }

  protected abstract void deleteProfileLayouts(String profileName);

  /**
   * Overwrites the file with a profiles element holding one profile element per adapter row, in
   * list order; failures are printed and not shown to the user.
   */
  private void saveProfiles() {
    try (OutputStream outputStream = new BufferedOutputStream(
        new FileOutputStream(profileFile))) {
      XmlSerializer serializer = Xml.newSerializer();
      try {
        // Indented output is optional; serializers that reject the feature throw
        // IllegalStateException, which is ignored.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      } catch (IllegalStateException e) {
        // ignored if feature is not supported
      }
      serializer.setOutput(outputStream, "UTF-8");
      serializer.startDocument(null, null);
      serializer.startTag(null, "profiles");

      for (int i = 0, n = adapter.getCount(); i < n; ++i) {
        serializer.startTag(null, "profile");
        serializer.attribute(null, "name", adapter.getItem(i));
        serializer.endTag(null, "profile");
      }

      serializer.endTag(null, "profiles");
      serializer.endDocument();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Trims the name and rejects an empty or already listed one with a toast and false; otherwise
   * appends it, saves the file, checks and saves the new row as current and opens it for editing.
   */
  boolean addProfile(String profileName) {
    profileName = profileName.trim();
    if (profileName.length() == 0) {
      Toast.makeText(this, R.string.msg_empty_profile_name, Toast.LENGTH_LONG).show();
      return false;
    }
    if (indexOfProfile(profileName) >= 0) {
      Toast.makeText(this, R.string.msg_duplicate_layout, Toast.LENGTH_LONG).show();
      return false;
    }

    adapter.add(profileName);
    saveProfiles();

    // The new name was appended, so it is the last row.
    int position = adapter.getCount() - 1;
    listView.setItemChecked(position, true);
    saveCurrentProfile(profileName);

    openProfile(profileName);
    return true;
  }

  /**
   * Opens the given profile for editing.
   */
  protected abstract void openProfile(String profileName);

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case R.id.action_open:
        openProfile(adapter.getItem(info.position));
        return true;

      case R.id.action_delete:
        deleteProfileAt(info.position);
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.layouts_activity);

    ArrayList<String> items = loadProfiles();
    // A missing or empty file still shows a Default row; it reaches the file only when a later add
    // or delete saves the list.
    if (items.isEmpty()) {
      items.add("Default");
    }

    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items);

    listView = findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnCreateContextMenuListener(this);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(
        (parent, view, position, id) -> onProfileSelected(parent, view, position, id));

    // If the saved current profile isn't listed, Default is saved as current and the first row is
    // checked.
    final int currentProfile = indexOfProfile(getCurrentProfile());
    if (currentProfile >= 0) {
      listView.setItemChecked(currentProfile, true);
    } else {
      saveCurrentProfile("Default");
      listView.setItemChecked(0, true);
    }

    findViewById(R.id.newButton).setOnClickListener(v -> onNewProfileClicked(v));
  }

  protected abstract String getCurrentProfile();

  @Override
  public void onCreateContextMenu(
      ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    getMenuInflater().inflate(R.menu.layouts_menu_context, menu);
    // Delete is disabled on the first row, which keeps at least one profile in the list.
    menu.findItem(R.id.action_delete).setEnabled(info.position > 0);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.layouts_menu_options, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both actions work on the checked row and do nothing when no row is checked.
    final int position = listView.getCheckedItemPosition();
    switch (item.getItemId()) {
      case R.id.action_open:
        if (position != ListView.INVALID_POSITION) {
          openProfile(adapter.getItem(position));
        }
        return true;

      case R.id.action_delete:
        if (position != ListView.INVALID_POSITION) {
          deleteProfileAt(position);
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    final int position = listView.getCheckedItemPosition();
    // Same rule as the context menu; INVALID_POSITION is -1, so Delete is also disabled when
    // nothing is checked.
    menu.findItem(R.id.action_delete).setEnabled((position > 0));
    return true;
  }

  /**
   * Saves the user's choice of active profile.
   */
  protected abstract void saveCurrentProfile(String profile);

  /**
   * Asks for a new profile name and passes it to the host activity's addProfile, so the host must
   * be a ProfilesActivity.
   */
  public static class NewProfileDialog extends DialogFragment
      implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // The result of addProfile is not used, so a rejected name only shows its toast.
      View nameView = ((Dialog) dialog).findViewById(R.id.edit);
      String name = ((TextView) nameView).getText().toString();
      ((ProfilesActivity) requireActivity()).addProfile(name);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Prefills the field with the prompt_new_layout text, which becomes the name if the user
      // accepts it unchanged.
      View dialogView = requireActivity().getLayoutInflater()
          .inflate(R.layout.one_edit_text_dialog, null);
      ((TextView) dialogView.findViewById(R.id.edit)).setText(R.string.prompt_new_layout);
      return new AlertDialog.Builder(requireContext())
          .setTitle(R.string.title_new_layout)
          .setView(dialogView)
          .setPositiveButton(android.R.string.ok, this)
          .setNegativeButton(android.R.string.cancel, null)
          .create();
    }
  }
}
