package com.torleren.ferrari.net.service.model.enums

enum class CardStatus {
    PROCESSING,
    PENDING,
    ACTIVATED,
    IN_USE,
    EXPIRED,
    DISABLED,
    DELETED,
    UNDOWNLOAD, DOWNLOAD, INSTALLED, ENABLED,

    OVERDUE,
    CANCELED;

    companion object {
        /**
         * True for the seven statuses PROCESSING to DELETED; matching is exact and case-sensitive.
         */
        fun isValidCard(type: String): Boolean {
            return type == PENDING.name || type == ACTIVATED.name || type == IN_USE.name || type == DISABLED.name || type == DELETED.name || type == EXPIRED.name || type == PROCESSING.name
        }
    }
}
