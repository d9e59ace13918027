package app.mirror.ui;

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
  public final boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
      switch (kind) {
          case 0:
              MainActivityBase mirrorActivity = (MainActivityBase)callback;
              // Enter key pressed
              if (event != null && event.getKeyCode() == 66 && event.getAction() == 0) {
                  ((InputMethodManager) mirrorActivity.ipEditText.getContext().getSystemService("input_method")).hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                  // Only the key-down half of a hardware Enter submits. Returning here consumes
                  // it, so the actionId switch below is skipped.
                  MainActivityBase.onManualIpConfirmed(mirrorActivity);
                  return true;
              }

              InputMethodManager imm = (InputMethodManager) mirrorActivity.ipEditText.getContext().getSystemService("input_method");
              // The low byte is the IME action. Go (2), send (4), next (5) and done (6) all hide
              // the keyboard and submit. Other ids do nothing but are still consumed.
              switch (actionId & 255) {
                  case 2:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
                  case 4:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
                  case 5:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
                  case 6:
                      imm.hideSoftInputFromWindow(mirrorActivity.ipEditText.getWindowToken(), 0);
                      MainActivityBase.onManualIpConfirmed(mirrorActivity);
                      break;
              }
              break;
      }
    // Always true, so every editor action is consumed.
    return true;
  }
}
