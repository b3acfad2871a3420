/*
 * Stores one recorded response as a list of integer times plus interrupt and hardware-error flags,
 * and classifies it into a set of error types. errors picks the types from the times, an
 * anticipatory threshold and whether a target was shown; the static errorString joins their
 * labels.
 */
package data;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class Response
{
  public enum Type { 
    OMISSION("Omission"),
    COMMISSION("Commission"),
    ANTICIPATORY("Anticipatory"),
    POSTCOMMISSION("Post-commission"),
    MULTIPLE("Multiple"),
    INTERRUPT("Interrupt"),
    HARDWARE("Hardware"); 

    private final String name;
    
    Type(String name) {
      this.name = name;
    }
    
    @Override public String toString() {
      return name;
    }
  }

  private long   responseid;
  private boolean interrupt;
  private boolean error;
  private List<Integer> time;

  @SuppressWarnings("unused")
  private Response() { }

  public Response(boolean interrupt, boolean error, List<Integer> time)
  {
    setInterrupt(interrupt);
    setError(error);
    setTime(time);
  }

  public void setInterrupt(boolean interrupt) {
    this.interrupt = interrupt;
  }
  
  public boolean isInterrupt()
  {
    return interrupt;
  }
 
  public void setError(boolean error) {
    this.error = error;
  }
  
  public boolean isError()
  {
    return error;
  }
 
  public void setTime( List<Integer> time) {
    this.time = time;
  }
  
  public List<Integer> getTime() {
    return time;
  }

  /**
   * Only the first time is compared: with a threshold of 200, times [150, 400] count as
   * anticipatory and [250] does not; an empty list never does.
   */
  public boolean isAnticipatory(int anticipatory) {
    if(getTime().isEmpty()) {
      return false;
    } else {  
      if(getTime().get(0) < anticipatory)
        return true;
      else 
        return false;
    }
  }

  public EnumSet<Type> errors(int anticipatory, boolean target) {
    EnumSet<Type> errs = EnumSet.noneOf(Type.class);
    
    // At most one of anticipatory, omission or commission is added, checked in that order.
    if(isAnticipatory(anticipatory)) {
      errs.add(Type.ANTICIPATORY);
    } else if (target && getTime().isEmpty()) {
      errs.add(Type.OMISSION);
    } else if (!target && !getTime().isEmpty()) {
      errs.add(Type.COMMISSION);
    }
    // Multiple, interrupt and hardware are added independently, so [150, 400] with a 200 threshold
    // gives Anticipatory and Multiple.
    if(getTime().size() > 1) {
      errs.add(Type.MULTIPLE);
    }
    if(isInterrupt()) {
      errs.add(Type.INTERRUPT);
    }
    if(isError()) {
      errs.add(Type.HARDWARE);
    }
    return errs;
  }
  
  public static String errorString(EnumSet<Type> errs, String separator) {
    if(errs.isEmpty()) {
      return "";
    }
    Iterator<Type> iter = errs.iterator();
    // The first label is taken before the loop so separators fall only between labels; EnumSet
    // iterates in declaration order.
    StringBuffer b = new StringBuffer(iter.next().toString());
    while(iter.hasNext()) {
      b.append(separator).append(iter.next());
    }
    return b.toString();
  }

  public String errorString(int anticipatory, boolean target) {
    return errorString(errors(anticipatory, target), ", ");
  }
}
