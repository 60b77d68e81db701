/*
 * Text row showing one stored preference as its title and current choice; a tap opens a
 * single-choice dialog, and picking a different entry saves it and calls the listener. The type
 * char sets how the index is stored: 'b' a boolean where index 0 means true, 'i' the index itself,
 * 's' the string in keys at that index. Each public constructor loads the stored value into an
 * index, then renders the text.
 */
package torsavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class SettingItem extends TextWidget implements View.OnClickListener, DialogInterface.OnClickListener {
  
  private final char type;
  private final OnClickListener listener;
  private final String title, key;
  private final int iconId;
  private String[] items, keys;
  /**
   * Index into items of the current choice.
   */
  private int value;
  
  public SettingItem(Context context, String key, int iconId, int title, int pref1, int pref2, OnClickListener listener) {
    this(context, key, iconId, title, listener, 'b');
    items = new String[] { getString(pref1), getString(pref2) };
    // A missing key reads as true, so the first choice is shown.
    value = ((AppActivity)context).getPreferences().getBoolean(key, true) ? 0 : 1;
    updateText();
  }
  
  public SettingItem(Context context, String key, int iconId, int title, int[] items, OnClickListener listener) {
    this(context, key, iconId, title, items, listener, 0);
  }
  
  public SettingItem(Context context, String key, int iconId, int title, int[] items, OnClickListener listener, int zero) {
    this(context, key, iconId, title, listener, 'i');
    this.items = new String[items.length];
    for (int i = 0; i < this.items.length; i++) {
      this.items[i] = getString(items[i]);
    }
    // Clamped into range: with 3 items a stored 7 gives 2 and -1 gives 0; a missing key falls back
    // to zero before clamping.
    value = Math.max(0, Math.min(((AppActivity)context).getPreferences().getInt(key, zero), items.length - 1));
    updateText();
  }
  
  public SettingItem(Context context, String key, int iconId, int title, int[] items, String[] values, OnClickListener listener) {
    this(context, key, iconId, title, listener, 's');
    this.items = new String[items.length];
    for (int i = 0; i < this.items.length; i++) {
      this.items[i] = getString(items[i]);
    }
    this.keys = values;
    String value = ((AppActivity)context).getPreferences().getString(key, null);
    this.value = 0;
    // A missing or unmatched string leaves the first entry selected.
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(value)) {
        this.value = i;
        break;
      }
    }
    updateText();
  }
  
  private SettingItem(Context context, String key, int iconId, int title, OnClickListener listener, char type) {
    super(context);
    this.key = key;
    this.iconId = iconId;
    this.title = getString(title);
    this.listener = listener;
    this.type = type;
    setPadding();
    setOnClickListener(this);
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    // Reselecting the current entry writes nothing and skips the listener.
    if (value == which) {
      return;
    }
    if (type == 'b') {
      ((AppActivity)getContext()).setPreferences(key, (value = which) == 0);
    } else if (type == 'i') {
      ((AppActivity)getContext()).setPreferences(key, (value = which));
    } else if (type == 's') {
      ((AppActivity)getContext()).setPreferences(key, keys[(value = which)]);
    }
    updateText();
    // listener must be non-null here.
    listener.onClick(this);
  }
  
  @Override
  public void onClick(View view) {
    new AlertDialog.Builder(getContext()).setTitle(title).setSingleChoiceItems(items, value, this).create().show();
  }
  
  private String getString(int resid) {
    return getResources().getString(resid);
  }
  
  private void updateText() {
    Text text = new Text().addIcon(getContext(), iconId).addSpace().addText(title);
    if (value != -1) {
      text.addText(": ").addText(items[value]).setBold();
    }
    setText(text);
  }
  
  /**
   * Meaningful for the boolean kind, where index 0 stands for true.
   */
  public boolean getCurrent() {
    return value == 0;
  }
  
  public int getIndex() {
    return value;
  }
}
