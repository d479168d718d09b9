package com.pelvenor.lot.wemocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.Test;

public class StartTest extends WithStandIns {

    @Test
    public void launcherShowsDeviceGridNavigationAndRefresh() {
        WemoControllerActivity activity = app.get();

        RecyclerView grid = activity.findViewById(R.id.fragment_wemo_controller_recycler_view);
        assertNotNull(grid);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(2, navigation.getMenu().size());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Refresh", menu.findItem(R.id.menu_item_refresh).getTitle().toString());
    }
}
