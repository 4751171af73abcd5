package com.solvalix.StrelkaGPS;

/**
 * One entry of a server list (a settings set): a = id, b = name, c = comment.
 */
public class DbSource {
    public String a;
    public String b;
    public String c;

    public DbSource(String a, String b, String c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
