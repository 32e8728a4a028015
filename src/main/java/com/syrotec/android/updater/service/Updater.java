package com.syrotec.android.updater.service;

import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo;
import com.syrotec.android.updater.model.UpdateType;

public interface Updater {

    /**
     * Implemented by update exceptions, so the service can attach the package that failed.
     */
    public static interface PackageUpdateProcessException {
        PackageInfo getPackageInfo();

        void setPackageInfo(PackageInfo packageInfo);
    }
    
    public static interface UpdateListener{        
        /**
         * метод вызывается когда начался какой-либо процесс по обновлению
         * элементов пакета
         * 
         * @param progressInfo
         *            информация о прогрессе
         */
        void update(UpdateProgressInfo progressInfo);

        /**
         * метод вызывается когда что-то пошло не так
         */
        void handleException(Exception exception);               
    }
    
    /**
     * In DefaultUpdaterService this reports to the listener set earlier with setListener.
     */
    public void executeUpdate(UpdateType updateType);

    /**
     * обновляет все пакеты отмеченные для обновления
     * 
     * @param changeListener
     *            обновлятор изменения прогресса обновления
     */
    public void executeUpdate(UpdateType updateType, UpdateListener changeListener);

    /**
     * 
     * @param listener
     *            лиснер изменений состояния обновлений
     */
    public void setListener(UpdateListener listener);
    
    /**
     * In DefaultUpdaterService this means an update was ever requested, not that one is running
     * now.
     */
    public boolean startedUpdating();
    
    /**
     * DefaultUpdaterService resumes package execution here if it is still marked running.
     */
    public void mainScreenBecomeVisible();
        
}
