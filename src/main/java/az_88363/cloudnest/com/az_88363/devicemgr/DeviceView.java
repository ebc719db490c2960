/*
 * Shows one logger device as a list row and keeps that row current. The constructor looks up the
 * row's widgets, picks which value slots, titles and units to show from the device's meter type (0
 * to 3), fills them once through updateVal and then registers with the DeviceMgr singleton. Each
 * later onDataUpdate for the same MAC runs updateVal again on the UI thread, which redraws values,
 * error codes, mode text, alarm colours and icons, and the battery icon. shutdown unregisters the
 * callback and must be called when the row is discarded.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363.R;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;

/**
 * Row binding for a single device; it receives DeviceMgr callbacks from the end of the constructor
 * until shutdown is called.
 */
public class DeviceView implements IDeviceCallback{
    ImageView imgBattery,imgAlarm;
    ImageView imgAlarm1,imgAlarm2,imgAlarm3,imgAlarm5;
    TextView txtSN,txtStatus;
    TextView txtVal1Title,txtVal2Title,txtVal3Title,txtVal5Title;
    TextView txtVal1,txtVal2,txtVal3,txtVal5;
    TextView txtId;
    /**
     * Unit suffixes appended to formatted values; set in the constructor and set again on every
     * updateVal call, and left null for slots a meter type does not use.
     */
    String unit1,unit2,unit3,unit4,unit5;
    /**
     * Read once in the constructor and never reassigned, so the slot layout chosen there and every
     * branch of updateVal key on the same type for the row's lifetime.
     */
    int meterType;
    /**
     * One decimal place for readings, e.g. 23.456 shows as 23.5. DecimalFormat is not thread-safe
     * and these static instances are shared by all rows; onDataUpdate posts its updateVal calls to
     * the UI thread.
     */
    static DecimalFormat df = new DecimalFormat( "0.0" );
    /**
     * Error numbers are padded to two digits, e.g. 3 shows as 03.
     */
    static DecimalFormat errDf = new DecimalFormat( "00" );
    View rowView;
    LoggerDevice device;
    Activity activity;

    /**
     * Every widget id looked up below must exist in rowView except txtId, which is null-checked;
     * the last step registers this object with DeviceMgr, so the caller owns the matching shutdown
     * call.
     */
    public DeviceView(View rowView, LoggerDevice device, Activity activity)
    {
        this.rowView = rowView;
        this.device = device;
        this.activity = activity;
        meterType = device.getMeterType();
        imgBattery = rowView.findViewById(R.id.imgBattery);
        imgAlarm = rowView.findViewById(R.id.imgAlarm);
        imgAlarm1 = rowView.findViewById(R.id.imgAlarm1);
        imgAlarm2 = rowView.findViewById(R.id.imgAlarm2);
        imgAlarm3 = rowView.findViewById(R.id.imgAlarm3);
        imgAlarm5 = rowView.findViewById(R.id.imgAlarm5);


        txtSN = rowView.findViewById( R.id.txtSN );
        txtStatus = rowView.findViewById( R.id.txtStatus );
        txtVal1Title = rowView.findViewById( R.id.txtVal1Title );
        txtVal2Title = rowView.findViewById( R.id.txtVal2Title );
        txtVal3Title = rowView.findViewById( R.id.txtVal3Title );
        txtVal5Title = rowView.findViewById( R.id.txtVal5Title );

        txtVal1 = rowView.findViewById( R.id.txtVal1 );
        txtVal2 = rowView.findViewById( R.id.txtVal2 );
        txtVal3 = rowView.findViewById( R.id.txtVal3 );
        txtVal5 = rowView.findViewById( R.id.txtVal5 );
        txtId = rowView.findViewById( R.id.txtId );

        txtSN.setText("s/n:"+device.getSnString() );
        // txtId is optional in the row layout, so rows without it still bind.
        if( txtId != null )
            txtId.setText( device.getDeviceName() );

        // The summary alarm icon starts hidden; updateVal shows it when any alarm bit it checks
        // for this type is set.
        imgAlarm.setVisibility(View.INVISIBLE );

        Log.d("DeviceView",                "meterType "+meterType);
        // Type 0 shows slot 1 only, types 1 and 2 show slots 1 and 2, and type 3 shows slots 1 to
        // 3; slot 5 is hidden for all four. Any other type hides no slot here and gets no values
        // in updateVal.
        if(meterType == 0)
        {
            imgAlarm1.setVisibility(View.INVISIBLE );
            imgAlarm2.setVisibility(View.INVISIBLE );
            imgAlarm3.setVisibility(View.INVISIBLE );
            imgAlarm5.setVisibility(View.INVISIBLE );

            txtVal2Title.setVisibility( View.INVISIBLE );
            txtVal3Title.setVisibility( View.INVISIBLE );
            txtVal5Title.setVisibility( View.INVISIBLE );

            txtVal2.setVisibility( View.INVISIBLE );
            txtVal3.setVisibility( View.INVISIBLE );
            txtVal5.setVisibility( View.INVISIBLE );

            txtVal1Title.setText("T1:");
            unit1 = UnitConverter.temperatureUnit( device );
        }
        else if(meterType == 1||  meterType == 2)
        {
            imgAlarm1.setVisibility(View.INVISIBLE );
            imgAlarm2.setVisibility(View.INVISIBLE );
            imgAlarm3.setVisibility(View.INVISIBLE );
            imgAlarm5.setVisibility(View.INVISIBLE );

            txtVal3Title.setVisibility( View.INVISIBLE );
            txtVal5Title.setVisibility( View.INVISIBLE );

            txtVal3.setVisibility( View.INVISIBLE );
            txtVal5.setVisibility( View.INVISIBLE );

            txtVal1Title.setText("T1:");
            unit1 = UnitConverter.temperatureUnit( device );
            // Type 1 shows a second temperature; type 2 shows relative humidity in percent.
            if( meterType == 1 ) {
                txtVal2Title.setText("T2:");
                unit2 = UnitConverter.temperatureUnit( device );
            }
            else {
                txtVal2Title.setText("RH:");
                unit2 = "%";
            }
        }
        else if(meterType == 3)
        {
            imgAlarm1.setVisibility(View.INVISIBLE );
            imgAlarm2.setVisibility(View.INVISIBLE );
            imgAlarm3.setVisibility(View.INVISIBLE );
            imgAlarm5.setVisibility(View.INVISIBLE );

            txtVal5Title.setVisibility( View.INVISIBLE );

            txtVal5.setVisibility( View.INVISIBLE );

            txtVal1Title.setText("T1:");
            unit1 = UnitConverter.temperatureUnit( device );

            txtVal2Title.setText("RH:");
            unit2 = "%";

            txtVal3Title.setText("P:");
            unit3 = UnitConverter.pressureUnit( device );
        }
        // Fill the row with the current readings now; later refreshes arrive only through
        // onDataUpdate.
        updateVal();
        // Registration comes after the first fill; shutdown removes it again.
        DeviceMgr.getInstance().addCallback( this );
    }

    public View getView(){
        return rowView;
    }

    /**
     * Unregisters from DeviceMgr and drops the Activity reference, so the row stops refreshing and
     * no longer holds the Activity.
     */
    public void shutdown()
    {
        DeviceMgr.getInstance().removeCallback( this );
        activity = null;
    }




    /**
     * Ignored: this row reacts only to data updates for its own device.
     */
    @Override
    public void onAddDevice(LoggerDevice device) {

    }

    @Override
    public void onRemoveDevice(LoggerDevice device) {

    }

    /**
     * Matches by MAC rather than object identity, so a different LoggerDevice instance with the
     * same MAC still refreshes this row; widget changes are posted to the UI thread, the only
     * thread allowed to touch views.
     */
    @Override
    public void onDataUpdate(LoggerDevice device) {
        Log.d("DeviceView",                "onDataUpdate ");
        if( device.getMac().equals( this.device.getMac() ) ){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    updateVal();
                }
            } );
        }
    }

    /**
     * Redraws the whole row from this.device in order: units, values, mode text, alarms, battery,
     * serial and name. Colours and alarm icons are reset before being set, so repeated calls leave
     * nothing stale from an earlier reading.
     */
    public void updateVal(){


        // Units are read again on each call, so a change in what UnitConverter returns for this
        // device shows on the next refresh without rebuilding the row.
        if(meterType == 0)
        {
            unit1 =  UnitConverter.temperatureUnit( device );
        }
        else if(meterType == 1||  meterType == 2)
        {

            unit1 =  UnitConverter.temperatureUnit( device );
            if( meterType == 1 ) {
                unit2 =  UnitConverter.temperatureUnit( device );
            }
            else {
                unit2 = "%";
            }
        }
        else if(meterType == 3)
        {
            unit1 =  UnitConverter.temperatureUnit( device );
            unit2 = "%";
            unit3 = UnitConverter.pressureUnit( device );
        }

        //txtVal values; raw values from 32667 upwards are error codes
        if(meterType == 0)
        {
            // A raw value below 32667 is converted through UnitConverter and shown with its unit;
            // otherwise it is shown as E plus 32767 minus the raw value, e.g. raw 32765 gives 2
            // and shows E02.
            if( device.getVal1() < 32667 ){
                txtVal1.setText(df.format(UnitConverter.temperatureConvert( device,device.getVal1())) +unit1);
            }else{
                txtVal1.setText("E"+errDf.format(32767-device.getVal1()));
            }
        }else if(meterType == 1){
            if( device.getVal1()< 32667 ){
                txtVal1.setText(df.format(UnitConverter.temperatureConvert( device,device.getVal1()))+unit1);
            }else{
                txtVal1.setText("E"+errDf.format(32767-device.getVal1()));
            }
            if( device.getVal2() < 32667 ){
                txtVal2.setText(df.format(UnitConverter.temperatureConvert( device, device.getVal2()))+unit2);
            }else{
                txtVal2.setText("E"+errDf.format(32767-device.getVal2()));
            }
        }else if(meterType == 2){
            if( device.getVal1() < 32667 ){
                txtVal1.setText(df.format(UnitConverter.temperatureConvert( device, device.getVal1()))+unit1);
            }else{
                txtVal1.setText("E"+errDf.format(32767-device.getVal1()));
            }
            if( device.getVal2() < 32667 ){
                // Humidity is the raw value divided by ten without UnitConverter, e.g. raw 456
                // shows 45.6%.
                txtVal2.setText(df.format((double)device.getVal2()/10)+unit2);
            }else{
                txtVal2.setText("E"+errDf.format(32767-device.getVal2()));
            }
        }else if(meterType == 3){
            if( device.getVal1()  < 32667 ){
                txtVal1.setText(df.format(UnitConverter.temperatureConvert( device, device.getVal1() ) ) + unit1 );
            }else{
                txtVal1.setText("E"+errDf.format(32767- device.getVal1()) );
            }
            if( device.getVal2()  < 32667 ){
                txtVal2.setText(df.format((double) device.getVal2()/10)+unit2 );
            }else{
                txtVal2.setText("E"+errDf.format(32767- device.getVal2()) );
            }
            if( device.getVal3()  < 32667 ){
                // Pressure goes through UnitConverter with unit3 as suffix and uses the same error
                // rule as the other slots.
                txtVal3.setText(df.format(UnitConverter.pressureConvert( device, device.getVal3() )) + unit3 );
            }else{
                txtVal3.setText("E"+errDf.format(32767- device.getVal3()) );
            }
            Log.d("DeviceView",                "txtVal1["+txtVal1.getText()+"]     txtVal2["+txtVal2.getText()+"]         txtVal3["+txtVal3.getText()+"]    ");
        }
        //txtStatus
        if( device.getMode() == 0x0 ){
            // Modes 0 to 2 each get a label; any other mode clears the text.
            txtStatus.setText("Standby");
        }
        else if( device.getMode() == 0x1 ){
            txtStatus.setText("Record");
        }
        else if( device.getMode() == 0x2 ){
            txtStatus.setText("Stopped");
        }
        else{
            txtStatus.setText("");
        }
        //imgAlarm
        imgAlarm.setVisibility(View.INVISIBLE);
        // Hide every alarm icon first so alarms that have cleared since the last reading
        // disappear; the branches below only turn icons on.
        imgAlarm1.setVisibility(View.INVISIBLE);
        imgAlarm2.setVisibility(View.INVISIBLE);
        imgAlarm3.setVisibility(View.INVISIBLE);
        imgAlarm5.setVisibility(View.INVISIBLE);

        // Only the bit pairs for the slots a type shows are checked; bits 1 and 0 are never read
        // here.
        byte alarmFlag = device.getAlarmFlag();
        //Alarm define: Alm1_Hi[7],Alm1_Low[6],Alm2_Hi[5],Alm2_Low[4],Alm3_Hi[3],Alm3_Low[2],Alm4_Hi[1],Alm4_Low[0].
        if(meterType == 0)
        {
            //txtVal1
            txtVal1.setTextColor(Color.parseColor("#000000"));
            // High and low bits both set shows p12_1, high only p11, low only p12; each case turns
            // the value red and shows the summary icon. The combined case must be tested first or
            // it would be taken as high only.
            if( (alarmFlag& 0x80)!=0 && (alarmFlag& 0x40)!=0 )
            {
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p12_1);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x80) != 0){
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p11);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x40) != 0){
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p12);
                imgAlarm.setVisibility(View.VISIBLE);
            }


        }
        else if(meterType == 1||  meterType == 2)
        {
            //txtVal1
            txtVal1.setTextColor(Color.parseColor("#000000"));
            txtVal2.setTextColor(Color.parseColor("#000000"));
            // Slot 1 uses bits 7 and 6 with the same three-way choice as type 0.
            if( (alarmFlag& 0x80)!=0 && (alarmFlag& 0x40)!=0 )
            {
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p12_1);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x80) != 0){
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p11);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x40) != 0){
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p12);
                imgAlarm.setVisibility(View.VISIBLE);
            }


            // Slot 2 uses bits 5 and 4 with the same three-way choice.
            if( (alarmFlag& 0x20)!=0 && (alarmFlag& 0x10)!=0 )
            {
                txtVal2.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm2.setVisibility(View.VISIBLE);
                imgAlarm2.setImageResource(R.drawable.p12_1);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x20) != 0){
                txtVal2.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm2.setVisibility(View.VISIBLE);
                imgAlarm2.setImageResource(R.drawable.p11);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x10) != 0){
                txtVal2.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm2.setVisibility(View.VISIBLE);
                imgAlarm2.setImageResource(R.drawable.p12);
                imgAlarm.setVisibility(View.VISIBLE);
            }



        }
        else if(meterType == 3)
        {
            //txtVal1
            txtVal1.setTextColor(Color.parseColor("#000000"));
            txtVal2.setTextColor(Color.parseColor("#000000"));
            txtVal3.setTextColor(Color.parseColor("#000000"));
            // Same three-way test on bits 7 and 6 as for the other types.
            if( (alarmFlag&0x80&0xff)!=0 && (alarmFlag& 0x40&0xff)!=0 )
            {
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p12_1);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x80) != 0){
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p11);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x40) != 0){
                txtVal1.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm1.setVisibility(View.VISIBLE);
                imgAlarm1.setImageResource(R.drawable.p12);
                imgAlarm.setVisibility(View.VISIBLE);
            }


            if( (alarmFlag&0x20)!=0 && (alarmFlag& 0x10)!=0 )
            {
                txtVal2.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm2.setVisibility(View.VISIBLE);
                imgAlarm2.setImageResource(R.drawable.p12_1);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x20) != 0){
                txtVal2.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm2.setVisibility(View.VISIBLE);
                imgAlarm2.setImageResource(R.drawable.p11);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x10) != 0){
                txtVal2.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm2.setVisibility(View.VISIBLE);
                imgAlarm2.setImageResource(R.drawable.p12);
                imgAlarm.setVisibility(View.VISIBLE);
            }


            // Slot 3, pressure, uses bits 3 and 2.
            if( (alarmFlag&0x8)!=0 && (alarmFlag& 0x4)!=0 )
            {
                txtVal3.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm3.setVisibility(View.VISIBLE);
                imgAlarm3.setImageResource(R.drawable.p12_1);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x8) != 0){
                txtVal3.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm3.setVisibility(View.VISIBLE);
                imgAlarm3.setImageResource(R.drawable.p11);
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if((alarmFlag & 0x4) != 0){
                txtVal3.setTextColor(Color.parseColor("#FF0000"));
                imgAlarm3.setVisibility(View.VISIBLE);
                imgAlarm3.setImageResource(R.drawable.p12);
                imgAlarm.setVisibility(View.VISIBLE);
            }
        }

        //imgBattery
        if( device.getBattery() > 66 ){
            // Battery above 66 shows p7, above 11 up to 66 shows p8, and 11 or below shows p9;
            // e.g. 50 gives p8.
            imgBattery.setImageResource(R.drawable.p7);
        }
        else if( device.getBattery() > 11 ){
            imgBattery.setImageResource(R.drawable.p8);
        }
        else{
            imgBattery.setImageResource(R.drawable.p9);
        }

        //txtSN
        txtSN.setText("s/n:"+device.getSnString());
        //txtId
        if( txtId != null )
            txtId.setText(device.getDeviceName());

    }
}
