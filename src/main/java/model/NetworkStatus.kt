package model

/**
 * What the connectivity gateway reports: the kill switch's own tunnel is up ([Connected]), a VPN
 * without the kill switch's address holds the route ([RouteMissing]), the VPN network is gone
 * ([Disconnected]), or a network without VPN became the active one ([Available]).
 */
enum class NetworkStatus {
    Connected,
    RouteMissing,
    Disconnected,
    Available
}
