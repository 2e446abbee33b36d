/*
 * Lists the supported issue kinds, each with its integer code 1 to 4. The companion gives each
 * kind a default fixable state and a default severity.
 */
package com.lantavia.evrovio.model.issues_mgmt

enum class IssuesMgmtType(val code: Int) {
    INDEX_WEB_SEC_DISABLED(1),
    INDEX_WEB_SEC_ACCESSIBILITY_OFF(2),
    INDEX_MALWARE_FOUND(3),
    INDEX_FIRST_SCAN_NOT_RUN(4);

    companion object {
        /**
         * Defines the default fixable state of each supported issue.
         */
        fun getDefaultFixableType(issuesMgmtType: IssuesMgmtType): IssueMgmtFixableType {
            // The when has no else branch, so a new constant needs a branch here. For example,
            // INDEX_MALWARE_FOUND gives FIXABLE, whose code is 1.
            return when (issuesMgmtType) {
                INDEX_WEB_SEC_DISABLED -> IssueMgmtFixableType.NOT_FIXABLE
                INDEX_WEB_SEC_ACCESSIBILITY_OFF -> IssueMgmtFixableType.NOT_FIXABLE
                INDEX_MALWARE_FOUND -> IssueMgmtFixableType.FIXABLE
                INDEX_FIRST_SCAN_NOT_RUN -> IssueMgmtFixableType.FIXABLE
            }
        }

        /**
         * Defines the default severity of each supported issue.
         */
        fun getDefaultSeverityType(issuesMgmtType: IssuesMgmtType): IssueMgmtSeverityType {
            // Every current kind gives ONE, whose code is 1.
            return when (issuesMgmtType) {
                INDEX_WEB_SEC_DISABLED -> IssueMgmtSeverityType.ONE
                INDEX_WEB_SEC_ACCESSIBILITY_OFF -> IssueMgmtSeverityType.ONE
                INDEX_MALWARE_FOUND -> IssueMgmtSeverityType.ONE
                INDEX_FIRST_SCAN_NOT_RUN -> IssueMgmtSeverityType.ONE
            }
        }
    }
}
