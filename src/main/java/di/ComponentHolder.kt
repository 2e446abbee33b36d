package di

import component.KillSwitchInjector

/**
 * The kill switch component the kill switch's services inject themselves from; set when the kill
 * switch module is created.
 */
object ComponentHolder {
    @JvmStatic
    var component: KillSwitchInjector? = null
}
