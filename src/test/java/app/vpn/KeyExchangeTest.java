/*
 * KeyExchange.handshake against the relay's stand-in, which encapsulates with BouncyCastle's
 * ML-KEM-1024: the pre-shared key is the relay's secret, an answer with a wrong header is refused,
 * and a ciphertext with one byte changed gives another key without an exception (ML-KEM's
 * implicit rejection).
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.util.Arrays;

import kotlin.Pair;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.KeyExchangeStandIn;

public class KeyExchangeTest {
    @BeforeClass
    public static void gateway() {
        System.setProperty("dordeno.gateway", "127.0.0.1");
    }

    // One handshake with the relay's answer changed at index (none for -1): is the key the relay's?
    private static boolean keyIsRelays(int index) throws Exception {
        KeyExchangeStandIn relay = new KeyExchangeStandIn() {
            @Override
            protected byte[] reply(byte[] answer) {
                if (index >= 0) {
                    answer[index] ^= 1;
                }
                return answer;
            }
        };
        relay.start();
        try {
            Pair<KeyPair, Key> result = KeyExchange.handshake();
            return Arrays.equals(relay.secretFor(result.getFirst().getPublicKey().toBase64()), result.getSecond().getBytes());
        } finally {
            relay.stop();
        }
    }

    @Test
    public void preSharedKeyIsTheRelaysSecret() throws Exception {
        for (int run = 0; run < 3; run++) {
            assertTrue(keyIsRelays(-1));
        }
    }

    @Test
    public void wrongHeaderIsMalformed() throws Exception {
        try {
            keyIsRelays(0);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Malformed key exchange answer.", e.getMessage());
        }
    }

    @Test
    public void changedCiphertextGivesAnotherKey() throws Exception {
        // The lowest bit of the first u coefficient: the message still decrypts, so only the
        // re-encryption check sees the change.
        assertFalse(keyIsRelays(5));
    }
}
