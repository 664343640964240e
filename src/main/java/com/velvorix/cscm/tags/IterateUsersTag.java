package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.UserRec;
import com.velvorix.cscm.admin.Users;

import javax.servlet.jsp.JspException;

/**
 * This tag is the user page table to loop thru the list of UserRecs.
 * 
 */
public class IterateUsersTag extends Alternator
{
    private Users users;
    
    /**
     * Fetch the users and iterate once per user.
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        users=SystemBean.getInstance().getUsers();
        return super.doStartTag(users.size());
    }
    
    /**
     * Simple getter of the UserRec
     * @return Current UserRec
     */
    public UserRec getUser()
    {
        // Returns null past the end instead of throwing.
        return row < users.size()? users.get(row):null;
    }

}
