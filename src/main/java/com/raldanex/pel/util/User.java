/*
 * Plain mutable holder for a counter and a time string, filled through one of its constructors or
 * the setters.
 */
package com.raldanex.pel.util;

public class User {
    private String ID;

    private String Time;

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    /**
     * Stays 0 when a constructor that takes no counter is used.
     */
    private int Counter;

    public User() {
    }
    public User(int counter) {
        Counter = counter;
    }
    public User(int counter, String time) {
        Time = time;
        Counter = counter;
    }
    public User(String id){
        ID = id;
    }
    public int getCounter() {
        return Counter;
    }

    public void setCounter(int counter) {
        Counter = counter;
    }
}
