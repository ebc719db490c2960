/*
 * Startup screen that walks the user through four runtime permissions in a fixed chain:
 * BLUETOOTH_ADMIN, then BLUETOOTH, then ACCESS_COARSE_LOCATION, then WRITE_EXTERNAL_STORAGE. It
 * opens AppMainActivity once DeviceMgr.init succeeds. Each check method calls the next one
 * directly when its permission is already held, or requests it and returns.
 * onRequestPermissionsResult then picks the chain up by request code: a grant moves to the next
 * step, and a refusal shows an alert whose button repeats the same check. The last step hands over
 * to goNextScreen, which leaves at once or starts a thread that retries the init; onResume
 * restarts the chain from its first step each time, and the volatile isRunning flag is shared by
 * the UI thread and that retry thread.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363.utils.SimpleAlertDialog;

public class MainActivity extends Activity {
    static String TAG = "MainActivity";
    /**
     * Starts with the layout's picture; goNextScreen switches it to the p2 drawable when the first
     * init attempt fails, and it stays that way while the retry thread runs.
     */
    ImageView imageView;
    /**
     * Read by the retry thread as its loop condition; cleared in onPause so the thread stops after
     * its current sleep, and set again in onResume so a later retry loop runs. goNextScreen runs
     * only while it is set, as onResume runs the chain again after a permission answer.
     */
    volatile boolean isRunning = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageView = findViewById(R.id.imageView);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before the chain starts, because goNextScreen does nothing while the flag is
        // false and onPause cleared it.
        isRunning = true;
        // Begins at the first step; permissions already granted pass straight through, so with
        // everything granted this one call reaches goNextScreen synchronously.
        checkBluetoothAdminPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    /**
     * Final step of the chain, reached from checkExternalStrogePermission or from a storage grant
     * in onRequestPermissionsResult; it tries DeviceMgr.init once on the calling thread before
     * falling back to background retries.
     */
    void goNextScreen() {
        // Returns without effect while paused; in that case the chain run by the next onResume
        // reaches this method again.
        if (!isRunning) return;
        boolean isInit = DeviceMgr.init(getApplicationContext());
        if (isInit) {
            Log.d(TAG, "inited");
            Intent intent = new Intent();
            intent.setClass(this, AppMainActivity.class);
            startActivity(intent);
            // finish closes this screen so Back from AppMainActivity does not come back to it.
            finish();
        } else {
            Log.d(TAG, "not inited");
            imageView.setImageResource(R.drawable.p2);
            // Retry initialisation every two seconds until it succeeds or the activity pauses
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop has two exits: isRunning turning false, checked before each sleep,
                    // or a successful init, which leaves through break.
                    while (isRunning) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop still goes on to the init
                            // attempt below.
                            e.printStackTrace();
                        }
                        // Each attempt passes the application context, as the first one does; a
                        // false result sends the loop round for another two-second wait.
                        boolean isInit = DeviceMgr.init(getApplicationContext());
                        if (!isInit) {
                            continue;
                        } else {
                            Intent intent = new Intent();
                            // MainActivity.this is needed because this inside the Runnable refers
                            // to the Runnable, not the activity; the screen switch otherwise
                            // mirrors the direct path above.
                            intent.setClass(MainActivity.this, AppMainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * which step of the chain an answer belongs to; the four values must stay distinct.
     */
    public static final int MY_PERMISSIONS_REQUEST_Bluetooth = 96;
    public static final int MY_PERMISSIONS_REQUEST_BluetoothAdmin = 97;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 98;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Third step: returns true only when location was already held, in which case
     * checkExternalStrogePermission has already been called before it returns; false means a
     * request is outstanding and its answer arrives with code MY_PERMISSIONS_REQUEST_LOCATION.
     */
    public boolean checkLocationPermission() {
        FileLoggerUtil.saveToFile("[checkLocationPermission] Start", this);
        Log.d(TAG,"[checkLocationPermission] Start");
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            FileLoggerUtil.saveToFile("[checkLocationPermission] NOT PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkLocationPermission] NOT PERMISSION_GRANTED");
            // Both branches make the same request; the rationale answer changes only the logged
            // text, and no explanation is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                FileLoggerUtil.saveToFile("[checkLocationPermission] true", this);
                Log.d(TAG,"[checkLocationPermission] true");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else {
                FileLoggerUtil.saveToFile("[checkLocationPermission] false", this);
                Log.d(TAG,"[checkLocationPermission] false");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            FileLoggerUtil.saveToFile("[checkLocationPermission] PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkLocationPermission] PERMISSION_GRANTED");
            result = true;
            checkExternalStrogePermission();
        }
        return result;
    }


    /**
     * First step and the entry point from onResume; like the other checks, true means the
     * permission was held and the next check has already been called, false means a request with
     * code MY_PERMISSIONS_REQUEST_BluetoothAdmin is pending.
     */
    public boolean checkBluetoothAdminPermission() {
        FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] Start", this);
        Log.d(TAG,"[checkBluetoothAdminPermission] Start");
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] NOT PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkBluetoothAdminPermission] NOT PERMISSION_GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.BLUETOOTH_ADMIN)) {

                FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] true", this);
                Log.d(TAG,"[checkBluetoothAdminPermission] true");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.BLUETOOTH_ADMIN},
                        MY_PERMISSIONS_REQUEST_BluetoothAdmin);

            } else {
                FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] false", this);
                Log.d(TAG,"[checkBluetoothAdminPermission] false");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.BLUETOOTH_ADMIN},
                        MY_PERMISSIONS_REQUEST_BluetoothAdmin);
            }
        } else {
            FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkBluetoothAdminPermission] PERMISSION_GRANTED");
            result = true;
            // Moving on only from the granted branch keeps the steps in order: the next check
            // never starts while this permission is still pending.
            checkBluetoothPermission();
        }
        return result;
    }

    /**
     * Second step, entered from checkBluetoothAdminPermission or from a BLUETOOTH_ADMIN grant;
     * once BLUETOOTH is held it continues with checkLocationPermission.
     */
    public boolean checkBluetoothPermission() {
        boolean result = false;

        FileLoggerUtil.saveToFile("[checkBluetoothPermission] Start", this);
        Log.d(TAG,"[checkBluetoothPermission] Start");
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            FileLoggerUtil.saveToFile("[checkBluetoothPermission] NOT PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkBluetoothPermission] NOT PERMISSION_GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.BLUETOOTH)) {
                FileLoggerUtil.saveToFile("[checkBluetoothPermission] true", this);
                Log.d(TAG,"[checkBluetoothPermission] true");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.BLUETOOTH},
                        MY_PERMISSIONS_REQUEST_Bluetooth);

            } else {
                FileLoggerUtil.saveToFile("[checkBluetoothPermission] false", this);
                Log.d(TAG,"[checkBluetoothPermission] false");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.BLUETOOTH},
                        MY_PERMISSIONS_REQUEST_Bluetooth);
            }
        } else {
            FileLoggerUtil.saveToFile("[checkBluetoothnPermission] PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkBluetoothPermission] PERMISSION_GRANTED");
            result = true;
            checkLocationPermission();
        }
        return result;
    }

    /**
     * Last check; a storage grant, whether already held or answered through code
     * MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, is the only way the chain reaches
     * goNextScreen.
     */
    public boolean checkExternalStrogePermission() {
        FileLoggerUtil.saveToFile("[checkExternalStrogePermission] Start", this);
        Log.d(TAG,"[checkExternalStrogePermission] Start");
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            FileLoggerUtil.saveToFile("[checkExternalStrogePermission] NOT PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkExternalStrogePermission] NOT PERMISSION_GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                FileLoggerUtil.saveToFile("[shouldShowRequestPermissionRationale] true", this);
                Log.d(TAG,"[checkExternalStrogePermission] true");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            } else {
                FileLoggerUtil.saveToFile("[checkExternalStrogePermission] false", this);
                Log.d(TAG,"[checkExternalStrogePermission] false");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            FileLoggerUtil.saveToFile("[checkExternalStrogePermission] PERMISSION_GRANTED", this);
            Log.d(TAG,"[checkExternalStrogePermission] PERMISSION_GRANTED");
            result = true;
            goNextScreen();
        }
        return result;
    }


    /**
     * Resumes the chain after a permission answer by switching on the request code. A grant moves
     * to the next check. A refusal, or an empty grantResults array, which Android delivers when
     * the request was interrupted, shows an alert through SimpleAlertDialog with a listener that
     * repeats the same check. A code not among the four is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSIONS_REQUEST_LOCATION", this);

                // Only index 0 is read because every request here asks for a single permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", this);

                    // Re-checks the live permission state before advancing; location leads on to
                    // checkExternalStrogePermission.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                        checkExternalStrogePermission();
                    }
                } else {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", this);
                    SimpleAlertDialog.showAlert(this, "", "You must accept Permssion Request!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Repeats this step rather than restarting from the first check.
                            checkLocationPermission();
                        }
                    });
                }
                // Each case returns, so no case falls through into the next.
                return;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE", this);
                Log.d(TAG,"[onRequestPermissionsResult] PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", this);
                    Log.d(TAG,"[onRequestPermissionsResult] PERMISSION_GRANTED");
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
                        // Storage is the last permission, so a grant here goes straight to the
                        // device initialisation.
                        goNextScreen();
                    }
                } else {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", this);
                    Log.d(TAG,"[onRequestPermissionsResult]  NOT PERMISSION_GRANTED");
                    SimpleAlertDialog.showAlert(this, "", "You must accept Permssion Request!", new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkExternalStrogePermission();
                                }
                            });

                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_Bluetooth: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_Bluetooth", this);
                Log.d(TAG,"[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_Bluetooth");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", this);
                    Log.d(TAG,"[onRequestPermissionsResult] PERMISSION_GRANTED");
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.BLUETOOTH ) == PackageManager.PERMISSION_GRANTED) {
                        checkLocationPermission();
                    }
                } else {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", this);
                    Log.d(TAG,"[onRequestPermissionsResult]  NOT PERMISSION_GRANTED");
                    SimpleAlertDialog.showAlert(this, "", "You must accept Permssion Request!", new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBluetoothPermission();
                                }
                            });

                }

                return;
            }
            case MY_PERMISSIONS_REQUEST_BluetoothAdmin: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_BluetoothAdmin", this);
                Log.d(TAG,"[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_BluetoothAdmin");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", this);
                    Log.d(TAG,"[onRequestPermissionsResult] PERMISSION_GRANTED");
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.BLUETOOTH_ADMIN ) == PackageManager.PERMISSION_GRANTED) {
                        // An admin grant continues with the BLUETOOTH step, the same move
                        // checkBluetoothAdminPermission makes when the permission is already held.
                        checkBluetoothPermission();
                    }
                } else {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", this);
                    Log.d(TAG,"[onRequestPermissionsResult]  NOT PERMISSION_GRANTED");
                    SimpleAlertDialog.showAlert(this, "", "You must accept Permssion Request!", new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBluetoothAdminPermission();
                                }
                            });

                }
                return;
            }

        }
    }
}
