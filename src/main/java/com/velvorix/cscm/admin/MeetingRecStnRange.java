/*
 * Recording pool range that adds a language choice, defaulting to the trimmed, lowercased text
 * localized from "setting.meeting.defaultlanguage". A language other than that default marks the
 * range as advanced, and getDetail appends the localized language name.
 */
package com.velvorix.cscm.admin;

import javax.servlet.http.HttpServletRequest;

public class MeetingRecStnRange extends RecPoolStnRange
{
    public static final String LANGUAGE = "language";
    public static final String CLASSNAME = "MeetingRecStnRange";

    public MeetingRecStnRange()
    {
        super();
        // The stored language must be one of these names, matched case-insensitively by
        // SettingEnum.
        settings.add(new SettingEnum(getSettingKey(LANGUAGE),getDefaultLang(),
             new String[]{"chinese_mandarin","chinese_cantonese","dutch","french","english","german","italian","japanese","korean","portuguesebr",
                        "russian","spanishla","custom"}));
    }

    public String getLanguage()
    {
        return settings.get(getSettingKey(LANGUAGE)).getRawValue();
    }

    public void setLanguage(String language,String user)
    {
        settings.get(getSettingKey(LANGUAGE)).setRawValue(language,user);
    }


    @Override
    public boolean isAdvanced()
    {
        // Example: with a default of "english", choosing "french" makes the range advanced even if
        // nothing else is set.
        return !getDefaultLang().equals(getLanguage()) || super.isAdvanced();

    }

    private String getDefaultLang()
    {
        return SystemBean.getLocalized("setting.meeting.defaultlanguage").trim().toLowerCase();
    }
  

    @Override
    public String getDetail(HttpServletRequest request)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.getDetail(request));

        String value = settings.get(getSettingKey(LANGUAGE)).getValue();
        String localized = SystemBean.getLocalized(request,"setting.value." + value);
        // A result still starting with "setting.value." is taken as having no translation, so the
        // raw value is shown instead.
        sb.append(SystemBean.getLocalized(request,"setting.language.detail",localized.startsWith("setting.value.") ? value : localized,null));
        sb.append("<br>");

        return sb.toString();
    }

}
