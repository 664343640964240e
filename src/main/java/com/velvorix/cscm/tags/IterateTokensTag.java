package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.LicToken;
import com.velvorix.cscm.admin.SystemBean;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;

/**
 * Loops through the ordered list of license tokens.
 * 
 */
public class IterateTokensTag extends Alternator
{
    private ArrayList<LicToken> tokens;
    
    /**
     * Fetch the ordered license tokens and iterate once per token.
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        tokens=SystemBean.getInstance().getLicense().getOrderedTokens();
        // An empty token list skips the body; a null list throws here.
        return super.doStartTag(tokens.size());
    }
    
    /**
     * Simple getter of the LicToken
     * @return Current LicToken
     */
    public LicToken getToken()
    {
        // Valid only inside the body loop, where row stays below the token count.
        return tokens.get(row);
    }
}
