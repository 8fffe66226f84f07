package app.vpn;

/** The tunnel state while disconnected; there is one instance. */
public final class DisconnectedState implements TunnelState {
    public static final DisconnectedState INSTANCE = new DisconnectedState();

    private DisconnectedState() {
    }
}
