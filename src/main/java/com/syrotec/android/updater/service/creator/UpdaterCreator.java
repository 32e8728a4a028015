package com.syrotec.android.updater.service.creator;

import com.syrotec.android.updater.service.UpdaterService;

/**
 * Assembles a ready-to-use UpdaterService.
 */
public abstract interface UpdaterCreator
{
  public abstract UpdaterService createUpdaterService();
}
