/*
 * Process-wide registry of live activities and services, so code without a reference to them can
 * reach or close them. Activities can be registered by name in a table, which getTopActivity uses
 * to turn the system's top running class name into an instance. They can also be registered in a
 * plain list, which killAllTask finishes before stopping each registered service. The two activity
 * registries are independent: an activity put only by name is not finished by killAllTask.
 */
package kr.valnofen.tomplayerfull.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

import kr.valnofen.tomplayerfull.util.Util;

public class TaskActivityManager {
	private static TaskActivityManager taskActManager = new TaskActivityManager();
	/**
	 * getTopActivity looks entries up by fully qualified class name, so activities must be put
	 * under that name to be found. Putting the same name again replaces the earlier activity.
	 */
	private Hashtable<String, Activity> taskTbl;
	
	/**
	 * Duplicates are allowed, and remove drops only the first matching entry.
	 */
	private ArrayList<Activity> activityList;
	private ArrayList<Service> serviceList;
	
	private TaskActivityManager() {
		taskTbl = new Hashtable<String, Activity>();
		activityList = new ArrayList<Activity>();
		serviceList =  new ArrayList<Service>();
	}
	
	public static TaskActivityManager getInstance() {
		return taskActManager;
	}
	
	public void putTask(String actName, Activity activity) {
		Util.iLog("TaskActivityManager.putTask", "activity name=" + actName);
		taskTbl.put(actName, activity);
	}
	
	public void popTask(String actName) {
		if( taskTbl.containsKey(actName) ) {
			Util.iLog("TaskActivityManager.popTask", "activity name=" + actName);
			taskTbl.remove(actName);
		}
	} 
	
	public void putTask(Activity aid) {
		Util.iLog("TaskActivityManager.putTask", "activity id=" + aid);
		activityList.add(aid);
	}
	
	public void popTask(Activity aid) {
		Util.iLog("TaskActivityManager.popTask", "activity id=" + aid);
		activityList.remove(aid);
	}
	
	public void putService(Service sid) {
		serviceList.add(sid);
	}
	
	public void popService(Service sid) {
		serviceList.remove(sid);
	}
	
	public void killAllService() {
		for(int i=0; i<serviceList.size(); i++) {
			serviceList.get(i).stopSelf();
		}
	}
	
	/**
	 * finish only asks each activity to close; entries stay in the list until each activity
	 * removes itself.
	 */
	public void killAllTask() {
		for(int i=0; i<activityList.size(); i++) {
			activityList.get(i).finish();
		}
		killAllService();
	}
	
	public Activity getTask(String actName) {
		return taskTbl.get(actName);
	}
	
	/**
	 * Throws when no activity is registered under the top task's class name, for example when that
	 * task belongs to another app.
	 */
	public Activity getTopActivity(Context context) throws Exception {
		String actName = getTopRunActivity(context);
		Util.iLog("TaskActivityManager.getTopActivity", "What's Activity Name=" + actName);
		Activity topActivity = getTask(actName);
		if( topActivity==null ) {
			throw new Exception("Activity is NULL");
		}
		Util.iLog("TaskActivityManager.getTopActivity", "Get Activity Name is " + topActivity.getClass().getName() );
		return topActivity;
	}
	
	private String getTopRunActivity(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the one in front, and reads the class name of its top
		// activity.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		return cn.getClassName();
	}

}
