/*
 * Turns VPN connection requests into backend calls and VPN module configurations. The fetch
 * methods call the SDK or WireGuard endpoints, creating a WireGuard key pair where needed, and
 * emit credentials or config values. The connect methods assemble an OpenVPN, WireGuard or IKEv2
 * (strongSwan) configuration and pass it to the shared VpnManager2. Every operation is a cold
 * Flow, so nothing runs until it is collected, and each collection repeats the network call or
 * connect. The fetch methods rewrite network failures into the service's own exception types
 * through mapError or mapErrorStrict. Each connect builds its foreground and revoked notification
 * settings from two SdkConfiguration providers through buildServerAddress.
 */
package vpn.gateway

import app.config.NotificationProvider
import app.config.SdkConfiguration
import app.notification.NotificationConfigView
import app.notification.NotificationConfiguration
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.ConnectionConfig
import app.vpn.config.DeviceUniqueId
import app.vpn.config.Location2 as Location
import app.vpn.config.ServerSelection
import app.vpn.config.UserCredentials
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.WireGuardConfFile
import app.vpn3.VpnManager2
import com.cyvano.vpn.module.strongswan.api.configuration.StrongSwanConfiguration
import com.cyvano.vpn.module.strongswan.api.model.StrongSwanVpnProfile
import com.cyvano.vpn.module.strongswan.api.model.StrongSwanVpnType
import com.vallazo.vpn.module.wireguard.api.connection.WireGuardConfiguration
import com.squareup.moshi.Moshi
import vpn.mapper.ErrorResponseParser
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint
import com.velvivia.wireguard.android.backend.WireGuardBackendException
import config.ScrambleConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException
import vpn.AppLockSettings as ConfigLines
import vpn.ConnectionConfiguration
import vpn.VpnConnectionFactory as OpenVpnConfiguration
import vpn.Protocol
import vpn.api.VpnConnectionService
import vpn.api.VpnConnectionService.*
import auth.OpenVpnAuth.UserPassword as OpenVpnCredentials
import vpn.crypto.WireGuardKeyPair
import vpn.profile.VpnProfile
import vpn.wireguard.ClientInterface
import vpn.wireguard.ConfigBuildException
import vpn.wireguard.Peer
import java.net.UnknownHostException

/**
 * Adapter that delegates connection operations to the configured VPN module.
 */
open class VpnModuleConnectionGateway(
  private val vpnApi: VpnManager2,
  private val wireGuardEndpoint: WireGuardEndpoint,
  private val sdkConfiguration: SdkConfiguration,
  private val moshi: Moshi,
  private val sdkEndpoint: SdkEndpoint
) : VpnConnectionService {

  /**
   * Open so subclasses can change it; the value becomes the encryption of the OpenVPN profile in
   * connectWithCredentials.
   */
  protected open fun getCipherName() = "AES-256-GCM"

  /**
   * Open hook whose value is the second argument of the ScrambleConfig built in
   * connectWithCredentials when scrambling is on.
   */
  protected open fun getUserAgent() = "SCRAMBLE_KEY_PLACEHOLDER"

  /**
   * Asks the SDK IKEv2 credentials endpoint for a username and password tied to serverName,
   * sending the session's access token as a Bearer header.
   */
  override fun fetchCredentials(
    serverName: String,
    userSession: AuthState.ActiveSession
  ): Flow<UserCredentials> {
    return flow {
      val response = sdkEndpoint.fetchIkev2TokenCredentials(
        api = sdkConfiguration.vpnApi.ikev2CredentialsEndpoint,
        authHeader = "Bearer ${userSession.accessToken}",
        request = SdkEndpoint.FetchIkev2TokenCredentials.Request(
          serverName = serverName
        )
      )
      // Emits exactly one value. In the catch below, an unresolved host becomes
      // NoInternetConnectionException and an HTTP error goes through mapError; any other cause is
      // rethrown unchanged.
      emit(
        UserCredentials(
          username = response.username,
          password = response.password
        )
      )
    }.catch { cause ->
      throw when (cause) {
        is UnknownHostException -> NoInternetConnectionException()
        is HttpException -> mapError(cause)
        else -> cause
      }
    }
  }

  /**
   * Builds extra OpenVPN config lines, connects through vpnApi with the given credentials, and
   * emits Unit once connect returns; this flow has no catch, so exceptions reach the collector as
   * thrown.
   */
  override fun connectWithCredentials(
    vpnCredentials: UserCredentials,
    server: Location.Server,
    protocolSettings: VpnProtocolConfig.OpenVpnConfig,
    dns: List<String>
  ): Flow<Unit> {
    return flow {
      // Lines are added in this order: scramble settings, remap, DNS, verbosity, then the caller's
      // attachments.
      val vpnConfiguration = ConfigLines()

      if (protocolSettings.isScrambleOn) {
        vpnConfiguration.copyFrom(
          ScrambleConfig(
            "obfuscate",
            getUserAgent()
          )
        )
      }

      // With reconnect off, OpenVPN treats SIGUSR1 as SIGTERM, so a soft restart ends the process
      // instead of reconnecting.
      if (!protocolSettings.reconnectOnDisconnect) {
        vpnConfiguration.addLine("remap-usr1 SIGTERM")
      }

      // Only the first DNS server is used; for example dns [a, b] adds just "dhcp-option DNS a",
      // and b is dropped.
      if (dns.isNotEmpty()) {
        vpnConfiguration.addLine("dhcp-option DNS ${dns.first()}")
        // Ignoring DNS options pushed by the server keeps them from replacing the DNS set on the
        // line above.
        vpnConfiguration.addLine("pull-filter ignore \"dhcp-option DNS\"")
      }

      // Debug mode sets verbosity 5, and non-debug sets 0.
      val logLevel = if (sdkConfiguration.clientConfiguration.isDebugMode) 5 else 0
      vpnConfiguration.addLine("verb $logLevel")

      // The caller's attachments go last, after all generated lines.
      for (line in protocolSettings.configurationAttachments) {
        vpnConfiguration.addLine(line)
      }

      // The host is the server IP when useIpConnection is set, otherwise its name. Reconnect on a
      // different network is always enabled.
      vpnApi.connect(
        OpenVpnConfiguration(
          profile = ConnectionConfiguration(
            host = if (protocolSettings.useIpConnection) server.ip else server.name,
            protocol = mapTransport(protocolSettings.internetProtocol),
            encryption = getCipherName(),
            port = protocolSettings.port,
            shouldOverrideMtu = protocolSettings.overrideMtu,
            shouldReconnectOnDifferentNetwork = true,
            isLocalLanEnabled = protocolSettings.allowLan,
            splitTunnelApps = protocolSettings.splitTunnelApps,
            domains = protocolSettings.splitTunnelDomains
          ),
          openVpnAuth = OpenVpnCredentials(
            username = vpnCredentials.username,
            password = vpnCredentials.password
          ),
          foregroundNotification = buildServerAddress(sdkConfiguration.vpnNotificationProvider),
          revokedNotification = buildServerAddress(sdkConfiguration.revokedVpnNotificationProvider),
          configurationAttachment = vpnConfiguration
        )
      )

      // Reached only if connect returns without throwing.
      emit(Unit)
    }
  }

  /**
   * Requests a WireGuard config for one server using the bearer token and extra API headers. Only
   * the public half of a key pair made for this call is sent.
   */
  override fun fetchWireGuardConfig(
    authToken: String,
    server: Location.Server,
    uniqueId: DeviceUniqueId,
    apiConfiguration: ApiConfiguration
  ): Flow<WireGuardConfFile> {
    return flow {
      // A key pair is created each time the flow is collected. Only its public key goes into the
      // request; the private key goes into the emitted config.
      val keyPair = WireGuardKeyPair()

      val response = wireGuardEndpoint.fetchWireGuardConf(
        apiKey = sdkConfiguration.wireGuardApi.bearerAuthEndpoint,
        authHeader = "Bearer $authToken",
        extraHeaders = apiConfiguration.headers,
        request = WireGuardEndpoint.FetchWireGuardConf.BearerRequest(
          servers = server.name,
          publicKey = keyPair.publicKey.toBase64(),
          uuid = uniqueId.value
        )
      )
      // Combines the server's interface and peer data with the local private key, which
      // connectWireGuard later uses as the client interface key.
      emit(
        WireGuardConfFile(
          dns = response.config.`interface`.dns,
          address = response.config.`interface`.address,
          privateKey = keyPair.privateKey.toBase64(),
          allowedIps = response.config.peer.allowedIps,
          endpoint = response.config.peer.endpoint,
          publicKey = response.config.peer.publicKey
        )
      )
    }.catch { cause ->
      throw when (cause) {
        is UnknownHostException -> NoInternetConnectionException()
        is HttpException -> mapError(cause)
        else -> cause
      }
    }
  }

  /**
   * Builds a VpnProfile with a single peer from a fetched WireGuardConfFile and connects. Config
   * build failures become WireGuardConfigException and backend failures become
   * WireGuardConnectException.
   */
  override fun connectWireGuard(
    protocolSettings: VpnProtocolConfig.WireGuardConfig,
    wireGuardConf: WireGuardConfFile,
    dns: List<String>
  ): Flow<Unit> {
    return flow {
      // With LAN allowed, the routes become the lanRanges list joined by commas in place of the
      // server-provided routes. Otherwise every server route is used, joined by commas, with a
      // full IPv4 default when the server sends none.
      val allowedIps = if (protocolSettings.allowLan) {
        lanRanges().joinToString(",")
      } else {
        // Example: allowedIps [a/8, b/16] gives "a/8,b/16".
        wireGuardConf.allowedIps.joinToString(",").ifEmpty { "0.0.0.0/0" }
      }

      // Caller DNS replaces the server DNS whenever it is non-empty, and either list is joined
      // with commas, e.g. [x, y] gives "x,y". Split-tunnel apps go on the interface and
      // split-tunnel domains on the profile.
      val profile = VpnProfile(
        peers = listOf(
          Peer.Builder()
            .publicKey(wireGuardConf.publicKey)
            .endpoint(wireGuardConf.endpoint)
            .allowedIps(allowedIps)
            .build()
        ),
        clientInterface = ClientInterface.Builder()
          .address(wireGuardConf.address)
          .privateKey(wireGuardConf.privateKey)
          .allowedApps(protocolSettings.splitTunnelApps)
          .dns(if (dns.isEmpty()) wireGuardConf.dns.joinToString(",") else dns.joinToString(","))
          .build()!!,
        domains = protocolSettings.splitTunnelDomains
      )
      // The notification configs are built from the foreground provider first and the revoked
      // provider second, in that argument order.
      vpnApi.connect(
        WireGuardConfiguration(
          profile,
          buildServerAddress(sdkConfiguration.vpnNotificationProvider),
          buildServerAddress(sdkConfiguration.revokedVpnNotificationProvider)
        )
      )
      // Emitted only after connect returns; exceptions from it are mapped by the catch below.
      emit(Unit)
    }.catch { cause ->
      throw when (cause) {
        is ConfigBuildException -> WireGuardConfigException()
        is WireGuardBackendException -> WireGuardConnectException()
        else -> cause
      }
    }
  }

  /**
   * Calls vpnApi.disconnect and emits Unit once it returns; errors are not mapped.
   */
  override fun disconnect(): Flow<Unit> {
    return flow {
      vpnApi.disconnect()
      emit(Unit)
    }
  }

  /**
   * Requests a two-hop WireGuard configuration between the entry and exit cities and emits the two
   * server names together with a WireGuardConfFile. It does not call vpnApi itself.
   */
  override fun connectMultihopDevice(
    entryCity: Location.City,
    exitCity: Location.City,
    uniqueId: DeviceUniqueId,
    allowLan: Boolean,
    userSession: AuthState.ActiveSession,
    apiConfiguration: ApiConfiguration
  ): Flow<ConnectionConfig.WireGuardConfig> {
    // HTTP errors here go through mapErrorStrict rather than mapError, so some 400 and 403 body
    // codes map to different exceptions.
    return flow {
      val keyPair = WireGuardKeyPair()

      // Country codes are uppercased before sending, e.g. "de" becomes "DE". allowLan is sent to
      // the server here rather than applied locally.
      val response = sdkEndpoint.fetchWireGuardMultihopConfig(
        api = sdkConfiguration.vpnApi.multihopEndpoint,
        authHeader = "Bearer ${userSession.accessToken}",
        extraHeaders = apiConfiguration.headers,
        request = SdkEndpoint.FetchWireGuardMultihopConfig.Request(
          entry = SdkEndpoint.FetchWireGuardMultihopConfig.RequestCity(
            country = entryCity.country.code.uppercase(),
            city = entryCity.name
          ),
          exit = SdkEndpoint.FetchWireGuardMultihopConfig.RequestCity(
            country = exitCity.country.code.uppercase(),
            city = exitCity.name
          ),
          protocol = "wireguard",
          wireGuard = SdkEndpoint.FetchWireGuardMultihopConfig.RequestWireGuard(
            allowLan = allowLan,
            publicKey = keyPair.publicKey.toBase64(),
            uuid = uniqueId.value
          )
        )
      )

      // The private key comes from this call's own key pair and is paired with the peer and
      // interface data returned by the server.
      emit(
        ConnectionConfig.WireGuardConfig(
          entryServerName = response.entryServerName,
          exitServerName =  response.exitServerName,
          wireGuardConf = WireGuardConfFile(
            dns = response.wireGuardConfig.config.`interface`.dns,
            address = response.wireGuardConfig.config.`interface`.address,
            privateKey = keyPair.privateKey.toBase64(),
            allowedIps = response.wireGuardConfig.config.peer.allowedIps,
            endpoint = response.wireGuardConfig.config.peer.endpoint,
            publicKey = response.wireGuardConfig.config.peer.publicKey
          )
        )
      )
    }.catch { cause ->
      throw when (cause) {
        is UnknownHostException -> NoInternetConnectionException()
        is HttpException -> mapErrorStrict(cause)
        else -> cause
      }
    }
  }

  /**
   * Builds a strongSwan IKEv2-EAP profile using the username and password, connects, and emits
   * Unit after connect returns; this flow has no catch.
   */
  override fun connectIkev2(
    vpnCredentials: UserCredentials,
    server: Location.Server,
    protocolSettings: VpnProtocolConfig.Ikev2Config,
    dns: List<String>
  ): Flow<Unit> {
    return flow {
      // Routes are joined with spaces here, unlike the comma-joined WireGuard list. With LAN
      // disallowed, the single route is the full IPv4 default.
      val allowedIps = if (protocolSettings.allowLan) {
        lanRanges().joinToString(" ")
      } else {
        "0.0.0.0/0"
      }

      // The host choice matches the OpenVPN path. remoteId falls back to "ikev2.example" when the
      // partner has no vpnHost. The MTU is fixed at 1400. Split-tunnel apps are sorted into a set,
      // which drops duplicates.
      val configuration = StrongSwanConfiguration(
        vpnProfile = StrongSwanVpnProfile(
          hostName = if (protocolSettings.useIpConnection) {
            server.ip
          } else {
            server.name
          },
          username = vpnCredentials.username,
          password = vpnCredentials.password,
          remoteId = sdkConfiguration.partnerConfiguration.vpnHost ?: "ikev2.example",
          splitTunneling = protocolSettings.splitTunnelApps.toSortedSet(),
          domains = protocolSettings.splitTunnelDomains,
          vpnType = StrongSwanVpnType.IKEV2_EAP,
          mtu = 1400,
          dns = if (dns.isNotEmpty()) {
            // DNS servers are joined with spaces, e.g. [x, y] gives "x y"; an empty list gives an
            // empty string.
            dns.joinToString(" ") { it }
          } else {
            ""
          },
          routes = allowedIps
        ),
        revokedNotification = buildServerAddress(sdkConfiguration.revokedVpnNotificationProvider),
        notificationConfiguration = buildServerAddress(sdkConfiguration.vpnNotificationProvider)
      )

      // The foreground and revoked notification configs travel inside the configuration passed
      // here.
      vpnApi.connect(configuration)
      emit(Unit)
    }
  }

  /**
   * Fetches a WireGuard config by username and password plus the configured credentials token
   * instead of a bearer header. It emits the same WireGuardConfFile shape as fetchWireGuardConfig.
   */
  override fun fetchOpenVpnConfig(
    vpnCredentials: UserCredentials,
    server: Location.Server,
    uniqueId: DeviceUniqueId,
    apiConfiguration: ApiConfiguration
  ): Flow<WireGuardConfFile> {
    return flow {
      // As in fetchWireGuardConfig, only the public key is sent and the private key stays in the
      // emitted config.
      val keyPair = WireGuardKeyPair()

      val response = wireGuardEndpoint.fetchWireGuardConf(
        api = sdkConfiguration.wireGuardApi.credentialsAuthEndpoint,
        extraHeaders = apiConfiguration.headers,
        request = WireGuardEndpoint.FetchWireGuardConf.CredentialsRequest(
          aiouser = vpnCredentials.username,
          aiopass = vpnCredentials.password,
          server = server.name,
          publickey = keyPair.publicKey.toBase64(),
          apikey = sdkConfiguration.wireGuardApi.credentialsAuthToken,
          uuid = uniqueId.value
        )
      )

      emit(
        WireGuardConfFile(
          dns = response.config.`interface`.dns,
          address = response.config.`interface`.address,
          privateKey = keyPair.privateKey.toBase64(),
          allowedIps = response.config.peer.allowedIps,
          endpoint = response.config.peer.endpoint,
          publicKey = response.config.peer.publicKey
        )
      )
    }.catch { cause ->
      throw when (cause) {
        is UnknownHostException -> NoInternetConnectionException()
        is HttpException -> mapError(cause)
        else -> cause
      }
    }
  }

  /**
   * Requests the entry server, exit server and port for an OpenVPN multihop route; the emitted
   * config carries no credentials.
   */
  override fun fetchMultihopServer(
    entryCity: Location.City,
    exitCity: Location.City,
    userSession: AuthState.ActiveSession,
    internetProtocol: ServerSelection,
    apiConfiguration: ApiConfiguration
  ): Flow<ConnectionConfig.OpenVpnConfig> {
    return flow {
      val response = sdkEndpoint.fetchOpenVpnMultihopConfig(
        api = sdkConfiguration.vpnApi.multihopEndpoint,
        authHeader = "Bearer ${userSession.accessToken}",
        extraHeaders = apiConfiguration.headers,
        request = SdkEndpoint.FetchOpenVpnMultihopConfig.Request(
          entry = SdkEndpoint.FetchOpenVpnMultihopConfig.RequestCity(
            country = entryCity.country.code.uppercase(),
            city = entryCity.name
          ),
          exit = SdkEndpoint.FetchOpenVpnMultihopConfig.RequestCity(
            country = exitCity.country.code.uppercase(),
            city = exitCity.name
          ),
          protocol = when (internetProtocol) {
            // AutomaticSelection asks for "openvpn-tcp" and ManualSelection for "openvpn-udp",
            // matching the Tcp and Udp choice in mapTransport.
            ServerSelection.AutomaticSelection -> "openvpn-tcp"
            ServerSelection.ManualSelection -> "openvpn-udp"
          },
        )
      )

      emit(
        ConnectionConfig.OpenVpnConfig(
          entryServerName = response.entryServerName,
          exitServerName =  response.exitServerName,
          port = response.port
        )
      )
    }.catch { cause ->
      throw when(cause) {
        is UnknownHostException -> NoInternetConnectionException()
        is HttpException -> mapErrorStrict(cause)
        else -> cause
      }
    }
  }

  /**
   * Picks the exception by HTTP status, then by the code in the parsed error body. Unresolved
   * hosts become NoInternetConnectionException, and other non-HTTP errors pass through unchanged.
   */
  private fun mapError(e: Throwable): Throwable {
    if (e is UnknownHostException) return NoInternetConnectionException()
    if (e !is HttpException) return e

    // The parser may return null. In that case errorCode is null, fallbackCode is 0 and the reason
    // uses "-". Example: a 500 with body code 7 and reason "x" gives VpnErrorResponse(7, "500:
    // x"); with no readable body it gives VpnErrorResponse(0, "500: -").
    val error = ErrorResponseParser.parse(e, moshi)
    val errorCode = error?.code
    val fallbackCode = error?.code ?: 0
    val fallbackReason = "${e.code()}: ${error?.reason ?: "-"}"

    return when (e.code()) {
      // On 400 a missing body code gives VpnUnavailableException. The else branch runs only when
      // errorCode is non-null, so error is non-null there and error!! holds.
      400 -> {
        when (errorCode) {
          1002 -> VpnBadRequestException()
          null -> VpnUnavailableException()
          else -> {
            VpnErrorResponse(
              code = error!!.code,
              reason = error.reason
            )
          }
        }
      }
      // Only body code 1001 gives VpnApiErrorResponse; any other 401 keeps the status prefix in
      // the reason.
      401 -> {
        if (errorCode == 1001) {
          VpnApiErrorResponse()
        } else {
          VpnErrorResponse(
            code = fallbackCode,
            reason = fallbackReason
          )
        }
      }
      // Every 429 maps to VpnTimeoutException, whatever the body contains.
      429 -> VpnTimeoutException()
      // Body code 1105 and a missing body code both give VpnApiError. Unlisted codes return the
      // body's own reason without the status prefix.
      403 -> {
        when (errorCode) {
          1099 -> VpnTimeoutException()
          1201 -> VniNotAllowedException()
          1202 -> VpnConfigException()
          1105, null -> VpnApiError()
          else -> {
            VpnErrorResponse(
              code = error!!.code,
              reason = error.reason
            )
          }
        }
      }
      else -> {
        VpnErrorResponse(
          code = fallbackCode,
          reason = fallbackReason
        )
      }
    }
  }

  /**
   * Same structure as mapError and used by the multihop calls. On 400 it differs: 1003 and 1004
   * become VpnStateException, and 1002 becomes VpnUnavailableException instead of
   * VpnBadRequestException. On 403 it also maps 1203 to VpnConnectionException.
   */
  private fun mapErrorStrict(e: Throwable): Throwable {
    if (e is UnknownHostException) return NoInternetConnectionException()
    if (e !is HttpException) return e

    val error = ErrorResponseParser.parse(e, moshi)
    val errorCode = error?.code
    val fallbackCode = error?.code ?: 0
    val fallbackReason = "${e.code()}: ${error?.reason ?: "-"}"

    return when (e.code()) {
      401 -> {
        if (errorCode == 1001) {
          VpnApiErrorResponse()
        } else {
          VpnErrorResponse(
            code = fallbackCode,
            reason = fallbackReason
          )
        }
      }
      429 -> VpnTimeoutException()
      403 -> {
        when (errorCode) {
          1099 -> VpnTimeoutException()
          1201 -> VniNotAllowedException()
          1202 -> VpnConfigException()
          1203 -> VpnConnectionException()
          1105, null -> VpnApiError()
          else -> {
            VpnErrorResponse(
              code = error!!.code,
              reason = error.reason
            )
          }
        }
      }
      400 -> {
        when (errorCode) {
          1003, 1004 -> VpnStateException()
          null, 1002 -> VpnUnavailableException()
          else -> {
            VpnErrorResponse(
              code = error!!.code,
              reason = error.reason
            )
          }
        }
      }
      else -> {
        VpnErrorResponse(
          code = fallbackCode,
          reason = fallbackReason
        )
      }
    }
  }

  /**
   * Copies the notification and its id from a provider into a built NotificationConfigView. Every
   * connect path calls it once with the foreground provider and once with the revoked provider.
   */
  private fun buildServerAddress(provider: NotificationProvider): NotificationConfigView {
    return NotificationConfiguration.builder()
      .setNotification(provider.notification)
      .setNotificationId(provider.notificationId)
      .build()
  }

  /**
   * Maps AutomaticSelection to TCP and ManualSelection to UDP. Because the when has no else, a new
   * ServerSelection value stops this from compiling until it is mapped.
   */
  private fun mapTransport(selection: ServerSelection): Protocol {
    return when (selection) {
      ServerSelection.AutomaticSelection -> Protocol.Tcp
      ServerSelection.ManualSelection -> Protocol.Udp
    }
  }
}
