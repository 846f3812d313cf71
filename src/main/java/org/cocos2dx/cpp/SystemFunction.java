/*
 * Lazily created singleton wrapping a Context, used as an Activity, that gives device helpers:
 * toasts, a storage path, store and URL launching, network and screen queries, a rate-us dialog,
 * media scanning, asset counting and file copying. getInstance(context) or setup must run before
 * getInstance(), which only returns what already exists. The public UI methods other than
 * closeRateUsDialog post their work with runOnUiThread, so they can be called from any thread. The
 * rated flag lives in a private SharedPreferences file: the dialog's positive button writes it,
 * and showRateUs reads it through isRate to stop offering the dialog.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemFunction{

    public static final int REQ_CODE_SEND = 161;
    public static final String ACTION_INTENT_RATEUS = "com.android.porting.common.rateus";
    // service
    public static final String STR_NEWSBLAST_SERVICE = "NewsBlastService";

    // GPServices sender id
    public static final String STR_SNEDERID = "GCM_SenderId";

    // flurry constant
    private static final String SP_FLURRY = "sharedPre_flurry";
    protected static final String STR_FLURRT_KEY = "Flurry_Key";
    public static final String STR_SESSIONS_PLAYED = "Sessions Played";
    protected static final String STR_LAUNCHSESSIONS = "launchSessions";
    protected static final String STR_ISRATE = "isRate";
    protected static final String STR_ISFIRSTTIME = "isFirstTime";
    protected static final String STR_INSTALLATIONTIME = "installationTime";
    protected static final String STR_DAY1 = "day1";
    protected static final String STR_DAY2 = "day2";
    protected static final String STR_DAY3 = "day3";
    protected static final String STR_DAY7 = "day7";
    protected static final String STR_DAY14 = "day14";
    protected static final String STR_DAY21 = "day21";
    protected static final String STR_DAY28 = "day28";

    // default time interval
    private static final int THREADINTERVAL = 5;

    //thread flag & constant
    private boolean isRunning;
    public static final String ACTION_LIFR_CIRCLE_FILTER = "com.ssc.broadcast.life_cricle";
    protected static SystemFunction mInstance;
    protected int platformCode;
    protected boolean isNewsShowing;
    protected boolean isRate;


    /**
     * Cast to Activity by the UI methods (runOnUiThread, window manager), so it must be an
     * Activity when those are called.
     */
    protected Context mContext;

    protected boolean isNativeEnvInitialized;
    /**
     * Private preferences file holding the rated flag that isRate reads and the rate-us button
     * writes.
     */
    private SharedPreferences sharedPre;
    /**
     * Dialog from the last showRateUs; kept so a second show is skipped while it is visible and so
     * closeRateUsDialog can dismiss it.
     */
    private AlertDialog rateDialog;

    /**
     * When false, showRateUs returns without building a dialog; changed through setNeedRateUsDlg.
     */
    private boolean bNeedRateUsDlg = true;

    protected SystemFunction(Context context) {
        mContext = context;
        // Nothing in this class sets this back to true.
        isNativeEnvInitialized = false;
        sharedPre = context.getSharedPreferences(SP_FLURRY, Context.MODE_PRIVATE);
    }
    /**
     * Creates the singleton if needed and records the platform code; if an instance already
     * exists, the context passed here is ignored and only platformCode changes.
     */
    public static SystemFunction setup(Context context, int platform) {
        getInstance(context).platformCode = platform;
        return getInstance(context);
    }

    public static SystemFunction getInstance(Context context) {
        // Only the first context is kept; later calls with a different context still return the
        // original instance.
        if (mInstance == null) {
            mInstance = new SystemFunction(context);
        }
        return mInstance;
    }

    public static SystemFunction getInstance() {
        // Logs but still returns null when no context-taking call has created the instance, so
        // callers must check.
        if (mInstance == null) {
            Log.e("SystemFunction", "error: SystemFunction did not initialize, please call SystemFunction.getInstance(context)");
        }
        return mInstance;
    }

    // make toast
    public void makeToast(final String text) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // get sdcard path
    public String getSdCardPath() {
        String path;
        String state = Environment.getExternalStorageState();
        // Falls back to the app's internal files directory when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = mContext.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    // app rating
    public void rating() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri location;
                // 33: Amazon
                if (platformCode == 33) {
                    location = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + mContext.getPackageName() + "&showAll=1");
                } else {
                    // Or go to Google Play
                    location = Uri.parse("market://details?id=" + mContext.getPackageName());
                }
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, location));
                } catch (ActivityNotFoundException e) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "unable to find market app", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // go to market detail page
    public void go2MarketDetail(final String packagename) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri location;
                if (platformCode == 33) {
                    location = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packagename + "&showAll=1");
                } else {
                    // Or go to Google Play
                    location = Uri.parse("market://details?id=" + packagename);
                }
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, location));
                } catch (ActivityNotFoundException e) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "unable to find market app", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // go to url
    public void openUrl(final String url) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty URLs are ignored; a URL that no installed app can handle shows a
                // toast instead of throwing.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "unable to open url", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    // flurry event
    public void onFlurryEvent(String event) {
    }

    public boolean checkNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or it reports itself unavailable.
        return (info != null && info.isAvailable());
    }

    /**
     * Returns null for platform codes other than 32 and 33.
     */
    private String getPackageLink() {
        String result = null;
        // 33: Amazon, 32: Google Play
        if (platformCode == 33) {
            result = "http://www.amazon.com/gp/mas/dl/android?p=" + mContext.getPackageName();
        } else if (platformCode == 32) {
            result = "play.google.com/store/apps/details?id=" + mContext.getPackageName();
        }
        return result;
    }

    // check is Tablet
    public boolean isTablet() {
        // Masks the size bits of screenLayout; LARGE and XLARGE sit at or above LARGE in the size
        // ordering, so both count as tablets, while SMALL and NORMAL do not.
        return (this.mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // get density scale
    public float densityScale() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Logical density factor, e.g. 1.0 on a 160 dpi screen and 2.0 on a 320 dpi one.
        return dm.density;
    }

    // dismiss rate us dialog
    public void dismissRateUs() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeRateUsDialog();
            }
        });
    }

    // show rate us dialog
    public void showRateUs() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog when disabled, when already rated, or when an earlier dialog is
                // still visible, so repeated calls never stack dialogs.
                if (!bNeedRateUsDlg || isRate() || (rateDialog != null && rateDialog.isShowing())) {
                    return;
                }
                rateDialog = new AlertDialog.Builder(mContext)
                        .setTitle("Rate us")
                        .setMessage("Enjoying the game? Please take a moment to rate it.")
                        .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is stored before the store opens, so the dialog stays
                                // suppressed even if no store app is found; Later stores nothing,
                                // so the dialog can be offered again.
                                sharedPre.edit().putBoolean(STR_ISRATE, true).apply();
                                rating();
                            }
                        })
                        .setNegativeButton("Later", null)
                        .create();
                rateDialog.show();
            }
        });
    }

    // refresh dcim

    public void refreshDCIM(String imgPath) {
        final Uri data = Uri.parse("file://" + imgPath);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(data);
                mContext.sendBroadcast(intent);
                Toast.makeText(mContext, "已保存到相册", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // count asset files in path
    public int listAssetFiles(String path) {
        // Counts only the direct entries under path in the app's assets; an IOException is printed
        // and reported as 0, the same as an empty folder.
        String[] fileList;
        try {
            fileList = mContext.getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return fileList.length;
    }

    // get Screen Rotation
    public int getScreenRotation() {
        // Returns a Surface.ROTATION_* value: 0, 1, 2 or 3 for 0, 90, 180 or 270 degrees.
        return ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Touches the dialog directly rather than posting to the UI thread, so call it on that thread
     * or through dismissRateUs.
     */
    public void closeRateUsDialog()
    {
        // Only a visible dialog is dismissed and cleared; a dialog closed by Later keeps its
        // reference, which showRateUs handles by checking isShowing.
        if(rateDialog!=null && rateDialog.isShowing()){
            rateDialog.dismiss();
            rateDialog = null;
        }
    }

    public boolean isRate(){
        return sharedPre.getBoolean(STR_ISRATE, false);
    }

    public void setNeedRateUsDlg(boolean bNeedShowRateUs)
    {
        bNeedRateUsDlg = bNeedShowRateUs;
    }

    public int copySdcardFile(String fromFile, String toFile)
    {
        try (InputStream input = new FileInputStream(fromFile);
             OutputStream output = new FileOutputStream(toFile)) {
            byte bt[] = new byte[1024];
            int c;
            while ((c = input.read(bt)) > 0) {
                output.write(bt, 0, c);
            }
            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }
}
