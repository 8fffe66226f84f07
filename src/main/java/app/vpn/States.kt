/* The single-valued outcomes of TunnelManager.rotateKey. */
package app.vpn

object KeyUnchanged : KeyResult

object KeyRevoked : KeyResult
