// Stand-in for the cipher that hides the library's server addresses: it decodes nothing.
// decrypt answers with the ad server address that the system property "adserver" sets, and throws when it is not set.
package ir.crypto;

public class StringCipher {
    public StringCipher(String key) {
    }

    public String decrypt(String text) {
        String address = System.getProperty("adserver");
        if (address == null)
            throw new IllegalStateException("the system property adserver is not set");
        return address;
    }
}
