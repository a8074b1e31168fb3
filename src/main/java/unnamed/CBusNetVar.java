package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.sys.SysEvent;

/**
 * Application node holding an integer state.
 */
public class CBusNetVar extends ApplicationNode
{
  /**
   * The current state.
   */
  public int state;
  
  /**
   * Constructs a CBusNetVar.
   *
   * @param nUnit the unit number
   * @param application the application it is associated with
   */
  public CBusNetVar(int nUnit, CBusApplication application)
  {
	 super(nUnit, application); 
  }


  public final synchronized void setValue(int swit)
  {
	      // Every call marks the variable ok (3), even when the value is unchanged.
	      this.state = swit;
	      setState(3);	
  }  
  
  public int getValue()
  {
	  return state;
  }
 
  
  /** The unit id of a variable. */
  public final int getUnitId() {
	  // The id comes from the application, not from the unit number given to the constructor.
	  return application.getUnitAddress();
  }
  
  public void onUnitAdded(CBusUnit n) 
  {}
  
  public void onUnitRemoved(CBusUnit n) {}

    /**
     * Indicate that a device has performed an action.
     *
     * @param s Action description.
     */
   public final void logInfo(String s) {
	    // Messages are skipped when there is no application. Otherwise they are prefixed as
	    // "[label] text".
	    if (application != null) {
	        SysEvent.log(8, 702, signature, "["+application.getLabel()+"] " +s);
	      }
   }

   /**
    * Indicate that something has gone wrong, which could stop an action from fully completing.
    *
    * @param s Failure description.
    */
   private void logWarning(String s) {
     if (application != null) {
       SysEvent.log(5, 851, signature, "["+application.getLabel()+"] " +s);
     }
   }

   /**
    * Indicate that the software has encountered an unexpected or corrupt condition.
    *
    * @param s Event description.
    */
   private void logError(String s) {
	   // Unlike the other log methods, this one requires application to be non-null.
	   SysEvent.log(1, 945, signature, "["+application.getLabel()+"] " +s);
   }
}
