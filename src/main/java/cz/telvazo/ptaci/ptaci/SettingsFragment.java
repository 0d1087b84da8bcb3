package cz.telvazo.ptaci.ptaci;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Holds the listener interface that SettingsActivity implements.
 */
public class SettingsFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
