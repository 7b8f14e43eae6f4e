package com.taldarel;

/**
 * One trainer a client can train with: the name shown in the "Select Trainer" dialogs and the user
 * id that becomes PTDUser's trainerId when it is picked.
 */
public class Trainer {

    private int id;
    private String name;

    public Trainer() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
