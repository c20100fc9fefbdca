/*
 * Keeps one process-wide back stack of pages. Each entry is either an activity launched by intent
 * or a fragment shown by class name inside one container. nextPage records an entry and then opens
 * it; prevPage drops the top entry and reopens the one beneath, finishing the activity when
 * nothing is left. Fragment pages need setFragmentManager to have supplied the manager and
 * container id first, and clearResource resets the stack and those references. The parameter of
 * the page on screen is kept for getCurParam, and the last fragment built is kept for
 * getCurFragment.
 */
package kr.valnofen.tomplayerfull.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import kr.valnofen.tomplayerfull.util.Util;

public class NavigationManager
{
	private static final String CLASS_TAG = "NavigationManager";
	
	public static final String HISTORY_TYPE_ACTIVITY = "Activity";
	public static final String HISTORY_TYPE_FRAGMENT = "Fragment";

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static NavigationManager oNavigationManager = new NavigationManager();
	private ArrayList<HistoryObject> m_oHistoryStack;
	private FragmentManager m_oFgManager;
	/**
	 * Container view id whose content setDetail replaces with each new fragment.
	 */
	private int m_nBaseFgId;
	/**
	 * Set to size() - 1 after every push and pop, so it is -1 once popTask empties the stack.
	 * clearResource sets it back to 0.
	 */
	private int	m_nStackTop;		// History Stack's Top index
	private Fragment m_oCurFragment;
	/**
	 * Parameter of the page last opened by nextPage or returned to by prevPage.
	 */
	private Object m_oCurParam;
	
	private NavigationManager()
	{
		m_oHistoryStack = new ArrayList<HistoryObject>();
		m_nStackTop = 0;
		m_oCurFragment = null;
		m_oCurParam = null;
	}
	
	public static NavigationManager getInstance()
	{
		return oNavigationManager;
	}
	
	public void clearResource()
	{
		m_oFgManager = null;
		m_oCurFragment = null;
		m_oCurParam = null;
		m_nBaseFgId = 0;
		
		m_nStackTop = 0;
		m_oHistoryStack.clear();
	}
	
	public void setFragmentManager(FragmentManager poFgManager, int nBaseId)
	{
		m_oFgManager = poFgManager;
		m_nBaseFgId = nBaseId;
	}
	
	/**
	 * Pushes the entry before opening it, so the new page is already on top when it starts. Any
	 * Type other than "Activity" is handled as a fragment, and Type must be non-null because
	 * equals is called on it. The intent is stored so prevPage can start the same activity again
	 * later.
	 */
	public void nextPage(Context context, String strClassName, String Type, Intent intent, Object param, int extraParam)
	{
		Util.dLog(CLASS_TAG,
				"nextPage : context, strClassName, Type, intent, param, extraParam[" + context + "][" + strClassName
				+ "][" + Type + "][" + intent + "][" + param + "][" + extraParam + "]");

		HistoryObject history = new HistoryObject();
		history.setClassName(strClassName);
		history.setParam(param);
		m_oCurParam = param;
		history.setParamIntent(intent);			// Activity용 Parameter
		history.setType(Type);
		history.setExtraParam(extraParam);
		putTask(history);
		
		if(Type.equals(HISTORY_TYPE_ACTIVITY))
		{
			context.startActivity(intent);
		}
		else  // Fragment use...
		{
			// The fragment is built from its class name alone; param reaches it only through
			// getCurParam.
			setDetail(context, strClassName);
		}
	}
	
	private boolean isEmpty()
	{
		if(m_oHistoryStack.size() == 0) {
			return true;
		}
		return false;
	}
	
	// 전 페이지로 이동
	public void prevPage(Context context)
	{
		// Pops the current page and shows the entry beneath it: an activity entry starts its
		// intent, a fragment entry is made again by class name. When nothing is left, the activity
		// is finished, so context must be an Activity. Exceptions while restoring are swallowed.
		if(isEmpty()) {
			((Activity)context).finish();
		}else {
			popTask();
			
			try {
				// After the pop, m_nStackTop is size() - 1, so topTake reads the entry beneath the
				// removed one.
				if(isEmpty() == false) {
					HistoryObject history = topTake();
					m_oCurParam = history.getParam();
					if(history.getType().equals(HISTORY_TYPE_ACTIVITY))
						context.startActivity(history.getParamIntent());
					else
						setDetail(context, history.getClassName());
				}else {
					((Activity)context).finish();
				}
			}catch(Exception e) {
				return; //Exit.
			}
		}
	}
	
	public Object getCurParam()
	{
		return m_oCurParam;
	}
	
	public Fragment getCurFragment()
	{
		return m_oCurFragment;
	}
	
	
	/******************** [Stack Manage] ********************/
	private void putTask(HistoryObject poHistory)
	{
		Util.dLog(CLASS_TAG, "Navigation : putTask ( " + poHistory.getClassName() + " )");
		
		// Only non-fragment entries whose class name is exactly "AudioPlayer" reach clearTop. Any
		// exception is ignored so the push still happens.
		if(poHistory.getType().equals(HISTORY_TYPE_FRAGMENT) == false) {
			try
			{
				if(poHistory.getClassName().equals("AudioPlayer"))
					clearTop(poHistory.getClassName());
			}catch(NullPointerException e) {
			}catch(Exception e) {
			}
		}
		m_oHistoryStack.add(poHistory);
		// Keeps the top index equal to the last list index.
		m_nStackTop = m_oHistoryStack.size() - 1;
	}
	
	private HistoryObject topTake()
	{
		// Reads without removing. Callers check isEmpty first, because m_nStackTop is -1 on an
		// empty stack.
		return m_oHistoryStack.get(m_nStackTop);
	}
	
	/**
	 * Returns the type of the removed entry, or "" when nothing was removed; exceptions are
	 * swallowed.
	 */
	private String popTask()
	{
		String type = "";
		try
		{
			// m_nStackTop is -1 after the last entry is removed, so this guard avoids get(-1).
			if(m_nStackTop >= 0)
			{
				Util.dLog(CLASS_TAG, "Navigation : popTask ( " + m_oHistoryStack.get(m_nStackTop).getClassName() + " )");
				type = m_oHistoryStack.get(m_nStackTop).getType();
				m_oHistoryStack.remove(m_nStackTop);
				m_nStackTop = m_oHistoryStack.size() - 1;
			}
		}catch(NullPointerException e) {
		}catch(Exception e) {
		}
		return type;
	}
	
	private String getClassName(Context context)
	{
		String strName = "";
		if(context != null)
		{
			strName = context.getClass().getName();
		}
		return strName;
	}
	
	
	/**
	 * Loads the class by its fully qualified name, calls its public no-argument constructor, casts
	 * the result to a support Fragment and replaces the container's content with it.
	 * commitAllowingStateLoss lets the commit go ahead even after the activity saved its state, at
	 * the cost that the change may be missing after a restore.
	 */
	public void setDetail(Context context, String className)
	{
		Util.dLog(CLASS_TAG, "Navigation : setDetail ( " + className + " )");
		
		Fragment fg = null;
		Class<?> c = null;
		
		try
		{	
			c = Class.forName(className);	
		}catch(ClassNotFoundException e)
		{			
			e.printStackTrace();
		}
		
		
		Constructor<?> constructor = null;
		try 
		{
			constructor = c.getConstructor();
		} catch(SecurityException e) {
			e.printStackTrace();
		}catch(NoSuchMethodException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try
		{
			fg = (Fragment) constructor.newInstance();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		FragmentTransaction oFgTransaction = m_oFgManager.beginTransaction();
		getClassName(context);
		
		// Stored before the commit, so getCurFragment returns the new fragment at once even though
		// the transaction runs later.
		m_oCurFragment = fg;
		oFgTransaction.replace(m_nBaseFgId, fg);
		oFgTransaction.commitAllowingStateLoss();
	}
	
	public void clearTop(String className)
	{
	}
}
