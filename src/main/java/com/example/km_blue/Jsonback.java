/*
 * Wraps results as JSON text for the JavaScript callbacks. Each method builds an object with code
 * 1 for success or 2 for error plus a message; the data variants fix the message to "success" and
 * add a data object. Every method returns null instead of throwing when building or parsing fails.
 */
package com.example.km_blue;

import org.json.JSONObject;

/**
 * json return
 */
public class Jsonback {
    /**
     * @description:成功消息
     * @param msg 成功消息
     * @return  结果
     */
    public static String getSuccessMessage(String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("message",msg);
            return jsonObject.toString();
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * @description:错误消息
     * @param  msg 错误消息
     * @return 结果
     */
    public static String getErrorMessage(String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 2);
            jsonObject.put("message",msg);
            return jsonObject.toString();
        }catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

    /**
     * @description:成功消息
     * @param datasStr 结果信息字符串
     * @return  结果
     */
    public static String getDataMessage(String datasStr) {
        try {
            // datasStr must parse as a JSON object; an array or malformed text makes the method
            // return null.
            JSONObject datas = new JSONObject(datasStr);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("message", "success");
            jsonObject.put("data",datas);
            return jsonObject.toString();
        }catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

    /**
     * @description:成功消息
     * @param datas json数据
     * @return 结果
     */
    public static String getDataMessage(JSONObject datas) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("message", "success");
            jsonObject.put("data",datas);
            return jsonObject.toString();
        }catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

}
