/*
 * Whether an issue can be fixed, with integer codes 0 and 1.
 */
package com.lantavia.evrovio.model.issues_mgmt

enum class IssueMgmtFixableType(val code: Int) {
    NOT_FIXABLE(0),
    FIXABLE(1)
}
