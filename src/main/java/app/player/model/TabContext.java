package app.player.model;

import android.widget.GridLayout;

import com.cyriro.hghkf.Activity.PlayerActivity;

/**
 * Posted by the player for its episode menu: the screen whose tag is tabName fills gridLayout
 * (inside a ScrollView) with its episode labels, which load into activity when tapped.
 */
public class TabContext {
    public final String tabName;
    public final GridLayout gridLayout;
    public final PlayerActivity activity;

    public TabContext(String tabName, GridLayout gridLayout, PlayerActivity activity) {
        this.tabName = tabName;
        this.gridLayout = gridLayout;
        this.activity = activity;
    }

    public String getTabName() {
        return tabName;
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }

    public PlayerActivity getActivity() {
        return activity;
    }
}
