/*
 * Adapts a ZXing ViewfinderView to the SiteConfig callback, so each ScanResult delivered to
 * onResult is passed unchanged to the viewfinder.
 */
package app.scan.viewfinder;

import com.yzq.zxinglibrary.view.ViewfinderView;

import scanner.ScanResult;
import scanner.SiteConfig;

public final class ViewfinderResultAdapter implements SiteConfig {

    public final ViewfinderView viewfinder;

    public ViewfinderResultAdapter(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void onResult(ScanResult result) {
        viewfinder.oOoooĚoOoooюĚ(result);
    }
}
