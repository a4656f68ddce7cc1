/*
 * Implements each of the four Kmsocket listener callbacks with an empty body, so a subclass
 * overrides only the events it cares about and the rest do nothing.
 */
package com.example.km_blue.Kmsocket;

public class KmsocketAdapter implements Kmsocket.KmSocketListener{
    /**
     * 连接成功
     */
    @Override
    public void connectSuccess() {

    }

    /**
     * 连接失败
     *
     * @param msg
     */
    @Override
    public void connectFailed(String msg) {

    }

    /**
     * 发送成功
     */
    @Override
    public void writeSuccess() {

    }

    /**
     * 发送失败
     *
     * @param msg
     */
    @Override
    public void writeFail(String msg) {

    }
}
