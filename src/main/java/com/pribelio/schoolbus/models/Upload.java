package com.pribelio.schoolbus.models;

// A stored file, as <schoolCode>/Drivers/<uid>/reports/<id> holds it: its name and its URL.
public class Upload {
    public String name;
    public String url;

    public Upload() {
    }

    public Upload(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }
}
