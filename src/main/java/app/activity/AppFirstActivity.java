/*
 * Adds no members; every behavior comes from the inherited FirstActivity.
 */
package app.activity;

import com.cyriro.hghkf.Activity.FirstActivity;

public class AppFirstActivity extends FirstActivity {

}
