package com.renbenix.plugin.substitute.common;

import android.content.Context;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

/**
 * Registers itself for location updates and keeps the latest result and error code, so callers can
 * poll. It also runs the callback given to start on every update.
 */
public class LocationHelper implements TencentLocationListener {
    private Context mContext;

    private TencentLocation mLastLocation;
    private int mLastError;

    private Runnable mTmp;

    private boolean mStarted;

    public LocationHelper(Context context){
        mContext = context;
    }

    @Override
    public void onLocationChanged(final TencentLocation tencentLocation, int error, String reason) {
        // The error code is stored before the location, so getLastLocation can hide a failed
        // result even though mLastLocation is overwritten below.
        mLastError = error;

        String msg;
        if (error == TencentLocation.ERROR_OK) {
            StringBuilder sb = new StringBuilder();
            sb.append("(纬度=").append(tencentLocation.getLatitude())
                    .append(",经度=").append (tencentLocation.getLongitude ())
                    .append(",精度=").append (tencentLocation.getAccuracy ())
                    .append("), 来源=").append (tencentLocation.getProvider ())
                    .append(", 城市=").append (tencentLocation.getCity())
                    .append(",citycode=").append(tencentLocation.getCityCode());
            msg = sb.toString();
        } else {
            msg = "定位失败: " + reason;
        }

        Log.e("sub", "onLocationChanged msg ="+msg);
        mLastLocation = tencentLocation;

        // The callback fires on every update, successful or failed, until stop clears it.
        if(null != mTmp) {
            Log.e("sub", "mTmp.run();");
            mTmp.run();
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }

    /**
     * Registration happens at most once until stop is called. mStarted is set before the request,
     * so if the request throws, later start calls do nothing until stop.
     */
    public void start(Runnable tmp){
        try{
            if(!mStarted){
                mStarted = true;
                mTmp = tmp;
                // Updates are requested every 5000 ms.
                TencentLocationRequest request = TencentLocationRequest.create().setInterval(5000).setRequestLevel(0);

                TencentLocationManager mLocationManager;
                mLocationManager = TencentLocationManager.getInstance(mContext);
                mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
                int error =mLocationManager.requestLocationUpdates(request, this);
                Log.e("sub", "error === "+error);
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    public void stop(){
        if(mStarted){
            Log.e("sub", "location stop");
            TencentLocationManager mLocationManager = TencentLocationManager.getInstance(mContext);
            mLocationManager.removeUpdates(this);
            mStarted = false;
            mTmp = null;
        }
    }

    public boolean isStarted(){
        return mStarted;
    }

    public TencentLocation getLastLocation(){
        // Before the first update mLastLocation is null, so null is returned either way.
        return mLastError == TencentLocation.ERROR_OK ? mLastLocation : null;
    }
}
