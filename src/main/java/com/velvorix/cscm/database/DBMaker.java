/*
 * Brings the application's PostgreSQL database to schema version 30. check() opens one connection
 * and one Statement from CSCMQueryHelper's DataSource and asks currentVersion() for the stored
 * version. It then either builds the full schema with create() or runs each upgradevNvM step in
 * order from the stored version up to 30. Every step shares that Statement and ends by writing its
 * target number into the settings row 'database.version', the only record of progress between
 * runs. create() writes version 30 directly and sets the static dbcreated flag that isDBCreated()
 * reports, and several steps rewrite stored settings through Setting, SettingString, StnPool and
 * EncryptionUtil rather than plain SQL.
 */
package com.velvorix.cscm.database;

import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.MeetingRecStnRange;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SettingString;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.cscm.service.EncryptionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * All members are static, so check() and isDBCreated() are called on the class itself, and the
 * only state kept between calls is the dbcreated flag.
 */
public class DBMaker {

    private static Logger log = Logger.getLogger(DBMaker.class);
    /**
     * Starts false and is set true only at the end of create(), after the version row is written.
     * Nothing here resets it, so once a run has built the schema it stays true for the life of the
     * class, even if check() is called again and finds version 30.
     */
    private static boolean dbcreated = false;

    /**
     * whether the database was created from scratch by check().
     */
    public static boolean isDBCreated() {
        // Returns false before check() has run, and also when check() only upgraded an existing
        // database or found one already at version 30.
        return dbcreated;
    }
    
    /**
     * check the database and install as necessary.
     */
    public static void check()
    throws SQLException {
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // The single Statement created below is handed to every create and upgrade step, so
            // all schema work in one run goes through this one connection.
            DataSource dataSource = CSCMQueryHelper.getDataSource();
            conn = dataSource.getConnection();
            stmt = conn.createStatement();

            // Gives -1 when no settings table exists, 0 when the table exists but has no version
            // row, and otherwise the parsed number. A missing eware user or a non-numeric value
            // throws here, before any change is made.
            int version = currentVersion(stmt);

            log.debug("Current Database version is " + version);

            // each upgrade step falls through to the next one
            switch(version) {
                case -1 : log.info("No database found, creating");
                          create(stmt);
                          break;
                case 10 : log.info("upgrading database from v10 to v11");
                          upgradev10v11(stmt);
                case 11 : log.info("upgrading database from v11 to v12");
                          upgradev11v12(stmt);
                case 12 : log.info("upgrading database from v12 to v13");
                          upgradev12v13(stmt);
                case 13 : log.info("upgrading database from v13 to v14");
                          upgradev13v14(stmt);
                case 14 : log.info("upgrading database from v14 to v15");
                          upgradev14v15(stmt);
                case 15 : log.info("upgrading database from v15 to v16");
                          upgradev15v16(stmt);
                case 16 : log.info("upgrading database from v16 to v17");
                          upgradev16v17(stmt);
                case 17 : log.info("upgrading database from v17 to v18");
                          upgradev17v18(stmt);
                case 18 : log.info("upgrading database from v18 to v19");
                          upgradev18v19(stmt);
                case 19 : log.info("upgrading database from v19 to v20");
                          upgradev19v20(stmt);
                case 20 : log.info("upgrading database from v20 to v21");
                          upgradev20v21(stmt);
                case 21 : log.info("upgrading database from v21 to v22");
                          upgradev21v22(stmt);
                case 22 : log.info("upgrading database from v22 to v23");
                          upgradev22v23(stmt);
                case 23 : log.info("upgrading database from v23 to v24");
                          upgradev23v24(stmt);
                case 24 : log.info("upgrading database from v24 to v25");
                          upgradev24v25(stmt);
                case 25 : log.info("upgrading database from v25 to v26");
                          upgradev25v26(stmt);
                case 26 : log.info("upgrading database from v26 to v27");
                          upgradev26v27(stmt);
                case 27 : log.info("upgrading database from v27 to v28");
                          upgradev27v28(stmt);
                case 28 : log.info("upgrading database from v28 to v29");
                          upgradev28v29(stmt);
                case 29 : log.info("upgrading database from v29 to v30");
                          upgradev29v30(stmt);
                // A database already at 30 needs no work, and this break also ends the
                // fall-through chain.
                case 30 : log.info("correct database version found");
                          break;
                // Version 0 (a settings table without a version row), anything below 10 and
                // anything above 30 land here. The error is only logged: no exception is thrown
                // and no step runs, so check() returns normally with the schema unchanged.
                default : log.error("database has invalid version - found " + version);
            }
            
            // Runs after whichever branch was taken, including the invalid-version branch. The
            // property defaults to false, and the object is created only for what its constructor
            // does, since the reference is dropped at once.
            if (CSCMProperties.getBoolean("csipo.upgrade", false))
                new CSIPOUpgrader();
            

        } catch (SQLException e) {
            // SQLExceptions from any step pass up unchanged. No commit or rollback is issued in
            // this method, so how much of a failed run persists depends on the connection's commit
            // mode.
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            // Closing the Statement also closes the last ResultSet open on it, which includes
            // those opened inside currentVersion() that are never closed there.
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
        }
    }

    /**
     * check database version.
     * @return database version number
     * method returns -1 for no database
     */
    private static int currentVersion(Statement stmt)
    throws SQLException {

        // Each executeQuery on the shared Statement closes the ResultSet from the previous query,
        // so rs is simply reassigned for every query.
        ResultSet rs;

        // Check user exists
        rs = stmt.executeQuery("select usename from pg_user where usename='eware'");

        // if the user doesn't exist, throw an exception
        if (!rs.next())
            throw new SQLException("eware user missing");

        // check for a table
        boolean settingsExists = false;
        // Only tables owned by the eware role count, and the name match is case-insensitive. The
        // loop reads every row even after a match.
        rs = stmt.executeQuery("select tablename from pg_tables where tableowner='eware'");
        while (rs.next())
            if (rs.getString(1).equalsIgnoreCase("settings")) {
                settingsExists = true;
            }

        // if the table doesn't exist, return -1 (no database)
        if (!settingsExists)
            return -1;

        // otherwise, check the database version value
        rs = stmt.executeQuery("select * from settings where settingkey='database.version'");

        if (rs.next()) {
            // version value was present in the table, so get it
            try {
                // The value is read as a string, for example '30', and parsed here. A value such
                // as '30a' or an empty string fails the parse.
                return Integer.parseInt(rs.getString("value"));
            } catch (NumberFormatException e) {
                // The parse failure is wrapped so that callers of check() only ever see
                // SQLException.
                throw new SQLException("bad version number");
            }
        } else {
            // version value was not present in the table
            return 0;
        }
    }

    /**
     * create database.
     * This creates the database tables and views necessary for operating CSCM.
     */
    private static void create(Statement stmt)
    throws SQLException {

        // Tables are created in dependency order, because each FOREIGN KEY needs its target table
        // to exist. calls comes before parties, owners, csinums and udfs; media before tars; users
        // and its unique username index before callsets; and callsets and udfnames before the
        // tables that reference them.
        stmt.execute("CREATE TABLE alarms ("+
                     " alarmid INT4 NOT NULL,"+
                     " occurred TIMESTAMPTZ,"+
                     " severity INT2,"+
                     " code INT4,"+
                     " acknowledged BOOL,"+
                     " body TEXT,"+
                     " param1 TEXT,"+
                     " param2 TEXT,"+
                     " CONSTRAINT alarms_pkey PRIMARY KEY (alarmid)"+
                     ")");

        // inum is the call key that every child table references. tarid, previnum and callparty
        // are the columns later upgrade steps add, so a freshly created calls table has the same
        // columns an upgraded one ends with. callparty drives the browse view's filter below.
        stmt.execute("CREATE TABLE calls ("+
                     " inum INT8 NOT NULL,"+
                     " startedat TIMESTAMPTZ NOT NULL,"+
                     " duration FLOAT4,"+
                     " recmodeid INT4,"+
                     " callid INT8,"+
                     " direction INT2,"+
                     " svcnum VARCHAR(16),"+
                     " svcname VARCHAR(30)," +
                     " tarid INT4," +
                     " previnum INT8," +
                     " callparty INT2," +
                     "CONSTRAINT calls_pkey PRIMARY KEY (inum)"+
                     ")");
        // This index is not unique, so any number of calls may share a start time.
        stmt.execute("CREATE INDEX calls_startedat ON calls (startedat)");

        stmt.execute("CREATE TABLE licencetokens ("+
                     " tokenid INT4 NOT NULL,"+
                     " tokenname VARCHAR(50) NOT NULL,"+
                     " tokenvalue INT4,"+
                     " CONSTRAINT licencetokens_pkey PRIMARY KEY (tokenid)"+
                     ")");

        // base and size are created as INT8 directly, the type that upgradev25v26 and
        // upgradev26v27 convert older columns to.
        stmt.execute("CREATE TABLE stnranges ("+
                     " stnrangeid SERIAL NOT NULL,"+
                     " pool VARCHAR(100),"+
                     " base INT8 NOT NULL,"+
                     " size INT8 NOT NULL,"+
                     " comment VARCHAR(100),"+
                     " numdigits INT4 NOT NULL,"+
                     " CONSTRAINT stnrange_pkey PRIMARY KEY (stnrangeid)"+
                     ")");

        // Access is held in role and mayexport, the two columns upgradev29v30 derives from an
        // older admin flag on existing installs.
        stmt.execute("CREATE TABLE users (" +
                     "userid SERIAL NOT NULL," +
                     "username VARCHAR(50) NOT NULL," +
                     "password VARCHAR(50)," +
                     "comment VARCHAR(100)," +
                     "role INT4," +
                     "mayexport BOOL," +
                     "CONSTRAINT users_pkey PRIMARY KEY (userid)" +
                     ")");
        // This unique index is what lets callsets declare a foreign key on users(username), since
        // PostgreSQL accepts a foreign key only onto columns covered by a unique constraint or
        // index.
        stmt.execute("CREATE UNIQUE INDEX users_username ON users (username)");

        // Each party row is keyed by (inum, id) and is deleted automatically with its call. id is
        // also the order in which the party functions below list parties.
        stmt.execute("CREATE TABLE parties ("+
                     "inum INT8 NOT NULL,"+
                     "id INT2 NOT NULL,"+
                     "startedat TIMESTAMPTZ NOT NULL,"+
                     "duration FLOAT4,"+
                     "partynumber VARCHAR(50),"+
                     "partyname VARCHAR(50),"+
                     "agentid VARCHAR(10),"+
                     "agentname VARCHAR(50),"+
                     "CONSTRAINT parties_pk PRIMARY KEY(inum, id), "+
                     "CONSTRAINT parties_calls_inum_fk FOREIGN KEY(inum) REFERENCES calls (inum) ON DELETE CASCADE"+
                     ")");

        // owners has no primary key, so the same owner can be stored twice for one call. Each
        // owner row yields one row in the browse view's natural join, and a call with no owner
        // rows does not appear in that view at all.
        stmt.execute("CREATE TABLE owners ("+
                     "inum INT8 NOT NULL,"+
                     "owner VARCHAR(50) NOT NULL,"+
                     "CONSTRAINT owners_calls_inum_fk FOREIGN KEY(inum) REFERENCES calls (inum) ON DELETE CASCADE"+
                     ")");
        stmt.execute("CREATE INDEX owners_inum ON owners (inum)");
        stmt.execute("CREATE INDEX owners_owner ON owners (owner)");

        stmt.execute("CREATE TABLE media ("+
                     "id INT4 NOT NULL,"+
                     "created TIMESTAMPTZ NOT NULL,"+
                     "active BOOL NOT NULL,"+
                     "root VARCHAR(10),"+
                     "CONSTRAINT media_pkey PRIMARY KEY (id)"+
                     ")");

        // Deleting a media row cascades to every tar row whose id points at it.
        stmt.execute("CREATE TABLE tars ("+
                     "tarid INT4 NOT NULL,"+
                     "id INT4 NOT NULL,"+
                     "tcreated TIMESTAMPTZ NOT NULL,"+
                     "kbytes INT4,"+
                     "CONSTRAINT tars_pkey PRIMARY KEY (tarid),"+
                     "CONSTRAINT tars_media_id_fk FOREIGN KEY(id) REFERENCES media (id) ON DELETE CASCADE"+
                     ")");

        // settingkey is the primary key, so each key is stored once. The presence of this table
        // and its 'database.version' row is what currentVersion() uses to choose between create
        // and upgrade.
        stmt.execute("CREATE TABLE settings ("+
                     " settingkey VARCHAR(100) NOT NULL,"+
                     " value TEXT,"+
                     "CONSTRAINT settings_pkey PRIMARY KEY(settingkey)"+
                     ")");

        stmt.execute("CREATE TABLE jobqueue (" +
                     "jobid SERIAL," +
                     "jobtype VARCHAR(10)," +
                     "inum INT8," +
                     "params TEXT," +
                     "submitted TIMESTAMPTZ," +
                     "CONSTRAINT jobq_pkey PRIMARY KEY (jobid)" +
                     ")");

        stmt.execute("CREATE TABLE ewarequeue (" +
                     "eqid SERIAL," +
                     "function INT2," +
                     "param INT8," +
                     "CONSTRAINT ewq_pkey PRIMARY KEY (eqid)" +
                     ")");

        // archivequeue has no key or constraint, so the same inum may be queued more than once.
        stmt.execute("CREATE TABLE archivequeue (" +
                     "inum INT8 NOT NULL" +
                     ")");

        stmt.execute("CREATE TABLE callsets (" +
                     "callsetid SERIAL NOT NULL," +
                     "callsetname VARCHAR(20)," +
                     "username varchar(50)," +
                     "CONSTRAINT callsets_pkey PRIMARY KEY (callsetid)," +
                     "CONSTRAINT callsets_users_username_fk FOREIGN KEY (username) REFERENCES users (username) ON DELETE CASCADE" +
                     ")");
        
        stmt.execute("CREATE TABLE csinums (" +
                     "inum INT8 NOT NULL," +
                     "callsetid INT4 NOT NULL," +
                     "CONSTRAINT csinums_calls_inum_fk FOREIGN KEY (inum) REFERENCES calls (inum) ON DELETE CASCADE," +
                     "CONSTRAINT csinums_callsets_callsetid_fk FOREIGN KEY (callsetid) REFERENCES callsets (callsetid) ON DELETE CASCADE" +
                     ")");
        // The unique index keeps a call from being added to the same callset twice. Deleting
        // either the call or the callset removes the link through the cascading keys above.
        stmt.execute("CREATE UNIQUE INDEX csinums_uniq on csinums(inum, callsetid)");
        
        stmt.execute("CREATE TABLE udfnames (" +
                     "udfid SERIAL NOT NULL," +
                     "udfname VARCHAR(50)," +
                     "CONSTRAINT udfnames_pkey PRIMARY KEY(udfid)" +
                     ")");
        
        // The primary key (inum, udfid) allows one value per call and field, which is why
        // udf_value can select into a single variable.
        stmt.execute("CREATE TABLE udfs (" +
                     "inum INT8 NOT NULL," +
                     "udfid INT4 NOT NULL," +
                     "udfval TEXT," +
                     "CONSTRAINT udf_pkey PRIMARY KEY(inum, udfid)," +
                     "CONSTRAINT udfs_calls_inum_fk FOREIGN KEY(inum) REFERENCES calls (inum) ON DELETE CASCADE," +
                     "CONSTRAINT udfs_names_id_fk FOREIGN KEY (udfid) REFERENCES udfnames (udfid) ON DELETE CASCADE" +
                     ")");
        

        // The body is itself a single-quoted SQL string, so every quote inside it is doubled: '',
        // '' becomes a comma and space at run time. Parties are visited in id order, and parties
        // with neither name nor number are skipped. For example, parties (number 100, name Sales)
        // and (number 200, no name) give '100, Sales' formatted as '100 (Sales), 200'. A call with
        // no usable parties gives NULL.
        stmt.execute(
            "CREATE FUNCTION parties_name_number(INT8) RETURNS TEXT AS "+
            " 'declare "+
            "  row_data parties%rowtype; "+
            "  text_output text; "+
            "  pnn text; "+
            "begin "+
            "  for row_data in "+
            "    select * from parties "+
            "      where inum = $1 "+
            "      order by id "+
            "  loop "+
            "    pnn := party_name_number(row_data.partyname, row_data.partynumber); "+
            "    if pnn is not null then "+
            "      if text_output is null then "+
            "        text_output := pnn; "+
            "      else "+
            "        text_output := text_output || '', '' || pnn; "+
            "      end if; "+
            "    end if; "+
            "  end loop; "+
            "  return text_output; "+
            "end; '"+
            " LANGUAGE 'plpgsql'");

        // Takes the name first and the number second. It returns 'number (name)' when both are
        // present, the number or the name alone when only one is, and NULL when both are NULL; for
        // example ('Sales', '100') gives '100 (Sales)'.
        stmt.execute(
            "CREATE FUNCTION party_name_number(TEXT, TEXT) RETURNS TEXT AS "+
            " 'declare "+
            "  pname alias for $1; "+
            "  pnumber alias for $2; "+
            "  text_output text; "+
            "begin "+
            "  if pnumber is not null then "+
            "    if pname is not null then "+
            "      text_output := pnumber || '' ('' || pname || '')''; "+
            "    else "+
            "      text_output := pnumber; "+
            "    end if; "+
            "  else "+
            "    if pname is not null then "+
            "      text_output := pname; "+
            "    end if; "+
            "  end if; "+
            "  return text_output; "+
            " end; ' "+
            " LANGUAGE 'plpgsql'");

        // Only parties with an agentid are read, and agentname and agentid are passed as name and
        // number, so each entry reads 'agentid (agentname)' joined by comma and space. Because
        // agentid is never NULL in these rows, pnn is never NULL, and unlike parties_name_number
        // no NULL check is made.
        stmt.execute(
                     "CREATE FUNCTION parties_agent_name(INT8) RETURNS TEXT AS "+
                     "'declare "+
                     "  row_data parties%rowtype; "+
                     "  text_output text; "+
                     "  pnn text;"+
                     "begin "+
                     "  for row_data in "+
                     "    select * from parties "+
                     "      where inum = $1 "+
                     "      and agentid is not null "+
                     "      order by id "+
                     "  loop "+
                     "    pnn := party_name_number(row_data.agentname, row_data.agentid); "+
                     "    if text_output is null then "+
                     "      text_output := pnn; "+
                     "    else "+
                     "      text_output := text_output || '', '' || pnn; "+
                     "    end if; "+
                     "  end loop; "+
                     "  return text_output; "+
                     "end; ' "+
                     "LANGUAGE 'plpgsql'");
        
        // Builds the call's callset ids, each wrapped in angle brackets with no separator. For
        // example, a call in callsets 3 and 7 gives '<3><7>', and a call in none gives NULL. The
        // query has no ORDER BY, so the order of the ids is not fixed.
        stmt.execute(
            "CREATE FUNCTION callset_names(INT8) RETURNS TEXT AS "+
            "'declare "+
            "  row_data csinums%rowtype; "+
            "  text_output text; "+
            "begin "+
            "  for row_data in "+
            "    select * from csinums "+
            "      where inum = $1 "+
            "  loop "+
            "    if text_output is null then "+
            "      text_output := ''<'' || row_data.callsetid || ''>''; "+
            "    else "+
            "      text_output := text_output || ''<'' || row_data.callsetid || ''>''; "+
            "    end if; "+
            "  end loop; "+
            "  return text_output; "+
            "end; ' "+
            "LANGUAGE 'plpgsql'");
        
        // Returns the call's value for one user-defined field, or NULL when the call has no row
        // for that field.
        stmt.execute(
            "CREATE FUNCTION udf_value(INT8, INT4) RETURNS TEXT AS "+
            "'declare "+
            "  udf text; "+
            "begin "+
            "  select into udf udfval from udfs where inum = $1 and udfid = $2; "+
            "  if not found then "+
            "    return null; "+
            "  end if; "+
            "  return udf; "+
            "end; ' "+
            "LANGUAGE 'plpgsql'");


        // The natural join matches calls and owners on their only shared column, inum, so a call
        // appears once per owner row. The condition callparty!=2 also drops rows whose callparty
        // is NULL, because a comparison with NULL is never true. The computed columns call the
        // functions above, which is why those functions are created first.
        stmt.execute(
                     "CREATE VIEW browse as select "+
                     "  *, "+
                     "  parties_name_number(inum) as partynames, "+
                     "  parties_agent_name(inum) as partyagentnames, "+
                     "  party_name_number(svcname, svcnum) as vdn, "+
                     "  callset_names(inum) as csnames "+
                     "from calls natural join owners where callparty!=2");

        // Builds the config history table through ConfigHistory, passing false where upgradev14v15
        // passes true.
        ConfigHistory.CreateTable(stmt, false);

        // we've just installed with database version 30
        stmt.executeUpdate("insert into settings (settingkey, value) values ('switch.version', '3.x')");
        // The version is set straight to 30, where the upgrade chain ends, so the next check()
        // takes the case 30 branch and runs no upgrade step.
        stmt.executeUpdate("insert into settings (settingkey, value) values ('database.version', '30')");
        // This is reached only if every statement above succeeded; an exception earlier leaves the
        // flag false.
        dbcreated = true;
    }

    // upgrade from v10 to v11
    private static void upgradev10v11(Statement stmt)
    throws SQLException {
        // Dropping and recreating tars discards any rows it held. The new definition matches the
        // one create() uses.
        stmt.execute("DROP TABLE tars");
        stmt.execute("CREATE TABLE tars ("+
                     "tarid INT4 NOT NULL,"+
                     "id INT4 NOT NULL,"+
                     "tcreated TIMESTAMPTZ NOT NULL,"+
                     "kbytes INT4,"+
                     "CONSTRAINT tars_pkey PRIMARY KEY (tarid),"+
                     "CONSTRAINT tars_media_id_fk FOREIGN KEY(id) REFERENCES media (id) ON DELETE CASCADE"+
                     ")");
        stmt.execute("CREATE TABLE archivequeue (" +
                     "inum INT8 NOT NULL" +
                     ")");
        // Existing calls get a NULL tarid.
        stmt.execute("ALTER TABLE calls ADD COLUMN tarid INT4");

        // Like every step, this one writes its version number last, after all its other statements
        // have succeeded.
        stmt.executeUpdate("update settings set value='11' where settingkey='database.version'");
    }

    // upgrade from v11 to v12
    private static void upgradev11v12(Statement stmt)
    throws SQLException {
        stmt.execute("CREATE TABLE ewarequeue (" +
                     "eqid SERIAL," +
                     "function INT2," +
                     "param INT8," +
                     "CONSTRAINT ewq_pkey PRIMARY KEY (eqid)" +
                     ")");
        stmt.executeUpdate("update settings set value='12' where settingkey='database.version'");
    }
        
    // upgrade from v12 to v13
    private static void upgradev12v13(Statement stmt)
    throws SQLException {
        stmt.execute("DROP TABLE alarms");
        try {
            // The sequence drop is wrapped on its own so that a missing sequence is ignored and
            // the step carries on. The alarms table itself must exist, since its DROP is outside
            // the try.
            stmt.execute("DROP SEQUENCE alarms_alarmid_seq");
        } catch (SQLException e) { /* may not exist */ }
        stmt.execute("CREATE TABLE alarms ("+
                     " alarmid INT4 NOT NULL,"+
                     " occurred TIMESTAMPTZ,"+
                     " severity INT2,"+
                     " code INT4,"+
                     " acknowledged BOOL,"+
                     " body TEXT,"+
                     " param1 TEXT,"+
                     " param2 TEXT,"+
                     " CONSTRAINT alarms_pkey PRIMARY KEY (alarmid)"+
                     ")");
        // Values are positional in column order: alarmid 1, occurred 'now' (which PostgreSQL turns
        // into the current time), severity 0, no code, not acknowledged, the body text and two
        // NULL params. The table is left holding this single row recording the reset.
        stmt.execute("insert into alarms values(1, 'now', 0, null, false, 'Alarms reset - database upgraded', null, null)");
        stmt.executeUpdate("update settings set value='13' where settingkey='database.version'");
    }

    // upgrade from v13 to v14
    private static void upgradev13v14(Statement stmt)
    throws SQLException {
        // Only the version moves; this step makes no schema change.
        stmt.executeUpdate("update settings set value='14' where settingkey='database.version'");
    }

    // upgrade from v14 to v15
    private static void upgradev14v15(Statement stmt)
    throws SQLException {
        // confighistory is created here, so it exists before upgradev17v18, upgradev25v26 and
        // upgradev26v27 alter it.
        ConfigHistory.CreateTable(stmt, true);
        stmt.executeUpdate("update settings set value='15' where settingkey='database.version'");
    }

    // upgrade from v15 to v16
    private static void upgradev15v16(Statement stmt)
    throws SQLException {
        // The unique index must exist before callsets is created, because its foreign key
        // references users(username). If existing users share a username, creating the index fails
        // and the step throws.
        stmt.execute("CREATE UNIQUE INDEX users_username ON users (username)");
        stmt.execute("CREATE TABLE callsets (" +
                     "callsetid SERIAL NOT NULL," +
                     "callsetname VARCHAR(20)," +
                     "username varchar(50)," +
                     "CONSTRAINT callsets_pkey PRIMARY KEY (callsetid)," +
                     "CONSTRAINT callsets_users_username_fk FOREIGN KEY (username) REFERENCES users (username) ON DELETE CASCADE" +
                     ")");
        
        stmt.execute("CREATE TABLE csinums (" +
                     "inum INT8 NOT NULL," +
                     "callsetid INT4 NOT NULL," +
                     "CONSTRAINT csinums_calls_inum_fk FOREIGN KEY (inum) REFERENCES calls (inum) ON DELETE CASCADE," +
                     "CONSTRAINT csinums_callsets_callsetid_fk FOREIGN KEY (callsetid) REFERENCES callsets (callsetid) ON DELETE CASCADE" +
                     ")");
        
        stmt.execute("CREATE UNIQUE INDEX csinums_uniq on csinums(inum, callsetid)");
        
        stmt.execute(
            "CREATE FUNCTION callset_names(INT8) RETURNS TEXT AS "+
            "'declare "+
            "  row_data csinums%rowtype; "+
            "  text_output text; "+
            "begin "+
            "  for row_data in "+
            "    select * from csinums "+
            "      where inum = $1 "+
            "  loop "+
            "    if text_output is null then "+
            "      text_output := ''<'' || row_data.callsetid || ''>''; "+
            "    else "+
            "      text_output := text_output || ''<'' || row_data.callsetid || ''>''; "+
            "    end if; "+
            "  end loop; "+
            "  return text_output; "+
            "end; ' "+
            "LANGUAGE 'plpgsql'");

        // The browse view is dropped and rebuilt to add the csnames column from callset_names.
        // This version joins calls and owners without a callparty condition; upgradev22v23 adds
        // that condition later.
        stmt.execute("DROP VIEW browse");
        stmt.execute(
                     "CREATE VIEW browse as select "+
                     "  *, "+
                     "  parties_name_number(inum) as partynames, "+
                     "  parties_agent_name(inum) as partyagentnames, "+
                     "  party_name_number(svcname, svcnum) as vdn, "+
                     "  callset_names(inum) as csnames "+
                     "from calls natural join owners");
        stmt.executeUpdate("update settings set value='16' where settingkey='database.version'");
    }

    // upgrade from v16 to v17
    private static void upgradev16v17(Statement stmt)
    throws SQLException {
        // Moves two settings to new keys; when the old key is absent nothing changes. If the new
        // key already exists, the primary key on settingkey rejects the update and the step
        // throws.
        stmt.execute("update settings set settingkey='calls.vdnasowner' where settingkey='rules.vdnasowner'");
        
        stmt.execute("update settings set settingkey='stnbulk.recordnovdn' where settingkey='rules.recordnovdn'");

        stmt.executeUpdate("update settings set value='17' where settingkey='database.version'");
    }

    // upgrade from v17 to v18
    private static void upgradev17v18(Statement stmt)
    throws SQLException {
        // This relies on confighistory having been created by upgradev14v15.
        stmt.execute("ALTER TABLE confighistory ADD COLUMN details TEXT");
        stmt.executeUpdate("update settings set value='18' where settingkey='database.version'");
    }

    // upgrade from v18 to v19
    private static void upgradev18v19(Statement stmt)
    throws SQLException {
        
        // Reads the stations listed in the vdnstorecord pool. When there are any, it stores them
        // as a single stnbulk.vdnrule setting made of 'only|' followed by ListStns' output, then
        // wipes the pool. With no stations, nothing is written and the pool is left as it is.
        StnPool tmp = new StnPool("vdnstorecord", "StnRange");
        String vdns = tmp.ListStns();
        if ((vdns != null) && (vdns.length() > 0)) {
            String rule = "only|" + vdns;
            Setting s = new Setting("stnbulk.vdnrule", rule);
            s.setRawValue(rule, null);
            tmp.wipe();
        }

        // The old global meeting.language value is read through a Setting with an empty default
        // and copied onto every range in the meeting.assigned pool. The global row is deleted only
        // afterwards, so the copy has to come before the delete.
        Setting s = new Setting("meeting.language", "");
        StnPool tmp2 = new StnPool("meeting.assigned", "MeetingRecStnRange");
        for (StnRange stnRange: tmp2.stnRanges) {
            // Each range in this pool is cast to MeetingRecStnRange; a range of any other type
            // throws ClassCastException and stops the upgrade.
            MeetingRecStnRange rng = (MeetingRecStnRange) stnRange;
            rng.setLanguage(s.getRawValue(), null);
        }
        stmt.executeUpdate("delete from settings where settingkey='meeting.language'");
        stmt.executeUpdate("update settings set value='19' where settingkey='database.version'");
    }

    // upgrade from v19 to v20
    private static void upgradev19v20(Statement stmt)
    throws SQLException {
        stmt.execute("CREATE TABLE udfnames (" +
                     "udfid SERIAL NOT NULL," +
                     "udfname VARCHAR(50)," +
                     "CONSTRAINT udfnames_pkey PRIMARY KEY(udfid)" +
                     ")");

        stmt.execute("CREATE TABLE udfs (" +
                     "inum INT8 NOT NULL," +
                     "udfid INT4 NOT NULL," +
                     "udfval TEXT," +
                     "CONSTRAINT udf_pkey PRIMARY KEY(inum, udfid)," +
                     "CONSTRAINT udfs_calls_inum_fk FOREIGN KEY(inum) REFERENCES calls (inum) ON DELETE CASCADE," +
                     "CONSTRAINT udfs_names_id_fk FOREIGN KEY (udfid) REFERENCES udfnames (udfid) ON DELETE CASCADE" +
                     ")");
        
        stmt.execute(
            "CREATE FUNCTION udf_value(INT8, INT4) RETURNS TEXT AS "+
            "'declare "+
            "  udf text; "+
            "begin "+
            "  select into udf udfval from udfs where inum = $1 and udfid = $2; "+
            "  if not found then "+
            "    return null; "+
            "  end if; "+
            "  return udf; "+
            "end; ' "+
            "LANGUAGE 'plpgsql'");

        // Existing installs are marked with switch.version '2.x', whereas create() writes '3.x'.
        // The insert relies on the column order settingkey then value, and fails on the primary
        // key if a switch.version row already exists.
        stmt.executeUpdate("insert into settings values ('switch.version', '2.x')");
        stmt.executeUpdate("update settings set value='20' where settingkey='database.version'");
    }

    // upgrade from v20 to v21
    private static void upgradev20v21(Statement stmt)
    throws SQLException {
        // change the column type by copying through a renamed column
        stmt.execute("ALTER TABLE settings rename COLUMN value TO oldvalue");
        // The new column is appended after settingkey, so positional inserts that give the key
        // first still line up.
        stmt.execute("ALTER TABLE settings add column value TEXT");
        // Every row's value is copied across before the old column is dropped; without this step
        // every stored setting, including database.version, would become NULL.
        stmt.executeUpdate("update settings set value=oldvalue");
        stmt.execute("ALTER TABLE settings DROP COLUMN oldvalue");

        stmt.executeUpdate("update settings set value='21' where settingkey='database.version'");
    }

    // upgrade from v21 to v22
    private static void upgradev21v22(Statement stmt)
    throws SQLException {
        // The view is dropped first because it calls parties_agent_name, and PostgreSQL refuses to
        // drop a function a view depends on. The view is recreated only after the new function
        // exists.
        stmt.execute("DROP VIEW browse");
        stmt.execute(
                     "DROP FUNCTION parties_agent_name(INT8)");
        // This version lists agent rows by partynumber instead of by id.
        stmt.execute(
                     "CREATE FUNCTION parties_agent_name(INT8) RETURNS TEXT AS "+
                     "'declare "+
                     "  row_data parties%rowtype; "+
                     "  text_output text; "+
                     "  pnn text;"+
                     "begin "+
                     "  for row_data in "+
                     "    select * from parties "+
                     "      where inum = $1 "+
                     "      and agentid is not null "+
                     "      order by partynumber "+
                     "  loop "+
                     "    pnn := party_name_number(row_data.agentname, row_data.agentid); "+
                     "    if text_output is null then "+
                     "      text_output := pnn; "+
                     "    else "+
                     "      text_output := text_output || '', '' || pnn; "+
                     "    end if; "+
                     "  end loop; "+
                     "  return text_output; "+
                     "end; ' "+
                     "LANGUAGE 'plpgsql'");
        stmt.execute(
                     "CREATE VIEW browse as select "+
                     "  *, "+
                     "  parties_name_number(inum) as partynames, "+
                     "  parties_agent_name(inum) as partyagentnames, "+
                     "  party_name_number(svcname, svcnum) as vdn, "+
                     "  callset_names(inum) as csnames "+
                     "from calls natural join owners");
        stmt.executeUpdate("update settings set value='22' where settingkey='database.version'");
    }

    // upgrade from v22 to v23
    private static void upgradev22v23(Statement stmt)
    throws SQLException {
        stmt.execute("ALTER TABLE calls add column previnum INT8");
        // Existing calls get previnum 0 rather than NULL.
        stmt.executeUpdate("update calls set previnum=0");

        stmt.execute("ALTER TABLE calls add column callparty INT2");
        // Existing calls get callparty 1 so they stay visible in the rebuilt view; left NULL, they
        // would be removed by callparty!=2.
        stmt.executeUpdate("update calls set callparty=1");

        stmt.execute("DROP VIEW browse");
        stmt.execute(
                     "CREATE VIEW browse as select "+
                     "  *, "+
                     "  parties_name_number(inum) as partynames, "+
                     "  parties_agent_name(inum) as partyagentnames, "+
                     "  party_name_number(svcname, svcnum) as vdn, "+
                     "  callset_names(inum) as csnames "+
                     "from calls natural join owners where callparty!=2");

        stmt.executeUpdate("update settings set value='23' where settingkey='database.version'");
    }

    // upgrade from v23 to v24
    private static void upgradev23v24(Statement stmt)
    throws SQLException {
        stmt.execute("CREATE TABLE jobqueue (" +
                     "jobid SERIAL," +
                     "jobtype VARCHAR(10)," +
                     "inum INT8," +
                     "params TEXT," +
                     "submitted TIMESTAMPTZ," +
                     "CONSTRAINT jobq_pkey PRIMARY KEY (jobid)" +
                     ")");
        stmt.executeUpdate("update settings set value='24' where settingkey='database.version'");
    }

    // upgrade from v24 to v25
    private static void upgradev24v25(Statement stmt)
    throws SQLException {
        // Each rename is a single UPDATE on settingkey, with the same rules on an absent or
        // already existing key as changesettingkey describes.
        changesettingkey("unify.url", "calls.controllerurls", stmt);
        changesettingkey("conferenced.servers", "switch.tsapiservers", stmt);
        changesettingkey("conferenced.service", "switch.tsapiservice", stmt);  
        changesettingkey("conferenced.username", "switch.tsapiusername", stmt);
        changesettingkey("conferenced.password", "switch.tsapipassword", stmt);

        stmt.executeUpdate("update settings set value='25' where settingkey='database.version'");
    }

    // upgrade from v25 to v26
    private static void upgradev25v26(Statement stmt)
    throws SQLException {
        // base becomes INT8 by copying through a renamed column. The new column is added without
        // the NOT NULL that create() gives it.
        stmt.execute("ALTER TABLE stnranges rename COLUMN base TO oldbase");
        stmt.execute("ALTER TABLE stnranges add column base INT8");
        stmt.executeUpdate("update stnranges set base=oldbase");
        stmt.execute("ALTER TABLE stnranges DROP COLUMN oldbase");

        // The same conversion is applied to confighistory's base column, which must already exist
        // there.
        stmt.execute("ALTER TABLE confighistory rename COLUMN base TO oldbase");
        stmt.execute("ALTER TABLE confighistory add column base INT8");
        stmt.executeUpdate("update confighistory set base=oldbase");
        stmt.execute("ALTER TABLE confighistory DROP COLUMN oldbase");

        stmt.executeUpdate("update settings set value='26' where settingkey='database.version'");
    }

    // upgrade from v26 to v27
    private static void upgradev26v27(Statement stmt)
    throws SQLException {
        // size is converted to INT8 the same way, again without NOT NULL on the new column.
        stmt.execute("ALTER TABLE stnranges rename COLUMN size TO oldsize");
        stmt.execute("ALTER TABLE stnranges add column size INT8");
        stmt.executeUpdate("update stnranges set size=oldsize");
        stmt.execute("ALTER TABLE stnranges DROP COLUMN oldsize");

        stmt.execute("ALTER TABLE confighistory rename COLUMN size TO oldsize");
        stmt.execute("ALTER TABLE confighistory add column size INT8");
        stmt.executeUpdate("update confighistory set size=oldsize");
        stmt.execute("ALTER TABLE confighistory DROP COLUMN oldsize");

        stmt.executeUpdate("update settings set value='27' where settingkey='database.version'");
    }

    // upgrade from v27 to v28
    private static void upgradev27v28(Statement stmt)
    throws SQLException {
        // The view is dropped first because it depends on both functions. parties_name_number is
        // recreated with the body create() uses, and parties_agent_name goes back to listing
        // agents by id instead of partynumber.
        stmt.execute("DROP VIEW browse");
        stmt.execute(
                     "DROP FUNCTION parties_name_number(int8)");
        stmt.execute(
                     "CREATE FUNCTION parties_name_number(INT8) RETURNS TEXT AS "+
                     " 'declare "+
                     "  row_data parties%rowtype; "+
                     "  text_output text; "+
                     "  pnn text; "+
                     "begin "+
                     "  for row_data in "+
                     "    select * from parties "+
                     "      where inum = $1 "+
                     "      order by id "+
                     "  loop "+
                     "    pnn := party_name_number(row_data.partyname, row_data.partynumber); "+
                     "    if pnn is not null then "+
                     "      if text_output is null then "+
                     "        text_output := pnn; "+
                     "      else "+
                     "        text_output := text_output || '', '' || pnn; "+
                     "      end if; "+
                     "    end if; "+
                     "  end loop; "+
                     "  return text_output; "+
                     "end; '"+
                     " LANGUAGE 'plpgsql'");
        stmt.execute("DROP FUNCTION parties_agent_name(INT8)");
        stmt.execute(
                     "CREATE FUNCTION parties_agent_name(INT8) RETURNS TEXT AS "+
                     "'declare "+
                     "  row_data parties%rowtype; "+
                     "  text_output text; "+
                     "  pnn text;"+
                     "begin "+
                     "  for row_data in "+
                     "    select * from parties "+
                     "      where inum = $1 "+
                     "      and agentid is not null "+
                     "      order by id "+
                     "  loop "+
                     "    pnn := party_name_number(row_data.agentname, row_data.agentid); "+
                     "    if text_output is null then "+
                     "      text_output := pnn; "+
                     "    else "+
                     "      text_output := text_output || '', '' || pnn; "+
                     "    end if; "+
                     "  end loop; "+
                     "  return text_output; "+
                     "end; ' "+
                     "LANGUAGE 'plpgsql'");
        stmt.execute(
                     "CREATE VIEW browse as select "+
                     "  *, "+
                     "  parties_name_number(inum) as partynames, "+
                     "  parties_agent_name(inum) as partyagentnames, "+
                     "  party_name_number(svcname, svcnum) as vdn, "+
                     "  callset_names(inum) as csnames "+
                     "from calls natural join owners where callparty!=2");
        stmt.executeUpdate("update settings set value='28' where settingkey='database.version'");
    }

    // upgrade from v28 to v29
    private static void upgradev28v29(Statement stmt)
    throws SQLException {
        // Each listed setting is replaced by its encrypted form. A missing or empty value is
        // skipped, and an encryption failure is only logged, so that setting stays as it was and
        // the upgrade carries on.
        encryptsettingkey("switch.password", stmt);
        encryptsettingkey("switch.ipstationcode", stmt);
        encryptsettingkey("switch.tsapipassword", stmt);
        encryptsettingkey("mail.pop3.password", stmt);
        encryptsettingkey("quality.password", stmt);

        SettingString s = new SettingString("calls.centraldb", null, 0, Integer.MAX_VALUE);
        // A configured eware.siteserver property overrides whatever calls.centraldb already held.
        String eware = CSCMProperties.getInstance().getProperty("eware.siteserver", null); 
        if (eware != null) {
            // use this value over any previous value the admin may have configured
            s.setRawValue(eware, null);
        } else {
            // upgrade a bare "server" to server:port
            String cdb = s.getRawValue();
            if ((cdb != null) && (cdb.length() > 0)) {
                // The only test is for a colon. For example, 'dbhost' becomes 'dbhost:8080', while
                // 'dbhost:9000' or an empty value is left unchanged.
                if (cdb.indexOf(':') == -1) {
                    s.setRawValue(cdb + ":8080", null);
                }
            }
        }
        stmt.executeUpdate("update settings set value='29' where settingkey='database.version'");
    }

    // upgrade from v29 to v30
    private static void upgradev29v30(Statement stmt)
    throws SQLException {

        // Both new columns are filled from the old admin flag before that column is dropped, so
        // these statements must stay in this order.
        stmt.execute("ALTER TABLE users add column role INT4");
        stmt.execute("ALTER TABLE users add column mayexport BOOL");
        // Admins get role 1 and everyone else gets role 3. A user whose admin is NULL matches
        // neither update and keeps a NULL role and mayexport.
        stmt.executeUpdate("update users set role=1 where admin=true");
        stmt.executeUpdate("update users set role=3 where admin=false");
        // Export permission comes from two properties read once here: replay.export.admin, default
        // true, for admins, and replay.export.all, default false, for everyone else.
        boolean adminmayreplay = CSCMProperties.getBoolean("replay.export.admin", true);
        stmt.executeUpdate("update users set mayexport=" + (adminmayreplay?"true":"false") + " where admin=true");
        boolean nonadminmayreplay = CSCMProperties.getBoolean("replay.export.all", false);
        stmt.executeUpdate("update users set mayexport=" + (nonadminmayreplay?"true":"false") + " where admin=false");
        // executeUpdate also runs DDL, returning 0, so dropping the column here works like
        // stmt.execute.
        stmt.executeUpdate("ALTER TABLE users DROP column admin");
        stmt.executeUpdate("update settings set value='30' where settingkey='database.version'");
    }
    
    // rename a setting key, leaving any setting already under the new key untouched
    private static void changesettingkey(String from, String to, Statement stmt)
    throws SQLException {
        // If no row has the old key, nothing changes and no error is raised. If a row already has
        // the new key, the settings primary key rejects the update and the resulting SQLException
        // stops the upgrade.
        stmt.executeUpdate("update settings set settingkey='" + to + "' where settingkey='" + from + "'");
    }
    
    // encrypt a setting key value if it is not empty
    private static void encryptsettingkey(String key, Statement stmt)
    throws SQLException {
        // The empty default means a setting that reads as null or empty is left alone.
        SettingString s = new SettingString(key, "", 0, Integer.MAX_VALUE);
        String old = s.getRawValue();
        if ((old != null) && (old.length() > 0)) {
            try {
                // The encrypted text is written back into the same row. Any exception from either
                // encryption or the update is caught, logged and swallowed, so one failing key
                // does not stop the keys after it.
                String encrypted = EncryptionUtil.encrypt(old);
                stmt.executeUpdate("update settings set value='" + encrypted + "' where settingkey='" + key + "'");
            } catch (Exception e) {
                log.error("Exception encrypting setting", e);
            }
        }
    }
}
