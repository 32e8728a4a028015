/*
 * Builds a fully wired UpdaterService.
 */
package com.syrotec.android.updater.service.creator;

import com.syrotec.android.updater.service.UpdaterService;

public interface UpdaterCreator
{
  UpdaterService createUpdaterService();
}
