/*
 * Checks a tag string of the form value|count|params. The count sets the used-up flag, and the
 * params' u entry must be a valid SHA256withECDSA signature over the first field. rfidVerify
 * drives the flow: it calls parseParams, picks the test key from NativeLib when e=t and the
 * release key otherwise, then calls verifySignature. The outcome is reported in an RfidInfo, which
 * defaults to not authentic, not used up and empty info.
 */
package com.valvotra.library.rfidverify;

import com.valvotra.library.rfidverify.model.RfidInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class RfidVerifyUtils {

    /**
     * 解析包含多个参数的字符串
     *
     * @param queryString 字符串
     * @return 键值对
     */
    private static Map<String, String> parseParams(String queryString) {
        // Splits on '&' and then on the first '=' only, so base64 values keep their '=' padding:
        // "s=Dz&u=ab==" gives s to "Dz" and u to "ab==". Pieces without '=' are dropped, a
        // repeated key keeps its last value, and a null input gives an empty map.
        Map<String, String> params = new HashMap<>();
        try {
            for (String str : queryString.split("&")) {

                int i = str.indexOf("=");

                if (i != -1) {
                    params.put(str.substring(0, i), str.substring(i + 1));
                }
            }
        } catch (Exception eee) {
            System.out.printf("parseQueryString,eeee:" + eee.getMessage());
        }
        return params;
    }

    /**
     * 验证signature
     *
     * @param originalString 原始数据
     * @param signatureString 签名
     * @param publicKey 公钥
     * @return 是否通过
     */
    private static boolean verifySignature(String originalString, String signatureString, String publicKey) {
        try {
            // 添加BouncyCastle作为JCA提供者
            BouncyCastleProvider provider = new BouncyCastleProvider();
            // addProvider does nothing when a provider of that name is already installed; the
            // instance is also passed straight to getInstance, so lookups do not depend on
            // registration.
            Security.addProvider(provider);

            // 公钥
            byte[] publicKeyBytes = Base64.decode(publicKey);

            // 获取公钥
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);
            ECPublicKey ecPublicKey = (ECPublicKey) keyFactory.generatePublic(keySpec);

            // 创建签名对象并初始化用于验证
            Signature signature = Signature.getInstance("SHA256withECDSA", provider);
            signature.initVerify(ecPublicKey);

            // 更新原始字符串
            signature.update(originalString.getBytes(StandardCharsets.UTF_8));

            // 验证签名
            byte[] signatureBytes = Base64.decode(signatureString);
            boolean verified = signature.verify(signatureBytes);

            System.out.printf("%s", "verifyRFID: " + verified + " ,originalString:" + originalString);

            // 检查签名是否有效
            return verified;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.printf("verifyRFID,eeee:" + e.getMessage());
            return false;
        }
    }

    /**
     * 解析RFID码
     *
     * @param rfidInfo 二维码字符串
     * @return RFID码状态信息
     */
    public static RfidInfo rfidVerify(String rfidInfo) {
        RfidInfo result = new RfidInfo();
        try {
            System.out.printf("%s", "rfidInfoResolve:" + rfidInfo);

            // Null, empty or the literal text "NULL" is reported as not authentic, with empty
            // info.
            if (rfidInfo == null || rfidInfo.isEmpty() || "NULL".equals(rfidInfo)) {
                result.setAuthenticity(false);
                result.setInfo("");
                return result;
            }

            // 解析RFID
            // 分割字符串
            // RFID字符串，例子：Dzylrd388840|8|s=Dzylrd&i=388840&l=KM117&u=2iFXGuRYOAZSRNLfmT3qmHPN7AF7HCl+RE/JNGi8iLcy9LkSsdAoIMrLYA9V+IlHCvdnyUfAwTR/pwH3YBn8Bw==&e=t&b=

            // 以"|"为符号分割二维码字符串，得到原始值、剩余纸张次数和剩余参数

            String[] arr = null;
            try {

                // 解析次数
                arr = rfidInfo.split("\\|");

                if (arr.length > 1) {
                    result.setUseUp(Integer.parseInt(arr[1]) <= 0);
                }
            } catch (Exception eee) {
                System.out.printf("%s", "RFID 纸张信息,eee:" + eee);
            }

            if (arr != null && arr.length >= 3) {

                // RFID字符串，例子：Dzylrd388840
                String RFIDString = arr[0];

                // 以&为符号分割秘钥字符串，剩余参数，然后再转成Map
                String paramsString = arr[2];
                Map<String, String> params = parseParams(paramsString);

                // 以u为key，获取value，就是签名了
                if (params.containsKey("u")) {
                    // signature
                    String signature = params.get("u");

                    // 公钥
                    String publicKey = params.containsKey("e") && "t".equals(params.get("e")) ? NativeLib.getTestSecretKey : NativeLib.getReleaseSecretKey;

                    try {
                        // 校验签名
                        if (verifySignature(RFIDString, signature, publicKey)) {
                            result.setAuthenticity(true);
                            // On success, info holds the whole parameter string, not just the
                            // signature.
                            result.setInfo(paramsString);
                        } else {
                            System.out.printf("RFID", "标签验证不通过");
                            result.setAuthenticity(false);
                            result.setInfo("");
                        }
                    } catch (Exception eee) {
                        System.out.printf("RFID", "verifyRFIDverifyRFID,eeee:" + eee.getMessage());
                    }
                } else {
                    System.out.printf("RFID", "假冒纸张，没有读取到签名数据");
                    result.setAuthenticity(false);
                    result.setInfo("");
                }
            }
        } catch (Exception eee) {
            System.out.printf("RFID", "rfidInfoResolve,eeee:", eee);
            // A fresh default result discards a useUp value that was already set.
            result = new RfidInfo();
        }
        return result;
    }

}
