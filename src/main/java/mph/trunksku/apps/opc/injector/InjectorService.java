/*
 * Runs a tunnel as an Android service driven by start and stop intents. Starting in direct mode
 * posts a message to the handler, whose handleMessage builds a VPN profile from the stored server
 * and port and starts OpenVpnService with its UUID; otherwise it launches a ProxyRequest thread.
 * Stopping posts the stop message, shuts the proxy thread down on a separate thread in proxy mode,
 * then clears the static reference and running flag and stops the service. isRunning and
 * serviceRef are static, so other code can check state through isRunning or isServiceStarted()
 * without binding.
 */
package mph.trunksku.apps.opc.injector;

import adrt.ADRTLogCatReader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.vpn.target.VpnProfile;
import app.vpn.target.core.JxApplication;
import app.vpn.target.core.OpenVpnService;
import app.vpn.target.core.ProfileManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class InjectorService extends Service implements Handler.Callback{

	/**
	 * Set by start() and cleared by stop(), whichever mode is used.
	 */
	public static boolean isRunning=false;
	
	public static final String ACTION_START = "START_INJECTOR";
	public static final String ACTION_STOP  = "STOP_INJECTOR";
	public static final String ACTION_RESTART = "RESTART_INJECTOR";
	
	public  static final int START_SSH = 1;
	private static final int STOP_SSH  = 0;

    /**
     * Weak, so this static field does not keep a stopped service alive.
     */
    private static WeakReference<InjectorService> serviceRef;
    private ProxyRequest proxyThread;
    
	public Handler handler;
	public  class MyBinder extends Binder {
		public  InjectorService getService() {
			return InjectorService.this;
		}
	}

    @Override
    public void onCreate(){
    	ADRTLogCatReader.onContext(this,"com.aide.ui");
    	super.onCreate();
    	Locale locale = new Locale("en");
        Locale.setDefault(locale);
		
    	// Built in onCreate, so start() and stop() rely on onCreate having run first; messages
    	// reach handleMessage on this thread's looper.
    	handler = new Handler(this);
    }

    public InjectorService getService() {
        return this;
    }
    
    @Override
    public IBinder onBind(Intent arg0){
        return new MyBinder();
    }
    
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
    	// A sticky restart after the system killed the service brings no intent, and so no action.
    	String action = intent == null ? "" : intent.getAction();
    	if (action.equals(ACTION_START)) {
    		serviceRef = new WeakReference<InjectorService>(InjectorService.this);
            this.start();
    	} else if (action.equals(ACTION_STOP)) {
            this.stop();
    	}
    	// Sticky, so the system may recreate the service after killing it, which is why a null
    	// intent is turned into an empty action above.
    	return START_STICKY;
    }

	public void start(){
		if(JxApplication.getDirectMode()){
			handler.sendEmptyMessage(START_SSH);
	        isRunning = true;
		}else{
	    	proxyThread = new ProxyRequest(this);
	    	isRunning = true;
	    	proxyThread.isAlive=true;
	        proxyThread.start();
	        log("Injector Service Started");	
		}
    	
    }
    
    public void stop(){
    	if(JxApplication.getDirectMode()){
    		handler.sendEmptyMessage(STOP_SSH);
    	}else{
	    	handler.sendEmptyMessage(STOP_SSH);
			// stopProxy() and interrupt() run on their own thread rather than the caller's.
			ProxyStopTask task = new ProxyStopTask();
			Thread tasking = new Thread(task);
			tasking.start();
	        log("Injector Service Stopped");
    	}
		// Cleared before stopSelf(), so isServiceStarted() reports false at once.
		InjectorService.serviceRef = null;
        isRunning = false;
		stopSelf();
    }

    public static boolean isServiceStarted() {
        if (serviceRef == null) {
            return false;
        }
        if (serviceRef.get() != null) {
            return true;
        }
        // the service instance was collected; forget the stale reference
        serviceRef = null;
        return false;
    }
    
	public boolean handleMessage(Message msg){
		switch(msg.what){
		case START_SSH:
			// go tunnel
			VpnProfile profile = ProfileManager.create(JxApplication.getServer()+":"+JxApplication.getPort());
			// The profile is keyed by server and port, e.g. server "host" and port 8080 give
			// "host:8080"; the VPN service gets only the profile UUID as a string extra.
			Intent i = new Intent(getBaseContext(), OpenVpnService.class);
			i.putExtra(OpenVpnService.EXTRA_UUID,profile.getUUID().toString());
			startService(i);
			break;
        case STOP_SSH:
        	break;
		}
		// Returns true for every message, including STOP_SSH and unknown codes.
		return true;
	}

    public boolean isInjectorRunning() {
		return isRunning;
	}

    public void log(String s) {
        OpenVpnService.log(s);
    }

	class ProxyStopTask implements Runnable{
		// Taken when stop() makes the task, so a start() that follows keeps its new thread.
		private final ProxyRequest stopping = proxyThread;
		public void run(){
			try{
				// Null when stop() runs before any proxy-mode start().
				if(stopping!=null){
					stopping.stopProxy();
					stopping.interrupt();
					// Cleared, unless a start() has set a new one, so the next start() builds a
					// fresh ProxyRequest.
					if(proxyThread==stopping) proxyThread = null;
				}
			}catch(Exception e){}
		}
	}

}
