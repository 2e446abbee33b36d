/*
 * Keeps an API configuration (headers, protected DNS, mirrors, partner DNS) in a proto DataStore
 * and reads it back as a nullable value. save overwrites the stored proto with the given
 * configuration, while get takes the current proto and passes it through ApiConfigurationFlow for
 * mapping. Both return cold flows, so nothing is written or read until they are collected.
 */
package app.deviceid

import androidx.datastore.core.DataStore
import app.vpn.config.ApiConfiguration
import com.velvivia.vpnsdk.data.ApiConfigurationProto
import com.velvivia.vpnsdk.data.DefaultState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import app.repository.ApiConfigurationRepository

class DataStoreApiConfigurationRepository(private val apiConfigurationStore: DataStore<ApiConfigurationProto>) :
        ApiConfigurationRepository {

    override fun save(apiConfiguration: ApiConfiguration): Flow<Unit> = flow {
        apiConfigurationStore.updateData {
            // clear() drops every existing field first, so lists and headers from an earlier save
            // are replaced rather than appended to.
            it.toBuilder()
                    .clear()
                    .setIsDefaultFlag2(DefaultState.NOT_DEFAULT)
                    .putAllHeaders(apiConfiguration.headers)
                    .addAllProtectedDns2(apiConfiguration.protectedDNS)
                    .addAllMirrors2(apiConfiguration.mirrors)
                    .addAllPartnerDns2(apiConfiguration.partnerDNS)
                    .build()
        }
        // Emits once, only after updateData has finished writing.
        emit(Unit)
    }

    /**
     * first() takes only the current stored value, so this flow emits once and does not follow
     * later saves.
     */
    override fun get(): Flow<ApiConfiguration?> =
            flow { emit(apiConfigurationStore.data.first()) }.let(::ApiConfigurationFlow)

    class ApiConfigurationFlow(private val upstream: Flow<ApiConfigurationProto>) : Flow<ApiConfiguration?> {
        override suspend fun collect(collector: FlowCollector<ApiConfiguration?>) {
            // Each upstream proto passes through MappingCollector, so the downstream collector
            // receives exactly one mapped value per proto.
            upstream.collect(MappingCollector(collector))
        }

        private class MappingCollector(private val collector: FlowCollector<ApiConfiguration?>) : FlowCollector<ApiConfigurationProto> {
            override suspend fun emit(value: ApiConfigurationProto) {
                collector.emit(
                        if (value.isDefaultFlag == DefaultState.DEFAULT) {
                            // A proto whose isDefaultFlag is DEFAULT is reported as null rather
                            // than as an empty configuration.
                            null
                        } else {
                            value.run {
                                ApiConfiguration(
                                        protectedDNS = protectedDnsList,
                                        partnerDNS = partnerDnsList,
                                        headers = headersMap,
                                        mirrors = mirrorsList
                                )
                            }
                        }
                )
            }
        }
    }
}
