package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.LicToken;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.utils.layout.DateFormatter;

import java.sql.Timestamp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Writes one field of the token that the enclosing IterateTokensTag is tracking, so the tag must
 * sit inside that iterator. Field must be Class, Desc or Value, in any case; anything else fails.
 */
public class TokenTag extends TagSupport {
  
  private String  field;

  public int doEndTag() throws javax.servlet.jsp.JspException {
    try {
      // need outer tag
      IterateTokensTag outer = (IterateTokensTag) findAncestorWithClass(this, IterateTokensTag.class);
      if (outer==null) throw new JspException("err.tokentag.outsideiterator");
      // handle the class
      if (field.equalsIgnoreCase("Class")){
        outer.setClass(pageContext);
        // that's all folks
        return EVAL_PAGE;
      }
      // rest should be string fields, get the token the outer tag is tracking
      LicToken token=outer.getToken();
      if (token==null) throw new Exception("err.tokentag.invalid");
      
      String msg;
      if (field.equalsIgnoreCase("Desc")){
        // get description, does not need formatting
        msg=SystemBean.getLocalized(pageContext, "token." + token.getKey() + ".desc");
      }
      else if (field.equalsIgnoreCase("Value")){
        // get token's value field
        // need to format according to token type
        int val=token.getValue();
        // For Expiry, the value only decides indefinite or dated; a non-zero date always comes
        // from the license, not from the value.
        if (token.getKey().equalsIgnoreCase("Expiry")){
          // describe date string in proper format
          if (val==0){
            // 0? this never expires, so tell them this is the case (localized!)
            msg=SystemBean.getLocalized(pageContext, "token.expiry.indefinite");
          }
          else{
            // use a date formatter to get a nicely formatted value
            DateFormatter df=new DateFormatter(pageContext);
            // expiry date is taken from the license
            Timestamp t=new Timestamp(SystemBean.getInstance().getLicense().getExpiryDate().getTime());
            msg=df.format(t);
          }
        }
        else if (token.getKey().equalsIgnoreCase("ServerType")){
          // describe server by name
          msg=SystemBean.getInstance().getLicense().getLocaleServerName(pageContext);
        }
        else
          msg=Integer.toString(val);
      }
      else throw new Exception("err.tokentag.invalidfield");
      // output msg
      pageContext.getOut().print(msg);
      return EVAL_PAGE;
    }
    catch (Exception e) {
      // Every failure, including the tag's own message keys, reaches the page as this one
      // JspException with the cause attached.
      throw new JspException("err.tokentag.exception", e);
    }   
  }
  
  /**
   * Setter for TagSupport - token field
   * @param field the field to output: Class, Desc or Value
   */
  public void setField(String field)
  {
      this.field = field;
  }
}
