package app.mirror.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import dialog.CascadingPopup;
import dialog.MenuEntry;
import dialog.StandardPopup;

import popup.ListPickerDialog;
import popup.PopupListWindow;

import androidx.appcompat.widget.AppCompatSpinner;

import views.ViewState;

import java.util.ArrayList;

/**
 * One layout listener shared by several target types. kind must match the type stored in target.
 */
public final class GlobalLayoutDispatchListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
   public final Object target;
  public GlobalLayoutDispatchListener(Object target, int kind) {
    this.kind = kind;
      this.target = target;
  }
  @Override
  public final void onGlobalLayout() {
      switch(kind) {
          case 0:
              // Sets adLoading once for non-pro users. The listener is then removed, so it acts
              // only on the first layout of the banner container.
              MainActivity activity = (MainActivity)target;
              if (!activity.isPro) {
                  if (!activity.adLoading) {
                      activity.adLoading = true;
                  }
              }
              activity.bannerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              break;
          case 1:
              CascadingPopup popup = (CascadingPopup)target;
              ArrayList<MenuEntry> rv = popup.shownMenus;
              if (popup.isShowing()) {
                  // Modal menus are left alone. Otherwise every shown window is re-shown after
                  // layout, or the popup is dismissed when its anchor is missing or hidden.
                  if (rv.size() > 0 && !((MenuEntry)rv.get(0)).window.modal) {
                      if (popup.anchorView != null && popup.anchorView.isShown()) {
                          int itemCount = rv.size();
                          for (int i = 0; i < itemCount; i++) {
                              MenuEntry item = (MenuEntry)rv.get(i);
                              item.window.show();
                          }
                          break;
                      }
                      popup.dismiss();
                      break;
                  }
              }
              break;
          case 2:
              StandardPopup popup2 = (StandardPopup)target;
              PopupListWindow menuPopupHelper = popup2.popupWindow;
              // Same rule for a single-window popup: dismiss when the anchor is gone or hidden,
              // else re-show.
              if (popup2.isShowing() && !menuPopupHelper.modal) {
                  if (popup2.anchorView == null || !popup2.anchorView.isShown()) {
                      popup2.dismiss();
                  } else {
                      menuPopupHelper.show();
                  }
              }
              break;
          case 3:
              AppCompatSpinner spinner = (AppCompatSpinner)target;
              // Re-shows the spinner popup if it is not showing, then removes itself so this fires
              // once. The observer may be null.
              if (!spinner.getInternalPopup().isShowing())
                  spinner.mPopup.show(spinner.getTextDirection(), spinner.getTextAlignment());
              ViewTreeObserver vto = spinner.getViewTreeObserver();
              if(vto != null)
                  vto.removeOnGlobalLayoutListener(this);
              break;
          default:
              ListPickerDialog _this = (ListPickerDialog)target;
              View view = _this.anchor;
              Rect visiblityRect = _this.visibleRect;
              // The picker stays open only while its anchor is attached and has a visible rect.
              // The width is recomputed before each re-show.
              if(ViewState.isAttached(view) && view.getGlobalVisibleRect(visiblityRect)) {
                  _this.computeContentWidth();
                  _this.show();
              }
              else {
                  _this.dismiss();
              }
              break;
      }
  }
}
