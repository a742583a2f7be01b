/*
 * Adds no members; every behavior comes from the inherited DownloadService.
 */
package app.service;

import com.cyriro.hghkf.Service.DownloadService;

public class AppDownloadService extends DownloadService {

}
