/*
 * Single-line search field that reports its trimmed text to a listener, passing null when the text
 * is empty or only whitespace. Edits by the user go to onContentChanged. An IME action hides the
 * keyboard and goes to onEditorAction. updateText disables the widget around setText so that
 * programmatic text is not reported. The static init applies the shared styling and works on any
 * EditText.
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditWidget extends EditText implements TextView.OnEditorActionListener, TextWatcher {

  public static interface Listener {

    void onContentChanged(EditWidget widget, String content);

    void onEditorAction(EditWidget widget, String content);

  }

  @SuppressWarnings("deprecation")
  public static void init(final EditText editText) {
    editText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    editText.setGravity(Gravity.CENTER_VERTICAL);
    editText.setPadding(0, 0, 0, 0);
    editText.setTextColor(Style.fg);
    editText.setHintTextColor(Style.getTransparent(Style.fg, 48));
    editText.setTextSize(Style.get().scaleFont(16));
    editText.setTypeface(Typeface.DEFAULT_BOLD);
    editText.setSingleLine();
    editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  }

  private static String getContent(final CharSequence edit) {
    final String content = edit.toString().trim();
    // Example: "  " trims to "" and becomes null.
    return (content.length() == 0) ? null : content;
  }

  private Listener listener;

  public EditWidget(final Context context) {
    super(context);
    init(this);
    setOnEditorActionListener(this);
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
  }

  public EditWidget(final Context context, final int hint) {
    this(context);
    setHint(hint);
  }

  public EditWidget(final Context context, final int hint, final Listener listener) {
    this(context, hint);
    this.listener = listener;
  }

  @Override
  public void afterTextChanged(final Editable text) {
  }

  @Override
  public void beforeTextChanged(final CharSequence text, final int start, final int before, final int add) {
  }

  private InputMethodManager getManager() {
    return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  public String getContent() {
    return getContent(getText());
  }

  public void hideSoftInput() {
    getManager().hideSoftInputFromWindow(getWindowToken(), 0);
  }

  @Override
  public boolean onEditorAction(final TextView text, final int action, final KeyEvent event) {
    // Every action id is treated the same, and returning true consumes it.
    hideSoftInput();
    onEditorAction(getContent());
    return true;
  }

  /**
   * Overridable hooks; by default each forwards to the listener and does nothing when none is set.
   */
  @Deprecated
  protected void onContentChanged(final String content) {
    if (listener != null) {
      listener.onContentChanged(this, content);
    }
  }

  @Deprecated
  protected void onEditorAction(final String content) {
    if (listener != null) {
      listener.onEditorAction(this, content);
    }
  }

  @Override
  public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
    // A change with no start, nothing removed and nothing added carries no edit and is ignored.
    if ((start == 0) && (before == 0) && (count == 0)) {
      return;
    }
    if (isEnabled()) { // Only notify if initiated by user
      onContentChanged(getContent(text));
    }
  }

  public void showSoftInput() {
    getManager().showSoftInput(this, 0);
  }

  /**
   * The widget is disabled during setText so onTextChanged skips the listener, and it is always
   * enabled again afterwards, even if it was disabled before.
   */
  public void updateText(final CharSequence text) {
    setEnabled(false);
    setText(text);
    setEnabled(true);
  }

}
