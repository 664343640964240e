/*
 * Collects alarm descriptions into one text buffer and mails the batch as a single message to each
 * address on a distribution list. sendAlarm opens a batch by recording the first alarm's level and
 * a send time BATCHTIME ms ahead, then raises the worst level as more alarms arrive. sendAtms and
 * isEmpty expose that pending state, and SendNow takes the buffered text, sends it, and puts it
 * back if no recipient got it. Both methods are synchronized on the single instance and share
 * content, gotone, worstalarmlevel and sendat; the same Settings group also holds the SNMP read
 * community and trap destinations.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.service.CSCMProperties;

import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 *
 * Batches alarms and sends them by mail after a delay.
 */
public class Mailer
{
    /**
     * Also the delay added to sendat after each failed send attempt.
     */
    public static final int BATCHTIME = 300000; // 5 mins
    public static final String MAIL_SETTINGS = "mail";
    public static final String MAIL_SMTP_HOST = "mail.smtp.host";
    public static final String MAIL_FROM = "mail.from";
    public static final String MAIL_POP3_USER = "mail.pop3.user";
    public static final String MAIL_POP3_PASSWORD = "mail.pop3.password";
    public static final String MAIL_DIST_LIST = "mail.to";
    public static final String SNMP_COMMUNITY = "mail.snmpreadcommunity";
    public static final String SNMP_TRAPDEST = "mail.snmptrapdest";
    /**
     * Created lazily by getInstance; stays null if construction throws, so the next call tries
     * again.
     */
    private static Mailer theInstance = null;
    private static Logger log = Logger.getLogger(Mailer.class);
    /**
     * True while the buffer holds alarms not yet mailed; the first sendAlarm after it goes false
     * starts a new batch.
     */
    private boolean gotone;
    private StringBuffer content;
    private int worstalarmlevel;
    /**
     * Epoch milliseconds at which the current batch becomes due.
     */
    private long sendat;
    private Settings settings = null;
    /**
     * Alarms below this level are dropped in sendAlarm; read once from the "email.minalarmlevel"
     * property, default 0, so by default every level is kept.
     */
    private int minlevelsent = 0;


    /**
     * Returns null after logging at fatal level if the constructor throws.
     */
    public static synchronized Mailer getInstance()
    {
        try
        {
            if (theInstance == null)
                theInstance = new Mailer();
            return theInstance;
        } catch (Exception e)
        {
            log.fatal("exception creating mailer " + e.getMessage(), e);
            return null;
        }
    }

    private Mailer()
    {
        // SendNow and the SNMP getters cast these entries to their subclasses by key, so the
        // key-to-type pairing here must be kept.
        settings = new Settings(MAIL_SETTINGS);
        settings.add(new SettingString(MAIL_FROM, "", 0,
                Setting.MAX_SETTING_LENGTH));
        settings.add(new SettingString(MAIL_SMTP_HOST, "", 0,
                Setting.MAX_SETTING_LENGTH));
        settings.add(new SettingString(MAIL_POP3_USER, "", 0,
                Setting.MAX_SETTING_LENGTH));
        settings.add(new SettingPassword(MAIL_POP3_PASSWORD, "", 0,
                Setting.MAX_SETTING_LENGTH));
        settings.add(new SettingSemicolonList(MAIL_DIST_LIST,
                "", 0, Setting.MAX_SETTING_LENGTH));
        settings.add(new SettingSNMPReadCommunity(SNMP_COMMUNITY));
        settings.add(new SettingSemicolonList(SNMP_TRAPDEST, "", 0,
                Setting.MAX_SETTING_LENGTH));
        minlevelsent = CSCMProperties.getInt("email.minalarmlevel",0);
        gotone = false;
        content = new StringBuffer();
    }

    public synchronized void sendAlarm(Alarm alarm)
    {
        int level = alarm.getAlarmlevel();
        // A log-purge alarm always passes, whatever its level. Example: with a minimum of 2, a
        // level 1 alarm is dropped unless its body is "alarms.logpurge".
        if (level < minlevelsent && !alarm.getBody().equals("alarms.logpurge"))
            return;
        
        // Only the first alarm of a batch sets the deadline; later ones never push it back.
        // Example: first alarm at t and another at t+4 min are both due at t+5 min.
        if (!gotone)
        {
            worstalarmlevel = level;
            sendat = new Date().getTime() + BATCHTIME;
        }
        else
            if (level > worstalarmlevel)
                worstalarmlevel = level;
        // One CRLF-terminated line per alarm: timestamp, space, description.
        content.append(alarm.getTimestamp()).append(" ").append(alarm.getDesc(null))
                .append(" \r\n");
        gotone = true;
    }

    public boolean isEmpty()
    {
        return !gotone;
    }

    public Settings getSettings()
    {
        return settings;
    }

    public long sendAtms()
    {
        return sendat;
    }

    public synchronized void SendNow() throws Exception
    {
        if (settings == null)
            return;
        String host;
        String sfrom;
        SettingSemicolonList sto;
        String username;
        String password;
        String oldcontent = "";

        String localized;
        boolean sentOne = false;

        Session session;
        MimeMessage message;
        Transport transport;

        try
        {
            host = settings.get(MAIL_SMTP_HOST).getValue();
            sfrom = settings.get(MAIL_FROM).getValue();
            sto = (SettingSemicolonList) settings.get(MAIL_DIST_LIST);
            // Without a host, sender or any recipient, nothing is sent and the buffer, gotone and
            // sendat are left as they were.
            if (isEmpty(host) || isEmpty(sfrom) || sto.getNumEntries() == 0)
                return;

            username = settings.get(MAIL_POP3_USER).getValue();

            password = settings.get(MAIL_POP3_PASSWORD).getValue();

            // The text is moved out into oldcontent so it can be put back in front of the buffer
            // if sending fails.
            oldcontent = content.toString();
            content = new StringBuffer();


            Properties mailProps = new Properties();
            // SMTP authentication is switched on only when a user name is set; the name and
            // password are passed to connect either way.
            if (!isEmpty(username))
                mailProps.put("mail.smtp.auth", "true");
            session = Session.getInstance(mailProps);

            message = new MimeMessage(session);

            message.setFrom(new InternetAddress(sfrom));
            // Subject is the localized product label, the licence serial number in brackets, then
            // the localized name of the worst level in the batch.
            message.setSubject(SystemBean.getLocalized("mail.subject.product") + "(" + SystemBean.getInstance().getLicense().getSerialnumber() + ") " + Alarms.LocalizedLevel(null,
                    worstalarmlevel));

            localized = SystemBean.getLocalized(oldcontent);
            message.setText(localized);

            try
            {
                transport = session.getTransport("smtp");
                transport.connect(host, username, password);
                // One message object is reused: its TO recipient is replaced and saveChanges
                // called before each send, so each address gets its own copy.
                for (String addr : sto.getEntries())
                {
                    try
                    {
                        message.setRecipient(Message.RecipientType.TO, new InternetAddress(addr));
                        message.saveChanges();
                        transport.sendMessage(message, message.getAllRecipients());
                        sentOne = true;
                    } catch (AddressException ae)
                    {
                        // A bad address raises a level 2 alarm and the loop moves on to the next
                        // address.
                        Alarms.addFiltered(2, "err.mail.invalidaddress", "err.mail.invalidaddress", addr, null);
                    } catch (Exception e)
                    {
                        Alarms.addFiltered(2, "err.mail.send" + e.getMessage(), "err.mail.send " + e.getMessage(), null, null);
                    }

                }
                transport.close();
            } catch (Exception e)
            {
                log.error("Mailer::SendNow - Exception whilst trying to send", e);
                // A failure to get or connect the transport skips the rest of the loop and
                // postpones the next attempt by another BATCHTIME.
                sendat += BATCHTIME;
            }

            // One successful recipient is enough to close the batch; the next sendAlarm then
            // resets the worst level and the deadline.
            if (sentOne)
                gotone = false;
            else
            {
                // keep the unsent text ahead of anything queued meanwhile
                String newtext = content.toString();
                content = new StringBuffer();
                content.append(oldcontent).append(newtext);
            }
        } catch (AuthenticationFailedException me)
        {
            // Failures outside the send loop also postpone the next attempt, put any text already
            // taken back ahead of what was queued meanwhile, and are rethrown with a localisation
            // key as the message.
            sendat += BATCHTIME;
            content.insert(0, oldcontent);
            // The exception message is a localisation key, not readable text.
            throw new Exception("err.mail.authentication ");
        } catch (Exception e)
        {
            sendat += BATCHTIME;
            content.insert(0, oldcontent);
            throw new Exception("err.mail.send " + e.getMessage());
        }
    }

    /**
     * Treats null and "" alike.
     */
    private boolean isEmpty(String s)
    {
        if (s == null)
            return true;
        return s.length() == 0;
    }

    public String getSNMPReadCommunity() {
        // Returns the stored value untransformed rather than getValue.
        SettingString s = (SettingSNMPReadCommunity) settings.get(SNMP_COMMUNITY);
        return s.getRawValue();
    }

    /**
     * nth is zero-based; an index at or past the entry count gives null. Example: with two
     * destinations, nth 2 returns null.
     */
    public String getSNMPTrapDest(int nth) {
        SettingSemicolonList s = (SettingSemicolonList) settings.get(SNMP_TRAPDEST);
        if (nth < s.getNumEntries())
            return s.getNthEntry(nth);
        else
            return null;
    }

}
