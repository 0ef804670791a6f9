package com.daldato.appupdate;

import java.util.Map;

/**
 * Stand-in for the update library's update info: version code, version name, priority,
 * description and the info's nodes (update-file-size, url).
 */
public class ag {
    public int a;
    public String b;
    public int c;
    public String d;
    public Map e;
}
