package cz.telvazo.ptaci.ptaci;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link ProximityDialogFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProximityDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProximityDialogFragment extends DialogFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * These are static so that myUIHandler can reach them. They point at the views of the most
     * recently created dialog.
     */
    static SeekBar proxy0SeekBar;
    static SeekBar proxy1SeekBar;
    static TextView proxy0TextView;
    static TextView proxy1TextView;
    /**
     * Starts true and becomes false once the dialog is dismissed. Nothing in this class sets it
     * back to true.
     */
    public boolean visible = true;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ProximityDialogFragment.
     */
    public static ProximityDialogFragment newInstance(String param1, String param2) {
        ProximityDialogFragment fragment = new ProximityDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProximityDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        visible = false;
        super.onDismiss(dialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mView = inflater.inflate(R.layout.fragment_proximity_dialog, null);

        proxy0SeekBar = (SeekBar)mView.findViewById(R.id.proxy0SeekBar);
        proxy1SeekBar = (SeekBar)mView.findViewById(R.id.proxy1SeekBar);
        proxy0TextView = (TextView) mView.findViewById(R.id.proxy0TextView);
        proxy1TextView = (TextView) mView.findViewById(R.id.proxy1TextView);
        // Returning true consumes every touch, so the user cannot drag the bars; they only display
        // the readings.
        proxy0SeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        proxy1SeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Unlike the loading dialog, this one stays cancelable with Back or an outside touch.
        builder.setView(mView)
                .setTitle("Proximity test")
                .setNegativeButton("Zavřít", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProximityDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so the fragment must be created
     * on the UI thread. what 1 carries the two proximity readings in arg1 and arg2.
     */
    public Handler myUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // Maps 2304..13056 onto 0..100, so 7680 gives 50. Readings outside that range are
                // clamped by the bar, while the text shows the raw value.
                proxy0SeekBar.setProgress((int)((msg.arg1-2304)/10752.0*100.0));
                proxy1SeekBar.setProgress((int)((msg.arg2-2304)/10752.0*100.0));
                proxy0TextView.setText(""+msg.arg1);
                proxy1TextView.setText(""+msg.arg2);
            }
        }
    };
}
