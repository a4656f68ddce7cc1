/*
 * A plain mutable bean: getConf returns null until setConf stores a Conf, and then returns that
 * same reference.
 */
package com.example.km_blue.json2bean;

/**
 * Root of a print request as a bean: the printer settings under "conf".
 */
public class JsonsRootBean {
    private Conf conf;

    public void setConf(Conf conf) {
        this.conf = conf;
    }

    public Conf getConf() {
        return this.conf;
    }
}
