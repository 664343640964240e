package com.velvorix.cscm.admin;

import com.velvorix.cscm.recording.Usage;

import javax.servlet.http.HttpServletRequest;

/**
 * a pool of ports whose usage is counted, with an optional warning level
 */
public class PooledStnRange extends PortRange
{
    public static final String WARNING_LEVEL = "warninglevel";
    public static final int NO_WARNING_LEVEL = 0; // warning level value meaning no warning


    private Usage usage;

    public PooledStnRange()
    {
        super();
        usage = new Usage(null);
        // Warning level ranges from 0 to 10000; 0 means no warning.
        settings.add(new SettingInteger(getSettingKey(WARNING_LEVEL), NO_WARNING_LEVEL, 0, 10000));
    }

    public Usage getUsage()
    {
        return usage;
    }

    /**
     * @return the warning level; NO_WARNING_LEVEL means no warning
     */
    public int getWarninglevel()
    {
        SettingInteger wl = (SettingInteger)settings.get(getSettingKey(WARNING_LEVEL));
        return wl == null ? NO_WARNING_LEVEL: wl.getIntValue();
    }

    public void oneBusy()
    {
        usage.oneBusy();
        // warn once the number of free ports drops below the warning level
        if (size() - usage.getCurrent() == (getWarninglevel() - 1))
        {
            String comment = getComment();
            Alarms.generateAlarm("stnrange.usage.warn",2, comment !=null && comment.length() > 0 ? "'" + getComment() + "'" : getName(),
                                     Integer.toString(getWarninglevel())
                                     );
        }
    }

    public void oneFree()
    {
        usage.oneFree();
        // clear the warning once the free ports are back at the warning level
        if (size() - usage.getCurrent() == getWarninglevel())
            Alarms.generateAlarm("stnrange.usage.nowarn",0, getComment() != null && getComment().length() > 0 ? "'" + getComment() + "'" : getName(),
                                      Integer.toString(getWarninglevel())
                                      );
        
    }


    @Override
    public String getDetail(HttpServletRequest request)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.getDetail(request));
        if (getWarninglevel() != PooledStnRange.NO_WARNING_LEVEL)
        {
            sb.append(SystemBean.getLocalized(request,"stnrange.warn.detail",Integer.toString(getWarninglevel()),null));
            sb.append("<br>");
        }
        return sb.toString();
    }

    @Override
    public boolean isAdvanced()
    {
        return (getWarninglevel() != PooledStnRange.NO_WARNING_LEVEL
            || super.isAdvanced());
    }

    @Override
    public boolean isAbleToBeAdvanced()
    {
        return true;
    }

    @Override
    public String getCommentLabel()
    {
        return "general.label.commenthuntgroup";
    }

}
