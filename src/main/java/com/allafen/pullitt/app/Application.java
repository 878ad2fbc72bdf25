/*
 * Holds process-wide state that activities share: a stack of open activities, detail-open
 * callbacks keyed by an int id, a list of running async tasks, and a single progress dialog.
 * onCreate must run before any other method, because it creates the three collections. Activities
 * push and pop themselves on the stack, callbacks are registered with putCallback and fired later
 * with triggerCallback, and tasks are added and removed as they start and finish.
 */
package com.allafen.pullitt.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.views.BaseContentView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import org.jdom.Element;

public class Application extends android.app.Application {
    
    protected Stack<Activity> activitiesList;
    
    protected Hashtable<Integer, BaseContentView.OnOpenDetailActivityListener> callbackList;
    
    protected ArrayList<AsyncTask<String, Void, ArrayList<Element>>> tasksList;
    
    protected ProgressDialog progressDialog = null;
    
    public int deviceBackgroundImageResId;
    
    protected boolean progressDialogForceHide = false;
    
    public Application() {}
    
    @Override
    public void onCreate() {
        super.onCreate();
        activitiesList = new Stack<Activity>();
        callbackList = new Hashtable<Integer, BaseContentView.OnOpenDetailActivityListener>();
        tasksList = new ArrayList<AsyncTask<String, Void, ArrayList<Element>>>();
    }
    
    public Activity peekActivity() {
        // Checks the size first so an empty stack yields null instead of throwing
        // EmptyStackException.
        return activitiesList.size()==0 ? null : activitiesList.peek();
    }
    
    public Activity popActivity() {
        return activitiesList.size()==0 ? null : activitiesList.pop();
    }
    
    public Activity pushActivity(Activity activity) {
        activitiesList.push(activity);
        return activity;
    }
    
    public void putCallback(int id, BaseContentView.OnOpenDetailActivityListener callback) {
        callbackList.put(id, callback);
    }
    
    /**
     * An unknown id does nothing, and a fired callback stays registered, so the same id can fire
     * again.
     */
    public void triggerCallback(int id, BaseActivity baseActivity) {
        if(callbackList.containsKey(id)) {
            callbackList.get(id).onOpenDetailActivity(baseActivity);
        }
    }
    
    public boolean hasRunningTasks() {
        return tasksList.size() > 0;
    }
    
    public boolean removeRunningTask(AsyncTask<String, Void, ArrayList<Element>> task) {
        return tasksList.size()==0 ? false : tasksList.remove(task);
    }
    
    public AsyncTask<String, Void, ArrayList<Element>> putRunningTask(AsyncTask<String, Void, ArrayList<Element>> task) {
        tasksList.add(task);
        return task;
    }
    
    public void showProgressDialog(BaseActivity baseActivity) {
        // Dismissing the previous dialog first keeps at most one dialog referenced.
        if(progressDialog != null) dismissProgressDialog();
        progressDialog = ProgressDialog.show(baseActivity, "Please wait", null, true, true);
        // The dialog is created and then hidden when forced or when the splash screen shows, but
        // it is kept in the field.
        if(progressDialogForceHide || baseActivity.isSplashScreenVisible()) progressDialog.hide();
    }
    
    public ProgressDialog getProgressDialog(BaseActivity baseActivity) {
        // A hidden dialog reports isShowing false, so each call after a hide creates a fresh
        // dialog.
        if(progressDialog == null || !progressDialog.isShowing()) showProgressDialog(baseActivity);
        return progressDialog;
    }
    
    public void dismissProgressDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    public void setProgressDialogForceHide(boolean state) {
        progressDialogForceHide = state;
    }

}
