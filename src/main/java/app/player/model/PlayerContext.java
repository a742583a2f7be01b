package app.player.model;

import com.cyriro.hghkf.Activity.PlayerActivity;

/**
 * Posted by the player for the next episode: the screen whose tag is name (the player's "from")
 * picks the episode after value and loads it into activity.
 */
public class PlayerContext {
    public final String name;
    public final String value;
    public final PlayerActivity activity;

    public PlayerContext(String name, String value, PlayerActivity activity) {
        this.name = name;
        this.value = value;
        this.activity = activity;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public PlayerActivity getActivity() {
        return activity;
    }
}
