/*
 * The tunnel's state as TunnelManager holds it and the screen renders it: Connected and
 * ErrorResult carry their details, while ConnectingState and DisconnectedState are single values.
 * The family is closed, so a `when` over it needs no else branch.
 */
package app.vpn;

public sealed interface TunnelState permits Connected, ErrorResult, ConnectingState, DisconnectedState {
}
