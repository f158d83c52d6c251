/*
 * Singleton uncaught-exception handler that builds a crash report and posts it as a JSON array to
 * the "/cpi/crash" path, or hands it to e.a.a when that is skipped or fails. The constructor
 * captures the default handler installed before it. This lets uncaughtException report
 * synchronously first and then pass the crash to testinHandler or to that earlier handler. The
 * reported flag is shared: report sets it once it has sent the report or handed it off, and
 * reportSync waits on it.
 */
package com.testin.agent.a;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	/**
	 * Handler that was installed before this one, captured at construction; it gets the crash
	 * after reporting only when testinHandler is null.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	Context context;
	public static TestinUncaughtExceptionHandler testinHandler;
	/**
	 * Set by report; reportSync clears it and polls it.
	 */
	volatile boolean reported = false;
	boolean stopped = false;
	private CrashHandler(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	/**
	 * Only the first call's context is kept; later calls return the same instance even when given
	 * a different context.
	 */
	public static CrashHandler getInstance(Context context){
		if(instance == null){
			instance = new CrashHandler(context);
		}
		return instance;
	}

	// gives the reporting threads access to the private report method
	static void doReport(CrashHandler handler, com.testin.agent.b.a report) {
		handler.report(report);
	}
	
	private void report(com.testin.agent.b.a report){
		com.testin.agent.c.m log = new com.testin.agent.c.m();
		com.testin.agent.b.c session = new com.testin.agent.b.c(context);
		com.testin.agent.c.m reportSession = session.b();
		// When this condition holds, the report goes to e.a.a and no upload is attempted; the
		// wifi-only setting from h.a matters only while e.g.h() returns false.
		if(!com.testin.agent.e.c.a(context) || (!com.testin.agent.e.g.h() && h.a.isReportOnlyWifi())){
			com.testin.agent.e.a.a(context, report);
			reported = true;
			return;
		}
		
		// Type 10 is tagged "submit" and 11 "exception"; any other type leaves log untagged, but
		// it is still put into the array below.
		switch(report.c()){
		case 10:
			log.a("submit");
			log.b(com.testin.agent.e.a.a(report));
			break;
		case 11:
			log.a("exception");
			log.b(com.testin.agent.e.a.b(report));
			break;
		}
		
		// The log entry always comes first, and the session entry follows only when session.b()
		// returned one.
		JSONArray reportArray = new JSONArray();
		reportArray.put(log.a());
		if (reportSession != null) {
			reportArray.put(reportSession.a());
		}
		try {
			com.testin.agent.e.g.a((Long) null);
			int versionCode = com.testin.agent.e.d.j(context);
			String result = k.a(com.testin.agent.e.c.a("/cpi/crash"), reportArray.toString(), "submore", versionCode);
			if(TextUtils.isEmpty(result)){
				com.testin.agent.e.a.a(context, report);
				return;
			}
			JSONObject jo = new JSONObject(result);
			// An "en" of 0 counts as success and calls session.a(-1). Any other value hands the
			// report to e.a.a and calls session.b(-1). A missing "en" throws and ends in the
			// catch.
			switch(jo.getInt("en")){
			case 0:
				if (reportSession != null) {
					session.a(-1);
				}
				break;
			default:
				com.testin.agent.e.a.a(context, report);
				if (reportSession != null) {
					session.b(-1);
				}
				break;
			}
		}catch(Exception e){
			com.testin.agent.e.a.a(context, report);
			reportException(e);
		}finally{
			reported = true;
		}
	}
	
	/** report exceptions.
	 * 
	 * @param e <code>Exception</code> to report
	 */
	public static void reportException(Exception e) {
		try {
			if (com.testin.agent.e.g.h() || !h.a.isReportOnlyWifi()) {
				JSONObject content = new JSONObject();
				content.put("et", com.testin.agent.e.g.a(e));
				if (com.testin.agent.e.c.a(h.b)) {
					k.a(com.testin.agent.e.c.a("/cpi/crash"), content.toString(), "sdkcatch", 30000);
				}
			}
		} catch (Exception e1) {
		}
	}
	
	/**
	 * sync report exception, waits until the report is done
	 */
	public void reportSync(int time, final String exception, final String activityName) {
		if (context == null) {
			reportException(new Exception("mContext is null"));
			return;
		}
		com.testin.agent.e.g.a((Long) null);
		reported = false;
		new e(this, time, exception, activityName).start();
		// Polls every millisecond, so the caller returns only once reported has turned true.
		while (!reported) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	/**
	 * async report exception
	 */
	public void reportAsync(int time, final String exception, final String activityName) {
		if (context == null || stopped)
			return;
		com.testin.agent.e.g.a((Long) null);
		new f(this, time, exception, activityName).start();
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A crash that arrives after a crash was already reported ends the process instead of
		// reporting again.
		if (stopped) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			stopped = true;
			String exception = com.testin.agent.e.g.a(ex);
			reportSync(0, exception, "");
		}
		// The two-second pause runs before testinHandler. When testinHandler is set, the captured
		// default handler is not called.
		if(testinHandler != null){
			try{
				Thread.sleep(2000);
			}catch(Exception e){
				reportException(e);
			}
			testinHandler.testinUncaughtException();
		}else if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
