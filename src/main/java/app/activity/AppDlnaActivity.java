/*
 * Adds no members; every behavior comes from the inherited DlnaActivity.
 */
package app.activity;

import com.cyriro.hghkf.Widget.Dlna.DlnaActivity;

public class AppDlnaActivity extends DlnaActivity {

}
