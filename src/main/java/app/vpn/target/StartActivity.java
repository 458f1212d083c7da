/*
 * Main screen of a VPN client that reads a local JSON config file named "w" to fill a server
 * picker and a tweak picker. The choices and the typed credentials are stored through
 * JxApplication, and a connect tap starts an injector service next to an OpenVpnService reached
 * through VPNConnector bindings. onCreate builds the UI and checks the local config against the
 * bundled asset copy. onResume starts an update check, an account-validity lookup and two
 * connectors, and onPause unbinds them. A background thread redraws a traffic chart from
 * StoredData each second, and updateUI locks or unlocks the inputs as the connection state
 * changes.
 */
package app.vpn.target;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.vpn.target.core.ExceptionHandler;
import app.vpn.target.core.HttpHandler;
import app.vpn.target.core.JxApplication;
import app.vpn.target.core.OpenVpnService;
import app.vpn.target.core.Utils;
import app.vpn.target.core.VPNConnector;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdSize;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.OnBoomListener;
import com.nightonke.boommenu.OnBoomListenerAdapter;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.garvimex.xyz.R;

import mph.trunksku.apps.opc.injector.InjectorService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends Activity implements ExpireDate.ExpireDateListener {
    private TextView mStatus;
    /**
     * Both update checkers fetch JSON from this URL and compare its ConfigVersion with the local
     * file's value; an accepted update is written over "w".
     */
    public static final String jsonlink = "https://config.vpn-app.example/api.php?servers";
    public static final String jxguard = "";
    public static SharedPreferences sp;
    public static String Ocserv = ":443";
    private AdmobHelper adhelper;
    public TextView jx;
    private ImageView spinner_icon;
    private ScrollView main_scroll_view;
    private BoomMenuButton jxbomb;
    private TextView DebugConfig;
    private TextView ConfigVersion;
    private TextView RemainingDays;
    private TextView mSpeedMeter;
    private String TAG;
    /**
     * The thread's name doubles as its run flag: DataUpdateRunnable keeps looping while it is
     * "started" and exits once onPause renames it "stopped".
     */
    private Thread dataUpdate;
    /**
     * dList and uList point at the StoredData download and upload histories, which are read index
     * by index in pairs, so both are expected to be the same length.
     */
    protected List<Long> dList;
    protected List<Long> uList;
    protected ArrayList<Float> mDownload;
    protected ArrayList<Float> mUpload;
    private ArrayList<Entry> downloadEntries;
    private ArrayList<Entry> uploadEntries;
    protected Timer updateMainUi;
    private OpenConnectHelper helper;
    private EditText mRemoteProxy;
    private Spinner mInjectMethod;
    private EditText mSniHost;
    private Spinner mUserAgentMethod;
    private EditText mHostUrl;
    private Spinner mSplitMethod;
    private Spinner mRequestMethod;
    private EditText mCustomHead;
    private EditText mListenPort;
    protected TextView mTunnelMode;
    protected CheckBox mUserAgent;
    protected CheckBox mOnlineHost;
    protected CheckBox mForwardHost;
    protected CheckBox mTun2Socks;
    protected CheckBox mSshMode;
    protected CheckBox mSslMode;
    protected CheckBox mDualConnect;
    protected RadioButton mDirect;
    protected RadioButton mNormal;
    protected RadioButton mSplit;
    protected CheckBox mReferer;
    protected CheckBox mBackQ;
    protected CheckBox mRotate;
    protected CheckBox mRaw;
    protected CheckBox mReplace;
    protected CheckBox mFrontQ;
    protected CheckBox mReverseProxy;
    protected LinearLayout uiPayloadAction;
    protected LinearLayout uiRemoteAction;
    protected LinearLayout uiProxyPayload;
    protected LinearLayout uiSniLayout;
    protected LinearLayout uiSniAction;
    protected LinearLayout uiTunnelType;
    protected TextView tvPayload;
    protected TextView tvRemote;
    protected TextView tvSni;
    protected CheckBox mKeepAlive;
    protected CheckBox mCKeepAlive;
    private CheckBox force_recon;
    /**
     * When force_recon is on, a disconnect tap cancels this timer if it is set.
     */
    private Timer mTimer;
    /**
     * The handler is created when the activity object is built, which happens on the main thread,
     * so runnables posted to it from the chart thread run on the UI thread.
     */
    private Handler vHandler = new Handler();
    private RadioButton rb_ETISALAT;
    private RadioButton rb_DU;
    private RadioButton rb_WIFI;
    private Spinner Payl;
    private Spinner Serv;
    LineChart mChart;
    /**
     * Each onResume replaces this with a new SpeedMeterConnector; stopVPN and the connect button
     * reach the service through its service field.
     */
    private VPNConnector mConn;
    private VPNConnector mStateConn;
    EditText mUsername;
    ShowHidePasswordEditText mPassword;
    /**
     * Formats chart and speed values with at most two decimals, e.g. 1.956 becomes "1.96".
     */
    DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Set to true by a connect tap or on reaching the connected state, and to false when stopping;
     * the connect button reads it to decide between connect and disconnect.
     */
    Boolean bVPNButtonDoConnectState = false;
    private Button btnConnect = null;
    /**
     * The activity starts out in the disconnected state, as updateUI and the connect button read
     * it.
     */
    private int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        //Create ExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        // Keeps the soft keyboard closed when the screen opens, even though the screen has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mStatus = findViewById(R.id.status);
        // The helper gets the stored username and password when the connect button starts a
        // connection.
        helper = new OpenConnectHelper(this);

        // AdMob banner
        adhelper = new AdmobHelper(this);
        adhelper.setMobileAdsId("ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adhelper.setBannerView(findViewById(R.id.ad_view));
        adhelper.setBannerId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adhelper.setBannerSize(AdSize.SMART_BANNER);
        // The request is built before it is loaded, and setUIForVPNConnected loads it again on
        // each connection.
        adhelper.buildAdsRequest();
        adhelper.loadAdsRequest();

        //** Apply the version number
        TextView bvView = findViewById(R.id.buildVersion);
        bvView.setText(JxApplication.getVersionName());
        //*

        ConfigVersion = findViewById(R.id.configVersion);
        //** Get shared preferences
        prefs = JxApplication.getPrefs();
        //*

        main_scroll_view = this.findViewById(R.id.main_scroll_view);

        DebugConfig = this.findViewById(R.id.debugConfig);

        spinner_icon = findViewById(R.id.server_icon);
        spinner_icon.setOnClickListener(new ServerIconClickListener());

        // Boom menu button
        jxbomb = findViewById(R.id.action_bar_left_bmb);
        jxbomb.setNormalColor(Color.BLACK);
        jxbomb.setButtonEnum(ButtonEnum.TextOutsideCircle);
        jxbomb.setPiecePlaceEnum(PiecePlaceEnum.DOT_3_2);
        jxbomb.setButtonPlaceEnum(ButtonPlaceEnum.SC_3_2);
        jxbomb.addBuilder(new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.check_updates)
                .normalText("Check Updates")
                .normalTextColor(Color.WHITE)
                .pieceColor(Color.BLACK)
        );
        jxbomb.addBuilder(new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.check_logs)
                .normalText("View Logs")
                .normalTextColor(Color.WHITE)
                .pieceColor(Color.BLACK)
        );
        jxbomb.addBuilder(new TextOutsideCircleButton.Builder()
                .normalImageRes(R.drawable.clear_data)
                .normalText("Clear Data")
                .normalTextColor(Color.WHITE)
                .pieceColor(Color.BLACK)
        );
        jxbomb.setOnBoomListener(new BoomWillShowListener());
        jxbomb.setOnBoomListener(new BoomMenuListener());
        //***

        RemainingDays = findViewById(R.id.validity);


        mSpeedMeter = findViewById(R.id.speedmeter);

        force_recon = findViewById(R.id.force_recon);
        // Restores the saved force_recon choice, and ForceReconCheckListener writes every change
        // back under the same key.
        force_recon.setChecked(prefs.getBoolean("force_recon", false));
        force_recon.setOnCheckedChangeListener(new ForceReconCheckListener());

        btnConnect = this.findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new ConnectClickListener());

        mUsername = findViewById(R.id.username);
        mUsername.setText(String.valueOf(JxApplication.getUsername()));
        mUsername.addTextChangedListener(new UsernameWatcher());

        mPassword = findViewById(R.id.password);
        mPassword.setText(JxApplication.getPassword());
        mPassword.addTextChangedListener(new PasswordWatcher());

        // Giving focus to the scroll view keeps it off the text fields, and the scroll then moves
        // to the top.
        main_scroll_view.requestFocus();
        main_scroll_view.fullScroll(ScrollView.FOCUS_UP);


        //**
        Serv = this.findViewById(R.id.serv);
        // Position 0 is the fixed "Auto Select" entry and each later position holds one Servers
        // name in file order, so ServerSelectListener maps spinner position p to array index p -
        // 1. If the file can't be read or parsed, the empty catch leaves only the fixed entry.
        List < String > serv = new LinkedList< String >();

        serv.clear();
        serv.add("Auto Select");
        try {
            JSONArray array = new JSONObject(Utils.readFile(this, "w"))
                    .getJSONArray("Servers");
            for (int i = 0; i < array.length(); i++)
                serv.add(array.getJSONObject(i).getString("Name"));
        } catch (Exception e) {

        }

        ArrayAdapter< String > adapterServ = new ArrayAdapter< String >(
                this, android.R.layout.simple_spinner_item, serv);
        adapterServ
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Serv.setAdapter(adapterServ);
        // Restores the position saved by ServerSelectListener; setting it can make the listener
        // pick the server again.
        Serv.setSelection(JxApplication.getSelectedServer());
        Serv.setOnItemSelectedListener(new ServerSelectListener());
        //**

        //***
        Payl = this.findViewById(R.id.pay);
        // Built like the server list: "Direct" sits at position 0 and the Tweaks names follow, so
        // PayloadSelectListener reads tweak p - 1 for position p.
        List < String > pay = new LinkedList< String >();
        pay.clear();
        pay.add("Direct");
        try {
            JSONArray array = new JSONObject(Utils.readFile(this, "w"))
                    .getJSONArray("Tweaks");
            for (int i = 0; i < array.length(); i++)
                pay.add(array.getJSONObject(i).getString("Name"));
        } catch (Exception e) {

        }
        ArrayAdapter< String > adapterPay = new ArrayAdapter< String >(
                this, android.R.layout.simple_spinner_item, pay);
        adapterPay
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Payl.setAdapter(adapterPay);
        Payl.setSelection(JxApplication.getSelectedTweak());
        Payl.setOnItemSelectedListener(new PayloadSelectListener());
        //***

        mChart = findViewById(R.id.JxChart);
        mDownload = new ArrayList<>();
        mUpload = new ArrayList<>();
        // setGraph draws the first chart and sets its data, which addDataSet needs later, so it
        // must run before liveData starts the refresh thread.
        setGraph();
        liveData();

        // *** VALIDATE CONFIGURATION ***
        try {
            // When the local "w" is missing, parseW copies the asset and then fails on the null
            // tree it could not read, so this catch copies the asset again; either way the local
            // file ends up as the bundled copy.
            parseW();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            copyDefaultConfig();
        }

        try {
            // The version label is read after validation, so it shows the file as it stands after
            // any copy.
            JSONObject obj = new JSONObject(Utils.readFile(this, "w"));
            ConfigVersion.setText(obj.getString("ConfigVersion"));
        } catch (Exception ex) {
            Log.e(TAG, "parse json error");
        }

        // On the first run the flag is cleared and the activity relaunches itself once with the
        // same intent, so the new instance builds its pickers from the config that was just copied
        // into place.
        if (prefs.getBoolean("firstrun", true)) {
            try {
                Intent intent = getIntent();
                prefs.edit().putBoolean("firstrun", false).commit();
                StartActivity.this.finish();
                startActivity(intent);
            }catch (Exception ex) {
                Toast.makeText(this.getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     *
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ConnectClickListener also calls this directly with RESULT_OK when no permission prompt
        // is needed, so both paths start the injector through the same case.
        switch (requestCode) {
            // Request code 154 is the one ConnectClickListener uses for VPN preparation; the
            // injector starts only when the user granted it. Any other code falls through to the
            // superclass unchanged.
            case 154:
                if (resultCode != RESULT_OK) {
                    break;
                }

                Intent serviceIntent = new Intent(this, InjectorService.class);
                serviceIntent.setAction(InjectorService.ACTION_START);

                this.startService(serviceIntent);

                break;
            default:
                break;
        }

        // The superclass still receives every result, including request 154.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Both bounds are inclusive: min 0 and max 3 give nextInt(4), which is 0 to 3, plus 0. If max
     * is one less than min, as with an empty server array, nextInt(0) throws
     * IllegalArgumentException.
     */
    public int getRandomNumberBetween(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    public void setUIForStartConnectVPN()
    {
    }
    public void setUIForVPNConnecting()
    {

        // Only the button changes here; updateUI locks the inputs when it leaves the disconnected
        // state.
        btnConnect.setText("Connecting");
        btnConnect.setBackgroundResource(R.drawable.round_darkyellow_button);
    }

    /**
     * updateUI calls this on every entry into the disconnected state and the connect button calls
     * it on cancel, so both paths reset the button, unlock the credential fields and send a stop
     * through stopVPN.
     */
    public void setUIForStopVPN(String status)
    {
        btnConnect.setText("Connect");
        btnConnect.setBackgroundResource(R.drawable.round_darkgreen_button);
        mUsername.setEnabled(true);
        mPassword.setEnabled(true);
        stopVPN();
        bVPNButtonDoConnectState = false;
    }

    public void setUIForVPNConnected()
    {
        // The banner reloads on every connection, and the button now reads Disconnect and shows
        // the red style.
        adhelper.loadAdsRequest();
        btnConnect.setText("Disconnect");
        btnConnect.setBackgroundResource(R.drawable.round_red_button);
        bVPNButtonDoConnectState = true;
        mUsername.setEnabled(false);
        mPassword.setEnabled(false);

        // When the stored username, password and server are all empty, the typed credentials are
        // stored; otherwise serverSave is called.
        if(JxApplication.getUsername().isEmpty() && JxApplication.getPassword().isEmpty() && JxApplication.getServer().isEmpty()) {
            JxApplication.setUsername(mUsername.getText().toString());
            JxApplication.setPassword(mPassword.getText().toString());
        } else {
            serverSave();
        }
    }

    // ** CHECK W FILES
    private void parseW() {
        // The tree from the app's private "w" file is compared with the tree from the bundled
        // asset of the same name.
        ObjectMapper om = new ObjectMapper();
        JsonNode w = null;
        JsonNode wLocal = null;
        try {
            w = om.readTree(openFileInput("w"));
            wLocal = om.readTree(getAssets().open("w"));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            copyDefaultConfig();
        }

        double currentVer = w.get("ConfigVersion").asDouble();

        double localVer = wLocal.get("ConfigVersion").asDouble();

        // A bundled ConfigVersion above the local one, e.g. 2.1 over 2.0, replaces the local file
        // with the asset. An equal or lower version leaves the local file alone.
        if (localVer > currentVer) {
            copyDefaultConfig();
        } else {
            try {
                Log.e(TAG, w.get("Servers").asText());
                // The Servers array is mapped through Jackson into Servers objects. Jackson by
                // default rejects unknown keys, so an entry with a field Servers does not declare
                // makes this throw, and the error is only logged.
                ArrayList<Servers> servers = om.readValue(
                        w.get("Servers").traverse(), new ServersTypeReference());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    private void ClearData() {
        try {
            // From KitKat on, the platform call clears the app's data; older versions run the
            // package manager's clear command for this package in a separate process instead.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.clearApplicationUserData();

                Toast.makeText(getApplicationContext(), "Reset all data!", Toast.LENGTH_LONG).show();
            } else {
                String packageName = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + packageName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExpireDate(String status) {
        // The status text is turned into whole remaining days and stored as "Validity: N Days
        // Left".
        long diff = RemainDays(status);
        JxApplication.setDuration(new StringBuffer().append(String.format("Validity: %s", diff)).append(" Days Left").toString());
    }

    /**
     * Only the part before the first space is used, split on "-" into year, month and day.
     * Calendar months are zero-based, hence M - 1. The target keeps the current time of day, so
     * long division truncates toward zero: 129,600,000 ms (36 hours) gives 1, and past dates give
     * zero or negative counts.
     */
    public long RemainDays(String expdate) {
        String datetime = expdate;
        String[] date = datetime.split(" ");

        String act = date[0];
        String[] dt = act.split("-");

        int Y = Integer.valueOf(dt[0]);
        int M = Integer.valueOf(dt[1]);
        int D = Integer.valueOf(dt[2]);

        Calendar cal = Calendar.getInstance();
        cal.set(Y, M - 1, D);

        Calendar calt = Calendar.getInstance();
        long diff = cal.getTimeInMillis() - calt.getTimeInMillis();

        return diff / (24 * 60 * 60 * 1000);
    }

    @Override
    public void onAuthFailed(String status) {
        // A failed check replaces the stored duration text and puts the placeholder back into the
        // validity label.
        JxApplication.setDuration("Account Invalid or Expired");
        RemainingDays.setText("Exp:YYYY-MM-DD");
    }

    private boolean isNetworkConnected() {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        // The result is true only when the active network reports itself as connected.
        return networkInfo.isConnected();
    }

    private void goToActivity(Class<?> c) {
        Intent i = new Intent(this, c);
        startActivity(i);
    }

    /**
     * The debug view shows only the currently stored server value under a heading.
     */
    public void debug() {
        StringBuffer b = new StringBuffer();
        b.append("**** SERVER ****\n");
        b.append(JxApplication.getServer());
        DebugConfig.setText(b.toString());
    }

    /**
     * serverSave runs first, then the credentials shown in the fields are stored; updateUI calls
     * this once per connection attempt.
     */
    private void saveConfig() {
        serverSave();
        JxApplication.setUsername(mUsername.getText().toString());
        JxApplication.setPassword(mPassword.getText().toString());
    }

    private void serverSave() {
    }

    public void onItemSelected(AdapterView<?> parent, android.view.View v, int pos, long id) {

    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    public void liveData() {
        // Each call creates and starts a new thread. onResume calls this only after the previous
        // one has ended.
        dataUpdate = new Thread(new DataUpdateRunnable());
        dataUpdate.setName("started");
        dataUpdate.start();
    }

    /**
     * Builds the first chart: each sample index z becomes the x value and bytes / 1024 the y value
     * in KB, so 2048 bytes plot as 2.0. maxx tracks the highest download or upload point.
     */
    private void setGraph() {
        float maxx = 0;
        float fd;
        float fu;
        dList = StoredData.downloadList;
        uList = StoredData.uploadList;
        setSpeed();
        downloadEntries = new ArrayList<>();
        uploadEntries = new ArrayList<>();

        for (int z = 0; z < dList.size(); z++) {
            Log.e("testing", String.valueOf(dList.size()));
            fd = (float) dList.get(z).longValue() / 1024;
            fu = (float) uList.get(z).longValue() / 1024;
            downloadEntries.add(new Entry(z , fd));
            uploadEntries.add(new Entry(z , fu));
            if (maxx < fd) {
                maxx = fd;
            }
            if (maxx < fu) {
                maxx = fu;
            }
        }
        float max = 1024;


        // The left axis tops out at 512 when the peak is under 256 KB and at 1024 otherwise; the
        // right axis is fixed at 1024 below.
        if(maxx < 256) {
            max = 512;
        }

        LineDataSet set1 = new LineDataSet(downloadEntries, "Download");
        set1.setLineWidth(1f);
        set1.setCircleRadius(1f);
        set1.setDrawValues(false);
        set1.setColor(Color.parseColor("#4caf50"));
        set1.setCircleColor(Color.TRANSPARENT);
        set1.setCircleColorHole(Color.TRANSPARENT);

        LineDataSet set2 = new LineDataSet(uploadEntries, "Upload");
        set2.setLineWidth(1f);
        set2.setCircleRadius(1f);
        set2.setDrawValues(false);
        set2.setColor(Color.parseColor("#e91d62"));
        set2.setCircleColor(Color.TRANSPARENT);
        set2.setCircleColorHole(Color.TRANSPARENT);


        List<ILineDataSet> dataSets = new ArrayList<>();

        // Upload is added before download, so download draws on top.
        dataSets.add(set2);
        dataSets.add(set1);

        // A dashed limit line marks the peak with a label such as "12.5 KB/s".
        LimitLine mLimitLine = new LimitLine(maxx, df.format(maxx) + " KB/s");
        mLimitLine.setLineWidth(1f);
        mLimitLine.enableDashedLine(10f, 10f, 0f);
        mLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

        mLimitLine.setTextSize(6f);
        mLimitLine.setTypeface(Typeface.DEFAULT);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setLabelCount(11, true);
        xAxis.setTextSize(2f);
        xAxis.setAxisMinValue(0f);
        // The x axis is fixed to 0 through 299, so 300 samples span the full width.
        xAxis.setAxisMaxValue(299f);
        xAxis.setDrawLabels(false);
        xAxis.setTypeface(Typeface.DEFAULT);
        xAxis.enableGridDashedLine(5f, 5f, 1f);



        YAxis yAxis = mChart.getAxisLeft();
        yAxis.setLabelCount(9, true);
        yAxis.setAxisMaxValue(max);
        yAxis.setAxisMinValue(0f);
        yAxis.setAxisMinValue(0f);
        yAxis.setTextSize(2f);
        yAxis.enableGridDashedLine(5f, 5f, 1f);
        yAxis.removeAllLimitLines();
        yAxis.addLimitLine(mLimitLine);
        yAxis.setDrawLimitLinesBehindData(true);


        mChart.getAxisRight().setEnabled(true);


        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.enableGridDashedLine(5f, 5f, 1f);
        yAxisRight.setLabelCount(9, true);
        yAxisRight.setTextSize(2f);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setAxisMaxValue(1024f);
        yAxisRight.setAxisMinValue(0f);

        LineData data = new LineData(dataSets);

        mChart.setData(data);
        mChart.setDrawGridBackground(true);
        mChart.setGridBackgroundColor(Color.TRANSPARENT);
        mChart.setTouchEnabled(false);
        mChart.getViewPortHandler().setMaximumScaleX(5f);
        mChart.getViewPortHandler().setMaximumScaleY(5f);
        mChart.getDescription().setEnabled(false);

        Legend mLegend = mChart.getLegend();
        mLegend.setEnabled(false);

    }
    /**
     * Runs once a second on the UI thread through UiRefreshRunnable. It rebuilds both series from
     * the StoredData histories and swaps them into the existing chart data. When setGraph has not
     * set any data, data is null and nothing happens.
     */
    private void addDataSet() {
        float maxx = 0;
        float fd;
        float fu;

        LineData data = mChart.getData();


        Log.e("datatest", String.valueOf(StoredData.downloadList.size()));
        if (data != null) {
            dList = StoredData.downloadList;
            uList = StoredData.uploadList;
            downloadEntries = new ArrayList<>();
            uploadEntries = new ArrayList<>();
            float max = 0;
            setSpeed();
            for (int z = 0; z < dList.size(); z++) {
                fd = (float) dList.get(z).longValue() / 1024;
                fu = (float) uList.get(z).longValue() / 1024;
                downloadEntries.add(new Entry(z , fd));
                uploadEntries.add(new Entry(z , fu));
                if (maxx < fd) {
                    maxx = fd;
                }
                if (maxx < fu) {
                    maxx = fu;
                }
            }

            // Pick the axis range and the unit of the peak label
            String label;
            // height is the peak in the label's unit and max is the left axis top in KB.
            float height;



            // The peak picks the axis top and unit. For example, 300 KB falls in the third branch,
            // giving a 1024 axis and "300 KB/s". 2000 KB falls in the sixth, giving a 4096 axis
            // and 2000 / 1024, shown as "1.95 MB/s". Anything at or above 14336 KB gets a 32768
            // axis.
            if (maxx <= 224) {
                label = " KB/s";
                max = 256;
                height = maxx;
            } else if (maxx <= 256) {
                label = " KB/s";
                max = 512;
                height = maxx;
            } else if (maxx <= 896) {
                label = " KB/s";
                max = 1024;
                height = maxx;
            } else if (maxx < 1024) {
                label = " KB/s";
                max = 2048;
                height = maxx;
            } else if (maxx < 1792) {
                label = " MB/s";
                max = 2048;
                height = maxx / 1024;
            } else if (maxx < 3584) {
                label = " MB/s";
                max = 4096;
                height = maxx / 1024;
            } else if (maxx < 7168) {
                label = " MB/s";
                max = 8192;
                height = maxx / 1024;
            } else if (maxx < 14336) {
                label = " MB/s";
                max = 16384;
                height = maxx / 1024;
            } else {
                label = " MB/s";
                max = 32768;
                height = maxx / 1024;
            }


            // set1 is built from the upload entries and set2 from the download entries; both are
            // drawn as filled cubic curves with no line width or point circles.
            LineDataSet set1 = new LineDataSet(uploadEntries, "Download");
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(.2f);
            set1.setDrawFilled(true);
            set1.setDrawValues(false);
            set1.setFillColor(Color.parseColor("#FF0078"));
            set1.setFillAlpha(2000);
            set1.setLineWidth(0f);
            set1.setCircleRadius(0f);
            set1.setDrawValues(false);
            set1.setColor(Color.parseColor("#4caf50"));
            set1.setCircleColor(Color.TRANSPARENT);
            set1.setCircleColorHole(Color.TRANSPARENT);
            set1.setDrawCircleHole(false);

            LineDataSet set2 = new LineDataSet(downloadEntries, "Upload");
            set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set2.setCubicIntensity(.2f);
            set2.setDrawFilled(true);
            set2.setDrawValues(false);
            set2.setFillColor(Color.parseColor("#4caf50"));
            set2.setFillAlpha(2000);
            set2.setLineWidth(0f);
            set2.setCircleRadius(0f);
            set2.setColor(Color.parseColor("#FF0078"));
            set2.setCircleColor(Color.TRANSPARENT);
            set2.setCircleColorHole(Color.TRANSPARENT);
            set2.setHighLightColor(Color.rgb(0, 102, 0));
            set2.setDrawValues(false);
            set2.setDrawCircleHole(false);

            // The limit line still sits at maxx in KB on the left axis; only its label uses the
            // converted height and unit.
            LimitLine mLimitLine = new LimitLine(maxx, df.format(height) + label);
            mLimitLine.setLineWidth(1f);
            mLimitLine.enableDashedLine(10f, 10f, 0f);
            mLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
            mLimitLine.setTextSize(6f);
            mLimitLine.setTextColor(Color.BLACK);
            mLimitLine.setLineColor(Color.TRANSPARENT);
            mLimitLine.setTypeface(Typeface.DEFAULT);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(true);
            xAxis.setDrawAxisLine(true);
            xAxis.setLabelCount(11, true);
            xAxis.setTextSize(2f);
            xAxis.setAxisMinValue(0f);
            xAxis.setAxisMaxValue(299f);
            xAxis.setDrawLabels(true);
            xAxis.setTypeface(Typeface.DEFAULT);
            xAxis.setTextColor(Color.BLACK);
            xAxis.enableGridDashedLine(5f, 5f, 1f);

            YAxis yAxis = mChart.getAxisLeft();
            yAxis.setLabelCount(5, true);
            yAxis.setAxisMaxValue(max);
            yAxis.setAxisMinValue(0f);
            yAxis.enableGridDashedLine(5f, 5f, 1f);
            yAxis.removeAllLimitLines();
            yAxis.addLimitLine(mLimitLine);
            yAxis.setDrawLimitLinesBehindData(true);
            yAxis.setTextColor(Color.BLACK);

            yAxis.setTextSize(2f);

            mChart.getAxisRight().setEnabled(true);

            YAxis yAxisRight = mChart.getAxisRight();
            yAxisRight.setLabelCount(5, true);
            // The right axis shows the same range in MB: a 4096 KB left top gives 4 on the right.
            yAxisRight.setAxisMaxValue(max / 1024);
            yAxisRight.setAxisMinValue(0f);
            yAxisRight.enableGridDashedLine(5f, 5f, 1f);
            yAxisRight.setDrawGridLines(false);
            yAxisRight.setTextSize(2f);
            yAxisRight.setTextColor(Color.BLACK);
            // clearValues empties the data set list after the two removals, so only the two new
            // sets are present when they are added back.
            data.removeDataSet(0);
            data.removeDataSet(1);
            data.clearValues();
            data.addDataSet(set2);
            data.addDataSet(set1);
            data.notifyDataChanged();

            Legend mLegend = mChart.getLegend();
            mLegend.setTextSize(6f);
            mLegend.setTypeface(Typeface.SERIF);
            mLegend.setTextColor(Color.TRANSPARENT);
            mLegend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
            mLegend.setEnabled(false);

            mChart.getDescription().setEnabled(false);

            // The refresh is applied by setting the data again, notifying the chart and
            // invalidating it.
            mChart.setData(data);
            mChart.getViewPortHandler().setMaximumScaleX(5f);
            mChart.getViewPortHandler().setMaximumScaleY(5f);
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }
    }


    /**
     * Formats the current StoredData speeds. Below 1024 the raw byte count is shown. In the KB
     * range, long division drops the fraction, so 1536 gives "1 KB/s". The MB range divides as a
     * double, so 1572864 gives "1.5 MB/s".
     */
    public void setSpeed() {
        long ds = StoredData.downloadSpeed;
        long us = StoredData.uploadSpeed;
        StringBuffer stringBuffer1 = new StringBuffer();
        StringBuffer stringBuffer2 = new StringBuffer();

        //Set download speed
        if (ds < 1024) {
            stringBuffer1.append(ds + " B/s");
        } else if (ds < 1024 * 1024) {
            stringBuffer1.append(df.format(ds/1024) + " KB/s");
        } else if (ds >= 1024 * 1024) {
            stringBuffer1.append(df.format((double) ds/(1024 * 1024)) + " MB/s");
        }

        //Set download speed end

        //Set upload speed
        if (us < 1024) {
            stringBuffer2.append(us + " B/s");
        } else if (us < 1024 * 1024) {
            stringBuffer2.append(df.format(us/1024) + " KB/s");
        } else if (us >= 1024 * 1024) {
            stringBuffer2.append(df.format((double) us/(1024 * 1024)) + " MB/s");
        }

    }

    public int getCurrentVersionCode() {
        int versionCode = 0;
        try {
            // Returns 0 when the package info can't be found.
            versionCode =
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    // *** Commence Updating
    private void manualUpdate() {
        // Reads the saved ConfigVersion and starts a manual check against jsonlink. If the local
        // file can't be read, the default is copied, but w stays null, so the outer catch logs the
        // failure and no check starts on that call.
        try {
            URL updateJson = new URL(jsonlink);
            ObjectMapper om = new ObjectMapper();
            JsonNode w = null;
            final Context context = getApplicationContext();
            try {
                w = om.readTree(openFileInput("w"));
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                copyDefaultConfig();
            }
            final Double savedVersion = w.get("ConfigVersion").asDouble();

            // The checker fetches on a worker thread and hands a parsed response to
            // ManualUpdateResponse on the UI thread; the listener must be set before execute.
            UpdateCheckerManual updateChecker = new UpdateCheckerManual(getApplicationContext(),
                    om, updateJson);
            updateChecker
                    .setResponseListenerManual(new ManualUpdateResponse(savedVersion, om, context));
            updateChecker.execute();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    // **

    // ** Autoupdate on run
    private void autoUpdate() {
        // Same flow as manualUpdate, but it runs on every onResume and on leaving the disconnected
        // state, and it stays silent when the fetch fails.
        try {
            URL updateJson = new URL(jsonlink);
            ObjectMapper om = new ObjectMapper();
            JsonNode w = null;
            final Context context = getApplicationContext();
            try {
                w = om.readTree(openFileInput("w"));
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                copyDefaultConfig();
            }
            final Double savedVersion = w.get("ConfigVersion").asDouble();

            UpdateChecker updateChecker = new UpdateChecker(getApplicationContext(),
                    om, updateJson);
            updateChecker
                    .setResponseListener(new AutoUpdateResponse(savedVersion, om, context));
            updateChecker.execute();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    // **

    // *** Copy the bundled config over the local one
    private void copyDefaultConfig() {
        // Copies the bundled "w" asset over the private file in 1024-byte chunks; MODE_PRIVATE
        // replaces any earlier contents. The loop stops when read returns no more bytes.
        try {
            byte[] buffer = new byte[1024];
            int size;
            InputStream fIn = getAssets().open("w");
            OutputStream fOut = openFileOutput("w", Context.MODE_PRIVATE);
            while ((size = fIn.read(buffer)) > 0) {
                fOut.write(buffer, 0, size);
            }
            fIn.close();
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    // ***

    public void mRestart(Context context) {
        // Restarts the app: the launch intent is scheduled through AlarmManager for 100 ms ahead,
        // then System.exit ends the process. The process id serves as the request code, and
        // FLAG_CANCEL_CURRENT replaces any pending intent with that code. If the context, package
        // manager or launch intent is null, only a log line is written and the process keeps
        // running.
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = android.os.Process.myPid();
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e(TAG, "Was not able to restart application, PM null");
                }
            } else {
                Log.e(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Was not able to restart application");
        }
    }

    // *** Update responses
    class AutoUpdateResponse implements UpdateResponse {
        /**
         * savedVersion is the local ConfigVersion read before the fetch started.
         */
        private final Double savedVersion;
        private final ObjectMapper om;
        private final Context context;

        @Override
        public void onUpdateResponse(final JsonNode wJson) {
            // A dialog appears only when the fetched version is higher, e.g. 1.3 over a saved 1.2.
            // Equal or lower versions do nothing in the automatic path.
            double currentVer = wJson.get("ConfigVersion").asDouble();

            if (currentVer > savedVersion) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                builder.setTitle("Updates Available");
                // The dialog text comes from the fetched ConfigUpdateMsg field.
                String formatText = wJson.get("ConfigUpdateMsg").asText();
                builder.setMessage(formatText);
                builder.setPositiveButton("Update",
                        new AutoUpdateConfirmListener(om, context, wJson));
                builder.setNegativeButton("Cancel", null);
                final AlertDialog b = builder.create();
                b.show();
            }
        }

        class AutoUpdateConfirmListener implements DialogInterface.OnClickListener {
            private final ObjectMapper om;
            private final Context context;
            private final JsonNode wJson;

            AutoUpdateConfirmListener(ObjectMapper om, Context context, JsonNode wJson) {
                this.om = om;
                this.context = context;
                this.wJson = wJson;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    stopVPN();
                    om.writeValue(
                            context.openFileOutput("w", Context.MODE_PRIVATE),
                            wJson);
                    mRestart(StartActivity.this);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        AutoUpdateResponse(Double savedVersion, ObjectMapper om, Context context) {
            this.savedVersion = savedVersion;
            this.om = om;
            this.context = context;
        }

    }

    class ManualUpdateResponse implements UpdateResponseManual {
        private final Double savedVersion;
        private final ObjectMapper om;
        private final Context context;

        @Override
        public void onUpdateResponseManual(final JsonNode wJson) {
            // Same version test as the automatic path, but an equal or lower version also shows an
            // up-to-date toast, since the user asked for the check.
            double currentVer = wJson.get("ConfigVersion").asDouble();

            if (currentVer > savedVersion) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                builder.setTitle("Updates Available");
                String formatText = wJson.get("ConfigUpdateMsg").asText();
                builder.setMessage(formatText);
                builder.setPositiveButton("Update",
                        new ManualUpdateConfirmListener(om, context, wJson));
                builder.setNegativeButton("Cancel", null);
                final AlertDialog b = builder.create();
                b.show();
            } else {
                Toast.makeText(StartActivity.this, "\ud83d\ude04 Config Version is Updated \ud83d\ude04", Toast.LENGTH_SHORT).show();
            }
        }

        class ManualUpdateConfirmListener implements DialogInterface.OnClickListener {
            private final ObjectMapper om;
            private final Context context;
            private final JsonNode wJson;

            ManualUpdateConfirmListener(ObjectMapper om, Context context, JsonNode wJson) {
                this.om = om;
                this.context = context;
                this.wJson = wJson;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    stopVPN();
                    om.writeValue(
                            context.openFileOutput("w", Context.MODE_PRIVATE),
                            wJson);
                    mRestart(StartActivity.this);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        ManualUpdateResponse(Double savedVersion, ObjectMapper om, Context context) {
            this.savedVersion = savedVersion;
            this.om = om;
            this.context = context;
        }

    }
    // ***

    // *** Check update responses
    interface UpdateResponse {
        /**
         * Called on the UI thread with a successfully parsed update document.
         */
        void onUpdateResponse(JsonNode wJson);
    }

    interface UpdateJxResponse {
        void onUpdateJxResponse(JsonNode wJson);
    }

    interface UpdateResponseManual {
        void onUpdateResponseManual(JsonNode wJson);
    }
    // ***

    // ** Update checkers
    class UpdateChecker extends AsyncTask<String, Void, JsonNode> {

        /**
         * Set by setResponseListener; onPostExecute calls it without a null check, so it must be
         * set before execute.
         */
        private UpdateResponse mResponse = null;
        private String TAG = "CheckUpdates";
        private Context mContext;
        private URL mUrl;
        private ObjectMapper om;

        public UpdateChecker(Context context, ObjectMapper om, URL url) {
            this.mContext = context;
            this.mUrl = url;
            this.om = om;
        }

        public void setResponseListener(UpdateResponse response) {
            this.mResponse = response;
        }

        @Override
        protected JsonNode doInBackground(String... params) {
            Log.d(TAG, "Starting update...");
            JsonNode wJson = null;
            try {
                wJson = om.readTree(mUrl);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            return wJson;
        }

        @Override
        protected void onPostExecute(JsonNode result) {
            if (result != null)
                mResponse.onUpdateResponse(result);
        }
    }

    class UpdateCheckerManual extends AsyncTask<String, Void, JsonNode> {

        private UpdateResponseManual mResponseManual = null;
        private String TAG = "ManualCheckUpdates";
        private Context mContext;
        private URL mUrl;
        private ObjectMapper om;

        public UpdateCheckerManual(Context context, ObjectMapper om, URL url) {
            this.mContext = context;
            this.mUrl = url;
            this.om = om;
        }

        public void setResponseListenerManual(UpdateResponseManual response) {
            this.mResponseManual = response;
        }

        @Override
        protected JsonNode doInBackground(String... params) {
            Log.d(TAG, "Starting manual update...");
            JsonNode wJson = null;
            try {
                wJson = om.readTree(mUrl);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            return wJson;
        }

        @Override
        protected void onPostExecute(JsonNode result) {
            // Unlike the automatic checker, a failed fetch is reported with a long toast, shown
            // with the context passed in.
            if (result != null) {
                mResponseManual.onUpdateResponseManual(result);
            } else {
                Toast.makeText(mContext, "Error checking updates. Please make sure to have working internet access.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    // ***

    // ** Class for putting w in its place
    static class Servers {
        /**
         * Public fields named after the JSON keys, so Jackson fills one object per entry of the
         * Servers array.
         */
        public String Name;
        public String Server;
        public String Location;
        public String Proxy;
    }
    // **

    private class accInfo extends AsyncTask<Void, Void, Void> {
        /**
         * premexp starts as a placeholder; if no response arrives, the placeholder is what
         * onPostExecute shows.
         */
        private String username = "", reseller = "", token = "", premexp = "YYYY-MM-DD", vipexp = "";
        private String TAG = null;
        private Activity activity;

        accInfo(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The lookup runs on a worker thread; the whole response body is kept as the validity
            // text.
            HttpHandler sh = new HttpHandler();
            // The current username is appended, encoded, as the user query parameter.
            String ujx = new StringBuffer().append("https://config.vpn-app.example/epdate.php?request=auth&user=").append(Uri.encode(JxApplication.getUsername().toString())).toString();
            String jsonStr = sh.makeServiceCall(ujx);
            Log.e(TAG, "Response from url: " + jsonStr);
            Log.e(TAG, "Response from url: " + jsonStr);
            if (jsonStr != null) {
                try {
                    premexp = jsonStr;

                } catch (Exception e) {
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                // With no response, an empty runnable is posted to the UI thread, and premexp
                // keeps its placeholder.
                activity.runOnUiThread(new NoResponseRunnable());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                JxApplication.setDuration(Html.fromHtml(premexp).toString());
                RemainingDays.setText(new StringBuffer().append("Validity: ").append(JxApplication.getDuration()).toString());
            } catch (Exception ex) {
                RemainingDays.setText("Exp:YYYY-MM-DD");
            }
        }
        /**
         * Same whole-day calculation as the activity's RemainDays: the text before the first space
         * is read as year-month-day and compared with now.
         */
        public long RemainDays(String expdate) {
            String datetime = expdate;
            String[] date = datetime.split(" ");

            String act = date[0];
            String[] dt = act.split("-");

            int Y = Integer.valueOf(dt[0]);
            int M = Integer.valueOf(dt[1]);
            int D = Integer.valueOf(dt[2]);

            Calendar cal = Calendar.getInstance();
            cal.set(Y, M - 1, D);

            Calendar calt = Calendar.getInstance();
            long diff = cal.getTimeInMillis() - calt.getTimeInMillis();

            return diff / (24 * 60 * 60 * 1000);
        }

        class NoResponseRunnable implements Runnable {
            @Override
            public void run() {
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts an update check and an account-validity lookup.
        autoUpdate();
        new accInfo(this).execute();
        // The name is reset before the liveness test. A thread told to stop by onPause that is
        // still in its one-second sleep sees "started" again and keeps running, so no second
        // thread starts; a thread that has already ended is replaced by liveData.
        dataUpdate.setName("started");
        Log.e("astatus", "onResume");
        if (!dataUpdate.isAlive()) {
            liveData();
        }
        // Two connectors are made. The first binds only, and the second passes false for bindOnly.
        // mConn refers to the last one created, which stopVPN uses; onPause unbinds both.
        mStateConn = new ConnectionStateConnector(this, true);
        mConn = new SpeedMeterConnector(this, false);

    }
    @Override
    protected void onPause() {
        // The service dialog is closed and the connectors unbound before the activity is paused.
        mConn.stopActiveDialog();
        mStateConn.unbind();
        mConn.unbind();
        super.onPause();
        // The chart thread sees the new name at its next loop check, within about a second, and
        // ends.
        dataUpdate.setName("stopped");
        Log.e("astatus", "onPause");

    }

    private void stopVPN() {
        // The stop goes through the speed-meter connector's service field, so that connector's
        // binding must have provided a service.
        mConn.service.stopVPN();
    }

    class BoomWillShowListener extends OnBoomListenerAdapter {
        public BoomWillShowListener() {

        }

        @Override
        public void onBoomWillShow() {
            // Only passes the event on to the adapter.
            super.onBoomWillShow();
        }
    }

    class BoomMenuListener implements OnBoomListener {
        public BoomMenuListener() {

        }

        @Override
        public void onClicked(int index, BoomButton boomButton) {
            // The indexes follow the order of the addBuilder calls in onCreate: update check,
            // logs, clear data.
            switch (index) {
                case 0:
                    manualUpdate();
                    break;
                case 1:
                    goToActivity(VpnLogs.class);
                    break;
                case 2:
                    // Clearing data needs a confirmation; Yes calls ClearData and No cancels the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Clear Setting/data");
                    builder.setMessage("Are you sure you want to reset all the data?")
                            .setCancelable(true)
                            .setPositiveButton("Yes", new ClearDataConfirmListener())
                            .setNegativeButton("No", new ClearDataCancelListener());
                    final AlertDialog b = builder.create();
                    b.show();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBackgroundClick() {
        }

        @Override
        public void onBoomWillHide() {
        }

        @Override
        public void onBoomDidHide() {
        }

        @Override
        public void onBoomWillShow() {
        }

        @Override
        public void onBoomDidShow() {
        }

        class ClearDataConfirmListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClearData();
            }
        }

        class ClearDataCancelListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }
    }


    class ForceReconCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // commit writes the preference at once, so the next onCreate and the connect button
            // read the new value.
            prefs.edit().putBoolean("force_recon", isChecked).commit();
        }
    }

    class ConnectionStateConnector extends VPNConnector {
        ConnectionStateConnector(Context context, boolean bindOnly) {
            super(context, bindOnly);
        }
        @Override
        public void onUpdate(OpenVpnService service) {
            // Each update hands the activity to the service's dialog handling, shows the state
            // name and then runs updateUI.
            service.startActiveDialog(StartActivity.this);
            mStatus.setText(service.getConnectionStateName());
            updateUI(service);
        }
    }

    private void updateUI(OpenVpnService service) {
        int cs = service.getConnectionState();

        // Nothing runs unless the service state differs from the last one seen. mConnectionState
        // starts disconnected, so a first update that reports disconnected changes no UI state.
        if (mConnectionState != cs) {
            // Only the three named states change the button; other state values skip these calls
            // but still run the block below and are recorded.
            if (cs == OpenVpnService.STATE_DISCONNECTED)
                setUIForStopVPN("VPN is disconnected");
            else if (cs == OpenVpnService.STATE_CONNECTING)
                setUIForVPNConnecting();
            else if (cs == OpenVpnService.STATE_CONNECTED)
                setUIForVPNConnected();

            // Every entry into disconnected sends STOP_INJECTOR to the injector service and unlocks
            // the username, password, tweak and server pickers.
            if(cs == OpenVpnService.STATE_DISCONNECTED) {
                Intent serviceIntent = new Intent(this, InjectorService.class);

                // The injector is stopped through a service intent with ACTION_STOP, the
                // counterpart of the ACTION_START sent in onActivityResult.
                this.startService(serviceIntent.setAction(InjectorService.ACTION_STOP));

                debug();
                mUsername.setEnabled(true);
                mPassword.setEnabled(true);
                // The tweak and server pickers unlock with the credentials, so a new choice can be
                // made before the next connection.
                Payl.setEnabled(true);

                Serv.setEnabled(true);

            } else {
                // This block runs only when leaving disconnected. It saves the credentials,
                // refreshes account validity and update checks, and locks the inputs once per
                // connection attempt, not on every connecting-to-connected step.
                if (mConnectionState == OpenVpnService.STATE_DISCONNECTED) {
                    // saveConfig stores the current field values before the account lookup, so the
                    // lookup uses the username that was just stored.
                    saveConfig();
                    new accInfo(this).execute();
                    autoUpdate();
                    debug();
                    mUsername.setEnabled(false);
                    mPassword.setEnabled(false);
                    Payl.setEnabled(false);

                    Serv.setEnabled(false);

                }
            }

        }
        // The state is recorded after all UI changes, so the next update compares against it.
        mConnectionState = cs;
    }


    /*
     * SPEED METER
     */

    private synchronized void updateUISpeedmeter(OpenVpnService service) {
        // Synchronized on the activity. The byte summary comes from mConn, not from the service
        // that was passed in.
        if (service != null) {
            int cs = service.getConnectionState();
            String text = "";

            // Traffic totals are shown only when connected. Any other state clears the text.
            if (cs == OpenVpnService.STATE_CONNECTED) {
                text = "  " + mConn.getByteCountSummary();
            }

            // The text, color and size are set on every update, even when the text is cleared.
            mSpeedMeter.setText(text);
            mSpeedMeter.setTextColor(Color.BLACK);
            mSpeedMeter.setTextSize(8);
        }
    }

    class SpeedMeterConnector extends VPNConnector {
        SpeedMeterConnector(Context context, boolean bindOnly) {
            super(context, bindOnly);
        }

        @Override
        public void onUpdate(OpenVpnService service) {
            // This connector only drives the speed text; connection state is handled by
            // ConnectionStateConnector.
            updateUISpeedmeter(service);
        }
    }

    class PasswordWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit stores the full password text at once, so the connect button always reads
            // the latest value.
            JxApplication.setPassword(mPassword.getText().toString());
        }
    }

    class UsernameWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This fires on every edit, so each keystroke starts another account lookup. The
            // username is saved first, so the lookup asks for the one just typed.
            JxApplication.setUsername(mUsername.getText().toString());
            // Each lookup is a separate AsyncTask, so several may be in flight while typing.
            new accInfo(StartActivity.this).execute();
        }
    }

    class DataUpdateRunnable implements Runnable {
        @Override
        public void run() {
            // Polls the thread's own name as a stop flag, posts one chart refresh to the UI
            // handler per pass and sleeps a second. Touching the chart directly from this thread
            // would break Android's rule that views change only on the UI thread. An interrupt is
            // printed and the loop goes on.
            while (true) {
                if(dataUpdate.getName().equals("stopped")) {
                    break;
                }
                vHandler.post(new UiRefreshRunnable());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        class UiRefreshRunnable implements Runnable {
            @Override
            public void run() {
                // addDataSet rebuilds the chart from the current StoredData lists.
                addDataSet();
            }
        }
    }

    class ConnectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap disconnects when a connect was requested or the state is anything other than
            // disconnected. This covers taps made while still connecting.
            if (bVPNButtonDoConnectState || mConnectionState != OpenVpnService.STATE_DISCONNECTED) {
                // The service is asked to stop directly, and setUIForStopVPN and stopVPN send
                // further stop calls.
                mConn.service.stopVPN();
                bVPNButtonDoConnectState = false;
                setUIForStopVPN("Cancelled");
                stopVPN();

                // Cancel the reconnect timer as well
                if (prefs.getBoolean("force_recon", false))
                    if (mTimer != null)
                        mTimer.cancel();

            } else {
                // A connect starts only when a username is stored; with an empty one the tap does
                // nothing.
                if (!JxApplication.getUsername().isEmpty()) {
                    try {

                        bVPNButtonDoConnectState = true;

                        // prepare returns null when VPN permission is already granted. The result
                        // is then delivered by hand with request 154 and RESULT_OK, so the
                        // injector starts at once; otherwise the system dialog's answer arrives
                        // later in onActivityResult.
                        Intent vpnPrepareIntent = VpnService.prepare(StartActivity.this);
                        if (vpnPrepareIntent != null) {
                            StartActivity.this.startActivityForResult(vpnPrepareIntent, 154);
                        } else {
                            StartActivity.this.onActivityResult(154, Activity.RESULT_OK, vpnPrepareIntent);
                        }

                        // The credentials go to the helper after the start request, and a failure
                        // anywhere in this block is shown as a toast.
                        helper.setUserCredential(JxApplication.getUsername(), JxApplication.getPassword());
                        setUIForStartConnectVPN();
                    } catch (Exception ex) {
                        Toast.makeText(StartActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }

    class ServerIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * An anonymous-style subclass keeps the ArrayList<Servers> generic type at runtime, so Jackson
     * can map the Servers array into a typed list.
     */
    class ServersTypeReference extends TypeReference<ArrayList<Servers>> {
    }

    class ServerSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Auto Select picks a random server from the file each time it is selected. Any
                // other position p reads Servers[p - 1], so position 2 uses the second entry. With
                // an empty array the random bound throws and the empty catch swallows it.
                if (position == 0) {
                    JSONArray res = new JSONObject(Utils.readFile(StartActivity.this, "w"))
                            .getJSONArray("Servers");
                    JxApplication.setServer(res.getJSONObject(getRandomNumberBetween(0, res.length() - 1))
                            .getString("Server"));
                } else
                    JxApplication.setServer(new JSONObject(Utils.readFile(StartActivity.this, "w"))
                            .getJSONArray("Servers")
                            .getJSONObject(position - 1).getString("Server"));
                // The position is saved only when the server lookup succeeded.
                JxApplication.setSelectedServer(position);
            } catch (Exception e) {
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    class PayloadSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Direct, at position 0, turns on direct mode and takes the port from ServHttp;
                // tweak fields are not read.
                if (position == 0) {
                    JxApplication.setDirectMode(true);
                    // ModeHttp picks the port source, ServHttp when true and ServSsl when false,
                    // and the same flag is stored as the HTTP/TCP mode below.
                    JxApplication.setPort(new JSONObject(Utils.readFile(StartActivity.this, "w"))
                            .getString("ServHttp"));
                } else {
                    JxApplication.setDirectMode(false);
                    JSONObject jsn = new JSONObject(
                            Utils.readFile(StartActivity.this, "w"));
                    JSONArray tweak = jsn
                            .getJSONArray("Tweaks");
                    // Tweak position p reads Tweaks[p - 1]: its Payload is stored, and a missing
                    // key throws and skips the save of the selection.
                    JxApplication.setPayload(tweak.getJSONObject(
                            position - 1).getString("Payload"));
                    if (tweak.getJSONObject(position - 1).getBoolean(
                            "ModeHttp"))
                        JxApplication.setPort(jsn
                                .getString("ServHttp"));
                    else
                        JxApplication.setPort(jsn
                                .getString("ServSsl"));

                    // UseCustom makes the tweak's CustomProxy the proxy. Otherwise it is the
                    // server the server picker chose plus ":" and SquidPort, e.g. Server "s1"
                    // with SquidPort "8080" gives "s1:8080".
                    if (tweak.getJSONObject(position - 1).getBoolean("UseCustom"))
                        JxApplication.setSquid(tweak
                                .getJSONObject(position - 1).getString("CustomProxy"));
                    else
                        JxApplication.setSquid(JxApplication.getServer() + ":" + jsn.getString("SquidPort"));

                    // The proxy built above uses the server stored at the moment of selection, so
                    // a later server change leaves it unchanged until a tweak is selected again.
                    JxApplication.setHttpTcpMode(tweak
                            .getJSONObject(position - 1).getBoolean(
                                    "ModeHttp"));

                }
                // The tweak position is saved only when every read above succeeded; any failure is
                // swallowed by the empty catch.
                JxApplication.setSelectedTweak(position);
            } catch (Exception e) {
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
