/*
 * Supplies an overlay bitmap on request; per the tests, returning null clears the overlay.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

public interface ICustomData {
    Bitmap getBmp();
}
