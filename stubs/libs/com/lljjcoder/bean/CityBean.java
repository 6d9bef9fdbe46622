/*
 * Stand-in for citypicker's CityBean (liji.library.dev:citypickerview), which no registry serves:
 * one place of the picker; it prints as its name.
 */
package com.lljjcoder.bean;

import java.io.Serializable;

public class CityBean implements Serializable {
    private final String name;

    public CityBean(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
