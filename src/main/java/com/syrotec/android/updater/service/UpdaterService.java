/*
 * Joins Binder and Updater so a bound service can hand an updater straight back from onBind.
 */
package com.syrotec.android.updater.service;

import android.os.Binder;

public abstract class UpdaterService extends Binder implements Updater {

}
