package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.PooledStnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.Usage;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * this displays usage for a stnrange or a portmode or the overall usage.
 * -- Port mode usage needs to be in an IteratePortPoolsTag iteration; outside of one the overall usage is shown.
 * -- Station range usage needs to be in an IterateSubPoolsTag iteration.
 * 
 * The values are the number of available ports and the maximum usage today and over the period,
 * shown with the percentage of the available ports.
 */
public class UsageTag extends TagSupport {

  private static Logger log = Logger.getLogger(UsageTag.class);
  /**
   * the usage information to be displayed - values: ["name", "mode" "available" "maxnumtoday", "maxnumperiod", "class"] 
   */
  private String field;

  /**
   * outputs the requested usage field for the current station range, port mode or overall
   * @return EVAL_PAGE
   */
  public int doEndTag() throws JspException {
    try {
      // A sub pool iteration takes priority, except for Class, which always goes to the port pool
      // iterator.
      IterateSubPoolsTag outersub = (IterateSubPoolsTag) findAncestorWithClass(this, IterateSubPoolsTag.class);
      IteratePortPoolsTag outer = null;
      PortMode pm = null;
      PooledStnRange rng = null;
      Usage usage = null;
      long total = 0;
      if(outersub != null && !field.equalsIgnoreCase("Class")) {
        rng = outersub.getPooledStnRange();
        // A sub pool iteration with no current range writes nothing.
        if (rng == null) return EVAL_PAGE;

        total = rng.size();
        usage = rng.getUsage();
      } else {

        outer = (IteratePortPoolsTag) findAncestorWithClass(this, IteratePortPoolsTag.class);
        
        // Outside any port pool iteration the overall pool figures are used; Class here matches no
        // field and prints nothing.
        if(outer == null) {
          total = SSCPool.getInstance().getTotal();
          usage = SSCPool.getInstance().getUsage();
        } else {
          
          if(field.equalsIgnoreCase("Class")) {
            if(outer != null)
              outer.setClass(pageContext);
            return EVAL_PAGE;
          }
          
          pm = outer.getRecMode();
          // A port mode not yet allocated leaves total 0 and usage null, which print as 0.
          if(pm != null) {
            total = pm.getSoftphones().size();
            usage = pm.getUsage();
          }
        }
      }
      
      StringBuffer out = new StringBuffer();
      // output the use of this port mode or station range
      
      if (field.equalsIgnoreCase("name")) {
        // Name is only given for station ranges; elsewhere it prints nothing.
        if (rng !=null) {
          if (rng.getComment()!=null && rng.getComment().length()>0) 
            out.append(rng.getComment());
          else
            out.append(rng.getName());
        }
      }
      else if (field.equalsIgnoreCase("mode")) {
        // format, id your portmode description
        if (outer==null){
          // overall
          out.append(SystemBean.getLocalized(pageContext, "general.label.overall"));
        }
        else if (pm==null)
          out.append(SystemBean.getLocalized(pageContext,"general.label.noneallocated"));
        else
          out.append(SystemBean.getLocalized(pageContext,pm.getShortNameToken()));
      }
      // number of ports in total
      else if (field.equalsIgnoreCase("available")) {
        out.append(total);
      }
      // formatted as num(percent of total)
      else if (field.equalsIgnoreCase("maxnumtoday")) {
        int n = usage == null ? 0 : usage.getMaxToday();
        // A zero total or zero count prints the bare number, so there is never a division by zero.
        if (total>0 && n!=0){
          // Rounds half up, e.g. 1 of 8 gives 12.5 + 0.5, so 13; 7 of 30 gives 23.33 + 0.5, so 23.
          int percentage=(int)(100.0*n/total + 0.5);
          out.append(SystemBean.getLocalized(pageContext,"general.format.numandpercent",Integer.toString(n),Integer.toString(percentage).trim()));
        }
        else
          out.append(n);
      }
      // as above for the period
      else if (field.equalsIgnoreCase("maxnumperiod")) {
        int n = usage == null ? 0 : usage.getMaxPeriod();
        if (total>0 && n!=0){
          int percentage=(int)(100.0*n/total + 0.5);
          out.append(SystemBean.getLocalized(pageContext,"general.format.numandpercent",Integer.toString(n),Integer.toString(percentage).trim()));
        }
        else
          out.append(n);
      }
      // An unknown field name prints nothing rather than failing.
      pageContext.getOut().print(out);
      return EVAL_PAGE;
    } catch(Exception e) {
      log.error(e.getMessage());
      throw new JspException("err.maxusagetag.exception " + e.getMessage(), e);
    }
  }
 
  /**
   * Setter for TagSupport - usage field
   * @param field a field name from the output of the usage tag
   */
  public void setField(String field) {
    this.field = field;
  }
}
