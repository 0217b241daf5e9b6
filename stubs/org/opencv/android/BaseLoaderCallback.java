// Stand-in for OpenCV's base loader callback, which the served OpenCV 4.9.0 lacks: a status
// other than SUCCESS means OpenCV can't be used, so it closes the activity.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private final Context mContext;

    public BaseLoaderCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        // OpenCV's own class ignores SUCCESS and shows a dialog before finishing.
        Log.e("OpenCVLoader", "OpenCV failed to load, status " + status);
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }
}
