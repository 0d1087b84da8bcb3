/*
 * Shows a progress dialog that the user cannot dismiss, and drives its bar and labels from
 * messages posted to myUIHandler. onCreateDialog inflates the layout, stores the three views in
 * static fields and resets the static cancelled flag. The handler and isCancelled therefore work
 * through class state and reach only the views of the most recently built dialog. The hosting
 * context must implement OnFragmentInteractionListener, or onAttach throws.
 */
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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialogFragment extends DialogFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    static ProgressBar copyProgressBar;
    static TextView progressTextView;
    static TextView percentageTextView;
    /**
     * Reset to false in onCreateDialog and set true only by the negative button; one flag is
     * shared by all instances.
     */
    private static boolean cancelled;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoadingDialogFragment.
     */
    public static LoadingDialogFragment newInstance(String param1, String param2) {
        // The strings travel in the arguments Bundle, so they are still there when the framework
        // recreates the fragment.
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public LoadingDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the constructor instead of
        // newInstance, and then both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host lacks the listener, so mListener is set for the whole time
        // between attach and detach.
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
        // Dropped on detach so the old host is not held; onButtonPressed then does nothing.
        mListener = null;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mView = inflater.inflate(R.layout.fragment_loading_dialog, null);

        copyProgressBar = (ProgressBar)mView.findViewById(R.id.copyProgressBar);
        progressTextView = (TextView) mView.findViewById(R.id.progressTextView);
        percentageTextView = (TextView) mView.findViewById(R.id.percentageTextView);

        // Reset on each build so that an abort from an earlier dialog does not carry over.
        cancelled = false;

        // setCancelable(false) blocks Back and outside touches, so the negative button is the only
        // way to cancel, and it also raises cancelled. The fragment's own flag is set too, since
        // DialogFragment puts it on the dialog over the builder's.
        setCancelable(false);
        builder.setView(mView)
                .setTitle("Načítání dat")
                .setCancelable(false)
                .setNegativeButton("Přerušit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelled = true;
                        LoadingDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on the Looper of the thread that constructed the fragment. Code 7 carries the done
     * count in arg1 and the total in arg2. For example, arg1=30 and arg2=120 give 30*100.0/120 =
     * 25, so the bar shows 25, the label "25%" and the text "30/120". The count in the text is
     * capped at the total, but the percentage is not. An arg2 of 0 gives a non-finite ratio, which
     * the int cast turns into 0 or Integer.MAX_VALUE. Code 8 switches the bar to indeterminate,
     * and other codes are ignored.
     */
    public Handler myUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 7) {
                copyProgressBar.setProgress((int)(msg.arg1*100.0/msg.arg2));
                percentageTextView.setText((int)(msg.arg1*100.0/msg.arg2)+"%");
                progressTextView.setText(""+(msg.arg1<msg.arg2?msg.arg1:msg.arg2)+"/"+msg.arg2);
            }
            if(msg.what == 8) {
                copyProgressBar.setIndeterminate(true);
            }
        }
    };

    /**
     * Static, so it reflects the most recently built dialog, whichever instance is asked.
     */
    public static boolean isCancelled() {
        return cancelled;
    }
}
