/*
 * Shows one logger's configuration on a details screen. onCreateView looks the device up by id
 * through DeviceMgr, then setSampleRateText, setStartMode, setStopMode and setAlarmType write the
 * sample rate, estimated duration, start and stop conditions and alarm thresholds into text views.
 * Those setters all read the field dev, so they rely on onCreateView resolving it first, and a
 * missing device leaves the screen before they run. On each resume the title bar back action is
 * installed, a DeviceView is built over the inflated root view and the last known location is
 * shown; onPause shuts the DeviceView down.
 */
package az_88363.cloudnest.com.az_88363;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.DeviceView;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363.utils.FileUtil;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentDetails extends Fragment implements LocationListener {

	static String TAG = "FragmentDetails";

	/**
	 * The current DeviceView over rootView; it is replaced on each resume and shut down by onPause
	 * and by the title bar back action.
	 */
	DeviceView viewDev;
	/**
	 * Supplied through setDeviceid on first creation, or restored from the "devId" entry of the
	 * saved state when the system recreates the fragment.
	 */
	String deviceid;
	private LoggerDevice dev;
	private LayoutInflater inflater;

	/**
	 * Only stores the id; it is read in onCreateView and onSaveInstanceState, so it must be set
	 * before the fragment's view is created.
	 */
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	View rootView;
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * Hours and minutes, then day, short month name and year; Locale.US keeps the month name in
	 * English whatever the device locale.
	 */
	static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
	TextView txtId2, txtInfo1, txtInfo2, txtInfo3, txtInfo4, txtInfo5;
	LinearLayout layoutAlarm1, layoutAlarm2, layoutAlarm3;
	TextView txtGPS1, txtGPS2, txtF1, txtF2, txtF3, txtAlarm1H, txtAlarm2H, txtAlarm3H, txtAlarm1L, txtAlarm2L, txtAlarm3L;
	DecimalFormat df2 = new DecimalFormat("0.0");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;

		// dev must be resolved from deviceid before any setter below runs, since they all read
		// from it. A fragment the system recreates gets the id back from its saved state.
		if (savedInstanceState != null)
			deviceid = savedInstanceState.getString("devId");
		dev = DeviceMgr.getInstance().getDevice(deviceid);
		rootView = inflater.inflate(R.layout.fragment_details, container, false);
		txtGPS1 = rootView.findViewById(R.id.txtGPS1);
		txtGPS2 = rootView.findViewById(R.id.txtGPS2);
		txtId2 = rootView.findViewById(R.id.txtId2);

		txtInfo1 = rootView.findViewById(R.id.txtInfo1);
		txtInfo2 = rootView.findViewById(R.id.txtInfo2);
		txtInfo3 = rootView.findViewById(R.id.txtInfo3);
		txtInfo4 = rootView.findViewById(R.id.txtInfo4);
		txtInfo5 = rootView.findViewById(R.id.txtInfo5);

		layoutAlarm1 = rootView.findViewById(R.id.layoutAlarm1);
		layoutAlarm2 = rootView.findViewById(R.id.layoutAlarm2);
		layoutAlarm3 = rootView.findViewById(R.id.layoutAlarm3);
		txtF1 = rootView.findViewById(R.id.txtF1);
		txtF2 = rootView.findViewById(R.id.txtF2);
		txtF3 = rootView.findViewById(R.id.txtF3);
		txtAlarm1H = rootView.findViewById(R.id.txtAlarm1H);
		txtAlarm2H = rootView.findViewById(R.id.txtAlarm2H);
		txtAlarm3H = rootView.findViewById(R.id.txtAlarm3H);
		txtAlarm1L = rootView.findViewById(R.id.txtAlarm1L);
		txtAlarm2L = rootView.findViewById(R.id.txtAlarm2L);
		txtAlarm3L = rootView.findViewById(R.id.txtAlarm3L);
		// All three threshold rows start hidden; setAlarmType shows only the rows of enabled
		// channels, so rows for absent channels stay hidden.
		layoutAlarm1.setVisibility(View.GONE);
		layoutAlarm2.setVisibility(View.GONE);
		layoutAlarm3.setVisibility(View.GONE);

		// The device may have gone offline since this screen was opened; it leaves as
		// FragmentLoggerId does.
		if (dev == null) {
			Toast.makeText(getActivity(), "Device Offline", Toast.LENGTH_SHORT).show();
			getFragmentManager().popBackStack();
			return rootView;
		}
		txtId2.setText(dev.getDeviceName());
		// The device's rate is taken as a count of seconds; the setter also reads the meter type
		// to estimate how long logging can run.
		setSampleRateText(dev.getSampleRate());

		setStartMode();
		setStopMode();
		setAlarmType();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in onCreateView.
		outState.putString("devId", deviceid);
	}

	DecimalFormat df = new DecimalFormat("0.0");

	/**
	 * Fills txtInfo5 with the alarm type, then shows a high and low threshold row for each channel
	 * the meter type has. Meter type 0 has one temperature channel, 1 has two, 2 has temperature
	 * and RH, 3 adds pressure. A row becomes visible only when its Hi enable flag is set; the Lo
	 * value is shown in that row whatever its own flag. An alarm mode or meter type outside the
	 * handled values leaves the text as the layout has it.
	 */
	void setAlarmType() {

		int alarmType = dev.getAlarmMode();
		boolean Hi1Enable = dev.Hi1Enable;
		int Hi1Value = dev.Hi1Value;

		boolean Lo1Enable = dev.Lo1Enable;
		int Lo1Value = dev.Lo1Value;

		boolean Hi2Enable = dev.Hi2Enable;
		int Hi2Value = dev.Hi2Value;

		boolean Lo2Enable = dev.Lo2Enable;
		int Lo2Value = dev.Lo2Value;

		boolean Hi3Enable = dev.Hi3Enable;
		int Hi3Value = dev.Hi3Value;

		boolean Lo3Enable = dev.Lo3Enable;
		int Lo3Value = dev.Lo3Value;

		// alarm mode 0: single event, 1: cumulative
		if (alarmType == 0) {

			// Here the type reads as disabled only when no Hi flag of the meter's channels is set.
			if (dev.getMeterType() == 0) {
				if (Hi1Enable == false)
					txtInfo5.setText("Alarm Type Disabled");
				else
					txtInfo5.setText("Alarm Type Single event");
			} else if (dev.getMeterType() == 1) {
				if (Hi1Enable != true && Hi2Enable != true)
					txtInfo5.setText("Alarm Type Disabled");
				else
					txtInfo5.setText("Alarm Type Single event");
			} else if (dev.getMeterType() == 2) {
				if (Hi1Enable != true && Hi2Enable != true)
					txtInfo5.setText("Alarm Type Disabled");
				else
					txtInfo5.setText("Alarm Type Single event");
			} else if (dev.getMeterType() == 3) {
				if (Hi1Enable != true && Hi2Enable != true && Hi3Enable != true)
					txtInfo5.setText("Alarm Type Disabled");
				else
					txtInfo5.setText("Alarm Type Single event");
			}

		} else if (alarmType == 1) {

			// count time is in 5 minute steps, an unsigned byte (up to 144)
			int alarmCumulative = dev.getAlarmCountTime() & 0xFF;
			// 12 steps of 5 minutes make an hour. For example 30 steps give 30 / 12 = 2 hours and
			// 30 % 12 = 6 steps, shown as "2hours 30 mins"; 144 gives "12hours 0 mins".
			int alarmCumulativeH = alarmCumulative / 12;
			int alarmCumulativeM = alarmCumulative % 12;

			String cumulativeTimeS = (alarmCumulativeM * 5) + " mins";
			if (alarmCumulativeH > 0)
				cumulativeTimeS = alarmCumulativeH + "hours " + cumulativeTimeS;

			txtInfo5.setText("Alarm Type Cumulative, " + cumulativeTimeS);
		}

		if (dev.getMeterType() == 0) {

			if (Hi1Enable) {
				layoutAlarm1.setVisibility(View.VISIBLE);
				txtF1.setText("T");
				// A raw value is converted to the device's temperature unit only inside [-220,
				// 32667); outside that range the field is left blank.
				if (Hi1Value < 32667 && Hi1Value >= -220)
					txtAlarm1H.setText(df.format(UnitConverter
							.temperatureConvert(dev, Hi1Value)));
				else
					txtAlarm1H.setText("");
				if (Lo1Value < 32667 && Lo1Value >= -220)
					txtAlarm1L.setText(df.format(UnitConverter
							.temperatureConvert(dev, Lo1Value)));
				else
					txtAlarm1L.setText("");
			}

		} else if (dev.getMeterType() == 1) {

			if (Hi1Enable || Hi2Enable) {
				if (Hi1Enable) {
					layoutAlarm1.setVisibility(View.VISIBLE);
					txtF1.setText("T1");
					if (Hi1Value < 32667 && Hi1Value >= -220)
						txtAlarm1H.setText(df.format(UnitConverter
								.temperatureConvert(dev, Hi1Value)));
					else
						txtAlarm1H.setText("");
					if (Lo1Value < 32667 && Lo1Value >= -220)
						txtAlarm1L.setText(df.format(UnitConverter
								.temperatureConvert(dev, Lo1Value)));
					else
						txtAlarm1L.setText("");
				}
				if (Hi2Enable) {
					layoutAlarm2.setVisibility(View.VISIBLE);
					txtF2.setText("T2");
					if (Hi2Value < 32667 && Hi2Value >= -220)
						txtAlarm2H.setText(df.format(UnitConverter
								.temperatureConvert(dev, Hi2Value)));
					else
						txtAlarm2H.setText("");
					if (Lo2Value < 32667 && Lo2Value >= -220)
						txtAlarm2L.setText(df.format(UnitConverter
								.temperatureConvert(dev, Lo2Value)));
					else
						txtAlarm2L.setText("");
				}
			}

		} else if (dev.getMeterType() == 2) {

			if (Hi1Enable || Hi2Enable) {
				if (Hi1Enable) {
					layoutAlarm1.setVisibility(View.VISIBLE);
					txtF1.setText("T1");
					if (Hi1Value < 32667 && Hi1Value >= -220)
						txtAlarm1H.setText(df.format(UnitConverter
								.temperatureConvert(dev, Hi1Value)));
					else
						txtAlarm1H.setText("");
					if (Lo1Value < 32667 && Lo1Value >= -220)
						txtAlarm1L.setText(df.format(UnitConverter
								.temperatureConvert(dev, Lo1Value)));
					else
						txtAlarm1L.setText("");
				}
				if (Hi2Enable) {
					layoutAlarm2.setVisibility(View.VISIBLE);
					txtF2.setText("RH");
					// RH thresholds use a lower bound of 0 instead of the temperature bound, and
					// rhConvert instead of temperatureConvert.
					if (Hi2Value < 32667 && Hi2Value >= 0)
						txtAlarm2H.setText(df.format(UnitConverter.rhConvert(
								dev, Hi2Value)));
					else
						txtAlarm2H.setText("");
					if (Lo2Value < 32667 && Lo2Value >= 0)
						txtAlarm2L.setText(df.format(UnitConverter.rhConvert(
								dev, Lo2Value)));
					else
						txtAlarm2L.setText("");
				}
			}

		} else if (dev.getMeterType() == 3) {

			// With no channel enabled all rows stay hidden as set in onCreateView, which is also
			// what the other meter types end up with when no flag is set.
			if (!(Hi1Enable || Hi2Enable || Hi3Enable))
				return;
			if (Hi1Enable) {
				layoutAlarm1.setVisibility(View.VISIBLE);
				txtF1.setText("T");
				if (Hi1Value < 32667 && Hi1Value >= -220)
					txtAlarm1H.setText(df.format(UnitConverter
							.temperatureConvert(dev, Hi1Value)));
				else
					txtAlarm1H.setText("");
				if (Lo1Value < 32667 && Lo1Value >= -220)
					txtAlarm1L.setText(df.format(UnitConverter
							.temperatureConvert(dev, Lo1Value)));
				else
					txtAlarm1L.setText("");
			}
			if (Hi2Enable) {
				layoutAlarm2.setVisibility(View.VISIBLE);
				txtF2.setText("RH");
				if (Hi2Value < 32667 && Hi2Value >= 0)
					txtAlarm2H.setText(df.format(UnitConverter.rhConvert(dev,
							Hi2Value)));
				else
					txtAlarm2H.setText("");
				if (Lo2Value < 32667 && Lo2Value >= 0)
					txtAlarm2L.setText(df.format(UnitConverter.rhConvert(dev,
							Lo2Value)));
				else
					txtAlarm2L.setText("");
			}
			if (Hi3Enable) {
				layoutAlarm3.setVisibility(View.VISIBLE);
				txtF3.setText("Baro");
				// Pressure thresholds are accepted only from 3000 up, and are converted with
				// pressureConvert.
				if (Hi3Value < 32667 && Hi3Value >= 3000)
					txtAlarm3H.setText(df.format(UnitConverter.pressureConvert(
							dev, Hi3Value)));
				else
					txtAlarm3H.setText("");
				if (Lo3Value < 32667 && Lo3Value >= 3000)
					txtAlarm3L.setText(df.format(UnitConverter.pressureConvert(
							dev, Lo3Value)));
				else
					txtAlarm3L.setText("");
			}
		}

	}

	/**
	 * Stop method 0 means a key stop and 1 a stop at a set time; logging method 1 stops when
	 * memory is full and 0 loops over memory. Each of the four pairs has its own text, and any
	 * other pair leaves txtInfo4 unchanged.
	 */
	void setStopMode() {

		int stopMode = dev.getLoggingStopMethod();
		int loggingMode = dev.getLoggingMethod();

		if (stopMode == 0
				&& loggingMode == 1) {
			txtInfo4.setText("Memory full or key stop");
		} else if (stopMode == 0
				&& loggingMode == 0) {
			txtInfo4.setText("Memory loop till key stop");
		} else if (loggingMode == 1
				&& stopMode == 1) {
			Date baseTime = new Date();
			try {
				// The device stores times as seconds after this fixed base instant; if parsing
				// fails, the base stays the current time set just above.
				baseTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Multiplying by 1000L keeps the product in long arithmetic so a large second count is
			// not cut to int range; for example 86400 seconds puts the stop one day after the
			// base.
			Date stopTime = new Date(baseTime.getTime() + dev.getLogStopTime()
					* 1000L);
			txtInfo4.setText("Memory full or on Date/Time " + sdf2.format(stopTime));
		} else if (loggingMode == 0
				&& stopMode == 1) {
			Date baseTime = new Date();
			try {
				baseTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Date stopTime = new Date(baseTime.getTime() + dev.getLogStopTime()
					* 1000L);
			txtInfo4.setText("Memory loop till Date/Time " + sdf2.format(stopTime));
		}
	}

	/**
	 * Start method 0 is a key start with an optional delay; any other value is a start at a set
	 * time, counted in seconds from the same base instant used for the stop time.
	 */
	void setStartMode() {

		if (dev.getLoggingStartMethod() == 0) {
			// delay is in 10 minute steps, an unsigned byte (up to 144)
			int delaySteps = dev.getDelayStartTime() & 0xFF;
			// Six 10-minute steps make an hour: 15 steps give 15 / 6 = 2 hours and 15 % 6 = 3
			// steps, shown as "2hours 30 mins delay".
			int delayH = delaySteps / 6;
			int delayM = delaySteps % 6;

			String delayTimeS = (delayM * 10) + " mins delay";
			if (delayH > 0)
				delayTimeS = delayH + "hours " + delayTimeS;

			// A zero delay is named in words instead of showing "0 mins delay".
			if (delaySteps == 0)
				txtInfo3.setText("Starting mode key " + "No delay\n");
			else
				txtInfo3.setText("Starting mode key " + delayTimeS);
		} else {
			Date baseTime = new Date();
			try {
				baseTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Date startTime = new Date(baseTime.getTime() + dev.getLogStartTime()
					* 1000L);
			txtInfo3.setText("On time\n" + sdf2.format(startTime));

		}

	}

	/**
	 * Splits the rate in seconds into hours, minutes and seconds, then estimates how long memory
	 * lasts at that rate. For example 3605 gives H=1, M=0, S=5, shown as "1 Hour 0 Minute 5
	 * Second"; 90 gives "1 Minute 30 Second" after trimming the leading space; 3600 gives "1
	 * Hour".
	 */
	void setSampleRateText(int rate) {

		int sampleRateS = rate;
		int sampleRateM = sampleRateS / 60;
		sampleRateS = sampleRateS % 60;
		int sampleRateH = sampleRateM / 60;
		sampleRateM = sampleRateM % 60;

		String sampleRateText = "";
		if (sampleRateH != 0)
			sampleRateText += sampleRateH + " Hour";
		if (sampleRateM != 0)
			sampleRateText += " " + sampleRateM + " Minute";
		if (sampleRateS != 0) {
			// Between hours and seconds an explicit "0 Minute" is put in so the seconds are not
			// read as minutes.
			if (sampleRateH != 0 && sampleRateM == 0)
				sampleRateText += " 0 Minute";
			sampleRateText += " " + sampleRateS + " Second";
		}

		if (sampleRateH == 0 && sampleRateM == 0 && sampleRateS == 0)
			sampleRateText = "0 Second";
		txtInfo1.setText("Sampling rate " + sampleRateText.trim());

		// Record capacity per meter type, falling back to 1 for any other type.
		int records = 1;
		if (dev.getMeterType() == 0)
			records = 48000;
		else if (dev.getMeterType() == 1)
			records = 24000;
		else if (dev.getMeterType() == 2)
			records = 24000;
		else if (dev.getMeterType() == 3)
			records = 16000;

		// Whole hours of logging, then split into days: meter type 0 at a rate of 60 gives 48000 *
		// 60 / 3600 = 800 hours, shown as "33 days 8 hours".
		int totalTimes = (records * rate) / 3600;
		int totalTimesD = totalTimes / 24;
		totalTimes = totalTimes % 24;

		String timeS = totalTimes + " hours";
		if (totalTimesD > 0)
			timeS = totalTimesD + " days " + timeS;

		txtInfo2.setText("Sampling duration " + timeS);

	}

	int count = 0;
	boolean isRunning = true; 


	@Override
	public void onResume() {
		super.onResume();

		// show titlebar
		AppMainActivity act = (AppMainActivity) getActivity();
		act.getTitleBarMgr().Mode_ShowBack("Loggers",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The back action shuts the DeviceView down and replaces the content frame
						// with the logger list, rather than popping the back stack.
						viewDev.shutdown();
						FragmentListLogger fragment = new FragmentListLogger();
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						fragmentTransaction.replace(R.id.content_frame,
								fragment);
						fragmentTransaction
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.commit();

					}
				});

		// A new DeviceView is built on every resume, using rootView from onCreateView; onPause and
		// the back button shut down whichever is current.
		if (dev != null)
			viewDev = new DeviceView(rootView, dev, getActivity());

		// The location is read once on each resume; the result is shown in the GPS fields and the
		// return value is not used here.
		getLocation();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
		if (viewDev != null)
			viewDev.shutdown();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code decides the message; the request code is not checked, and codes not
		// listed show nothing.
		switch (resultCode) {
		case ConnectActivity.ResultCode__NoAction:
			Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT)
					.show();
			break;
		case ConnectActivity.ResultCode__Success:
			Toast.makeText(getActivity(), "Config Saved ", Toast.LENGTH_SHORT)
					.show();
			FragmentManager fragmentManager = getFragmentManager();
			// After a successful save this screen is left for the previous one on the back stack.
			fragmentManager.popBackStack();
			break;
		case ConnectActivity.ResultCode__ConnectFail:
			Toast.makeText(getActivity(), "Connect Fail ", Toast.LENGTH_SHORT)
					.show();
			break;
		case ConnectActivity.ResultCode__SetNameFail:
			Toast.makeText(getActivity(), "Set Name Fail ", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	@SuppressLint("MissingPermission")
	public Location getLocation() {

		LocationManager locMan = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locMan
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// fall back to the last GPS fix
		if (location == null) {
			location = locMan
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		Log.v("Status", "---location:" + location);
		if (location != null) {
			if (location.getLongitude() > 0)
				txtGPS1.setText(df.format(location.getLongitude()) + " E");
			else
				txtGPS1.setText(df.format(location.getLongitude() * -1) + " W");
			if (location.getLatitude() > 0)
				txtGPS2.setText(df.format(location.getLatitude()) + " N");
			else
				txtGPS2.setText(df.format(location.getLatitude() * -1) + " S");
		} else {
			// With no fix from either provider the GPS fields are cleared instead of keeping a
			// stale reading.
			txtGPS1.setText("");
			txtGPS2.setText("");
		}
		return location;
	}

	/**
	 * Required by LocationListener; this fragment reads the location through getLastKnownLocation
	 * on each resume instead.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
