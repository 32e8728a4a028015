/*
 * Checks how soon the certificate chain stored in the Android KeyChain under an alias expires and
 * reports it to a LoadingIsFinished listener. validate starts a CertificateLoader AsyncTask that
 * reads the chain in the background and keeps its earliest expiry; back on the main thread it
 * reports that loading finished, then a missing chain, an expired certificate or a two-week,
 * one-week or one-day warning. The days left at the last accepted warning are kept in
 * SharedPreferences named after the alias, so a window is raised once unless the listener declines
 * it.
 */
package com.syrotec.android.updater.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.syrotec.android.updater.model.ConnectionSettings;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class CertificateValidator {
	
	private static final int ONE_DAY = 1;
	private static final int ONE_WEEK = 7;
	private static final int TWO_WEEKS = 14;	
	private static final String LAST_WARNING = "lastWarning";	
	
	private static final int FIRST_ANDROID_VERSION_WHICH_HAS_CREDENTIALS_STORAGE = 14;
	
	private Context context;	
	private String alias;
	private LoadingIsFinished loadingIsFinishedListener = null; 
	/**
	 * constructor
	 * @param context
	 * @param loadingIsFinishedListener
	 */
	public CertificateValidator(Context context, LoadingIsFinished loadingIsFinishedListener) {
		// Takes the alias from the saved connection settings; a null alias later makes validate
		// skip loading.
		this(context, 
				ConnectionSettings.loadUserDefinedSettings(context).getCertificateAlias(), 
				loadingIsFinishedListener);		
	}

	/**
	 * constructor
	 * @param context
	 * @param alias
	 * @param loadingIsFinishedListener
	 */
	public CertificateValidator(Context context, String alias, LoadingIsFinished loadingIsFinishedListener) {				
		this.context = context;
		this.alias = alias;
		// Field initializers run before this body, so the no-op listener already exists here and
		// the field is never null afterwards.
		this.loadingIsFinishedListener = (loadingIsFinishedListener != null) ? loadingIsFinishedListener : fakeLoadingIsFinishedListener;
	}

	/***
	 * try use system catalog for get certificate
	 * 		loadingIsFinishedListener.actionOnLoadingFinish is called first,
	 * 		then if cert exist its expiration date is checked
	 * 		else loadingIsFinishedListener.certificateNotExist is called
	 */
	public void validate() {
		// Without an alias or below API level 14 only actionOnLoadingFinish is called, not
		// certificateNotExist.
		if(alias != null && systemHasCredentialsStorage())
			new CertificateLoader(context, alias).execute((Void[]) null);
		else
			 loadingIsFinishedListener.actionOnLoadingFinish();			
	}	
	
	/**
	 * whether device has function of credentials storage
	 */
	private boolean systemHasCredentialsStorage() {
		return (Build.VERSION.SDK_INT >= FIRST_ANDROID_VERSION_WHICH_HAS_CREDENTIALS_STORAGE);
	}

	public class CertificateLoader extends AsyncTask<Void, Integer, Date> {
		private Context context;
		private String alias;
		
		public CertificateLoader(Context context, String alias) {
			super();
			this.context = context;
			this.alias = alias;
		}
		
		@Override
		protected Date doInBackground(Void... nothing) {
			X509Certificate[] chain = null;
			Date notAfter = null;
			try {
				// A KeyChain error or interruption leaves chain null, which ends in
				// certificateNotExist.
				chain = KeyChain.getCertificateChain(context, alias);
			} catch (KeyChainException | InterruptedException e) {
			}
		    if(chain != null){
		    	// Keeps the earliest notAfter of the chain: a leaf valid 30 more days under an
		    	// intermediate valid 10 more days yields the intermediate's date.
		    	for(X509Certificate cert : chain)
		    		if(notAfter == null)
		    			notAfter = cert.getNotAfter();
		    		else if(notAfter.after(cert.getNotAfter()))
		    			notAfter = cert.getNotAfter();
		    }
			return notAfter;
		}
		
		@Override
		protected void onPostExecute(Date result) {
			onFinish();
			// actions on success
			if(result != null)
				onSuccess(result);
			// actions on fail respond
			else
				loadingIsFinishedListener.certificateNotExist();
		}	

		/**
		 * cancel(false) lets a running doInBackground finish; a cancelled task then calls
		 * onCancelled instead of onPostExecute.
		 */
		protected void stop(){
			cancel(false);
		}
		
		@Override
		protected void onCancelled(Date result) {
			super.onCancelled(result);
		} 
		
		
		private void onFinish() {			
			loadingIsFinishedListener.actionOnLoadingFinish();				
		}

		private void onSuccess(Date notAfter) {
			Date now = new Date();
			// get previous warning day
			SharedPreferences sp = context.getSharedPreferences(alias, 100);
			// Defaults to 1000 when nothing is stored, which is above every threshold, so the
			// first matching window can fire.
			long lastWarning = sp.getLong(LAST_WARNING, 1000);
			
			SharedPreferences.Editor editor = sp.edit();
			
			if(now.after(notAfter)){
				// Clearing the stored count lets a certificate later found under this alias start
				// from the default again.
				editor.clear().commit();
				loadingIsFinishedListener.certificateHasExpired();
			}
			else{						
				// Both ends are cut to midnight so whole days are counted; getTotalDays rounds up,
				// turning a daylight-saving span of 4.96 days into 5.
				Calendar currentDate = DateTimeToolsAuth.getDate(now);
				Calendar fenceDate = DateTimeToolsAuth.getDate(notAfter);
				DateTimeToolsAuth.DateTimeSpan dateDiff = new DateTimeToolsAuth.DateTimeSpan(currentDate, fenceDate);
				long days = dateDiff.getTotalDays();
				
				// The shortest window is tested first. With nothing stored and 10 days left the
				// two-week warning fires and 10 is stored; at 6 days, 10 > 7 lets the one-week
				// warning fire. Expiry later today gives 0 days, inside the one-day window.
				if(days <= ONE_DAY && lastWarning > ONE_DAY){
					// The count is stored only when the listener returns true, so a declined
					// warning is offered again on the next validation.
					if(loadingIsFinishedListener.certificateWillExpireIn1Day(notAfter)){
						editor.putLong(LAST_WARNING, days);
						editor.commit();
					}
				}
				else if(days <= ONE_WEEK && lastWarning > ONE_WEEK){
					if(loadingIsFinishedListener.certificateWillExpireIn1Week(notAfter)){
						editor.putLong(LAST_WARNING, days);
						editor.commit();
					}					
				}
				else if(days <= TWO_WEEKS && lastWarning > TWO_WEEKS){
					if(loadingIsFinishedListener.certificateWillExpireIn2Weeks(notAfter)){
						editor.putLong(LAST_WARNING, days);
						editor.commit();
					}					
				}					
			}
		}
	}		
	
	public interface LoadingIsFinished {
		boolean certificateWillExpireIn2Weeks(Date notAfter);
		boolean certificateWillExpireIn1Week(Date notAfter);
		boolean certificateWillExpireIn1Day(Date notAfter);
		boolean certificateHasExpired();
		void certificateNotExist();
		/**
		 * called when loading finishes, whether the certificate was found or not
		 */
		void actionOnLoadingFinish();
	}	 
	
	/**
	 * Its methods do nothing and return false, so no warning is ever stored through it.
	 */
	private LoadingIsFinished fakeLoadingIsFinishedListener = new LoadingIsFinished() {
		
		@Override
		public void certificateNotExist() {
		}
		
		@Override
		public void actionOnLoadingFinish() {
		}

		@Override
		public boolean certificateWillExpireIn1Week(Date notAfter) {
			return false;
		}

		@Override
		public boolean certificateWillExpireIn1Day(Date notAfter) {
			return false;
		}

		@Override
		public boolean certificateWillExpireIn2Weeks(Date notAfter) {
			return false;
		}

		@Override
		public boolean certificateHasExpired() {
			return false;
		}
	};
}
