/*
 * Stand-in for Qt for Android's host activity (org.qtproject.qt.android.bindings.QtActivity).
 * The Qt runtime, which loads the wallet's C++ side into this activity, is a host program and is
 * not rebuilt here: this plain Activity lets CathActivity start under Android (Robolectric).
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
