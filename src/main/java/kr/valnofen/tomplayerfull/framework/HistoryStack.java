package kr.valnofen.tomplayerfull.framework;

/**
 * Description of HistoryStack:
 * HistoryStack class to save the element that we stack like a temporary, ^.^
 * 
 * @param  fragmentName : The fragment name was saved and used to manage it.
 * @param param         : the parameter of that fragment
 */
public class HistoryStack {
    /**
     * The fragment name was saved
     */     
    private String fragmentName;
    
    /**
     * the parameter of that fragment
     */
    private Object param;
    
    /**
     * Goes through the setters, so name and param are stored as given and either may be null.
     */
    public HistoryStack(String fgname, Object curparam) {
        setFragmentName(fgname);
        setParam(curparam);
    }
    
    /**
     * Get the fragment name saved  
     * @return the fragment name
     */
    public String getFragmentName() {
        return fragmentName;
    }
    /**
     * Set the fragment name 
     * @param fragmentName
     */
    public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }
    
    /**
     * Get the parameter of the fragment
     * @return the parameter
     */
    public Object getParam() {
        return param;
    }
    
    /**
     * Set the parameter of the fragment
     * @param param : the parameter
     */
    public void setParam(Object param) {
        // Stores the reference, not a copy; changes to the object show through in this entry.
        this.param = param;
    }
    
}
