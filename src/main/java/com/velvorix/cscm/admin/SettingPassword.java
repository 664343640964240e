/*
 * Password setting that is stored encrypted in the settings table and held decrypted in memory.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.service.EncryptionUtil;

import org.apache.log4j.Logger;

public class SettingPassword extends SettingString
{
    private final static Logger log = Logger.getLogger(SettingPassword.class);

    public SettingPassword()
    {
    }

    public SettingPassword(String key, String defaultValue,int minlen,int maxlen)
    {
        super(key, defaultValue,minlen,maxlen);
    }

    @Override
    public void setFromDBString(String encrypted)
    {
        try
        {
            // An empty stored value gives a null value, which Setting.init then turns into "". On
            // a decryption error the exception is logged without detail and the value is left as
            // it was.
            value = encrypted == null || encrypted.length() == 0 ? null : EncryptionUtil.decryptLight(encrypted);
        } catch (Exception e)
        {
            log.error("Error decrypting.");
        }
    }

    @Override
    public String getDBString()
    {
    	try
        {
            // Returns null after logging if encryption fails.
            return EncryptionUtil.encrypt(value);
        } catch (Exception e)
        {
            log.error("Error encrypting.");
            return null;
        }
    }

}
