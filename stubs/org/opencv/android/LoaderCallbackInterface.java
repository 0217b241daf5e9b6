// Stand-in for OpenCV's loader callback interface, which the served OpenCV 4.9.0 lacks.
package org.opencv.android;

/**
 * OpenCV's interface also has failure codes and onPackageInstall.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
