package com.example.km_blue.Kmsocket;

import java.net.Socket;

/**
 * One shared instance holds a single socket field that every method reads or replaces. Listener
 * callbacks run on the background threads started here, not on the caller's thread, except a
 * write's failure for want of a connected socket.
 */
public class Kmsocket {
    Socket socket;
    public interface KmSocketListener {
        /**
         * 连接成功
         */
        void connectSuccess();

        /**
         * 连接失败
         */
        void connectFailed(String msg);

        /**
         * 发送成功
         */
        void writeSuccess();

        /**
         * 发送失败
         */
        void writeFail(String msg);
    }
    /**
     * The instance is created on the first getInstance call. JVM class initialization makes that
     * creation thread-safe.
     */
    private static class SingletonHolder {
        private static final Kmsocket instance = new Kmsocket();
    }

    //获取单例
    public static Kmsocket getInstance() {
        return SingletonHolder.instance;
    }

    //私有构造方法
    private Kmsocket() {
    }
    /**
     * Returns at once, and the outcome arrives only through the listener, which may be null.
     */
    public void connectScoket(String ip,int port ,KmSocketListener kmSocketListener) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    closeScoket();
                    socket = new Socket(ip, port);
                    if (kmSocketListener!=null){
                        kmSocketListener.connectSuccess();
                    }
                } catch (Exception e) {
                    if (kmSocketListener!=null){
                        kmSocketListener.connectFailed(e.toString());
                    }
                    e.getStackTrace();
                }
            }
        }.start();
    }

    public void writeData(byte[] data,KmSocketListener kmSocketListener) {
        // If there is no connected socket, nothing is sent and writeFail fires at once. The listener
        // is called without a null check, so it must not be null.
        if (socket != null && socket.isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        socket.getOutputStream().write(data);
                        kmSocketListener.writeSuccess();
                    } catch (Exception e) {
                        kmSocketListener.writeFail(e.toString());
                        e.getStackTrace();
                    }
                }
            }.start();
        } else {
            kmSocketListener.writeFail("Socket is not connected");
        }
    }

    /**
     * Opens a new socket on every call and stores it in the shared field in place of any previous
     * one, which it closes.
     */
    public void writeData(String ip, int port, byte[] data,KmSocketListener kmSocketListener) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    closeScoket();
                    socket = new Socket(ip, port);
                    socket.getOutputStream().write(data);
                    kmSocketListener.writeSuccess();
                } catch (Exception e) {
                    kmSocketListener.writeFail(e.toString());
                    e.getStackTrace();
                }
            }
        }.start();

    }

    public void closeScoket(){
        try {
            // If close throws, the exception is ignored and the field keeps its old socket.
            if (socket != null && socket.isConnected()) {
                socket.close();
                socket=null;
            }else {
                if (socket!=null){
                    socket=null;
                }
            }


        }catch (Exception e){

        }
    }
}
