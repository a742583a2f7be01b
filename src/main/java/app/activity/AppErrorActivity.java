/*
 * Adds no members; every behavior comes from the inherited ErrorActivity.
 */
package app.activity;

import com.cyriro.hghkf.Widget.ExceptionHandler.ErrorActivity;

public class AppErrorActivity extends ErrorActivity {

}
