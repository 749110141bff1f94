/*
 * Stand-in for Google Play services' SupportMapFragment: only the fragment type, which the app
 * holds and removes; it shows no map.
 */
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
