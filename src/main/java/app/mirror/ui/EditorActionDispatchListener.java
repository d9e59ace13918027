/*
 * Handles editor actions on the manual IP field of a MainActivityBase. It hides the soft keyboard
 * before calling onManualIpConfirmed. A hardware Enter key-down is checked first and returns at
 * once. Otherwise the IME action id decides whether to submit. For kind 0 the callback must be a
 * MainActivityBase, or the cast throws ClassCastException.
 */
package app.mirror.ui;

import android.view.inputmethod.EditorInfo;
import android.content.Context;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Kind 0 submits the code field of a MainActivityBase; other kinds only consume the action.
 */
public final class EditorActionDispatchListener
        implements TextView.OnEditorActionListener {
    public final int kind;
   public final KeyEvent.Callback callback;
  public EditorActionDispatchListener(KeyEvent.Callback callback, int kind) {
    this.kind = kind;
      this.callback = callback;
  }
  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      switch (kind) {
          case 0:
              MainActivityBase mirrorActivity = (MainActivityBase)callback;
              // Enter key pressed
              if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                  ((InputMethodManager) mirrorActivity.ipEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                  // Only ACTION_DOWN submits here. The key-up of the same press skips this branch
                  // and is then submitted again only if its action id is one of the four below.
                  MainActivityBase.onManualIpConfirmed(mirrorActivity);
                  return true;
              }

              // The input method manager is looked up from the field's own context on every call.
              // It is not cached in a field.
              InputMethodManager imm = (InputMethodManager) mirrorActivity.ipEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              // The low byte is the IME action. Go, send, next and done all hide the keyboard and
              // submit. Other ids do nothing but are still consumed.
              switch (actionId & EditorInfo.IME_MASK_ACTION) {
                  case EditorInfo.IME_ACTION_GO:
                      // The keyboard is hidden before the confirm call, so it is already gone when
                      // the confirm logic runs.
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
                  case EditorInfo.IME_ACTION_SEND:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
                  case EditorInfo.IME_ACTION_NEXT:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
                  case EditorInfo.IME_ACTION_DONE:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
              }
              // Kinds other than 0 reach the return with no side effect.
              break;
      }
    // Always true, so every editor action is consumed.
    return true;
  }
}
