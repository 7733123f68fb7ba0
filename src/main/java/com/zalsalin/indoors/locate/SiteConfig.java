package com.zalsalin.indoors.locate;

import java.util.List;

/**
 * The site to load: server credentials and address, the site id and the levels to request.
 */
public class SiteConfig {
    public String username;
    public String password;
    public String baseUrl;
    public String siteId;
    /**
     * The client always sends a single level.
     */
    public List<Integer> levelIds;
}
