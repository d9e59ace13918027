/*
 * Supplies one of two values, chosen by kind. Kind 0 yields the FontAwesome typeface instance. Any
 * other kind yields a LinkedHashMap from each SnackbarActionListener constant's name to its value
 * field, in declaration order. The shared instances fontAwesome and iconMap fix kind at 0 and 1.
 */
package app.icons;

import runtime.BaseLambda;

import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import collections.MapSizing;

import functions.ValueFactory;

import java.util.LinkedHashMap;

public final class IconSource extends BaseLambda implements ValueFactory {

  public static final IconSource fontAwesome = new IconSource(0, 0);

  public static final IconSource iconMap = new IconSource(0, 1);

  public final int kind;

  public IconSource(int arity, int kind) {
    super(arity);
    this.kind = kind;
  }

  @Override
  public final Object createValue() {
    switch (this.kind) {
      case 0:
        return FontAwesome.INSTANCE;
      default:
        SnackbarActionListener[] values = SnackbarActionListener.values();
        int capacity = MapSizing.capacity(values.length);
        // The initial capacity never drops below 16, whatever MapSizing.capacity returns.
        if (capacity < 16) {
          capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (SnackbarActionListener snackbarActionListener : values) {
          linkedHashMap.put(snackbarActionListener.name(), snackbarActionListener.value);
        }
        return linkedHashMap;
    }
  }
}
