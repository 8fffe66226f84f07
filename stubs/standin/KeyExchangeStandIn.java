/*
 * Stand-in for the relay's post-quantum key exchange (test class path only, never in the app): the
 * TCP service at port 1337 of the in-tunnel gateway, here on 127.0.0.1:1337 (KeyExchange dials the
 * host in the dordeno.gateway setting at that fixed port). Per connection it reads the request:
 * "NRPQ", version 1, the client's 32-byte WireGuard public key and its 1568-byte ML-KEM-1024 public
 * key; it encapsulates to that key with BouncyCastle's ML-KEM-1024, answers "NRPQ", 1 and the
 * 1568-byte ciphertext, and keeps the 32-byte shared secret by the client's WireGuard public key
 * (base64). KeyExchange takes that secret as it is for the tunnel's pre-shared key. A request with
 * another header gets no answer. A test may override reply to alter the answer on its way out.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;

public class KeyExchangeStandIn {
    public static final int PORT = 1337;
    private static final byte[] HEADER = { 'N', 'R', 'P', 'Q', 1 };
    private static final int PUBLIC_KEY_LENGTH = 1568;
    private static final int CIPHERTEXT_LENGTH = 1568;

    private final Map<String, byte[]> secrets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private Thread thread;

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        thread = new Thread(this::serve, "key-exchange-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns once the port is free again. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    /** The shared secret sent to the client with this WireGuard public key (base64), or null. */
    public byte[] secretFor(String publicKeyBase64) {
        return secrets.get(publicKeyBase64);
    }

    /** The answer as it goes on the wire. */
    protected byte[] reply(byte[] answer) {
        return answer;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                byte[] request = new byte[HEADER.length + 32 + PUBLIC_KEY_LENGTH];
                new DataInputStream(socket.getInputStream()).readFully(request);
                if (!Arrays.equals(Arrays.copyOf(request, HEADER.length), HEADER)) {
                    continue;
                }
                String clientKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(request, HEADER.length, HEADER.length + 32));
                MLKEMPublicKeyParameters publicKey = new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_1024,
                        Arrays.copyOfRange(request, HEADER.length + 32, request.length));
                SecretWithEncapsulation sealed = new MLKEMGenerator(random).generateEncapsulated(publicKey);
                secrets.put(clientKey, sealed.getSecret());
                byte[] answer = Arrays.copyOf(HEADER, HEADER.length + CIPHERTEXT_LENGTH);
                System.arraycopy(sealed.getEncapsulation(), 0, answer, HEADER.length, CIPHERTEXT_LENGTH);
                OutputStream out = socket.getOutputStream();
                out.write(reply(answer));
                out.flush();
            } catch (IOException | RuntimeException e) {
                // A closed server ends the loop; a broken or bad request ends only its connection.
            }
        }
    }
}
