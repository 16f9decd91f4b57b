package com.util;

/**
 * Purchase verification helpers. No signature check is done on the device.
 */
public class Security {
	
    /**
     * Accepts any purchase whose signed data is present.
     *
     * @param signedData the signed JSON string (signed, not encrypted)
     * @return true if signedData is not null
     */
    public static boolean verifyPurchase(String signedData) {
    	// An empty string also counts as present and returns true.
    	return (signedData!=null);
    }

}
