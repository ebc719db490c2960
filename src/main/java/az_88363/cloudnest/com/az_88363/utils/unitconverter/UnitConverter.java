/*
 * Converts between the logger's stored integers, which hold tenths, and display values for
 * temperature, humidity and pressure, and supplies the unit labels. Each overload that takes a
 * LoggerDevice reads the unit code from the device and applies the same rule as the matching
 * int-code overload. The ToLoggerVal methods run the conversion the other way.
 */
package az_88363.cloudnest.com.az_88363.utils.unitconverter;

import android.util.Log;

import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;

public class UnitConverter {
    /**
     * Every method is static, so no instance is needed.
     */
    public UnitConverter(){

    }

    public static double temperatureConvert(LoggerDevice dev, int val){
        return temperatureConvert(dev.getDegUnit(), val);
    }

    // The logger stores tenths of a degree Fahrenheit; unit 1 means the value is given in Celsius.
    public static int temperatureConvertToLoggerVal(LoggerDevice dev, double val) {
        // Logs the unit code and the input of each conversion at debug level.
        Log.d("UnitConverter", "dev.getDegUnit()["+dev.getDegUnit()+"]      val["+val+"]");

        if(dev.getDegUnit() == 1)
        {
            // Rounded: 1.8*val is seldom exact, and a plain cast took -18.0 C to -3 (-17.9 C).
            return (int) Math.round((1.8*val + 32)*10);
        }
        else
        {
            // Fahrenheit input is only multiplied by ten, and the cast truncates toward zero:
            // 77.46 gives 774.
            return (int)((val*10));
        }
    }

    public static double temperatureConvertFromDegC(int degUnit, double val){
        // Any code other than 1 converts to Fahrenheit: 25.0 gives 77.0.
        if(degUnit == 1)
            return val;
        else
            return 1.8*val+32;
    }

    public static double temperatureConvert(int degUnit, int val){
        // For code 1, 770 becomes 77.0, minus 32 gives 45.0, and times 5/9 gives 25.0; any other
        // code returns 77.0.
        if(degUnit == 1)
            return (((double)val/10)-32)*5/9;
        else
            return (double)val/10;
    }

    public static double temperatureConvert(int degUnit, double val){
        if(degUnit == 1)
            return (((val/10)-32)*5/9);
        else
            return (val/10);
    }

    public static String temperatureUnit(LoggerDevice dev){
        return temperatureUnit(dev.getDegUnit());
    }

    /**
     * Returns a new three-byte array in which only the last byte depends on the unit code.
     */
    public static byte[] temperatureUnit2(int degUnit){
        byte[] label;
        if(degUnit == 1)
        {
            label = new byte[3];
            label[0] = (byte)0xa2;
            label[1] = (byte)0x58;
            label[2] = (byte)0x43;
        }
        else
        {
            label = new byte[3];
            label[0] = (byte)0xa2;
            label[1] = (byte)0x58;
            label[2] = (byte)0x46;
        }
    return label;
    }

    public static String temperatureUnit(int degUnit){
        String unit = "";
        if(degUnit == 1)
            unit = "\u00B0C";
        else
            unit = "\u00B0F";
        return unit;
    }

    /**
     * The device is ignored because humidity is always in tenths, so 455 gives 45.5.
     */
    public static double rhConvert(LoggerDevice dev, int val){
        return (double)val/10;
    }

    public static double rhConvert(LoggerDevice dev, double val){
        return (val/10);
    }

    /**
     * Truncates rather than rounds: 45.57 gives 455.
     */
    public static int rhConvertToLoggerVal(LoggerDevice dev, double val) {
        return (int)((val*10));
    }

    public static double pressureConvert(LoggerDevice dev, int val){
        return pressureConvert(dev.getPressureUnit(), val);
    }

    public static int pressureConvertToLoggerVal(LoggerDevice dev, double val) {
        if(dev.getPressureUnit() == 0)
        {
            return (int)((val*10));
        }
        else
        {
            // Divides by the inHg factor to undo it: 29.92 / 0.02953 is about 1013.2, and times
            // ten truncates to 10132.
            return (int)(((val / 0.02953) * 10 ));

        }
    }

    public static double pressureConvert(int pressureUnit, int val){
        // Code 0 gives hPa and any other code scales by 0.02953, so 10132 gives 1013.2 hPa or
        // about 29.92 inHg.
        if(pressureUnit == 0 )
            return (double)val/10;
        else
            return (double)val/10 * 0.02953;
    }

    public static double pressureConvert(int pressureUnit, double val){
        if(pressureUnit == 0)
            return (val / 10);
        else
            return ((val / 10) * 0.02953);
    }

    public static String pressureUnit(LoggerDevice dev){
        return pressureUnit(dev.getPressureUnit());
    }

    public static String pressureUnit(int pressureUnit){
        String unit = "";
        // Only code 0 is labelled hpa; every other code is labelled inHg.
        if(pressureUnit == 0) //"hpa"
            unit = "hpa";
        else
            unit = "inHg";

        return unit;
    }

}
