package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.CallStats;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.CMAPITicklerThread;
import com.velvorix.cscm.engine.EQBPortPoolController;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.engine.LinkStatus;
import com.velvorix.cscm.engine.MasterListener;
import com.velvorix.cscm.engine.PrimaryListener;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.engine.UnifyPortPoolController;
import com.velvorix.cscm.eware.BaseEwareHelper;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.utils.layout.DateFormatter;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This tag is the state page table to loop thru the list of system components:
 * the link states of the various interfaces, the DVD archive state and the
 * call counts.
 * 
 */
public class IterateCSCMStateTag extends Alternator
{
    /**
     * Rebuilt on every doStartTag; getDesc and getValue index it by the inherited row counter.
     */
    private ArrayList<Content> contents=new ArrayList<Content>();  // Stores contents of page
    
    // Link states
    public static final String LINK_UP="general.label.up";
    public static final String LINK_DOWN="general.label.down";
    public static final String LINK_ACTIVE="general.label.active";
    
    /**
     * Prepare the list of rows to render, each with a description key, its
     * parameters and a value.
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        // Clears rows left over from earlier use, because tag handlers can be reused.
        contents.clear();
        SystemBean sys=SystemBean.getInstance();     // Used in multiple places
        // The number format patterns are localized, so the separators follow the user's language.
        String intfmt=SystemBean.getLocalized("general.outnum.integer");
        DecimalFormat intformat=new DecimalFormat(intfmt);
        String onedec=SystemBean.getLocalized("general.outnum.onedec");
        DecimalFormat onedecformat=new DecimalFormat(onedec);
        CMAPITicklerThread cmapi=CMAPITicklerThread.getInstance();
        
        /*
         * iAccess Avaya Interface
         */
        if (cmapi.isCMAPIImportant()) {
            LinkStatus[] links=cmapi.getLinks();
            if (links == null) {
                // The value is an empty string, which is then localized like any other value.
                contents.add(new Content("err.cmapi.notconfigured", ""));
            } else {
                // These rows use the description key "cscm.state.link".
                addLinkArray("link", links);
            }
        }
        
        /*
         * JTAPI 
         */
        JTAPIThread jtapi=JTAPIThread.getInstance();
        if (jtapi.isJTAPIConfigured()) {
            // getLinks is assumed to be non-null here; addLinkArray fails on a null array.
            addLinkArray("link", jtapi.getLinks());
        }
        
        /*
         * Unify port pool links
         */
        addLinkArray("link", UnifyPortPoolController.getInstance().getLinks());
        
        /*
         * EQB recorder, when the quality pool has capacity
         */
        if (sys.getRecorder().getPortPools().get("quality")
            .getCapacity() > 0) {
            addLinkArray("link", EQBPortPoolController.getInstance().getLinks());
        }
        
        /*
         * E-Ware controllers
         */
        if (BaseEwareHelper.isEwareEnabled()) {
            // A boolean is turned into 1 or 0 so the int constructor maps it to up or down.
            contents.add(new Content("cscm.state.ewarelink", 
                    null, null, sys.iseWareLinkUp()? 1: 0));
        }
        
        /*
         * iQ cluster socket interfaces
         */
        if (sys.getLicense().isStandbyServer()) {
            // A standby server shows its socket links to the primary under "link", and a primary
            // shows its standby links under "standbylink".
            addLinkArray("link", StandbySocketPoolController.getInstance().getLinks());            
        } else {
            addLinkArray("standbylink", PrimaryListener.getInstance().getLinks());                        
        }
     // Don't admit to the EQConnect interface if it's not configured
        EQConnectThread eqc=EQConnectThread.getInstance();
        if (eqc.getURL() != null) {
            contents.add(new Content("cscm.state.eqconnectlink", 
                    eqc.getURL(), 
                    null, 
                    eqc.isLinkUp()? 1: 0));
        }
        /*
         * Master links
         */
        addLinkArray("masterlink", MasterListener.getInstance().getLinks());  
        
        /*
         * KMS server
         */
        if (sys.isEncrypting()) {
            contents.add(new Content("cscm.state.kmslink", 
                    null,
                    null,
                    sys.getKMSState()? 1: 0));            
        }
        
        /*
         * DVD state
         */
        if (sys.getArchivePath() != null && !sys.getArchivePath().equals("")) {
            String dvdState=sys.getDvdState();
            // "..." stands in for a DVD state or label that is not yet known.
            contents.add(new Content("cscm.state.dvdmedia", null, null, dvdState==null?"...":dvdState));        
            String dvdlabel=sys.getDvdLabel();
            contents.add(new Content("cscm.state.dvdlabel", null, null, dvdlabel==null?"...":dvdlabel));        
            // Free space is shown with the localized one-decimal format.
            contents.add(new Content("cscm.state.dvdspace", null, null, 
                    onedecformat.format(sys.getDvdFreeSpace())));        
        }
        
        /*
         * Call Counts
         */
        contents.add(new Content("cscm.state.totalcalls", null, null, 
                intformat.format(CallStats.getTotalCalls())));            
        contents.add(new Content("cscm.state.callstoday", null, null, 
                intformat.format(CallStats.getTodaysCalls())));            
        String val;
        Date oldestonline=sys.getOldestOnline();
        // With no calls, or an unset or zero date, the row shows the localized "not available"
        // label.
        if (oldestonline == null || oldestonline.getTime() == 0 || CallStats.getTotalCalls() == 0) {
            val="general.label.na";
        } else {
            Timestamp t=new Timestamp(oldestonline.getTime());
            DateFormatter df=new DateFormatter(pageContext);
            val=df.format(t);
        }
        contents.add(new Content("cscm.state.oldestcall", null, null, val));                    
        
        // One body pass per collected row; zero rows skips the body.
        return super.doStartTag(contents.size());
    }
    
    /**
     * Add an array of LinkStatuses (1 per IP pair) to "contents", with a 
     * suffix on the desc, and a value
     */
    private void addLinkArray(String type, LinkStatus[] links)
    {
        for (LinkStatus ls:links) {
            String status=null;
            // Any status other than 0, 1 or 2 leaves status null, and that null is passed on as
            // the row value.
            switch (ls.getStatus()) {
            case 0:
                status=LINK_DOWN;
                break;
            case 1:
                status=LINK_UP;
                break;
            case 2:
                status=LINK_ACTIVE;
                break;                
            }
            // With type "masterlink" the description key is "cscm.state.masterlink"; the URL and
            // far-end type are its two parameters.
            contents.add(new Content("cscm.state." + type, 
                    ls.getUrl(), 
                    ls.getFarendtype(), 
                    status));            
        }
    }
    
    /**
     * Return the localized description for the row indicated by the row 
     * counter.
     * @param pageContext Needed for Localization
     * @return Text to be embedded in next HTML table column
     */
    public String getDesc(PageContext pageContext)
    {
        // Valid only inside the body loop, where row stays below contents.size().
        Content content=contents.get(row);
        return SystemBean.getLocalized(pageContext, 
            content.getDesc(), 
            content.getDescp1(), 
            content.getDescp2());
    }
    
    /**
     * Return the localized value for the row indicated by the row counter.
     * @param pageContext Needed for Localization
     * @return Text to be embedded in next HTML table column
     */
    public String getValue(PageContext pageContext)
    {
        Content content=contents.get(row);
        return SystemBean.getLocalized(pageContext, content.getValue());
    }
    
    /**
     * Class stores a desc and its two parameters which will be passed to a 
     * localize function on output; also stores the value to be localized.
     */
    private class Content
    {
        private String desc;
        private String descp1;      // 1st desc parameter
        private String descp2;      // 2nd desc parameter
        private String value;
        
        /**
         * Create the class with a link status: 1 is up, 2 is active, 
         * anything else is down.
         */
        public Content(String desc, String descp1, String descp2, int value)
        {
            String valstr;
            // Only 1 and 2 are mapped explicitly; every other int, including 0, shows as down.
            switch (value) {
            case 1:
                valstr=IterateCSCMStateTag.LINK_UP;
                break;
            case 2:
                valstr=IterateCSCMStateTag.LINK_ACTIVE;
                break;   
            default:
                valstr=IterateCSCMStateTag.LINK_DOWN;
                break;
            }
            init(desc, descp1, descp2, valstr);
        }
        
        /**
         * Create the class with a description and a value, without parameters.
         * @param desc
         * @param value
         */
        public Content(String desc, String value)
        {
            init(desc, null, null, value);
        }

        /**
         * Create the class with a description, its parameters and a value.
         * @param desc
         * @param descp1
         * @param descp2
         * @param value
         */
        public Content(String desc, String descp1, String descp2, String value)
        {
            init(desc, descp1, descp2, value);
        }
        
        private void init(String desc, String descp1, String descp2, String value)
        {
            this.desc=desc;
            this.descp1=descp1;
            this.descp2=descp2;
            this.value=value;
        }
        
        public String getDesc()
        {
            return desc;
        }
        
        public String getDescp1()
        {
            return descp1;
        }
        
        public String getDescp2()
        {
            return descp2;
        }
        
        public String getValue()
        {
            return value;
        }
    }
}
