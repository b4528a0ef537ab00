/*
 * Panic screen fragment that lists devices. onCreateView binds the views, installs the toolbar
 * with an up arrow and starts a task. The task builds the device list off the main thread and,
 * back on it, attaches an adapter and layout manager. The adapter receives this fragment, and
 * setInfo reveals a panel with an SMS text and number. Pressing home returns RESULT_OK with an
 * empty intent and finishes the activity with its transition.
 */
package com.selberia.qrv.screens.panic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.internal.Preconditions;
import com.selberia.qrv.R;
import com.selberia.qrv.screens.panic.adapter.DevicesAdapter;
import com.selberia.qrv.screens.panic.adapter.DevicesAssembler;
import com.selberia.qrv.screens.panic.adapter.DevicesItem;

import java.util.ArrayList;

public class PanicFragment extends Fragment implements PanicContract.View {
    @BindView(R.id.listaDevices)
    RecyclerView listaDevices;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txtSMSText)
    TextView txtSMSText;
    @BindView(R.id.txtSMSNumber)
    TextView txtSMSNumber;
    @BindView(R.id.linearInfo)
    LinearLayout linearInfo;

    /**
     * The background task replaces this list wholesale; the adapter is built from whatever list is
     * held when the task ends.
     */
    ArrayList<DevicesItem> navigationList = new ArrayList<>();
    private DevicesAdapter adapter;
    private PanicContract.Presenter presenter;

    public static PanicFragment newInstance() {
        return new PanicFragment();
    }

    @Override
    public void setPresenter(PanicContract.Presenter presenter) {
        // checkNotNull throws when presenter is null, so a fragment never keeps a null presenter.
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_panic, container, false);

        // The views must be bound before the toolbar is used below, since the @BindView fields are
        // null until now.
        ButterKnife.bind(this, root);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The toolbar was set as the support action bar just before, so getSupportActionBar
        // returns it here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Each view creation starts a new load; the string argument is not read by doInBackground.
        new LoadingDevices().execute("");

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home (up) item.
        setHasOptionsMenu(true);
    }

    @Override
    public Context context() {
        return getContext();
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up sets RESULT_OK with an empty intent before finishing, so the caller sees a
            // success result with no extras.
            case android.R.id.home:
                Intent resultIntent = new Intent();

                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the hidden info panel visible and fills its two text views; it needs the views bound,
     * so it only works once onCreateView has run.
     */
    public void setInfo(String textSMS, String numberSMS) {
        linearInfo.setVisibility(View.VISIBLE);
        txtSMSText.setText(textSMS);
        txtSMSNumber.setText(numberSMS);
    }

    private class LoadingDevices extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // This runs on a worker thread, so the new list is only handed to the RecyclerView in
            // onPostExecute, on the main thread.
            navigationList = DevicesAssembler.getList(context());
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null list leaves the RecyclerView with no adapter or layout manager, so nothing is
            // shown; nor is anything once the screen has been left (no activity).
            if (navigationList != null && activity() != null) {
                adapter = new DevicesAdapter(activity(), navigationList, PanicFragment.this);
                listaDevices.setAdapter(adapter);

                // A vertical, non-reversed layout lists the devices top to bottom in list order.
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                listaDevices.setLayoutManager(mLayoutManager);
            }
        }
    }
}
