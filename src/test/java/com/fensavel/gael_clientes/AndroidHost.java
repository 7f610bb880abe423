package com.fensavel.gael_clientes;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Makes the Robolectric host behave as a device where the tests rely on it. */
final class AndroidHost {
    private AndroidHost() {
    }

    /**
     * On Android the PBE ciphers of the stored settings come from Bouncy Castle, which takes any salt length; the
     * JVM's own provider takes only 8 bytes, so Bouncy Castle goes first here too.
     */
    static void prepare() {
        if (!(Security.getProviders()[0] instanceof BouncyCastleProvider)) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }
}
