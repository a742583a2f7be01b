/*
 * Adds no members; every behavior comes from the inherited SimpleWebViewActivity.
 */
package app.activity;

import com.cyriro.hghkf.Activity.SimpleWebViewActivity;

public class AppSimpleWebViewActivity extends SimpleWebViewActivity {

}
