package com.meizu.flyme.toolbox.model;

/**
 * One row of the noise-level table: string resources for the dB range, what sounds that loud and
 * what it does to hearing.
 */
public class Standard {
    private final int value;
    private final int define;
    private final int damage;

    public Standard(int value, int define, int damage) {
        this.value = value;
        this.define = define;
        this.damage = damage;
    }

    public int getValue() {
        return value;
    }

    public int getDefine() {
        return define;
    }

    public int getDamage() {
        return damage;
    }
}
