/*
 * Checks the launcher activity's screen right after WithStandIns' setup, with no wait for
 * discovery: the device grid exists, the bottom navigation has two items, and the options menu
 * holds a "Refresh" item.
 */
package com.pelvenor.lot.wemocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import org.junit.Test;

public class StartTest extends WithStandIns {

    @Test
    public void launcherShowsDeviceGridNavigationAndRefresh() {
        WemoControllerActivity activity = app.get();

        assertNotNull(grid);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(2, navigation.getMenu().size());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Refresh", menu.findItem(R.id.menu_item_refresh).getTitle().toString());
    }
}
