package app.vpn;

/** The tunnel state while connecting; there is one instance. */
public final class ConnectingState implements TunnelState {
    public static final ConnectingState INSTANCE = new ConnectingState();

    private ConnectingState() {
    }
}
