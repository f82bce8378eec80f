package com.evbefen.driver;

/**
 * USB products the SDK supports, all under vendor id 0xEBF0:
 * product 0x0001 is the monocular camera (property flag 0) and product 0x0002 the binocular
 * camera (property flag 0x10000).
 */
public class UsbProductId {
    public static final int VENDOR_ID = 0xEBF0;
    public static final int PRODUCT_ID_MONOCULAR = 0x0001;
    public static final int PRODUCT_ID_BINOCULAR = 0x0002;

    /**
     * Property flag of a product, with 0x10000 set for a binocular one, or -1 if it is unknown.
     */
    public static int getPropFlag(int productId) {
        // -1 marks an unsupported product for isDeviceSupported, so no real flag may be -1.
        switch (productId) {
            case PRODUCT_ID_MONOCULAR:
                return 0;
            case PRODUCT_ID_BINOCULAR:
                return 0x10000;
            default:
                return -1;
        }
    }

    public static boolean isDeviceSupported(int vendorId, int productId) {
        // Both ids must match. The same product number under another vendor is refused.
        return vendorId == VENDOR_ID && getPropFlag(productId) != -1;
    }

    /**
     * Only the product id is checked, so a device from another vendor with a matching number still
     * gets a name.
     */
    public static String nameOfDevice(int productId) {
        switch (productId) {
            case PRODUCT_ID_MONOCULAR:
                return "Iris Camera Monocular";
            case PRODUCT_ID_BINOCULAR:
                return "Iris Camera Binocular";
            default:
                return "Unknown";
        }
    }
}
