/*
 * Holds two process-wide static strings, both starting empty, readable and writable by any class.
 */
package com.pribelio.schoolbus.models;

public class ChatUserDetails {
    public static String username="";
    public static String chatWith="";
}
