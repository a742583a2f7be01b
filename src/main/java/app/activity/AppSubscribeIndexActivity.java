/*
 * Adds no members; every behavior comes from the inherited SubscribeIndexActivity.
 */
package app.activity;

import com.cyriro.hghkf.Activity.SubscribeIndexActivity;

public class AppSubscribeIndexActivity extends SubscribeIndexActivity {

}
