/*
 * Stand-in for citypicker's ProvinceBean (liji.library.dev:citypickerview), which no registry serves:
 * one place of the picker; it prints as its name.
 */
package com.lljjcoder.bean;

import java.io.Serializable;

public class ProvinceBean implements Serializable {
    private final String name;

    public ProvinceBean(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
