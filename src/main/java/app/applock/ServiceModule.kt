package app.applock

import applock.R

/**
 * String resources of the app lock's biometric prompt.
 */
object ServiceModule {
    val promptTitle: Int = R.string.applock_prompt_title
    val promptSubtitle: Int = R.string.applock_prompt_subtitle
    val promptDescription: Int = R.string.applock_prompt_description
    val promptNegativeText: Int = R.string.applock_prompt_negative
    val companyName: Int = R.string.applock_company_name
}
