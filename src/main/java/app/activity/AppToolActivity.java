/*
 * Adds no members; every behavior comes from the inherited ToolActivity.
 */
package app.activity;

import com.cyriro.hghkf.Activity.ToolActivity;

public class AppToolActivity extends ToolActivity {

}
