/*
 * Immutable name-and-path pair; both values are fixed by the constructor and have no setters.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 存储路径
 */
public class PathBean {
    private String name;
    private String path;

    public PathBean(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
