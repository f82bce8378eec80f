package technology.dubaileading.maccess.utils;

/**
 * NFC tag helpers; the employee parser only creates one.
 */
public class NFCFunctions {
}
