package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.RemoteException;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.utils.Log;

import java.util.List;

public class SafetyMapView extends MapView {
	
	public static final int MIN_ZOOM=4;
	public static final int MAX_ZOOM=20; 
	public static final int SAT_ZOOM=18; 
	public static final int MIN_OFFENDER_ZOOM = 10;
	public static final int DEFAULT_ZOOM = 15;
	
	private static final String LOG_TAG = "SafetyMapView";
	
	private BaseMapActivity _ctx = null;
	
	private FamilyOverlay _overlayFamily = null;
	private HelpOverlay _overlayPublicOffices = null;
	private int lastUpdateMemberCount = 0;
	private OffendersOverlay offendersOverlay;
	
	public SafetyMapView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

    	_ctx = (BaseMapActivity)context;
    	
    	initOverlays();
    }
	
	public SafetyMapView(Context context, AttributeSet attrs) {
    	super(context, attrs);

    	_ctx = (BaseMapActivity)context;
    	
    	initOverlays();
    }
	
	public SafetyMapView(Context context, String apiKey) {
    	super(context, apiKey);

    	_ctx = (BaseMapActivity)context;
    	
    	initOverlays();
    }
	
	/**
	 * Order of adding sets the drawing order: offenders first, then public offices, with family on
	 * top. Each overlay is created once.
	 */
	void initOverlays() {
	    if (offendersOverlay == null) {
	        offendersOverlay = new OffendersOverlay(_ctx.getResources().getDrawable(R.drawable.pin_offender), _ctx, this);
	        getOverlays().add(offendersOverlay);
	    }
	    
		if (_overlayPublicOffices == null) {
	    	_overlayPublicOffices = new HelpOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police), _ctx, this);
	    	getOverlays().add(_overlayPublicOffices);
		}
		
		if (_overlayFamily == null) {
			_overlayFamily = new FamilyOverlay(_ctx, this);
			getOverlays().add(_overlayFamily);
		}
		
	}
	
	/**
	 * Queries the service for info about the family. Should be executed
	 * whenever the family locations are updated.
	 */
	public void updateFamilyOverlay() {
		Life360ServiceInterface service = _ctx.getService();
		// Skipped before layout, because the zoom calculation needs the view height.
		if (service != null && getHeight() > 0) {
			try {
				int newCount = 0;
				List<String> userIds = service.getFamilyUserIDs();
				int minLat = Integer.MAX_VALUE;
				int maxLat = Integer.MIN_VALUE;
				int minLon = Integer.MAX_VALUE;
				int maxLon = Integer.MIN_VALUE;
				GeoPoint firstLoc = null, loc = null;
				Location nativeLoc = null;
				
				FamilyMember activeMember = _ctx.getService().getActiveFamilyMember();
				for (int i = 0, l = userIds.size(); i < l; ++i) {
					String userId = userIds.get(i);
					FamilyMember mem = _ctx.getService().getFamilyMember(userId);
					nativeLoc = mem.getLocation();
					if (nativeLoc != null) {
						// Degrees are scaled by 1e6 to get GeoPoint microdegrees, so 37.5 becomes
						// 37500000.
						loc = new GeoPoint((int) (nativeLoc.getLatitude() * 1E6), (int) (nativeLoc.getLongitude() * 1E6));
						if (firstLoc == null) {
							firstLoc = loc;
						}
						++newCount;
						minLat = Math.min(minLat, loc.getLatitudeE6());
						maxLat = Math.max(maxLat, loc.getLatitudeE6());
						minLon = Math.min(minLon, loc.getLongitudeE6());
						maxLon = Math.max(maxLon, loc.getLongitudeE6());
					}
				}
				
				/* If the number of located members changed, then we zoom to an appropriate
				 * level.
				 */
				if (lastUpdateMemberCount != newCount && newCount > 0) {
					lastUpdateMemberCount = newCount;
					
					/* Calculate the appropriate zoomlevel and the centerpoint */
					int wideSpan = Math.max(maxLat - minLat, maxLon - minLon);
					GeoPoint centerPoint = new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
					int finalZoom = DEFAULT_ZOOM;
					if (wideSpan > 0){
						double ratio = 360.0 * 500e3 / wideSpan;
						// log2 of the tiles the height can show at this span. For example, a 512
						// px height and a span of 1e6 gives ratio 1.8e5 and log2(360000), about
						// 18.46, so 18 and then min(18,15)+1 = 16.
						finalZoom = (int) (Math.log(getHeight() / 256.0 * ratio) / Math.log(2) - 0.1);
						finalZoom = Math.min(finalZoom, DEFAULT_ZOOM) + 1;
						// A zoom below 4 means the members are too far apart to fit, so the view
						// centres on the active member at the default zoom, or on the first one
						// found.
						if (finalZoom < MIN_ZOOM) {
							finalZoom = DEFAULT_ZOOM;
							centerPoint = firstLoc;
							Location activeLoc = activeMember == null ? null : activeMember.getLocation();
							if (activeLoc != null) {
								centerPoint = new GeoPoint((int) (activeLoc.getLatitude() * 1E6), (int) (activeLoc.getLongitude() * 1E6));
							}
						}
						getController().setZoom(finalZoom);
						getController().setCenter(centerPoint);
					} else {
						getController().setZoom(finalZoom);
						getController().setCenter(centerPoint);
					}
				}
				
				if (_overlayFamily == null) {
					_overlayFamily = new FamilyOverlay(_ctx, this);
					getOverlays().add(_overlayFamily);
				}
				_overlayFamily.updatePins();
				/* If we have only one member in the family, then set that user is selected */
				if (_overlayFamily.size() == 1)
					setSelected(_overlayFamily.getItem(0).getUserID());
			} catch (RemoteException e){
				Log.e(LOG_TAG, "Unable to get new family info", e);
				// Reset so the next layout pass tries again.
				lastUpdateMemberCount = 0;
			}
		}
		postInvalidate();
	}
	
	/* now is the time relative to which we decide if we need to update the view */
	private long lastPublicUpdateCall;
	private final static int OFFICE_UPDATE_DELAY = 2000; 	/* 2 seconds */
	private Runnable postOfficeDelayed;
	
	public void updatePublicOfficesOverlay() {
		Life360ServiceInterface service = _ctx.getService();
		if (service != null) {
		    try {
    		    FamilyMember activeMember = service.getActiveFamilyMember();
    		    if (offendersOverlay == null) {
    		        offendersOverlay = new OffendersOverlay(_ctx.getResources().getDrawable(R.drawable.pin_offender), _ctx, this);
    		        getOverlays().add(offendersOverlay);
    		    }
    		    // Each layer is shown only if the active member's matching map flag is set; no
    		    // member hides all of them.
    		    offendersOverlay.show(activeMember != null && activeMember.mapOffenders);
    		    
    		    if (_overlayPublicOffices == null) {
    		        _overlayPublicOffices = new HelpOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police), _ctx, this);
    		        getOverlays().add(_overlayPublicOffices);
    		    }
    		    
    		    _overlayPublicOffices.showHospitals(activeMember != null && activeMember.mapHospitals);
    		    _overlayPublicOffices.showPolice(activeMember != null && activeMember.mapPolice);
    		    _overlayPublicOffices.showFire(activeMember != null && activeMember.mapFire);
		    } catch (RemoteException e) {
		        android.util.Log.e(LOG_TAG, "Could not check map permissions for active user.", e);
		    }
			
			/* We postpone the calls, so that if the user does multiple consecutive
			 * updates to the map then we don't make multiple server calls, but just one.
			 * The last public offices update call is tracked, so that a final one will be
			 * made two seconds after the latest drag. */
			lastPublicUpdateCall = System.currentTimeMillis();
			if (postOfficeDelayed == null) {
				postOfficeDelayed = new Runnable() {
					
					@Override
					public void run() {
						long diff = System.currentTimeMillis() - lastPublicUpdateCall;
						if (diff >= OFFICE_UPDATE_DELAY) {
							// At zoom MIN_OFFENDER_ZOOM or wider, no fetch is made.
							if (getZoomLevel() > MIN_OFFENDER_ZOOM){
								_overlayPublicOffices.updatePins();
								// Offenders load only after the public offices sync finishes, so
								// the two requests never overlap.
								_overlayPublicOffices.setOnSyncComplete(new ASyncOverlay.SyncCompleteListener() {
								    
								    @Override
								    public void syncComplete() {
								        if (offendersOverlay != null) {
								            offendersOverlay.updatePins();
								        }
								    }
								});
							}
							// Cleared so the next call schedules a new runnable.
							postOfficeDelayed = null;
						} else {
							/* Update delay has not passed */
							postDelayed(postOfficeDelayed, Math.max(100, OFFICE_UPDATE_DELAY - diff));
						}
					}
				};
				postDelayed(postOfficeDelayed, OFFICE_UPDATE_DELAY);
			}
		}
	}
	
	public HelpOverlay getHelpOverlay(){
		return _overlayPublicOffices;
	}
	
	public OffendersOverlay getOffendersOverlay() {
	    return offendersOverlay;
	}
	
	public boolean setSelected(String userID) {
		return _overlayFamily == null ? false : _overlayFamily.setSelected(userID);
	}
	
	/**
	 * Zoom one step in, keeping the selected user at the same screen position
	 */
	public void zoomIn() {
		
		int level = getZoomLevel();
		if (level < MAX_ZOOM) {
			Point selectedPoint = null;
			// Needs the family overlay, which initOverlays always creates.
			FamilyOverlayItem selectItem = _overlayFamily.getSelectedItem();
			if (selectItem != null) {
				GeoPoint selectedGeo = selectItem.getPoint();
				// The screen position is taken before the zoom so the map can be moved afterward
				// to keep the member in the same spot.
				selectedPoint = getProjection().toPixels(selectedGeo, null);
				/* If the point is outside the field of view, we don't need to translate it */
				if (selectedPoint.x < 0 || selectedPoint.x > getWidth() || selectedPoint.y < 0 || selectedPoint.y > getHeight())
					selectedPoint = null;
			}
			
			getController().setZoom(level + 1);
			
			if (selectedPoint != null) {			
				FamilyOverlayItem item = _overlayFamily.getSelectedItem();
				GeoPoint newGeo = item.getPoint();
				
				Point newPoint = getProjection().toPixels(newGeo, null);
				int diffX = newPoint.x - selectedPoint.x;
				int diffY = newPoint.y - selectedPoint.y;
				
				GeoPoint oldCenter = getMapCenter();
				Point oldCenterPoint = getProjection().toPixels(oldCenter, null);
				// Shifting the centre by the pixel drift of the selected member puts it back where
				// it was.
				GeoPoint newCenter = getProjection().fromPixels(oldCenterPoint.x + diffX, oldCenterPoint.y + diffY);
				
				getController().setCenter(newCenter);
			}
		}
	}
	
	/**
	 * Zoom one step out, keeping the selected user at the same screen position
	 */
	public void zoomOut() {
		int level = getZoomLevel();
		if (level > MIN_ZOOM) {
		    Point selectedPoint = null;
		    FamilyOverlayItem selectItem = _overlayFamily.getSelectedItem();
		    if (selectItem != null) {
		        GeoPoint selectedGeo = selectItem.getPoint();
		        // This works the same way as zoomIn and uses the pre-zoom screen position.
		        selectedPoint = getProjection().toPixels(selectedGeo, null);
		        /* If the point is outside the field of view, we don't need to translate it */
		        if (selectedPoint.x < 0 || selectedPoint.x > getWidth() || selectedPoint.y < 0 || selectedPoint.y > getHeight())
		            selectedPoint = null;
		    }
		    
		    getController().setZoom(level - 1);
		    
		    if (selectedPoint != null) {			
		        FamilyOverlayItem item = _overlayFamily.getSelectedItem();
		        GeoPoint newGeo = item.getPoint();

		        Point newPoint = getProjection().toPixels(newGeo, null);
		        int diffX = newPoint.x - selectedPoint.x;
		        int diffY = newPoint.y - selectedPoint.y;

		        GeoPoint oldCenter = getMapCenter();
		        Point oldCenterPoint = getProjection().toPixels(oldCenter, null);
		        GeoPoint newCenter = getProjection().fromPixels(oldCenterPoint.x + diffX, oldCenterPoint.y + diffY);

		        getController().setCenter(newCenter);
		    }
		}
	}
	
	
	
	/**
	 * Override the onLayout method to be able to make sure views are updated if a change occured.
	 * onLayout is called every time the view/window changes its properties/size. If no family
	 * members have been shown yet, the family overlay is updated. The public offices overlay is
	 * also updated whenever there is a change in the window.
	 */
	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// This keeps trying until at least one member has been placed, because the first pass may
		// run before the service connects.
		if (lastUpdateMemberCount == 0)
			updateFamilyOverlay();
		
		if (changed){
			updatePublicOfficesOverlay();
			
			invalidate();
			/* Set satellite view or map view depending on zoom level */
	        if (isSatellite() != (getZoomLevel() >= SAT_ZOOM)) {
	            setSatellite(getZoomLevel() >=SAT_ZOOM);
	            postInvalidate();
	        }
		}
		
	}
}
