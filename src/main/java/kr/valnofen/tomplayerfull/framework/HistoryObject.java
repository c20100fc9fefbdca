package kr.valnofen.tomplayerfull.framework;

import android.content.Intent;

/**
 * Description of HistoryObject:
 * @param  mClassName : The class name will be saved in its element, it can be "MusicAlbumsActivity" or 
 * a fragment name. Whatever it is, class or fragment, 
 * It will be use variable "String" to save their name.
 * @param mType : the type of the entry
 * @param mParam : The detail of either Object(class) or Intent. It depends on its type.
 * @param mParamIntent : param intent
 * @param mExtraParam : extra param
 */
public class HistoryObject {
    /**
     * class name
     */
    private String mClassName;
    
    /**
     * property type
     */
    private String mType;
    
    /**
     * Object param
     */
    private Object mParam;
    
    /**
     * Param Intent
     */
    private Intent mParamIntent;
    
    /**
     * extra param
     */
    private int mExtraParam;
    
    

    /**
     * get class name
     * @return class name
     */
    public String getClassName() {
        // Plain holder with no checks; any field may be null, and the class name may be an
        // activity or a fragment name.
        return mClassName;
    }
    

    /**
     * set class name
     * @param mClassName : class name
     */
    public void setClassName(String mClassName) {
        this.mClassName = mClassName;
    }

    /**
     * get type
     * @return type
     */
    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public Object getParam() {
        return mParam;
    }

    /**
     * Keeps the reference as given, so later changes to that object show through here.
     */
    public void setParam(Object mParam) {
        this.mParam = mParam;
    }

    public Intent getParamIntent() {
        return mParamIntent;
    }

    /**
     * Separate from mParam; nothing here keeps the two consistent.
     */
    public void setParamIntent(Intent mParamIntent) {
        this.mParamIntent = mParamIntent;
    }

    public int getExtraParam() {
        return mExtraParam;
    }

    /**
     * Plain int: an entry whose extra param is never set reads 0, not -1.
     */
    public void setExtraParam(int mExtraParam) {
        this.mExtraParam = mExtraParam;
    }
}
