// Stand-in for the two-factor sign-in service's client library (not served by any registry):
// the base address of the sign-in service (public key, security key). Points at the server stand-in;
// runs and tests set it to the stand-in's address.
package com.zallabex.zmnmodule.verification.network;

public class RetrofitUtils {
    public static String BaseUrl = "http://127.0.0.1:18080/patrol/mobile/";
}
