package com.miritec.android.ui.alerts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.OnDemandLocationSoon;
import com.miritec.android.ui.instantupdate.OtherPhoneUnacceptedActivity;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;
import com.miritec.android.utils.Utils;

/**
 * Displays a mini-profile for a family member in an alert over the map. This is
 * in the form of a pop-up window.
 */
public class MiniProfileWindow extends PopupWindow {
	private static final String LOG_TAG = "MiniProfileWindow";
	/**
	 * Below this zoom level the map is zoomed to 15 before the pop-up opens.
	 */
	private static final int MIN_MEMBER_ZOOM = 12;
	/**
	 * Milliseconds the window may remain unopened before hasOpenTimedOut reports true.
	 */
	private static final int OPEN_TIMEOUT = 2000;
	private BaseMapActivity activity;
	private String userId;
	private UpdateAddressTask updateAddressTask;
	/**
	 * NaN never equals any latitude, so the first updateContent always counts the location as
	 * changed.
	 */
	private double lastLat = Double.NaN;
	private double lastLon = Double.NaN;
	private long lastLocationChange = 0;
	private long createTime = SystemClock.elapsedRealtime();


	/**
	 * Displays the mini-profile window for a family member.
	 *
	 * @param context
	 *            the parent activity
	 * @return returns the pop-up window
	 */
	public static MiniProfileWindow show(final BaseMapActivity context,
			final String userId, final SafetyMapView mapView) {
		MapController controller = mapView.getController();
		mapView.setSelected(userId);
        
		// Account for the popup bubble, slide the map down so that the popup appears where the user
		//  clicked and then pops down on the map
		int latPerPixel = (int) (mapView.getLatitudeSpan() / (mapView.getHeight() / mapView.getResources().getDisplayMetrics().density));
		final MiniProfileWindow miniProfileWindow = new MiniProfileWindow(context, userId);
		try {
			// Without the service or the member the window is returned unshown, as on a failure.
			FamilyMember member = context.getService() == null ? null : context.getService().getFamilyMember(userId);
			if (member == null) return miniProfileWindow;
			Location loc = member.getLocation();
			GeoPoint posPoint = new GeoPoint(
					(int) (loc.getLatitude() * 1E6) + (latPerPixel*75), (int) (loc.getLongitude() * 1E6));
			Point newPoint = mapView.getProjection().toPixels(posPoint, null);
			Point oldCenter = mapView.getProjection().toPixels(mapView.getMapCenter(), null);
			Runnable openRunnable = new Runnable() {
				public void run() {
					Metrics.event("MiniProfile");
					miniProfileWindow.showAtLocation(mapView, Gravity.CENTER, 0, (int)(-40f * context.getResources().getDisplayMetrics().density));
					RateHelper.showRate(context);
				}
			};

			// A visible animated scroll is used only when already zoomed in and the target is more
			// than 50 pixels from the current center on either axis; otherwise the map jumps.
			if ((mapView.getZoomLevel() >= MIN_MEMBER_ZOOM) && ((Math.abs(newPoint.x - oldCenter.x) > 50 ) || (Math.abs(newPoint.y - oldCenter.y) > 50 ))) {
				// Scrolling to a new center can take a second, so the pop-up opens once the
				// animation finishes. hasOpenTimedOut reports when it never does.
				controller.animateTo(posPoint, openRunnable);
			} else {
				if (mapView.getZoomLevel() < MIN_MEMBER_ZOOM) {
					// Zooming changes the latitude span, so the 75 dp offset must be recomputed at
					// the new scale.
					controller.setZoom(SafetyMapView.DEFAULT_ZOOM);
					// Re-calculate the position since we are zooming in
					latPerPixel = (int) (mapView.getLatitudeSpan() / (mapView.getHeight() / mapView.getResources().getDisplayMetrics().density));
					posPoint = new GeoPoint((int) (loc.getLatitude() * 1E6) + (latPerPixel*75), (int) (loc.getLongitude() * 1E6));
				}
				controller.setCenter(posPoint);
				// Without animation the pop-up opens immediately and synchronously.
				openRunnable.run();
			}


		} catch (RemoteException e) {
			// On failure the window is returned without being shown; hasOpenTimedOut then reports
			// it after OPEN_TIMEOUT.
			Log.e(LOG_TAG, "Could not get family member's location", e);
		}
		return miniProfileWindow;
	}

	/**
	 * Gets the user ID of the family member.
	 *
	 * @return the family member ID
	 */
	public String getUserID() {
		return userId;
	}

	/**
	 * Creates a mini-profile window.
	 */
	public MiniProfileWindow(BaseMapActivity activity, String userId) {
		super(activity);
		this.activity = activity;
		this.userId = userId;

		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.miniprofile_alert, null);
		setContentView(view);

		// Zero modes leave sizing to the explicit setWidth and setHeight below.
		setWindowLayoutMode(0, 0);

		updateAddressTask = new UpdateAddressTask();

		updateStatusInfo();
		updateLocationInfo();
		addButtonHandlers();

		// This handles the resizing of the pop-up window. Basically, we have to
		// have this equal to the
		// width and height of the miniprofile_alert_xml's wrap_content.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is needed for a PopupWindow to respond to outside touches and the
		// back key.
		setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
	}

	/**
	 * Updates the status of the family member.
	 */
	private void updateStatusInfo() {
		try {
			int bulletResId = R.drawable.bullet_status_unknown;
			String updateText = "Unknown";
			// Without a service the bullet and text stay "unknown".
			if (activity.getService() != null) {
				FamilyMember fm = activity.getService().getFamilyMember(userId);
				if (fm != null) {
					// Check to see if HELP or OK
					switch (fm.getStatus()) {
					// Status 0 shows the safe bullet and 1 the help bullet; any other value keeps
					// the unknown bullet.
					case 0:
						bulletResId = R.drawable.bullet_status_safe;
						break;
					case 1:
						bulletResId = R.drawable.bullet_status_help;
						break;
					default:
						break;
					}

					if (fm.getLastLocationUpdate() > 0) {
						String time = Utils.formatDateToAgoString(fm
								.getLastLocationUpdate());
						if (!TextUtils.isEmpty(time)) {
							updateText = "Last Updated: " + time;
						}
					}
				} else {
					// A member that no longer exists closes the window, though the views below are
					// still filled.
					dismiss();
				}
			}

			ImageView bullet = (ImageView) getContentView().findViewById(
					R.id.status_bullet);
			bullet.setImageResource(bulletResId);

			TextView lastUpdated = (TextView) getContentView().findViewById(
					R.id.location_last_updated);
			lastUpdated.setText(updateText);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Couldn't check status", e);
		}
	}

	/**
	 * Adds button handlers for the action. Here, we allow the user to update,
	 * request update, get history, and see the full profile.
	 */
	private void addButtonHandlers() {
		// Without a service the update and request buttons stay as the layout has them.
		if (activity.getService() != null) try {
			String myUserId = activity.getService().getActiveFamilyMemberID();
			// No update button is shown for the user's own profile.
			if (TextUtils.equals(userId, myUserId)) {
				getContentView().findViewById(R.id.btnUpdate).setVisibility(
						View.GONE);
			} else {
				// Update
				getContentView().findViewById(R.id.btnUpdate)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								updateAction(activity, activity.getService(),
										userId);
								dismiss();
								// Each handler clears its listener so repeated taps cannot fire
								// the action twice.
								getContentView().findViewById(R.id.btnUpdate)
										.setOnClickListener(null);
								Metrics.event("MiniProfile-Update");
							}
						});
			}
			FamilyMember member = activity.getService()
					.getFamilyMember(userId);
			if (member != null && member.deviceEnabled) {
				getContentView().findViewById(R.id.btnRequest).setVisibility(
						View.VISIBLE);
			} else {
				getContentView().findViewById(R.id.btnRequest).setVisibility(
						View.GONE);
			}

		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not check user ID", e);
		}

		// Close
		getContentView().findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						getContentView().findViewById(R.id.btn_close)
								.setOnClickListener(null);
						dismiss();
						Metrics.event("MiniProfile-Close");
					}
				});

		// Request
		getContentView().findViewById(R.id.btnRequest).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Request
						Intent intent = new Intent(activity.getPackageName()
								+ ".service.REQUEST_CHECKIN");
						intent.setPackage(activity.getPackageName());
						intent.putExtra("com.miritec.service.USER_ID", userId);
						activity.startService(intent);

						getContentView().findViewById(R.id.btnRequest)
								.setOnClickListener(null);

						dismiss();
						Metrics.event("MiniProfile-Request");
					}
				});

		// History
		getContentView().findViewById(R.id.btnHistory).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Show History
						Intent i = new Intent(activity, HistoryActivity.class);
						i.putExtra("com.miritec.ui.USER_ID", userId);
						activity.startActivity(i);

						dismiss();

						getContentView().findViewById(R.id.btnHistory)
								.setOnClickListener(null);
						Metrics.event("MiniProfile-History");
					}
				});

		// Profile
		getContentView().findViewById(R.id.btnFullProfile)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Go to the family member profile
						try {
							Intent i = new Intent(activity,
									MemberPreferencesActivity.class);
							i.putExtra(
									"com.miritec.ui.FAMILY_MEMBER",
									activity.getService().getFamilyMember(
											userId));
							activity.startActivity(i);

							dismiss();

							getContentView().findViewById(R.id.btnFullProfile)
									.setOnClickListener(null);
							Metrics.event("MiniProfile-Profile");
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "Could not get family member", e);
						}
					}
				});
	}

	/**
	 * Here, we give the user all the information they need to complete an
	 * action: Instant Update, Invite, etc.
	 */
	public static void updateAction(Context context,
			Life360ServiceInterface service, String userId) {

		// Requests on demand location update
		try {
			FamilyMember fm = service.getFamilyMember(userId);
			// A member no longer there has nothing to update.
			if (fm == null) return;
			// Type 1 or a non-zero instant-update status goes to the else branch. Otherwise only
			// type 3 shows the "soon" screen and other types fall through to the invite screen.
			if (fm.getLocateOnDemandType() != 1
					&& fm.getInstantUpdateStatus() == 0) {
				if (fm.getLocateOnDemandType() == 3) {
					Intent i = new Intent(context, OnDemandLocationSoon.class);
					i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
					i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST",
							service.getInstantUpdatePrice());
					i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
					context.startActivity(i);
					return;
				}
			} else {
				// Check to see if we have un-accepted otheruser
				if (fm.getInstantUpdateStatus() == 3
						|| fm.getInstantUpdateStatus() == 2) {
					// unaccepted other phone
					Intent i = new Intent(context,
							OtherPhoneUnacceptedActivity.class);
					i.putExtra("com.miritec.ui.USER_ID", userId);
					i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
					context.startActivity(i);
					return;
				} else if (fm.getInstantUpdateStatus() == 0) {
					Intent i = new Intent(context,
							TryOnDemandLocation.class);
					i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
					i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST",
							service.getInstantUpdatePrice());
					i.putExtra("com.miritec.ui.USER_ID", userId);
					context.startActivity(i);
					return;
				}

				// Check to see if we have free instant updates to do.
				// If not, launch InstantUpdate alert
				if (service != null
						&& service.getInstantUpdateFreeLeft() < 1
						&& !service.isInstantUpdatePaid()) {
					Intent i = new Intent(context,
							InstantUpdateAlert.class);
					i.putExtra("com.miritec.ui.USER_ID", userId);
					i.putExtra(
							"com.miritec.ui.INSTANT_UPDATE_COST",
							service.getInstantUpdatePrice());
					context.startActivity(i);
					return;
				}
			}

			// Launch invite screen
			Intent i = new Intent(context, LocateUserAlert.class);
			i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
			i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
			context.startActivity(i);

		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not retrieve instant update info", e);
		}
	}

	/**
	 * Updates the location information for the pop-up.
	 */
	private void updateLocationInfo() {
		TextView fam_member = (TextView) getContentView().findViewById(
				R.id.fam_member);

		if (activity.getService() == null) {
			if (this.isShowing()) {
				dismiss();
			}
			return;
		}

		try {
			FamilyMember fm = activity.getService().getFamilyMember(userId);
			if (fm == null) {
				dismiss();
				return;
			}
			Location loc = fm.getLocation();

			if (fm.isAddressSpecified()) {
				String famMemberText = fm.getFirstName();
				// Accuracy is in meters and converted to feet; for example, 100 m becomes 328 ft.
				int accuracy = (int) loc.getAccuracy();
				if(accuracy >= 0) {
					int feets = Math.round(accuracy * 3.28f);
					famMemberText += String.format(" is within %s of", Utils.formatAccuracy(feets));
				}
				fam_member.setText(famMemberText);
				((TextView) getContentView().findViewById(R.id.streetAddress))
						.setText(fm.getAddress1());
				((TextView) getContentView().findViewById(R.id.cityAddress))
						.setText(fm.getAddress2());
			} else {
				// If this task hasn't been run yet, then run it now.
				if (updateAddressTask.getStatus() == AsyncTask.Status.PENDING) {
					fam_member.setText("Finding address...");
					updateAddressTask.execute(userId);
				} else {
					if (TextUtils.isEmpty(((TextView) getContentView()
							.findViewById(R.id.streetAddress)).getText())) {
						fam_member.setText("Could not find address");
					}
				}
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Coulnd not get address", e);
		}

	}

	/**
	 * Update the dynamic content in the status and location views.
	 */
	public void updateContent() {
		// Both flags default to true, so without a service everything is refreshed.
		boolean locChanged = true;
		boolean statusChanged = true;
		if (activity.getService() != null) {
			try {
				FamilyMember member = activity.getService().getFamilyMember(
						userId);
				if (member == null) {
					dismiss();
					return;
				}
				Location loc = member.getLocation();
				if (loc.getLatitude() == lastLat
						&& loc.getLongitude() == lastLon) {
					locChanged = false;
				} else {
					lastLat = loc.getLatitude();
					lastLon = loc.getLongitude();
				}
				if (lastLocationChange == member.getLastLocationUpdate()) {
					statusChanged = false;
				} else {
					lastLocationChange = member.getLastLocationUpdate();
				}
			} catch (RemoteException e) {
			}
		}
		if (locChanged) {
			// A new task is created because the finished one cannot be executed again, which
			// allows a fresh address lookup for the new location.
			updateAddressTask = new UpdateAddressTask();
			updateLocationInfo();
		}
		if (statusChanged) {
			updateStatusInfo();
		}
	}

	/**
	 *
	 * @return true iff the window has not opened but should
	 */
	public boolean hasOpenTimedOut() {
		// True only when the window never opened and more than OPEN_TIMEOUT ms have passed since
		// construction.
		return (!isShowing() && (SystemClock.elapsedRealtime() - createTime > OPEN_TIMEOUT));
	}


	/**
	 * Represents a background task for updating the user's address based on
	 * their geo-location.
	 */
	private class UpdateAddressTask extends AsyncTask<String, Void, Exception> {

		protected Exception doInBackground(String... strings) {
			String uid = strings[0];
			try {
				activity.getService().updateAddress(uid);
				return null;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not find address", e);
				// The exception is returned for the record only; onPostExecute refreshes in either
				// case.
				return e;
			}
		}

		protected void onPostExecute(Exception e) {
			updateLocationInfo();
		}

	}
}
