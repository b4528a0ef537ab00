/*
 * Lets the user see and edit, for one device identified by imei, a start and end hour for each of
 * the seven weekdays, plus an on/off switch. onCreateView loads the stored IgnitionAlarm from
 * LocalSettings, saving seven empty days first when none exists, and fills in the labels of active
 * days. Tapping a day asks the presenter to open the hour picker. setAlarmHour updates the
 * in-memory day and its label, and saveAlarmHour writes the whole list back through the presenter.
 * imei, idDevice and deviceName must be set before the view is created.
 */
package com.selberia.qrv.screens.scheduledAlarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.internal.Preconditions;
import com.selberia.qrv.R;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.models.IgnitionAlarm;

import java.util.ArrayList;

public class ScheduledAlarmFragment extends Fragment implements ScheduledAlarmContract.View {
    private static final String TAG = "ScheduledAlarmFragment";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Set through setPresenter. The day click handlers and saveAlarmHour use it, so it must be
     * assigned before any day is tapped.
     */
    private ScheduledAlarmContract.Presenter presenter;

    @BindView(R.id.btnDomingo)
    RelativeLayout btnDomingo;
    @BindView(R.id.btnSegunda)
    RelativeLayout btnSegunda;
    @BindView(R.id.btnTerca)
    RelativeLayout btnTerca;
    @BindView(R.id.btnQuarta)
    RelativeLayout btnQuarta;
    @BindView(R.id.btnQuinta)
    RelativeLayout btnQuinta;
    @BindView(R.id.btnSexta)
    RelativeLayout btnSexta;
    @BindView(R.id.btnSabado)
    RelativeLayout btnSabado;
    @BindView(R.id.txtDomingoHorario)
    TextView txtDomingoHorario;
    @BindView(R.id.txtSegundaHorario)
    TextView txtSegundaHorario;
    @BindView(R.id.txtTercaHorario)
    TextView txtTercaHorario;
    @BindView(R.id.txtQuartaHorario)
    TextView txtQuartaHorario;
    @BindView(R.id.txtQuintaHorario)
    TextView txtQuintaHorario;
    @BindView(R.id.txtSextaHorario)
    TextView txtSextaHorario;
    @BindView(R.id.txtSabadoHorario)
    TextView txtSabadoHorario;
    @BindView(R.id.txtDeviceName)
    TextView txtDeviceName;

    private String imei;
    /**
     * Holds the alarm loaded in onCreateView. setAlarmHour edits its days in place, and
     * saveAlarmHour sends those days to the presenter.
     */
    IgnitionAlarm ignitionAlarm;
    private String deviceName;
    private int idDevice;
    @BindView(R.id.switchToggle)
    SwitchCompat switchToggle;

    public static ScheduledAlarmFragment newInstance(){
        return new ScheduledAlarmFragment();
    }


    @Override
    public void setPresenter(ScheduledAlarmContract.Presenter presenter) {
        // checkNotNull throws NullPointerException for a null presenter instead of storing it.
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduled_alarm, container, false);

        // Fills every @BindView field from the inflated layout. It must run before any of those
        // views are used below.
        ButterKnife.bind(this, view);

        // The stored alarm is looked up by imei, so the host must have called setImei before this
        // view is created.
        ignitionAlarm = LocalSettings.getLocalSettings(context()).getIgnitionAlarmByImei(imei);

        // First visit for this imei: seven empty days are saved, then read back through the same
        // lookup, so later code always works on the looked-up alarm.
        if (ignitionAlarm == null){
            ArrayList<IgnitionAlarm.DayAlarm> daysAlarmDefault = getDaysAlarmDefault();

            LocalSettings.getLocalSettings(context()).saveIgnitionAlarm(imei, daysAlarmDefault, idDevice);

            ignitionAlarm = LocalSettings.getLocalSettings(context()).getIgnitionAlarmByImei(imei);
        }

        // Only days flagged active get a label. Inactive days keep the text the layout gives them.
        for (IgnitionAlarm.DayAlarm dayAlarm : ignitionAlarm.daysAlarms){
            if (dayAlarm.isActive) {
                setAlarmHourView(dayAlarm.day, dayAlarm.startHour, dayAlarm.endHour);
            }
        }

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // SRC_ATOP paints the arrow white while keeping its shape's alpha.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(
                getResources().getColor(R.color.colorWhite),
                PorterDuff.Mode.SRC_ATOP
        );
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);

        // Each button passes the DayAlarm at a fixed index, Sunday 0 through Saturday 6.
        // daysAlarms must therefore hold seven days in that order, as the default list built below
        // does.
        btnDomingo.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(0));
        });

        btnSegunda.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(1));
        });

        btnTerca.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(2));
        });

        btnQuarta.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(3));
        });

        btnQuinta.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(4));
        });

        btnSexta.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(5));
        });

        btnSabado.setOnClickListener((button) -> {
            presenter.openHourSelector(ignitionAlarm.daysAlarms.get(6));
        });

        // The switch reflects one alarm-active flag that is read and written without any device
        // key. Its state is set before the listener is attached, so restoring it does not write
        // the flag back, while each later toggle writes immediately.
        if (LocalSettings.getLocalSettings(context()).isAlarmActive()){
            switchToggle.setChecked(true);
        }else{
            switchToggle.setChecked(false);
        }

        switchToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            LocalSettings.getLocalSettings(context()).setAlarmActive(isChecked);
        });

        txtDeviceName.setText(deviceName);

        return view;
    }

    /**
     * Maps 0 (Sunday) through 6 (Saturday) to that day's label. Start 08:00 and end 18:00 give
     * "das 08:00 até 18:00". Any other day value changes nothing.
     */
    @SuppressLint("SetTextI18n")
    private void setAlarmHourView(int dayOfWeek, String horaInicio, String horaFim) {

        switch (dayOfWeek){
            case 0://sunday
                txtDomingoHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
            case 1://monday
                txtSegundaHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
            case 2://tuesday
                txtTercaHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
            case 3://wednesday
                txtQuartaHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
            case 4://thursday
                txtQuintaHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
            case 5://friday
                txtSextaHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
            case 6://saturday
                txtSabadoHorario.setText("das "+ horaInicio+" até "+ horaFim);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the toolbar's home button to reach onOptionsItemSelected.
        setHasOptionsMenu(true);

    }

    /**
     * context() and activity() give callers of the view interface the host's context and activity.
     * Both return null while the fragment is detached.
     */
    @Override
    public Context context() {
        return getContext();
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            // The up arrow closes the host activity rather than stepping back through a back
            // stack.
            case android.R.id.home:
                getActivity().supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void setIdDevice(int idDevice) {
        this.idDevice = idDevice;
    }

    /**
     * Sends all seven days, edited or not, to the presenter, then shows the success toast without
     * checking any result.
     */
    @Override
    public void saveAlarmHour() {
        presenter.saveIgnitionAlarm(imei, ignitionAlarm.daysAlarms, idDevice);

        Toast.makeText(activity(), "Horário Autorizado salvo com sucesso!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Updates the label first, then marks the matching day active with the new hours. Nothing is
     * persisted until saveAlarmHour. Example: day 2 with 08:00 and 18:00 sets the Tuesday entry
     * and its text.
     */
    @Override
    public void setAlarmHour(int day, String horaInicio, String horaFim) {

        setAlarmHourView(day, horaInicio, horaFim);

        for (IgnitionAlarm.DayAlarm dayAlarm : ignitionAlarm.daysAlarms){
            if (dayAlarm.day == day) {
                dayAlarm.isActive = true;
                dayAlarm.startHour = horaInicio;
                dayAlarm.endHour = horaFim;
            }
        }
    }


    /**
     * Builds the seven days in index order 0 to 6 with empty start and end hours, matching the
     * fixed indexes used by the day buttons. isActive is left at its default.
     */
    private ArrayList<IgnitionAlarm.DayAlarm> getDaysAlarmDefault(){
        ArrayList<IgnitionAlarm.DayAlarm> daysAlarms = new ArrayList<>();

        IgnitionAlarm.DayAlarm domingo = new IgnitionAlarm.DayAlarm();
        domingo.day = 0;
        domingo.startHour = "";
        domingo.endHour = "";
        daysAlarms.add(domingo);

        IgnitionAlarm.DayAlarm segunda = new IgnitionAlarm.DayAlarm();
        segunda.day = 1;
        segunda.startHour = "";
        segunda.endHour = "";
        daysAlarms.add(segunda);

        IgnitionAlarm.DayAlarm terca = new IgnitionAlarm.DayAlarm();
        terca.day = 2;
        terca.startHour = "";
        terca.endHour = "";
        daysAlarms.add(terca);

        IgnitionAlarm.DayAlarm quarta = new IgnitionAlarm.DayAlarm();
        quarta.day = 3;
        quarta.startHour = "";
        quarta.endHour = "";
        daysAlarms.add(quarta);

        IgnitionAlarm.DayAlarm quinta = new IgnitionAlarm.DayAlarm();
        quinta.day = 4;
        quinta.startHour = "";
        quinta.endHour = "";
        daysAlarms.add(quinta);

        IgnitionAlarm.DayAlarm sexta = new IgnitionAlarm.DayAlarm();
        sexta.day = 5;
        sexta.startHour = "";
        sexta.endHour = "";
        daysAlarms.add(sexta);

        IgnitionAlarm.DayAlarm sabado = new IgnitionAlarm.DayAlarm();
        sabado.day = 6;
        sabado.startHour = "";
        sabado.endHour = "";
        daysAlarms.add(sabado);

        return daysAlarms;
    }
}
