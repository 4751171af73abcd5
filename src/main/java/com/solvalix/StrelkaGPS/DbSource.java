package com.solvalix.StrelkaGPS;

/**
 * One entry of a server list (a settings set).
 */
public class DbSource {
    public String id;
    public String name;
    public String comment;

    public DbSource(String id, String name, String comment) {
        this.id = id;
        this.name = name;
        this.comment = comment;
    }
}
