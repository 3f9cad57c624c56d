/*
 * Supplies the same vendor name, per-strength public keys and key arrays as BiodInfo to the FLEXlm
 * VendorInfo base class, differing only in its default strength.
 */
package legacy.bd.framework.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class BiodTSInfo extends VendorInfo implements FlexlmConstants {
    public BiodTSInfo() throws FlexlmException {
    }

    public String getVendorName() {
        return "biod";
    }

    /**
     * Strengths 2, 3 and 4 map to the same keys as in BiodInfo; any other value returns null.
     */
    public PublicKey getPublicKey(int strength) {
        switch (strength) {
            case 2:
                return new FlexlmPublicKey(getVendorName(), "64986498AFF191C7AE8FA2FB81098661");
            case 3:
                return new FlexlmPublicKey(getVendorName(), "659AB6FA47AA8DD01AC2994F3AD7762DD280836E986C");
            case 4:
                return new FlexlmPublicKey(getVendorName(), "64F7F3267CA54019DDEE9749093DC8D13DD52B024C087BDDC5AC9D2FE17BF6");
            default:
                return null;
        }
    }

    // vendor secrets are placeholders
    public int[] getEncryptionSeeds() {
        return new int[]{0x00000000, 0x00000000};
    }

    /**
     * Each call builds a fresh array, so a caller's changes never reach later calls.
     */
    public int[] getVendorKeys() {
        int[] m_keys = new int[4];
        m_keys[0] = 0x00000000;
        m_keys[1] = 0x00000000;
        m_keys[2] = 0x00000000;
        m_keys[3] = 0x00000000;
        return m_keys;
    }

    public int[] getCroKeys() {
        int[] m_croKeys = new int[2];
        m_croKeys[0] = 0x00000000;
        m_croKeys[1] = 0x00000000;
        return m_croKeys;
    }

    /**
     * Strength 2 here, where BiodInfo returns 4, so this default points at the case 2 key in
     * getPublicKey.
     */
    public int getDefaultStrength() {
        return 2;
    }
}
