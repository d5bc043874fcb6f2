/*
 * Runs one background worker that repeatedly fetches family info from the server through
 * InfoUpdate, parses it into FamilyMember objects, compares them with the service's current list,
 * and pushes changes, photos, instant-update settings and the update time back into the service.
 * start() and sync() create or wake the worker. syncAndWait() blocks the caller on joinLock until
 * one pass finishes, then returns that pass's success flag. stop() interrupts the worker. The loop
 * polls every 15 seconds and ends itself when the service is unauthorized, nothing listens, the
 * screen is off, applying an update throws, or its sleep is interrupted. waitingOnJoin and
 * lastUpdateSuccess are shared between callers and the worker.
 */
package com.miritec.android.managers;

import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.miritec.android.communication.http.requests.InfoUpdate;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.InfoUpdateParser;
import com.miritec.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdateManager {

	private final static String LOG_TAG = "InfoUpdateManager";

	private Life360Service service;
	/**
	 * Receives a CONNECTION_ERROR message whenever a pass gets a null array back from
	 * processResult.
	 */
	private Handler _workerHandler = null;

	/**
	 * Holds at most one worker; start() replaces it only once the old thread is dead.
	 */
	private Thread _thread = null;
	private UpdateEvent _updateEvent = null;
	/**
	 * Set by syncAndWait() and cleared by the worker after every pass while it holds joinLock; it
	 * also forces a pass when there are no update listeners.
	 */
	private boolean waitingOnJoin = false;
	/**
	 * Outcome of the latest pass: false only when processResult returned null.
	 */
	private boolean lastUpdateSuccess = false;

	public InfoUpdateManager(Life360Service ctx, Handler workerHandler) {

		service = ctx;
		_workerHandler = workerHandler;
		_updateEvent = new UpdateEvent();
	}

	public void start() {

		Log.v(LOG_TAG, "Starting updates: ");

		// A live worker is reused so two loops never poll at once; a finished Thread cannot be
		// restarted, so a new one is built.
		if (_thread == null || !_thread.isAlive()) {
			_thread = new Thread(_updateEvent);
			_thread.start();
		}
	}

	public void sync() {

		if ((_thread != null) && (_thread.isAlive())) {
			_updateEvent.wake();
		}
		else {
			start();
		}
	}

	public boolean syncAndWait() {

		boolean retval;

		// If the worker called this itself, it would wait for its own notify forever, so it
		// returns true at once.
		if (_thread == Thread.currentThread()) {
			retval = true;
		}
		else {
			synchronized (_updateEvent.joinLock) {
				try {
					// Set before sync() so the loop runs a pass even with no update listeners;
					// the loop clears it when it notifies.
					waitingOnJoin = true;
					sync();
					// Holding joinLock across sync() keeps the loop from notifying before this
					// thread is waiting; the notify blocks until wait() releases the lock. A thread
					// that was already ending when sync() woke it never notifies, so sync() runs
					// again after a second and starts a new one.
					while (waitingOnJoin) {
						_updateEvent.joinLock.wait(1000);
						if (waitingOnJoin)
							sync();
					}
				}
				catch (InterruptedException e) {
					Log.v(LOG_TAG, "Interrupted", e);
				}
			}
			// Read after the lock is released; after an interrupt this may still hold an earlier
			// pass's result.
			retval = lastUpdateSuccess;
		}

		return retval;
	}

	public void stop() {

		Log.d(LOG_TAG, "Stop update manager");

		if (_thread != null) {
			// The worker exits when the interrupt reaches its sleep wait, which catches
			// InterruptedException and sets the shutdown flag.
			_thread.interrupt();
		}
	}

	public boolean isRunning() {
		return ((_thread != null) && (_thread.isAlive()));
	}

	/**
	 * Downloads a photo for each member that has a photoLink but no file yet, so each user ID is
	 * fetched once; the URL is built from the current host part. Every successful download calls
	 * onInfoUpdate(true); failed downloads are logged and skipped.
	 */
	public void syncProfilePhotos() {

		List<FamilyMember> members = service.getFamilyMembers();

		for (FamilyMember member : members) {
			if (member.photoLink != null) {
				File f = FileProvider.getPhotoFile(service, member.getUserID());
				if (!f.exists()) {
					try {
						Log.v(LOG_TAG, "Downloading photo: " + f);
						FileProvider.downloadFile(service, "https://" + service.getHostPart() + member.photoLink, f);
						service.onInfoUpdate(true);
					}
					catch (IOException e) {
						Log.e(LOG_TAG, "Could not download photo", e);
					}
				}
			}
		}
	}

	/**
	 * The worker loop: sleepLock lets wake() cut a sleep short, and joinLock pairs the worker with
	 * syncAndWait() callers.
	 */
	public class UpdateEvent implements Runnable {

		private final long _retrySleepPeriod = 15000;
		private final Object sleepLock = new Object();
		private final Object joinLock = new Object();

		public void wake() {
			synchronized (sleepLock) {
				// This wakes the worker only if it is waiting on sleepLock at that moment;
				// otherwise the call has no effect.
				sleepLock.notify();
			}
		}

		@Override
		public void run() {

			Log.v(LOG_TAG, "Entered run method");

			JSONObject result;
			JSONArray array;

			boolean _shouldShutdown = false; // Shutdown when there are no
			// listeners.
			long sleep_timeout;
			while (_shouldShutdown == false) {

				sleep_timeout = _retrySleepPeriod;

				if (service.isAuthorized() && (service.hasUpdateListeners() || waitingOnJoin)) {
					Log.v(LOG_TAG, "UPDATE_INFO");
					result = InfoUpdate.update(service);

					array = InfoUpdate.processResult(service, result);
					lastUpdateSuccess = true;
					// There are three outcomes. A null array is a failure and reports
					// CONNECTION_ERROR. A null result or an empty array counts as success with
					// nothing to apply. Anything else is parsed and applied.
					if ((result == null) || (array == null) || (array.length() == 0)) {
						// an empty array is not a failure
						if (array == null) {
							lastUpdateSuccess = false;
							_workerHandler.sendMessage(_workerHandler.obtainMessage(Life360Service.CONNECTION_ERROR));
						}
					}
					else {

						List<FamilyMember> members = null;
						try {
							members = InfoUpdateParser.processFamiliesJSON(array, service);
						}
						catch (JSONException e) {
							Log.e(LOG_TAG, "Failed to parse family response", e);
						}

						if (members != null) {
							for (FamilyMember member : members) {
								// Only the active member gets the map flags; a missing key
								// defaults to 1, so that layer is shown.
								if (!TextUtils.equals(service.getActiveFamilyMemberID(), member.uid))
									continue;
								JSONObject mapObj = result.optJSONObject("Map");
								if (mapObj != null) {
									member.mapOffenders = (mapObj.optInt("so", 1) > 0);
									member.mapHospitals = (mapObj.optInt("sh", 1) > 0);
									member.mapPolice = (mapObj.optInt("sp", 1) > 0);
									member.mapFire = (mapObj.optInt("sf", 1) > 0);
								}
								break;
							}
						}

						try {
							// All four values are read before any setter runs, so one missing key
							// leaves every instant-update value and the host part unchanged.
							JSONObject obj = result.getJSONObject("InstantUpdate");
							String price = obj.getString("price");
							int left = obj.getInt("left");
							boolean paid = obj.getBoolean("paid");
							String hostpart = result.getString("HostPart");

							service.setInstantUpdatePaid(paid);
							service.setInstantUpdateFreeLeft(left);
							service.setInstantUpdatePrice(price);
							service.setHostPart(hostpart);

						}
						catch (JSONException e) {
							Log.e(LOG_TAG, "Failed to get InstantUpdate", e);
						}

						if (members != null) {

							try {

								boolean infoChanged;

								List<FamilyMember> currMembers = service.getFamilyMembers();
								// Compares by position: the lists differ if their sizes differ or
								// any pair fails equals(). The second argument to equals() is true
								// for every member except the active one.
								if (currMembers == null || currMembers.size() != members.size()) {
									infoChanged = true;
								}
								else {
									infoChanged = false;
									int l = members.size();
									for (int idx = 0; idx < l; idx++) {
										if (members.get(idx).equals(currMembers.get(idx), !TextUtils.equals(members.get(idx).getUserID(), service.getActiveFamilyMemberID()))) {
											continue;
										}
										else {
											infoChanged = true;
											break;
										}
									}
								}

								if (infoChanged) {
									service.updateMembers(members);
									syncProfilePhotos();
								}

								// Runs after every successful parse, even when nothing changed,
								// passing the change flag.
								service.onInfoUpdate(infoChanged);
								service.setLastUpdated(System.currentTimeMillis());
							}
							catch (Exception e) {
								Log.e(LOG_TAG, "Failed to apply family update", e);
								// Any failure while applying members ends the worker; a later
								// sync() starts a new one.
								_shouldShutdown = true;
							}
						}

					}

					// After a completed pass, the worker stops if the listeners went away or the
					// screen is off, even when a syncAndWait() caller triggered the pass.
					if (!service.hasUpdateListeners()) {
						_shouldShutdown = true;
					}
					PowerManager pManager = (PowerManager) service.getSystemService(service.POWER_SERVICE);
					if (pManager.isScreenOn() == false) {
						_shouldShutdown = true;
					}

				}
				else {
					Log.v(LOG_TAG, "No one is listening");
					_shouldShutdown = true;
				}

				// Reached on every pass, including the unauthorized or no-listener branch, so
				// syncAndWait() callers are always released.
				synchronized (joinLock) {
					waitingOnJoin = false;
					joinLock.notifyAll();
				}

				try {
					// Runs every pass whether or not an update ran; its failures are logged and do
					// not stop the loop.
					service.updateTransactions();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Could not update transaction", e);
				}

				if (!_shouldShutdown) {

					try {
						Log.v(LOG_TAG, "Going to sleep for Interval " + (sleep_timeout));
						synchronized (sleepLock) {
							// The wait ends after 15 seconds or on wake(); an interrupt from
							// stop() ends the loop.
							sleepLock.wait(sleep_timeout);
						}
						Log.v(LOG_TAG, "Waked after timeout " + (sleep_timeout));
					}
					catch (InterruptedException e) {
						_shouldShutdown = true;
					}
				}

				Log.v(LOG_TAG, "Exiting from run method");
			}
		}
	}

}
