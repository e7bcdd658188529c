/*
 * Holds the launcher's fixed settings as public static constants: window title and version, server
 * address and base path, default game folder, support page, news styling and the update-search
 * flag.
 */
package com.jaltebex;

/**
 * Класс хранит в себе константы
 */
public class Config {
    public static final String title = "ALauncher";
    public static final String domain = "https://launcher-site.example";
    public static final String site_dir = domain + "/alauncher/";
    public static final String version = "3.0.6";
    public static final String default_dir = ".minecraft";
    public static final String support_url = "https://vk.com/launcher_support";
    public static final String news_css = "background: white; font-size: 14px; font-family: sans-serif;";
    public static final boolean search_updates = true;
}
