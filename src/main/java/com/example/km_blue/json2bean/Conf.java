/*
 * Holds print settings as a plain bean. Each of the ten fields has one getter and one setter that
 * store or return the value with no checking and no defaults beyond Java's, so unset ints read as
 * 0 and unset Strings read as null.
 */
package com.example.km_blue.json2bean;

public class Conf {
    /**
     * density, speed and copy are ints, but TsplCreater's crtiDensity and crtiSpeed take Strings,
     * so those values must be converted before they are passed there.
     */
    private int density;

    private int speed;

    private int copy;

    private String model;

    private String canvas;

    private String authkey;

    private String direction;

    private String dot;

    private String cut;


    private String userName;

    public void setDensity(int density) {
        this.density = density;
    }

    public int getDensity() {
        return this.density;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setCopy(int copy) {
        this.copy = copy;
    }

    public int getCopy() {
        return this.copy;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return this.model;
    }

    public void setCanvas(String canvas) {
        this.canvas = canvas;
    }

    public String getCanvas() {
        return this.canvas;
    }

    public void setAuthkey(String authkey) {
        this.authkey = authkey;
    }

    public String getAuthkey() {
        return this.authkey;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String dir) {
        this.direction = dir;
    }

    public String getDot() {
        return dot;
    }

    public void setDot(String dot) {
        this.dot = dot;
    }

    public String getCut() {
        return cut;
    }

    public void setCut(String cut) {
        this.cut = cut;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String usn) {
        this.userName = usn;
    }

}
