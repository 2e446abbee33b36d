/*
 * Issue severity levels, whose integer codes match their names, 1 to 3.
 */
package com.lantavia.evrovio.model.issues_mgmt

enum class IssueMgmtSeverityType(val code: Int) {
    ONE(1),
    TWO(2),
    THREE(3)
}
