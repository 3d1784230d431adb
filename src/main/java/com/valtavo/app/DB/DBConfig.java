/*
 * Holds the file names, schema versions and SQL statements for two SQLite databases: the main one,
 * built by DBUtils, and the log one, built by LogDBUtils. Each statement is built by joining its
 * table-name field when the class loads. Reassigning a name field at run time therefore leaves the
 * SQL that was already built unchanged.
 */
package com.valtavo.app.DB;

public class DBConfig {
    public static String DB_NAME = "vpn_android";
    /**
     * Raising this makes SQLiteOpenHelper call DBUtils.onUpgrade on installs that already exist.
     * That method drops only the UDP table and then reruns onCreate.
     */
    public static final int DB_VERSION = 15;
    public static String TABLE_ALLOWED_APPS = "allowed_apps";
    public static String TABLE_ALLOWED_APPS_SQL = "create table if not exists `" + TABLE_ALLOWED_APPS + "` (id integer primary key autoincrement, package_name text,enabled text);";
    public static String TABLE_CONNECTION = "connection";
    public static String TABLE_CONNECTION_SQL = "create table if not exists `" + TABLE_CONNECTION + "` (id integer primary key autoincrement, pin text,connected integer NOT NULL default 0);";
    /**
     * On a fresh table, autoincrement gives this row id 1. That is the row DBHelper.updatePin and
     * updateConnection target, and connected starts at its default of 0.
     */
    public static String TABLE_CONNECTION_DEFAULT_SQL = "insert into '" + TABLE_CONNECTION + "' (pin) values('')";
    public static String TABLE_DETAILS = "details";
    /**
     * The id has no autoincrement, and DBHelper writes id 1 with insert or replace, so that path
     * keeps this table to a single row.
     */
    public static String TABLE_DETAILS_SQL = "create table if not exists `" + TABLE_DETAILS + "` (id integer primary key,ip text,key text, network text, validity integer,lastUpdated long);";
    public static String TABLE_CONNECTIONS_INFORMATION = "connection_information";
    public static String TABLE_CONNECTIONS_INFORMATION_SQL = "create table if not exists `" + TABLE_CONNECTIONS_INFORMATION + "` (id integer primary key,ip text,protoIndex text, startTime long, endTime long,isSuccess integer );";
    public static String TABLE_UDP_DETAILS = "udp_details";
    public static String TABLE_UDP_DETAILS_SQL = "create table if not exists `" + TABLE_UDP_DETAILS + "` (id integer primary key,ip text,used integer);";
    public static String VPN_LOG_DB_NAME = "vpn_logs";
    /**
     * Raising this makes LogDBUtils.onUpgrade drop and recreate both log tables, which discards
     * every stored log row.
     */
    public static final int VPN_LOG_DB_VERSION = 3;
    public static String TABLE_LOGS = "vpn_logs";
    /**
     * sim_op_code is declared with no type, so SQLite gives it no affinity and stores each value
     * as it is given.
     */
    public static String TABLE_VPN_LOGS_SQL = "create table if not exists `" + TABLE_LOGS + "` (id integer primary key,ip text,port text,pin text,start_time long,end_time long,nw text,sim_op_code,nat text,asn text,reason text);";
    public static String TABLE_LOG_DESTINATIONS = "log_connections";
    public static String TABLE_VPN_LOG_CONNECTION_SQL = "create table if not exists `" + TABLE_LOG_DESTINATIONS + "` (id integer primary key,log_id integer,destinations text);";


}
