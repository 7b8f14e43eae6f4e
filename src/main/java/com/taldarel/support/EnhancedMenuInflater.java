/*
 * Inflates the chart toolbar menu and, when forceVisible is set, makes action-button items always
 * show on the toolbar.
 */
package com.taldarel.support;

import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;

import com.taldarel.R;

public class EnhancedMenuInflater
{
  public static void inflate (SplitToolbar toolbar,boolean forceVisible)
  {
    Menu menu = toolbar.getMenu();
    toolbar.inflateMenu(R.menu.chart_toolbar);
    if (!forceVisible)
    {
      return;
    }

    int count = menu.size();
    for (int i = 0; i < count; i++)
    {
      MenuItem item = menu.getItem(i);
      // The cast assumes support-library menu items; each item that requests an action button is
      // set to always show, so it never moves into overflow.
      if (((MenuItemImpl) item).requestsActionButton())
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
    }
  }
}
