/*
 * Stand-in for the vendor's cn.com.infosec.crypto.CryptoException, which this project cannot
 * obtain: a plain checked exception.
 */
package cn.com.infosec.crypto;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
