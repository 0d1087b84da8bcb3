package cz.telvazo.ptaci.ptaci;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link TimeDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimeDialogFragment extends DialogFragment {

    /**
     * Static views are rebound in every onCreateDialog. myUIHandler writes into whichever dialog
     * was created last.
     */
    static TextView remoteTimeTextView;
    static TextView localTimeTextView;
    /**
     * Starts true for each new instance and is cleared only on dismiss.
     */
    public boolean visible = true;
    private static Snackbar snackbar;
    static View rootView;
    /**
     * Bound to the looper of the thread that constructs the fragment. Only what == 1 is handled:
     * obj must be a Calendar holding the device time. The local clock is formatted at the same
     * moment so the two times can be compared; other codes are ignored.
     */
    public Handler myUIHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    remoteCalendar = (Calendar) msg.obj;
                    remoteTimeTextView.setText(sdf.format(remoteCalendar.getTime()));
                    localTimeTextView.setText(sdf.format(Calendar.getInstance().getTime()));
                    break;
            }
        }
    };

    /**
     * Shared static formatter. SimpleDateFormat is not thread-safe, so it must only be used from
     * one thread.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("dd. MM. yyyy  HH:mm:ss");
    static Calendar remoteCalendar = null;
    // Parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    public TimeDialogFragment() {
        // Required empty public constructor
    }

    public static TimeDialogFragment newInstance(String param1, String param2) {
        return new TimeDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private OnFragmentInteractionListener mListener;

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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

// Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // No parent is passed because the AlertDialog supplies it. rootView is kept as the anchor
        // for showSnackbar.
        rootView = inflater.inflate(R.layout.fragment_time_dialog, null);
        localTimeTextView = (TextView) rootView.findViewById(R.id.LocalTimeTextView);
        remoteTimeTextView = (TextView) rootView.findViewById(R.id.RemoteTimeTextView);

        // Placeholder until the first what == 1 message arrives.
        remoteTimeTextView.setText("...");
        localTimeTextView.setText(sdf.format(Calendar.getInstance().getTime()));

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout
        builder.setView(rootView)
                .setTitle("Nastavení času")
                .setNegativeButton("Zavřít", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TimeDialogFragment.this.getDialog().cancel();
                    }
                })
                .setPositiveButton("Nahrát čas", new DialogInterface.OnClickListener() {
                    // Left empty because onResume replaces this button's click listener.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });

        return builder.create();
    }

    /**
     * Does nothing while a snackbar is already showing. The work is posted to the UI thread so it
     * can be called from any thread, but getActivity() must be non-null. The 5000 ms duration
     * overrides LENGTH_LONG.
     */
    public void showSnackbar(final String text){
        if(!(snackbar!=null && snackbar.isShown())){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG)
                            .setAction("Zavřít", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                    snackbar.setDuration(5000);
                    snackbar.show();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null)
        {
            // The dialog is closed only through its buttons.
            d.setCanceledOnTouchOutside(false);
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the listener directly on the button bypasses AlertDialog's auto-dismiss. The
            // dialog stays open, and each press sends another WRITE_TIME.
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Message msg = MainActivity.connectionStatusHandler.obtainMessage(MessageCode.WRITE_TIME);
                    msg.sendToTarget();
                }
            });
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
