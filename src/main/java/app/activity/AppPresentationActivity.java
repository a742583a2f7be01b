/*
 * Adds no members; every behavior comes from the inherited PresentationActivity.
 */
package app.activity;

import com.cyriro.hghkf.Activity.PresentationActivity;

public class AppPresentationActivity extends PresentationActivity {

}
