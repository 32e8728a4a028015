/*
 * Chooses the updater creator from an UpdaterType and returns the service it builds; a new creator
 * and service are made on each createUpdater call. createErrorUpdater returns a service that never
 * runs updates and only reports failure.
 */
package com.syrotec.android.updater.service.creator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.model.UpdateType;
import com.syrotec.android.updater.service.Updater;
import com.syrotec.android.updater.service.UpdaterService;

public class UpdaterFactory
{
  private final UpdaterType updaterType;

  public UpdaterFactory(UpdaterType updaterType)
  {
    this.updaterType = updaterType;
  }

  public UpdaterService createUpdater(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings updateSettings) {
    UpdaterCreator creator = this.updaterType.getUpdaterCreator(context, packageManager, handler, updateSettings);

    return creator.createUpdaterService();
  }

  public UpdaterService createErrorUpdater() {
    return new UpdaterService() {
      public void executeUpdate(UpdateType updateType) {
        // Passes a null listener, so this overload always throws RuntimeException.
        executeUpdate(updateType, null);
      }

      public void executeUpdate(UpdateType updateType, Updater.UpdateListener updateListener)
      {
        // With no listener there is nowhere to report to, so the failure is thrown instead.
        if (updateListener == null)
          throw new RuntimeException();
        updateListener.handleException(new RuntimeException());
      }

      // Never starts an update, so this stays false.
      public boolean startedUpdating()
      {
        return false;
      }

      public void mainScreenBecomeVisible()
      {
      }

      public void setListener(Updater.UpdateListener updateListener)
      {
      }
    };
  }

  /**
   * Each constant overrides getUpdaterCreator with its own creator class.
   */
  public enum UpdaterType
  {
    AUTHORIZED_POST_UPDATER_WITH_CERTIFICATE_STORAGE {
      UpdaterCreator getUpdaterCreator(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings updateSettings)
      {
        return new AuthorizedPostUpdaterCreatorWithCertificateStorage(context, packageManager, handler, updateSettings);
      }
    },
    AUTHORIZED_POST_UPDATER_WITHOUT_CERTIFICATE_STORAGE {
      UpdaterCreator getUpdaterCreator(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings updateSettings)
      {
        return new AuthorizedPostUpdaterCreatorWithoutCertificateStorage(context, packageManager, handler, updateSettings);
      }
    };

    abstract UpdaterCreator getUpdaterCreator(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings updateSettings);
  }
}
