/*
 * Keeps, for each Module, the queued commands and any pending change to its enabled state. get
 * creates and registers a ModuleInfo on first use. add and setState register the instance again if
 * clear removed it. setState marks a change for sending only when it differs from the last
 * recorded state.
 */
package com.lantavia.epaassdk.core

import app.util.SendState
import java.util.concurrent.CopyOnWriteArrayList

object SmartCacheManager {
    class ModuleInfo (private val module: Module) {
        val commands = CopyOnWriteArrayList<Commands>()
        var enableState = SendState(false, false)

        /**
         * The instance is registered only when no entry exists for its module. If another
         * ModuleInfo was created after clear, this instance stays unregistered, and its commands
         * are not seen through get.
         */
        private fun initModuleIfNeeded() {
            if (modulesMap.containsKey(module).not()) {
                modulesMap[module] = this
            }
        }

        fun add(command: Commands) {
            initModuleIfNeeded()
            commands.add(command)
        }

        /**
         * Only the map entry is removed; this instance keeps its commands and enableState.
         */
        fun clear() {
            modulesMap.remove(module)
        }

        /**
         * The cast checks no element types, so T must match the commands that were added. The
         * returned list is the live one, not a copy.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Commands> getCommands(): List<T> = commands as List<T>

        /**
         * For example, with lastState false, setState(true) sets shouldSend and lastState to true.
         * A second setState(true) then changes nothing. shouldSend is never reset here.
         */
        fun setState(state: Boolean) {
            initModuleIfNeeded()
            if (enableState.lastState != state) {
                enableState.apply {
                    shouldSend = true
                    lastState = state
                }
            }
        }
    }

    private val modulesMap = mutableMapOf<Module, ModuleInfo>()

    private fun getModuleInfo(module: Module): ModuleInfo {
        return modulesMap.getOrPut(module) { ModuleInfo(module) }
    }

    operator fun get(module: Module): ModuleInfo {
        return getModuleInfo(module)
    }

    enum class Module {
        Antimalware,
        Antitheft,
        PCaaS,
        Privacy,
        ZenlaVex,
        FentaRel,
        AppLock,
        PelriDor,
        BelbeDex,
        Vpn
    }
}
