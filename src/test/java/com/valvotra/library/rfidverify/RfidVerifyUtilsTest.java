/*
 * Checks that RfidVerifyUtils.rfidVerify turns a label string into an RfidInfo that is not
 * authentic when its signature does not verify, when the signature and other fields are missing,
 * or for the string NULL, and that info then stays empty.
 */
package com.valvotra.library.rfidverify;

import com.valvotra.library.rfidverify.model.RfidInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RfidVerifyUtilsTest {

    // Signed with a key of the test's own, which is not the label maker's: the check stays in force.
    @Test
    public void aSignatureTheLabelKeysDoNotVerifyIsRefused() throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update("Dzylrd388840".getBytes(StandardCharsets.UTF_8));
        String u = Base64.getEncoder().encodeToString(signer.sign());
        RfidInfo signed = RfidVerifyUtils.rfidVerify("Dzylrd388840|0|s=Dzylrd&i=388840&u=" + u + "&e=t");
        // Reuses the first label's signature on a label whose id and middle field differ, with no
        // e=t part.
        RfidInfo tampered = RfidVerifyUtils.rfidVerify("Dzylrd388841|3|s=Dzylrd&i=388841&u=" + u);
        // The first label is still reported with useUp true though it is not authentic, while the
        // second, with 3 in place of 0 and no e=t, gives false.
        assertEquals("RfidInfo{authenticity=false, useUp=true, info=''}", signed.toString());
        assertEquals("RfidInfo{authenticity=false, useUp=false, info=''}", tampered.toString());
    }

    @Test
    public void aLabelWithoutSignatureOrFieldsIsNotAuthentic() {
        assertEquals("RfidInfo{authenticity=false, useUp=false, info=''}", RfidVerifyUtils.rfidVerify("Dzylrd388840|5|s=Dzylrd").toString());
        assertEquals("RfidInfo{authenticity=false, useUp=false, info=''}", RfidVerifyUtils.rfidVerify("NULL").toString());
    }
}
